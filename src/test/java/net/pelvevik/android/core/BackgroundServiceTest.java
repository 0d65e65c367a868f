/*
 * Checks that starting with the background module starts PelveVikService, that the service runs in
 * the foreground with its notification, and that stopping the SDK makes the service stop itself
 * and unbinds it.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import net.pelvevik.android.background.BackgroundModule;
import net.pelvevik.android.background.PelveVikService;
import net.pelvevik.android.geo.GeoModule;

public class BackgroundServiceTest extends SdkTestBase {

    @Test
    public void backgroundModeRunsTheServiceInTheForegroundWithItsNotification() {
        ServiceController<PelveVikService> service = bindableService();
        TestSdk.start(application, new GeoModule(), new BackgroundModule());

        assertEquals(PelveVikService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
        // startCommand runs the service's start command; the foreground notification it shows
        // reads "Locating" and uses small icon resource 17.
        Notification notification = shadowOf(service.startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Locating", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(17, notification.getSmallIcon().getResId());

        // Stopping the SDK stops and unbinds the service.
        idleMain();
        PelveVik.getInstance().stop();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // One unbound connection means the SDK had bound the service once.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
    }
}
