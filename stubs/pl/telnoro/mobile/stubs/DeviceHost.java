/*
 * Stand-in for the part of Android that Robolectric leaves out: it delivers the intents sent with
 * startService (by the app, the start or a fired PendingIntent) to one AudioService, creating it
 * first, runs the main thread's queue, and destroys the service once it has called stopSelf.
 */
package pl.telnoro.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pl.telnoro.mobile.AudioService;

public class DeviceHost {
    ServiceController<AudioService> controller;
    int startId;

    /** The live service, or null once it has been destroyed. */
    public AudioService service() { return controller == null ? null : controller.get(); }

    /** Delivers one start intent, as Android does for startService; null as after a restart. */
    public void deliver(Intent intent) {
        if (controller == null) controller = Robolectric.buildService(AudioService.class, intent).create();
        controller.get().onStartCommand(intent, 0, ++startId);
        settle();
    }

    /** Runs what is due on the main thread and routes started services until nothing is left. */
    public void settle() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) { controller.destroy(); controller = null; }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next == null) return;
            deliver(next);
        }
    }
}
