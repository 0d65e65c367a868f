/*
 * Owns one SDK run. The constructor wires the authenticator, API, Room database, poller and Core,
 * and start validates the call and then publishes the instance. The static instance field acts as
 * the run token: each start-up stage checks instance == this, and stop clears it, so a stopped or
 * replaced run abandons its remaining steps. Start-up hops from the executor to the main thread to
 * register the lifecycle observer, then back to the executor to start the modules.
 */
package net.pelvevik.android.core;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.background.PelveVikService;
import net.pelvevik.android.core.database.AppDatabase;
import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Module;

/**
 * The SDK's entry point. start checks the call, the configuration and the manifest on the main
 * thread, then registers the device, loads the settings and starts the modules off it, reporting
 * the outcome through the configuration's StatusCallback. One instance runs at a time.
 */
public class PelveVik {
    /**
     * Settings older than this (server time) don't start the modules on foregrounding.
     */
    static final long MAX_SETTINGS_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * The Room file name; changing it opens a different, empty database file.
     */
    static final String DATABASE_NAME = "pelvevik_database";

    /**
     * Volatile because start writes it on the main thread, while the executor, the worker and the
     * callbacks read it, and stop clears it from any of them.
     */
    private static volatile PelveVik instance;

    private final Application application;
    private final Configuration configuration;
    /**
     * Shared with the authenticator, API and Core, so they all see the same stored ids;
     * timeHandler likewise gives them one server-clock offset.
     */
    private final Persistence persistence = new Persistence();
    private final TimeHandler timeHandler = new TimeHandler();
    private final Poller poller;
    private final Core core;
    private final ApplicationObserver applicationObserver;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start-up, settings updates and aliases run here in order, off the main thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Builds every collaborator but starts nothing; Room opens the database file lazily, on first
     * use.
     */
    private PelveVik(Application application, Configuration configuration) {
        this.application = application;
        this.configuration = configuration;
        Authenticator authenticator = new Authenticator(application, configuration.getToken(), configuration.getSecret(), persistence);
        API api = new API(application, authenticator, configuration.getAppKey(), timeHandler, persistence);
        AppDatabase appDatabase = Room.databaseBuilder(application, AppDatabase.class, DATABASE_NAME).build();
        poller = new Poller(application);
        core = new Core(api, configuration.getModules(), new AppDatabaseWrapper(appDatabase), new KinesisSender(api),
                persistence, application, timeHandler, poller, configuration.getMode());
        applicationObserver = new ApplicationObserver(core);
    }

    /**
     * Null before start, after stop and after a start-up failure, so callers such as
     * SettingsPollWorker must check for it.
     */
    public static PelveVik getInstance() {
        return instance;
    }

    /**
     * Must run on the main thread. A failed check is reported without creating an instance, so a
     * later call can retry.
     */
    public static void start(Application application, Configuration configuration) {
        String error = checkStart(application, configuration);
        if (error != null) {
            Log.e("PELVEVIK", "Start failed: " + error);
            if (configuration.getStatusCallback() != null) {
                configuration.getStatusCallback().onStartUpFailure(error);
            }
            return;
        }

        PelveVik pelveVik = new PelveVik(application, configuration);
        // Published before start-up is queued, so a second start now fails with
        // START_CALLED_WHILE_RUNNING, and startUp's own instance checks pass.
        instance = pelveVik;
        pelveVik.executorService.execute(pelveVik::startUp);
    }

    /**
     * The checks run in a fixed order and the first failure wins; for example, a null app key
     * together with a null token reports NULL_APP_KEY.
     */
    private static String checkStart(Application application, Configuration configuration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return StatusCallback.MUST_BE_STARTED_ON_MAIN_THREAD;
        } else if (application == null) {
            return StatusCallback.NULL_APPLICATION;
        } else if (configuration.getAppKey() == null) {
            return StatusCallback.NULL_APP_KEY;
        } else if (configuration.getToken() == null) {
            return StatusCallback.NULL_TOKEN;
        } else if (configuration.getSecret() == null) {
            return StatusCallback.NULL_SECRET;
        } else if (instance != null) {
            return StatusCallback.START_CALLED_WHILE_RUNNING;
        }

        Map<String, Module> modules = configuration.getModules();
        // At least one of GEO or IPS is required; a map holding only other keys counts as having
        // none.
        if (!modules.containsKey("GEO") && !modules.containsKey("IPS")) {
            return StatusCallback.NO_MODULES;
        }
        return checkManifest(application, configuration);
    }

    private static String checkManifest(Application application, Configuration configuration) {
        PackageInfo packageInfo;
        try {
            // GET_PERMISSIONS fills requestedPermissions and GET_SERVICES fills services; without
            // these flags both would be null.
            packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return StatusCallback.FAILED_PERMISSIONS_CHECK;
        }
        // requestedPermissions is null when the manifest requests none, and an empty list then
        // fails at the INTERNET check.
        List<String> permissions = packageInfo.requestedPermissions == null
                ? Collections.emptyList() : Arrays.asList(packageInfo.requestedPermissions);

        if (!permissions.contains(Manifest.permission.INTERNET)) {
            return StatusCallback.MUST_HAVE_INTERNET;
        } else if (!permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return StatusCallback.MUST_HAVE_FINE_LOCATION;
        } else if (!permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return StatusCallback.MUST_HAVE_COARSE_LOCATION;
        }

        if (configuration.getModules().containsKey("IPS")) {
            // Up to API 30 the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are required; from
            // API 31 on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (!permissions.contains(Manifest.permission.BLUETOOTH)) {
                    return StatusCallback.MUST_HAVE_BLUETOOTH;
                } else if (!permissions.contains(Manifest.permission.BLUETOOTH_ADMIN)) {
                    return StatusCallback.MUST_HAVE_BLUETOOTH_ADMIN;
                }
            } else if (!permissions.contains(Manifest.permission.BLUETOOTH_SCAN)) {
                return StatusCallback.MUST_HAVE_BLUETOOTH_SCAN;
            } else if (!permissions.contains(Manifest.permission.BLUETOOTH_CONNECT)) {
                return StatusCallback.MUST_HAVE_BLUETOOTH_CONNECT;
            }
        }

        if (configuration.getMode() == Mode.BACKGROUND) {
            // Matches the declared services by class name; one match is enough.
            boolean hasService = false;
            if (packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    hasService |= PelveVikService.class.getName().equals(service.name);
                }
            }
            if (!hasService) {
                return StatusCallback.MUST_HAVE_SERVICE;
            } else if (!permissions.contains(Manifest.permission.FOREGROUND_SERVICE)) {
                return StatusCallback.MUST_HAVE_FOREGROUND_SERVICE;
            } else if (!permissions.contains(Manifest.permission.FOREGROUND_SERVICE_LOCATION)) {
                return StatusCallback.MUST_HAVE_FOREGROUND_SERVICE_LOCATION;
            } else if (configuration.getServiceNotificationText() == null || configuration.getServiceNotificationIcon() == 0) {
                return StatusCallback.MUST_HAVE_SERVICE_NOTIFICATION;
            }
        }
        return null;
    }

    /**
     * Each step goes on only while this is still the running instance: a failure reported by
     * another step (the authenticator's) or a stop ends it.
     */
    private void startUp() {
        // Registration happens only when no device id is stored, and the id is persisted only
        // after the server has returned one.
        if (persistence.getStoredDeviceId(application) == null) {
            String deviceId = core.getApi().registerDevice(Build.VERSION.RELEASE, BuildConfig.LIBVER, Build.MODEL);
            if (deviceId == null) {
                startUpFailure(StatusCallback.FAILED_TO_REGISTER_DEVICE);
                return;
            }
            persistence.persistDeviceId(application, deviceId);
        }

        // Registration can take a while; a stop or failure during it clears instance, and this
        // check keeps the dead run from loading settings.
        if (instance != this) {
            return;
        } else if (!updateSettings()) {
            startUpFailure(StatusCallback.FAILED_TO_LOAD_SETTINGS);
            return;
        }
        // The poller starts only after the first settings load has succeeded.
        poller.start();

        // The lifecycle observer must be added on the main thread, so the registration is posted
        // there. Module start then goes back onto the executor, behind any queued settings or
        // alias work.
        mainHandler.post(() -> {
            try {
                ProcessLifecycleOwner.get().getLifecycle().addObserver(applicationObserver);
            } catch (Exception e) {
                Log.e("PELVEVIK", "Unable to add application observer", e);
                startUpFailure(StatusCallback.UNABLE_TO_ADD_APPLICATION_OBSERVER);
                return;
            }
            executorService.execute(this::startModules);
        });
    }

    private void startModules() {
        if (instance != this) {
            return;
        }
        // When the core is not active, start-up still reports success with no modules running; a
        // non-null string from startModules is the failure message.
        String error = core.isActive() ? core.startModules() : null;
        if (error != null) {
            startUpFailure(error);
        } else if (configuration.getStatusCallback() != null) {
            configuration.getStatusCallback().onStartUpSuccess();
        }
    }

    /**
     * Fetches the settings, caches them and hands them to the core and the modules. False when
     * they could not be fetched.
     */
    boolean updateSettings() {
        // Called both from the executor and from SettingsPollWorker's thread, so two calls may
        // overlap.
        AppConfiguration config = core.getApi().getSettings();
        if (config == null) {
            return false;
        }
        // Saved before it is applied, so the cache holds the new settings even if transferConfig
        // throws.
        core.save(config);
        core.transferConfig(config);
        return true;
    }

    /**
     * Ends a start that is under way: everything stops and the message reaches onStartUpFailure.
     */
    public void startUpFailure(String message) {
        // Ignored once this run is no longer current, so only the first failure of a run reaches
        // the callback.
        if (instance != this) {
            return;
        }
        Log.e("PELVEVIK", "Start failed: " + message);
        // stop clears instance before the callback runs, so a start made from the callback doesn't
        // see this run as still running.
        stop();
        if (configuration.getStatusCallback() != null) {
            configuration.getStatusCallback().onStartUpFailure(message);
        }
    }

    public void setAlias(String alias, String value) {
        // Queued behind startUp, so an alias set right after start is applied once registration
        // and the first settings load have finished.
        executorService.execute(() -> core.setAlias(alias, value));
    }

    public void stop() {
        // Cleared only when this is still the current run, so stopping an old run never clears a
        // newer one's instance.
        if (instance == this) {
            instance = null;
        }
        core.stopModules();
        poller.stopAll();
        // The executor is not shut down, so tasks already queued still run, but startUp and
        // startModules return early. Removing the observer is posted to the main thread and
        // happens after stop returns.
        mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().removeObserver(applicationObserver));
    }

    public void restart() {
        stop();
        // Starts a fresh instance with the same configuration; start's main-thread check applies,
        // so this must also run on the main thread.
        start(application, configuration);
    }

    public Core getCore() {
        return core;
    }

    public boolean isSettingsWithinRange() {
        Long settingsTimestamp = persistence.getSettingsTimestamp(application);
        // For example, settings stored at server time T stay in range until T + 86,400,000 ms;
        // with no stored timestamp the result is false.
        return settingsTimestamp != null && timeHandler.getCurrentTime() - settingsTimestamp <= MAX_SETTINGS_AGE_MILLIS;
    }

    public int getServiceNotificationIcon() {
        return configuration.getServiceNotificationIcon();
    }

    public String getServiceNotificationText() {
        return configuration.getServiceNotificationText();
    }
}
