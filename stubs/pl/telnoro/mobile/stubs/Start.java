/*
 * The start: runs the real AudioService in Robolectric, its host here (see README). It starts the
 * audio server stand-in for device "odbiornik-1" with sources "Wejście 1" and "Wejście 2" and the
 * audio file given as -Daudio, pairs through the pairing stand-in, trusts the server's certificate
 * and sends the service a start intent with -Ddevice, -Dname and -Dsource. For -Dseconds (10) it
 * prints each status change and how many PCM bytes reached AudioTrack, then fires the
 * notification's stop action and prints the final status.
 */
package pl.telnoro.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import pl.telnoro.mobile.AudioService;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost host = new DeviceHost();
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        AudioServer server = new AudioServer("start-token", "odbiornik-1", List.of("Wejście 1", "Wejście 2"), new File(System.getProperty("audio")));
        server.trust();
        DeviceKeyStore.install();
        Pairing.pair(app, server.address(), "start-token");
        app.startForegroundService(new Intent(app, AudioService.class).putExtra("device", System.getProperty("device", ""))
                .putExtra("name", System.getProperty("name")).putExtra("source", System.getProperty("source", "")));
        long begin = System.currentTimeMillis(), counted = -1;
        String shown = null;
        while (System.currentTimeMillis() - begin < 1000L * Integer.getInteger("seconds", 10)) {
            host.settle();
            if (!AudioService.status.equals(shown) || played.get() != counted) {
                shown = AudioService.status;
                counted = played.get();
                System.out.printf("%5.1f s  %s  (%d PCM bytes played)%n", (System.currentTimeMillis() - begin) / 1000.0, shown, counted);
            }
            Thread.sleep(100);
        }
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(201);
        if (notification != null) notification.actions[1].actionIntent.send();
        host.settle();
        System.out.println("Final status: " + AudioService.status);
        server.stop();
    }
}
