// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.base.model.provider

import android.content.Context

import java.util.WeakHashMap

/**
 * One per application; each provider is made on first use through its no-argument constructor.
 */
class DataProviders private constructor() {
    private val providers = mutableMapOf<Class<*>, Any>()

    fun <T : Any> get(type: Class<T>): T = synchronized(providers) {
        type.cast(providers.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }

    companion object {
        private val instances = WeakHashMap<Context, DataProviders>()

        @JvmStatic
        fun from(context: Context): DataProviders = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { DataProviders() }
        }
    }
}
