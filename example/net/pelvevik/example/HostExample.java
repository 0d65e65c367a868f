package net.pelvevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.briterio.base.CoreApp;
import com.briterio.consent.ConsentManager;
import com.briterio.consent.Sdk;
import com.briterio.pelvevik.Module;
import com.briterio.pelvevik.PelveVik;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.pelvevik.backend.BackendServer;

/**
 * The host's part, and no more: the backend stand-in, then the host app (a CoreApp with its
 * PelveVik key, location granted, the module created, consent given) under Robolectric. Prints
 * what the backend received. Run: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer(0, "stubs/net/pelvevik/backend/settings.json");
        backend.start();
        System.setProperty("pelvevik.api.url", backend.getBaseUrl());

        // Android creates the manifest's content providers at app start and Robolectric doesn't:
        // androidx.startup's sets up WorkManager and the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class);
        CoreApp app = (CoreApp) RuntimeEnvironment.getApplication();
        app.setPelveVikApiKey("example-app-key");
        app.setPelveVikApiToken("example-user");
        app.setPelveVikApiSecret("example-secret");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Module module = new Module();
        module.onCreate(app);
        ConsentManager.getInstance(app).setSDKConsent(Sdk.PelveVik, true);
        waitFor(PelveVik::isEnabled);

        module.handleData(app, null, Map.of("snsEndpoint", "arn:aws:sns:example-endpoint"));
        waitFor(() -> backend.count("device-status") > 0 && backend.count("device-alias") == 2);

        System.out.println("The backend received:");
        backend.getReceived().forEach(request -> System.out.println("  " + request));
        PelveVik.disable();
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
