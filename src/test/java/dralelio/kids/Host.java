package dralelio.kids;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Android's part for the tests: starts each service that the code asks for, once, and hands
 * it every intent sent to it, and records the local broadcasts of the given actions.
 */
final class Host extends BroadcastReceiver {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the await loop can iterate a snapshot while broadcasts are still being
     * added.
     */
    final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    /**
     * Holds one instance per service class name. Every later intent for that class goes to the
     * same instance, even after it has stopped itself.
     */
    private final Map<String, Service> running = new HashMap<String, Service>();
    /**
     * Increases on every start, so each onStartCommand gets a new id.
     */
    private int startId;

    Host(String... actions) {
        // The support library's instance is static and would keep the receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                // The service is built with the first intent sent to it, and onCreate runs only
                // this once.
                service = Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
        return (T) service;
    }

    /**
     * Runs the main looper and the services started meanwhile until a broadcast of the action
     * arrives, and takes it from the received ones.
     */
    Intent await(String action) {
        // Ten seconds are allowed for each call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper first runs posted work, so pending local broadcasts are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // Starting one service may queue another, so the loop runs again before it looks
                // at the broadcasts.
                start(next);
                continue;
            }
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing the match lets a later call await the same action for the next
                    // broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            // The failure message lists the broadcasts that did arrive.
            if (System.currentTimeMillis() > deadline) fail("No " + action + " among " + received);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
