/*
 * Checks that the periodic settings job applies changed backend settings. The test starts the SDK
 * with GEO, turns the stored settings inactive with a 30-minute polling frequency and marks the
 * job's period delay as met. It then waits until the core is inactive and the job repeats every 30
 * minutes.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import net.pelvevik.android.geo.GeoModule;

public class SettingsPollTest extends SdkTestBase {

    @Test
    public void settingsJobAppliesChangedSettings() throws Exception {
        TestSdk.start(application, new GeoModule());
        Core core = PelveVik.getInstance().getCore();
        assertTrue(core.isActive());

        backend.putSettings(TestSdk.APP_KEY, new JSONObject(backend.getSettings(TestSdk.APP_KEY))
                .put("active", false).put("pollingFrequency", 30).toString());
        driver().setPeriodDelayMet(work("PelveVik_Core_SETTINGS").getId());

        TestSdk.await(() -> !core.isActive() && work("PelveVik_Core_SETTINGS").getPeriodicityInfo()
                .getRepeatIntervalMillis() == TimeUnit.MINUTES.toMillis(30));
    }
}
