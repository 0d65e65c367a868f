// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.consent

object SdkConsentRegistry {
    val sdks = mutableSetOf<Sdk>()

    fun register(sdk: Sdk) {
        sdks.add(sdk)
    }
}
