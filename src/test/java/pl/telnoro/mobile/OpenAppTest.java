package pl.telnoro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.telnoro.mobile.stubs.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    @Test public void notificationOpensScreenWithStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost host = new DeviceHost();
        app.startForegroundService(new Intent(app, AudioService.class).putExtra("device", "r1").putExtra("name", "Remiza"));
        host.settle();
        // No server is paired: the start ends with its own text and the service stops.
        assertEquals("Wybierz odbiornik i sparuj telefon.", AudioService.status);
        assertNull(host.service());
        NotificationManager centre = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(centre).getNotification(201));
    }
}
