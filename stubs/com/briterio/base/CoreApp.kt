// Stand-in for the host app's class of this name, because the host app's own code can't be had here.
package com.briterio.base

import android.app.Application
import android.content.Context

import java.util.Locale
import java.util.UUID

class CoreApp : Application() {
    // The host fills these from its build config; the literal "null" is what it has when one is
    // missing, and Module then starts nothing.
    var pelveVikApiKey: String = "null"
    var pelveVikApiToken: String = "null"
    var pelveVikApiSecret: String = "null"

    /**
     * Made once per install and kept in SharedPreferences.
     */
    val generatedUUID: String by lazy {
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(PREF_KEY_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(PREF_KEY_UUID, it).commit() }
    }

    val currentLocale: String
        get() = Locale.getDefault().toString()

    companion object {
        private const val PREFS = "CoreApp"
        private const val PREF_KEY_UUID = "generatedUUID"

        @JvmStatic
        fun from(context: Context): CoreApp = context.applicationContext as CoreApp
    }
}
