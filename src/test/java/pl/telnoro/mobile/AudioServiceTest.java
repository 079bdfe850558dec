/*
 * Drives AudioService under Robolectric against a local HTTPS audio server and checks what the
 * service plays, what it asks the server, and which status text and notification it leaves behind.
 * Each test calls serve, then listen, then await, in that order. The server must exist and be
 * paired before the start intent is sent. The DeviceHost instance delivers queued start intents
 * and pending-intent sends to the service and reports null once the service has stopped itself.
 */
package pl.telnoro.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import pl.telnoro.mobile.stubs.AudioServer;
import pl.telnoro.mobile.stubs.DeviceHost;
import pl.telnoro.mobile.stubs.DeviceKeyStore;
import pl.telnoro.mobile.stubs.Pairing;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Fields are rebuilt for each test, but AudioService.status and AudioService.running are
     * static and are read directly by the assertions.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager centre = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final DeviceHost host = new DeviceHost();
    /**
     * Collects every PCM byte written to an AudioTrack, in order, so the whole stream can be
     * compared with the served audio.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    byte[] audio;
    AudioServer server;

    /** Serves `size` bytes of noise for device r1 from source "Wejście 1" and pairs with `token`. */
    void serve(int size, String token) throws Exception {
        audio = new byte[size];
        // Seeding with the size makes the noise repeatable for a given length.
        new Random(size).nextBytes(audio);
        File file = File.createTempFile("audio", ".raw");
        file.deleteOnExit();
        Files.write(file.toPath(), audio);
        server = new AudioServer("t0ken", "r1", List.of("Wejście 1"), file);
        server.trust();
        // The keystore provider must be registered before pairing, because Pairing stores its key
        // under "AndroidKeyStore".
        DeviceKeyStore.install();
        Pairing.pair(app, server.address(), token);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    void listen(String device, String source) {
        // The intent is only queued here; host.settle picks it up as a started service, creates
        // the service and runs onStartCommand.
        app.startForegroundService(new Intent(app, AudioService.class).putExtra("device", device).putExtra("name", "Remiza").putExtra("source", source));
        host.settle();
    }

    void await(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for at most 10 s, settling the host each turn so queued main-thread
        // work and service starts run. On timeout it fails with the current status.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("still waiting; status " + AudioService.status, System.currentTimeMillis() < end);
            host.settle();
        }
        // One more settle runs whatever the last poll's change left queued before the caller
        // asserts.
        host.settle();
    }

    /**
     * Gives null once the notification with id 201 has been cancelled.
     */
    Notification notification() { return shadowOf(centre).getNotification(201); }

    @After public void end() {
        // Stops a service still alive after the test so its playback does not outlast the server.
        if (host.service() != null) host.deliver(new Intent(app, AudioService.class).setAction(AudioService.STOP));
        if (server != null) server.stop();
    }

    @Test public void listenPlaysChunksWithToken() throws Exception {
        serve(40000, "t0ken");
        listen("r1", "");
        // 40000 bytes become chunks 0 (32000 bytes) and 1 (8000 bytes), both in the first reply.
        // The second request therefore resumes after id 1 in the server's epoch, which the next
        // assertions check.
        await(() -> played.size() == 40000 && server.seen.size() > 1);
        assertArrayEquals(audio, played.toByteArray());
        assertEquals("● Odsłuch aktywny", AudioService.status);
        Map<String, String> first = server.seen.get(0), next = server.seen.get(1);
        assertEquals("Bearer t0ken", first.get("authorization"));
        assertEquals("-1", first.get("after"));
        assertEquals("", first.get("epoch"));
        assertEquals("1", next.get("after"));
        assertEquals(server.epoch, next.get("epoch"));
    }

    @Test public void pauseAndResume() throws Exception {
        serve(40000, "t0ken");
        listen("r1", null);
        await(() -> "● Odsłuch aktywny".equals(AudioService.status));
        notification().actions[0].actionIntent.send();
        host.settle();
        assertEquals("Odsłuch wstrzymany", AudioService.status);
        assertEquals("Odtwórz", notification().actions[0].title);
        // While paused the service's wake lock must be released.
        assertFalse(host.service().wake.isHeld());
        notification().actions[0].actionIntent.send();
        await(() -> "● Odsłuch aktywny".equals(AudioService.status));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle();
        assertEquals("Odsłuch wstrzymany", AudioService.status);
        notification().actions[0].actionIntent.send();
        await(() -> "● Odsłuch aktywny".equals(AudioService.status));
        // The focus listener is called directly and no settle follows, so the pause must take
        // effect within the callback.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Odsłuch wstrzymany", AudioService.status);
    }

    @Test public void stopEndsService() throws Exception {
        serve(40000, "t0ken");
        listen("r1", "");
        await(() -> "● Odsłuch aktywny".equals(AudioService.status));
        // The second notification action is the one that stops the service, unlike the first,
        // which toggles pause.
        notification().actions[1].actionIntent.send();
        host.settle();
        assertNull(host.service());
        assertNull(notification());
        assertFalse(AudioService.running);
        assertEquals("Odsłuch zatrzymany", AudioService.status);
    }

    @Test public void notificationOpensScreenWithStatus() throws Exception {
        serve(40000, "t0ken");
        listen("r1", "");
        await(() -> "● Odsłuch aktywny".equals(AudioService.status));
        notification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // onResume copies the status into the screen's text view.
        assertEquals(AudioService.status, screen.text.getText().toString());
        host.deliver(new Intent(app, AudioService.class).setAction(AudioService.STOP));
        // An empty server address ends the start with its own text and the service stops.
        Pairing.pair(app, "", "t0ken");
        listen("r1", "");
        assertEquals("Wybierz odbiornik i sparuj telefon.", AudioService.status);
        assertNull(host.service());
        assertNull(notification());
    }

    @Test public void refusedTokenOrDeviceEndsPlayback() throws Exception {
        // Pairing with "wrong" against a server that expects "t0ken" makes it answer 401. The
        // later request for r2 gets 403.
        serve(40000, "wrong");
        listen("r1", "");
        await(() -> host.service() == null);
        assertEquals("Odsłuch: Sesja wygasła. Zaloguj się ponownie w panelu HUB.", AudioService.status);
        Pairing.pair(app, server.address(), "t0ken");
        listen("r2", "");
        await(() -> host.service() == null);
        assertEquals("Odsłuch: Konto nie ma dostępu do tego odbiornika.", AudioService.status);
    }

    @Test public void oddChunkRetriesFromStart() throws Exception {
        // 32001 bytes give a 32000-byte chunk and a 1-byte chunk. An odd length cannot hold whole
        // 16-bit samples, and the service is expected to restart from the beginning with no epoch.
        serve(32001, "t0ken");
        listen("r1", "");
        await(() -> "Ponowne łączenie: Niepoprawny fragment audio".equals(AudioService.status));
        await(() -> server.seen.size() > 1);
        assertEquals("-1", server.seen.get(1).get("after"));
        assertEquals("", server.seen.get(1).get("epoch"));
    }

    @Test public void unechoedSourceEndsPlayback() throws Exception {
        serve(40000, "t0ken");
        // The server knows only "Wejście 1" and answers with that source instead. The test expects
        // the mismatch to end playback.
        listen("r1", "Wejście 2");
        await(() -> host.service() == null);
        assertEquals("Odsłuch: Wybór wejścia wymaga aktualizacji VPS. Możesz wybrać tryb automatyczny.", AudioService.status);
    }

    @Test public void noStoredTokenEndsStart() throws Exception {
        serve(40000, "");
        listen("r1", "");
        assertNull(host.service());
        assertEquals("Sparuj telefon ponownie.", AudioService.status);
        // The start must end before any request reaches the server.
        assertTrue(server.seen.isEmpty());
    }
}
