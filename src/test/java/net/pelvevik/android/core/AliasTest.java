/*
 * Tests alias sending and the stored lists of aliases and alias keys. A repeated alias is kept in
 * storage instead of being posted, and the data job later sends and clears what was stored.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.pelvevik.android.geo.GeoModule;

public class AliasTest extends SdkTestBase {

    @Test
    public void repeatWithinFifteenMinutesIsStoredAndSentByTheDataJob() {
        TestSdk.start(application, new GeoModule());
        Persistence persistence = new Persistence();

        PelveVik.getInstance().setAlias("user", "42");
        TestSdk.await(() -> backend.count("device-alias/cached") == 1 && backend.count("device-alias") == 1);
        // A first alias is posted to both endpoints, and the device-alias record carries it as
        // ",user,42,".
        assertTrue(backend.getReceived().stream().anyMatch(r -> r.path.equals("device-alias") && r.body.contains(",user,42,")));

        PelveVik.getInstance().setAlias("user", "42");
        // The repeat is stored as "user,42;", and device-alias still counts a single post.
        TestSdk.await(() -> "user,42;".equals(persistence.getStoredAliases(application)));
        assertEquals(1, backend.count("device-alias"));

        // Running the data job's delay sends the stored alias to both endpoints and empties the
        // store, which then reads back as null.
        driver().setInitialDelayMet(work("PelveVik_Core_OBS").getId());
        TestSdk.await(() -> backend.count("device-alias/cached") == 2 && backend.count("device-alias") == 2
                && persistence.getStoredAliases(application) == null);
    }

    @Test
    public void storedAliasesAndKeysAreMatchedWhole() {
        Persistence persistence = new Persistence();
        // Entries are compared whole, so "user" is not found inside "app_user" and only the exact
        // duplicate is dropped; each alias ends with ";", while keys are joined by ",".
        persistence.persistAlias(application, "app_user", "42");
        persistence.persistAlias(application, "user", "42");
        persistence.persistAlias(application, "user", "42");
        assertEquals("app_user,42;user,42;", persistence.getStoredAliases(application));

        persistence.addStoredAliasKey(application, "app_user_id");
        persistence.addStoredAliasKey(application, "user_id");
        persistence.addStoredAliasKey(application, "user_id");
        assertEquals("app_user_id,user_id", persistence.getStoredAliasKeys(application));
    }
}
