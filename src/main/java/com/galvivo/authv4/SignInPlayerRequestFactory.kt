/*
 * Supplies a fresh SignInPlayer request on each call, built reflectively through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.authv4.SignInPlayer

internal object SignInPlayerRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInPlayer::class.java.newInstance()
    }
}
