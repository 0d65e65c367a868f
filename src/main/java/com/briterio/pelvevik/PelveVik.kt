/*
 * Wraps the third-party PelveVik SDK singleton in a process-wide object that gates startup on
 * consent, a locally stored allow flag, location permissions and configured credentials. The
 * private enabled flag becomes true only in the SDK's start-up success callback. It is cleared by
 * failures, runtime errors or disable, so isEnabled needs both that flag and a live SDK instance.
 * enable either restarts a confirmed running instance or builds a fresh configuration and starts
 * the SDK. Aliases go to the SDK instance when one exists and are dropped otherwise.
 */
package com.briterio.pelvevik

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import co.novemberfive.android.serviceprovider.core.ServiceProvider
import co.novemberfive.android.serviceprovider.core.logging.LoggingService

import com.briterio.base.CoreApp
import com.briterio.base.model.provider.DataProviders
import com.briterio.consent.ConsentManager
import com.briterio.consent.Sdk
import com.briterio.edition.model.database.entity.isIndoorLocationEnabled
import com.briterio.edition.model.provider.EditionDataProvider
import com.briterio.identityprovider.IdentityProviderManager

import kotlin.jvm.JvmStatic

import net.pelvevik.android.background.BackgroundModule
import net.pelvevik.android.core.ConfigurationBuilder
import net.pelvevik.android.core.StatusCallback
import net.pelvevik.android.geo.GeoModule
import net.pelvevik.android.ips.IPSModule

object PelveVik {

    /**
     * start() returning does not set this; only onStartUpSuccess does.
     */
    private var enabled = false
    private const val PREFS = "PelveVik"
    private const val PREF_KEY_ALLOWED = "allowed"

    @JvmStatic
    fun init(context: Context) {
    }

    /**
     * Consent is checked first, and the process scan and preference read run only when consent is
     * granted. The result is true only if the stored flag (true when never written) is set and no
     * process named .com.briterio.UnityAR runs under this app's uid.
     */
    @JvmStatic
    fun isAllowed(context: Context) =
        ConsentManager.getInstance(context).hasSDKConsent(Sdk.PelveVik) &&
                run {
                    //checking for unity
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Looks for a process named ".com.briterio.UnityAR"; a missing process list
                    // counts as none running.
                    val unityProcess = am.runningAppProcesses?.firstOrNull {
                        it.processName == ".com.briterio.UnityAR"
                    }

                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_KEY_ALLOWED, true) &&

                            (unityProcess == null || unityProcess.uid != android.os.Process.myUid())
                }

    @JvmStatic
    fun setAllowed(context: Context, value: Boolean) {
        // commit() writes synchronously, so the next isAllowed call sees the new value; its
        // boolean result is discarded.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_KEY_ALLOWED, value)
            .commit()
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return net.pelvevik.android.core.PelveVik.getInstance() != null && enabled
    }

    @JvmStatic
    fun enable(context: Context) {

        // A confirmed running instance is restarted rather than reconfigured; permissions and
        // credentials are not rechecked on this path.
        if (enabled && net.pelvevik.android.core.PelveVik.getInstance()!= null) {
            net.pelvevik.android.core.PelveVik.getInstance()?.restart()
            return
        }

        // Missing coarse or fine location permission returns without starting the SDK or changing
        // enabled.
        if (!hasRequiredPermissions(context)) return
        // With no parent edition, indoor location counts as off.
        val hasIndoorLocation = DataProviders.from(context).get(EditionDataProvider::class.java).parentEdition?.let {
                edition -> edition.isIndoorLocationEnabled(context)
        } ?: false

        val app = CoreApp.from(context)

        val appKey = app.pelveVikApiKey
        val token = app.pelveVikApiToken
        val secret = app.pelveVikApiSecret

        // Any credential equal to the literal text "null" stops startup before any SDK call is
        // made.
        if (appKey == "null" || token == "null" || secret == "null") {
            return
        }

        val configuration = ConfigurationBuilder()
            .withAppKey(appKey)
            .withToken(token)
            .withSecret(secret)
            .withServiceNotificationInfo(context.getString(com.briterio.base.R.string.notification_pelvevik_title), com.briterio.base.R.drawable.icon_notify)
            .withStatusCallback(object: StatusCallback {
                // Aliases are set only after confirmed start-up; the login alias is added only
                // when the current identity has an id.
                override fun onStartUpSuccess() {
                    enabled = true

                    net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("app_user_id", CoreApp.from(context).generatedUUID)
                    IdentityProviderManager.getInstance().currentIdentity?.id?.let {
                        net.pelvevik.android.core.PelveVik.getInstance()?.setAlias("login_user_id", it)
                    }
                }

                // Both failure paths log and clear enabled, so the next enable call takes the full
                // start path instead of restart.
                override fun onStartUpFailure(error: String) {
                    ServiceProvider.get(LoggingService::class.java).log(this, error)
                    enabled = false
                }

                override fun onRuntimeError(message: String) {
                    ServiceProvider.get(LoggingService::class.java).log(this, message)
                    enabled = false
                }
            })
            .addModule(GeoModule())
            .addModule(BackgroundModule())
            .apply {
                // The indoor positioning module is added only when the edition enables indoor
                // location.
                if (hasIndoorLocation) {
                    addModule(IPSModule())
                }
            }
            .build()

        // enabled stays false here until the status callback reports success.
        net.pelvevik.android.core.PelveVik.start(app as Application, configuration)
    }

    @JvmStatic
    fun disable() {
        // A throwing stop is logged, and enabled is still cleared afterwards.
        try {
            net.pelvevik.android.core.PelveVik.getInstance()?.stop()
        } catch (ex: Exception) {
            ServiceProvider.get(LoggingService::class.java).log(this, ex)
        }

        enabled = false
    }

    /**
     * Both coarse and fine location must be granted; either one alone returns false.
     */
    @JvmStatic
    fun hasRequiredPermissions(context: Context): Boolean =
        hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun setAlias(key: String, value: String) {
        net.pelvevik.android.core.PelveVik.getInstance()?.setAlias(key, value)
    }
}
