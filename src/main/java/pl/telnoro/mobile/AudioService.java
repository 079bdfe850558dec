/*
 * Streams 16 kHz mono 16-bit PCM audio for one chosen device from an HTTPS server and plays it as
 * a foreground service with a media notification offering play/pause and stop. onStartCommand
 * reads the server address from preferences and the device, name and source from the intent, and
 * decrypts a stored bearer token with an Android keystore key. resumePlayback then takes audio
 * focus and a wake lock and hands a generation number to a single worker thread, which polls the
 * audio endpoint and writes the returned chunks. cancelWorker, pause and onDestroy move the
 * generation counter on and disconnect the live request so the worker exits. Status text and
 * notification refreshes are posted to the main thread.
 */
package pl.telnoro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioService extends Service {
    static final String STOP = "pl.telnoro.mobile.STOP";
    static final String PAUSE = "pl.telnoro.mobile.PAUSE";
    static final String PLAY = "pl.telnoro.mobile.PLAY";
    /**
     * Public and static so other components can show it after the service is gone; onDestroy keeps
     * error texts and otherwise resets it.
     */
    public static volatile String status = "Odsłuch zatrzymany";
    public static volatile boolean running = false;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With one thread, a newly queued play loop cannot start until the superseded one has noticed
     * its stale generation and returned.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Incremented to invalidate the currently running playback worker.
    final AtomicInteger generation = new AtomicInteger();
    MediaSession session;
    AudioManager manager;
    AudioFocusRequest focus;
    PowerManager.WakeLock wake;
    String base = "";
    String token = "";
    String device = "";
    String name = "";
    String source = "";
    boolean paused = false;
    /**
     * Volatile so cancelWorker, running on the main thread, sees the worker's open connection and
     * can disconnect it to abort a blocked read.
     */
    volatile HttpsURLConnection connection;

    final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { pause(); }
    };

    /**
     * Media session callbacks and focus changes are delivered on the ui handler; any negative
     * focus change, i.e. any kind of focus loss, pauses playback.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager centre = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        centre.createNotificationChannel(new NotificationChannel("audio", "Odsłuch odbiornika", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "Alarm Strażaka");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumePlayback(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopSelf(); }
        }, ui);
        session.setActive(true);
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) pause(); }, ui).build();
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelnoRo:Audio");
        // The worker calls acquire after every successful poll, so without this each of those
        // calls would need its own release.
        wake.setReferenceCounted(false);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // RECEIVER_NOT_EXPORTED is available from API 33; earlier versions use the two-argument
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, filter);
    }

    /**
     * The request code keeps the two actions apart (1 for play/pause, 2 for stop), and
     * FLAG_UPDATE_CURRENT replaces the action string when code 1 flips between PLAY and PAUSE.
     */
    PendingIntent action(String value, int code) {
        return PendingIntent.getService(this, code, new Intent(this, AudioService.class).setAction(value), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Also pushes metadata and playback state into the session, so every notification refresh
     * keeps the system media controls in step with paused; the notification becomes dismissible
     * only while paused.
     */
    Notification notification() {
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, name.isEmpty() ? "Odsłuch odbiornika" : name)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Alarm Strażaka").build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, paused ? 0f : 1f).build());
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "audio")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(name.isEmpty() ? "Alarm Strażaka" : name)
                .setContentText(status)
                .setContentIntent(open)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(new Notification.Action.Builder(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "Odtwórz" : "Pauza", action(paused ? PLAY : PAUSE, 1)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Zatrzymaj", action(STOP, 2)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1)).build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Notification actions are handled without touching the configuration; anything else is a new
     * listen request that replaces device, name and source after first cancelling the old worker,
     * which reads these fields on every poll.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        if (PAUSE.equals(action)) { pause(); return START_NOT_STICKY; }
        if (PLAY.equals(action)) { resumePlayback(); return START_NOT_STICKY; }
        cancelWorker();
        SharedPreferences prefs = getSharedPreferences("alarm-mobile", MODE_PRIVATE);
        base = prefs.getString("server", "");
        device = intent.getStringExtra("device");
        name = intent.getStringExtra("name");
        String listenSource = intent.getStringExtra("source");
        source = listenSource == null ? "" : listenSource;
        if (name == null) name = "Odbiornik";
        status = "Łączenie z odbiornikiem…";
        paused = false;
        running = true;
        // Foreground is entered before validation, so the notification appears even on the error
        // path just below.
        startForeground(201, notification());
        try {
            URI uri = new URI(base);
            // The address must use https, have a host and carry no user info, and a device must be
            // given; any failure puts the exception message in status and stops the service.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || device == null || device.isEmpty()) throw new IOException("Wybierz odbiornik i sparuj telefon.");
            token = loadToken(prefs);
            if (token.isEmpty()) throw new IOException("Sparuj telefon ponownie.");
            resumePlayback();
        } catch (Exception error) { status = error.getMessage(); stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * Incrementing makes every generation check in the running loop fail; disconnecting unblocks a
     * pending read, which surfaces as an IOException that the loop then abandons.
     */
    void cancelWorker() {
        generation.incrementAndGet();
        HttpsURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Unlike stopping, pausing keeps the service and the stored token and device, so
     * resumePlayback can start a fresh worker later.
     */
    void pause() {
        paused = true;
        cancelWorker();
        manager.abandonAudioFocusRequest(focus);
        synchronized (wake) { if (wake.isHeld()) wake.release(); }
        status = "Odsłuch wstrzymany";
        if (session != null) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(201, notification());
    }

    /**
     * Does nothing until onStartCommand has loaded a token and a device; when focus is refused it
     * falls back to the paused state.
     */
    void resumePlayback() {
        if (token.isEmpty() || device.isEmpty()) return;
        cancelWorker();
        paused = false;
        running = true;
        status = "Łączenie z odbiornikiem…";
        startForeground(201, notification());
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            pause();
            status = "Inna aplikacja używa dźwięku";
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(201, notification());
            return;
        }
        // Ten-minute timeout; the worker re-acquires after each poll, so the lock lapses at most
        // ten minutes after polling stops even if never released.
        wake.acquire(10 * 60 * 1000L);
        // Taken after cancelWorker's increment, so this worker is the only one whose checks pass
        // until the next cancel.
        int current = generation.incrementAndGet();
        executor.execute(() -> play(current));
    }

    /**
     * Dropped when the worker was superseded, so a stale loop cannot overwrite a newer status, or
     * when the text is unchanged, so the notification is not reposted.
     */
    void update(String value, int current) {
        ui.post(() -> {
            if (generation.get() != current || value.equals(status)) return;
            status = value;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(201, notification());
        });
    }

    /**
     * The 32000-byte floor equals one second of audio: 16000 samples per second times 2 bytes per
     * mono sample.
     */
    void play(int current) {
        int rate = 16000;
        AudioTrack track = null;
        try {
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(32000, min))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
            // epoch and after tell the server where the stream left off; after is the id of the
            // last fully played chunk, -1 before any.
            String epoch = "";
            long after = -1;
            int failures = 0;
            while (generation.get() == current) {
                try {
                    JSONObject response = request("/api/mobile/audio?device=" + URLEncoder.encode(device, "UTF-8") + "&source=" + URLEncoder.encode(source, "UTF-8") + "&after=" + after + "&epoch=" + URLEncoder.encode(epoch, "UTF-8"));
                    if (generation.get() != current) break;
                    // When a specific source was asked for, the server must echo it; the
                    // IllegalStateException is not an IOException, so it skips the retry path and
                    // ends playback.
                    if (!source.isEmpty() && !source.equals(response.optString("source"))) {
                        throw new IllegalStateException("Wybór wejścia wymaga aktualizacji VPS. Możesz wybrać tryb automatyczny.");
                    }
                    epoch = response.getString("epoch");
                    JSONArray chunks = response.getJSONArray("chunks");
                    failures = 0;
                    update(response.optBoolean("online") ? "● Odsłuch aktywny" : source.isEmpty() ? "Serwer nie odbiera teraz audio z tego odbiornika. Sprawdź udostępnianie na odbiorniku." : "Brak audio z wybranego wejścia. Sprawdź udostępnianie lub wybierz Automatycznie.", current);
                    for (int index = 0; index < chunks.length() && generation.get() == current; index++) {
                        JSONObject chunk = chunks.getJSONObject(index);
                        byte[] pcm = Base64.decode(chunk.getString("pcm"), Base64.DEFAULT);
                        // Each chunk must be at most one second long and hold whole 16-bit
                        // samples, i.e. an even number of bytes.
                        if (pcm.length > 32000 || pcm.length % 2 != 0) throw new IOException("Niepoprawny fragment audio");
                        // A blocking write can still accept fewer bytes than offered, so writing
                        // continues from offset until the chunk is done or the worker is
                        // superseded.
                        for (int offset = 0; offset < pcm.length && generation.get() == current; ) {
                            int written = track.write(pcm, offset, pcm.length - offset, AudioTrack.WRITE_BLOCKING);
                            if (written <= 0) throw new IOException("Błąd odtwarzania");
                            offset += written;
                        }
                        after = chunk.getLong("id");
                    }
                    // An empty reply waits 250 ms before the next poll instead of immediately
                    // asking again.
                    if (chunks.length() == 0) Thread.sleep(250);
                    // Checked and acquired under the lock's monitor, so a pause or destroy that
                    // cancels in between releases after this acquire, not before it.
                    synchronized (wake) { if (generation.get() == current) wake.acquire(10 * 60 * 1000L); }
                } catch (SecurityException security) {
                    throw security;
                } catch (IOException broken) {
                    if (generation.get() != current) break;
                    update("Ponowne łączenie: " + broken.getMessage(), current);
                    failures++;
                    Thread.sleep(Math.min(15000L, failures * 1000L));
                    epoch = "";
                    after = -1;
                }
            }
        } catch (Exception error) {
            update("Odsłuch: " + error.getMessage(), current);
            // Stops the service only if this worker is still current, so a failing superseded
            // worker cannot end a newer session.
            ui.post(() -> { if (generation.get() == current) stopSelf(); });
        } finally {
            if (track != null) {
                try { track.pause(); track.flush(); } catch (Exception ignored) { }
                track.release();
            }
        }
    }

    /**
     * Each call records its connection for cancelWorker. Redirects are not followed, so a 3xx
     * reply becomes an IOException through the non-200 branch.
     */
    JSONObject request(String path) throws Exception {
        HttpsURLConnection current = (HttpsURLConnection) new URL(base + path).openConnection();
        connection = current;
        current.setConnectTimeout(8000);
        current.setReadTimeout(10000);
        current.setInstanceFollowRedirects(false);
        current.setRequestProperty("Authorization", "Bearer " + token);
        try {
            int code = current.getResponseCode();
            if (code == 401) throw new SecurityException("Sesja wygasła. Zaloguj się ponownie w panelu HUB.");
            if (code == 403) throw new SecurityException("Konto nie ma dostępu do tego odbiornika.");
            if (code != 200) throw new IOException("HTTP " + code);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = current.getInputStream()) {
                byte[] data = new byte[8192];
                for (int n; (n = input.read(data)) != -1; ) {
                    buffer.write(data, 0, n);
                    // Checked after each read of up to 8192 bytes, so the buffer may pass
                    // 1,000,000 bytes by less than one read before the error.
                    if (buffer.size() > 1_000_000) throw new IOException("Zbyt duża odpowiedź");
                }
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            current.disconnect();
            // Cleared only if no newer request has replaced it in the meantime.
            if (connection == current) connection = null;
        }
    }

    /**
     * Decrypts the AES-GCM secret stored Base64-encoded in preferences, using the iv stored beside
     * it and the keystore key "alarm-mobile"; any exception propagates to onStartCommand, which
     * stops the service.
     */
    String loadToken(SharedPreferences prefs) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = ((KeyStore.SecretKeyEntry) store.getEntry("alarm-mobile", null)).getSecretKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(prefs.getString("secret", ""), Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * shutdownNow interrupts a sleeping or blocked worker after cancelWorker has already
     * invalidated it, so its final update and stopSelf are skipped.
     */
    @Override public void onDestroy() {
        running = false;
        cancelWorker();
        executor.shutdownNow();
        manager.abandonAudioFocusRequest(focus);
        synchronized (wake) { if (wake.isHeld()) wake.release(); }
        unregisterReceiver(noisy);
        session.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Keeps status texts that begin with "Odsłuch:" (worker failures) or contain "sparuj" in
        // any case (pairing problems) so the reason stays visible after the service is gone.
        if (!status.startsWith("Odsłuch:") && !status.toLowerCase().contains("sparuj")) status = "Odsłuch zatrzymany";
        token = "";
        super.onDestroy();
    }
}
