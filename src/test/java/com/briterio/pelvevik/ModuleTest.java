/*
 * Robolectric tests of the host app's SDK module. They check that consent switches the SDK on and
 * off, that enabling needs location permission and keys, that pushed data becomes aliases, that
 * foreground changes stop or restart the SDK, and that isAllowed combines consent, a stored flag
 * and a process check. Each test runs against a local backend whose received requests it reads
 * back. tearDown resets the static SDK, backend and identity state for the next test.
 */
package com.briterio.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import co.novemberfive.android.serviceprovider.core.ServiceProvider;
import co.novemberfive.android.serviceprovider.core.logging.LoggingService;

import com.briterio.base.CoreApp;
import com.briterio.base.model.provider.DataProviders;
import com.briterio.consent.ConsentManager;
import com.briterio.consent.Sdk;
import com.briterio.consent.SdkConsentRegistry;
import com.briterio.edition.model.database.entity.Edition;
import com.briterio.edition.model.provider.EditionDataProvider;
import com.briterio.identityprovider.Identity;
import com.briterio.identityprovider.IdentityProviderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Mode;
import net.pelvevik.android.core.StatusCallback;
import net.pelvevik.android.core.TestSdk;
import net.pelvevik.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private BackendServer backend;
    private CoreApp app;
    private final Module module = new Module();
    /**
     * Messages of the shared logging service; setUp clears them so a test sees only what it logged
     * itself.
     */
    private final List<Object> logged = ServiceProvider.get(LoggingService.class).getMessages();

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.startBackend();
        app = (CoreApp) TestSdk.grantedApplication();
        app.setPelveVikApiKey(TestSdk.APP_KEY);
        app.setPelveVikApiToken("device-user");
        app.setPelveVikApiSecret("secret");
        logged.clear();
    }

    @After
    public void tearDown() {
        // The SDK, TestSdk, the backend and the current identity are static, so all are reset here
        // so the next test starts bare.
        PelveVik.disable();
        TestSdk.stop();
        backend.stop();
        IdentityProviderManager.getInstance().setCurrentIdentity(null);
    }

    private static net.pelvevik.android.core.PelveVik sdk() {
        // The core SDK's running instance; these tests read null as not running.
        return net.pelvevik.android.core.PelveVik.getInstance();
    }

    private void consent(boolean given) {
        ConsentManager.getInstance(app).setSDKConsent(Sdk.PelveVik, given);
    }

    private void startWithConsent() {
        // onCreate registers the module before consent is given, and enabling finishes
        // asynchronously, hence the wait.
        module.onCreate(app);
        consent(true);
        TestSdk.await(PelveVik::isEnabled);
    }

    /** The aliases posted to the cache endpoint, as key=value. */
    private List<String> aliases() {
        List<String> aliases = new ArrayList<>();
        for (BackendServer.Received request : backend.getReceived()) {
            if (request.path.equals("device-alias/cached")) {
                // Each cached-alias body is JSON with aliasKey and aliasValue, collected as
                // "key=value"; a body that does not parse fails the test.
                try {
                    JSONObject body = new JSONObject(request.body);
                    aliases.add(body.getString("aliasKey") + "=" + body.getString("aliasValue"));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return aliases;
    }

    private void awaitAlias(String alias) {
        TestSdk.await(() -> aliases().contains(alias));
    }

    @Test
    public void consentStartsTheSdkWithAliasesAndWithdrawalStopsIt() {
        // The parent edition is set here, and IPS is expected below; the background test sets none
        // and expects no IPS.
        DataProviders.from(app).get(EditionDataProvider.class).setParentEdition(new Edition(true));
        IdentityProviderManager.getInstance().setCurrentIdentity(new Identity("user-7"));
        module.onCreate(app);
        assertTrue(SdkConsentRegistry.INSTANCE.getSdks().contains(Sdk.PelveVik));

        consent(true);
        // Enabled only once the start has succeeded.
        assertNotNull(sdk());
        // Right after consent the SDK instance exists, but isEnabled stays false until its
        // asynchronous start succeeds.
        assertFalse(PelveVik.isEnabled());
        TestSdk.await(PelveVik::isEnabled);
        Core core = sdk().getCore();
        assertTrue(core.hasModule("GEO") && core.hasModule("IPS") && core.hasModule("BACKGROUND"));
        assertEquals(Mode.BACKGROUND, core.getMode());
        // app_user_id carries the app's generated UUID, and login_user_id carries the current
        // identity.
        awaitAlias("app_user_id=" + app.getGeneratedUUID());
        awaitAlias("login_user_id=user-7");

        consent(false);
        // Withdrawal stops the SDK at once, with no wait.
        assertNull(sdk());
        assertFalse(PelveVik.isEnabled());
    }

    @Test
    public void enableStartsNothingWithoutLocationOrKeysAndLogsAFailedStart() {
        // Three refusals in turn: no fine location, the token set to the literal string "null",
        // and an empty secret. The first two leave no SDK instance right away; the last fails its
        // sign-in and logs INVALID_CREDENTIALS.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PelveVik.enable(app);
        assertNull(sdk());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.setPelveVikApiToken("null");
        PelveVik.enable(app);
        assertNull(sdk());

        app.setPelveVikApiToken("device-user");
        app.setPelveVikApiSecret("");
        PelveVik.enable(app);
        TestSdk.await(() -> logged.contains(StatusCallback.INVALID_CREDENTIALS));
        assertFalse(PelveVik.isEnabled());
        assertNull(sdk());
    }

    @Test
    public void handleDataSetsAliasesAndLogsANonStringValue() {
        startWithConsent();

        // snsEndpoint becomes the sns_user_id alias, with "_" and the current locale appended to
        // arn-1; the other keys pass through unchanged as alias keys, spaces included.
        module.handleData(app, null, Map.of("snsEndpoint", "arn-1", "tracker_user_id", "t-1", "Validation code", "1234"));
        awaitAlias("sns_user_id=arn-1_" + app.getCurrentLocale());
        awaitAlias("tracker_user_id=t-1");
        awaitAlias("Validation code=1234");

        // A non-string value does not escape handleData: the ClassCastException is logged and the
        // test goes on.
        module.handleData(app, null, Map.of("snsEndpoint", 42));
        assertTrue(logged.stream().anyMatch(message -> message instanceof ClassCastException));
    }

    @Test
    public void backgroundWithoutBackgroundLocationDisablesAndForegroundReenablesWhenAllowed() {
        startWithConsent();
        // No parent edition: no IPS.
        assertFalse(sdk().getCore().hasModule("IPS"));

        // Leaving the foreground keeps the SDK running only while background location is granted;
        // without it the SDK is disabled and its instance dropped.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        module.onAppLeaveForeground(app);
        assertTrue(PelveVik.isEnabled());

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        module.onAppLeaveForeground(app);
        assertFalse(PelveVik.isEnabled());
        assertNull(sdk());

        // Entering the foreground starts the SDK again only while the stored allowed flag is true.
        PelveVik.setAllowed(app, false);
        module.onAppEnterForeground(app);
        assertNull(sdk());

        PelveVik.setAllowed(app, true);
        module.onAppEnterForeground(app);
        TestSdk.await(PelveVik::isEnabled);
    }

    @Test
    public void isAllowedNeedsConsentTheStoredFlagAndNoUnityProcessOfThisApp() {
        // isAllowed is false before consent is given.
        assertFalse(PelveVik.isAllowed(app));
        consent(true);
        assertTrue(PelveVik.isAllowed(app));

        PelveVik.setAllowed(app, false);
        assertFalse(PelveVik.isAllowed(app));
        PelveVik.setAllowed(app, true);

        // A process with this name counts against isAllowed only when its uid is this app's: one
        // uid off leaves isAllowed true, and the same uid makes it false.
        ActivityManager.RunningAppProcessInfo unity = new ActivityManager.RunningAppProcessInfo(".com.briterio.UnityAR", 1, null);
        unity.uid = Process.myUid() + 1;
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setProcesses(List.of(unity));
        assertTrue(PelveVik.isAllowed(app));
        unity.uid = Process.myUid();
        activityManager.setProcesses(List.of(unity));
        assertFalse(PelveVik.isAllowed(app));
    }

    @Test
    public void setAliasReachesTheBackendWhenEnabled() {
        startWithConsent();
        // The static INSTANCE passes the alias to the running SDK, which posts it to the cache
        // endpoint.
        PelveVik.INSTANCE.setAlias("k", "v");
        awaitAlias("k=v");
    }
}
