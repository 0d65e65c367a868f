// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.identityprovider

class Identity(val id: String)

class IdentityProviderManager private constructor() {
    var currentIdentity: Identity? = null

    companion object {
        private val instance = IdentityProviderManager()

        @JvmStatic
        fun getInstance(): IdentityProviderManager = instance
    }
}
