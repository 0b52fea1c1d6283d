/*
 * Supplies a fresh SignInIdp request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.authv4.SignInIdp

internal object SignInIdpRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInIdp::class.java.newInstance()
    }
}
