package com.galvivo.socialv4.provider

import com.galvivo.authv4.provider.ProviderActivityForwarder
import com.galvivo.authv4.provider.ProviderActivityHooks

abstract class SocialV4ProviderAdapter : ProviderActivityHooks() {
    /** This codebase has no social adapters, so the callbacks reach none. */
    companion object : ProviderActivityForwarder()
}
