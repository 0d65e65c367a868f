// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.consent

import android.content.Context

import java.util.WeakHashMap

/**
 * One per application. Consent is kept in SharedPreferences and defaults to not given.
 */
class ConsentManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("Consent", Context.MODE_PRIVATE)
    private val callbacks = mutableMapOf<Sdk, MutableList<(Sdk, Boolean) -> Unit>>()

    fun registerConsentCallback(sdk: Sdk, callback: (Sdk, Boolean) -> Unit) {
        callbacks.getOrPut(sdk) { mutableListOf() }.add(callback)
    }

    fun hasSDKConsent(sdk: Sdk): Boolean = prefs.getBoolean(sdk.name, false)

    /**
     * The callbacks run only when the value changes.
     */
    fun setSDKConsent(sdk: Sdk, allowed: Boolean) {
        if (hasSDKConsent(sdk) == allowed) return
        prefs.edit().putBoolean(sdk.name, allowed).commit()
        callbacks[sdk]?.forEach { it(sdk, allowed) }
    }

    companion object {
        private val instances = WeakHashMap<Context, ConsentManager>()

        @JvmStatic
        fun getInstance(context: Context): ConsentManager = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { ConsentManager(context.applicationContext) }
        }
    }
}
