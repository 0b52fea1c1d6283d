package com.galvivo.authv4

import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.authv4.SignInIdp

internal object SignInIdpRequestFactory : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        val request = SignInIdp::class.java.newInstance()
        // Builds a new SignInIdp request on every call, through reflection, so SignInIdp needs a
        // public no-argument constructor.
        return request
    }
}
