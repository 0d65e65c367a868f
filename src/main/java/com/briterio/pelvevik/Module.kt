/*
 * Connects the PelveVik location wrapper to the host app's module lifecycle. On creation it
 * registers the SDK with the consent registry and subscribes to consent changes, so tracking is
 * enabled or disabled each time consent flips. Incoming data maps are forwarded as aliases to the
 * running SDK instance. On Android Q and later, foreground transitions restart tracking when it is
 * allowed, and leaving the foreground stops tracking when background location is not granted.
 */
package com.briterio.pelvevik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService

import com.briterio.base.CoreApp
import com.briterio.base.IModule
import com.briterio.consent.ConsentManager
import com.briterio.consent.Sdk
import com.briterio.consent.SdkConsentRegistry

class Module : IModule {

    override fun onCreate(context: Context) {
        super.onCreate(context)

        // register SDK
        SdkConsentRegistry.register(Sdk.PelveVik)
        // The callback's first argument is ignored; only the allowed flag decides between enable
        // and disable.
        ConsentManager.getInstance(context).registerConsentCallback(Sdk.PelveVik) { _, isAllowed ->
            if (isAllowed) {
                PelveVik.enable(context)
            } else {
                PelveVik.disable()
            }
        }
    }

    override fun handleData(context: Context, key: String?, data: Map<String, Any>) {

        // A value that is not a String makes its cast throw; the exception is logged and the
        // remaining key checks in this call are skipped.
        try {
            if (data.containsKey("snsEndpoint")) {
                // The alias is the endpoint joined to the current locale with an underscore, so
                // endpoint "abc" with a locale rendering as "en" gives "abc_en"; with no SDK
                // instance nothing is sent.
                net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("sns_user_id", data["snsEndpoint"] as String + "_" + CoreApp.from(context).currentLocale)
            }
            if (data.containsKey("tracker_user_id")) {
                net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("tracker_user_id", data["tracker_user_id"] as String)
            }
            if (data.containsKey("Validation code")) {
                net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("Validation code", data["Validation code"] as String)
            }
        } catch (e: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, e)
        }
    }

    override fun onAppEnterForeground(context: Context) {
        super.onAppEnterForeground(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Background location is a separate permission from Q on, so tracking that was stopped
            // on leaving the foreground is started again here if it is still allowed.
            if (!PelveVik.isEnabled() && PelveVik.isAllowed(context)) {
                PelveVik.enable(context)
            }
        }
    }

    override fun onAppLeaveForeground(context: Context) {
        super.onAppLeaveForeground(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without background location, tracking must not keep running once the app is no
            // longer visible.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                PelveVik.disable()
            }
        }
    }
}
