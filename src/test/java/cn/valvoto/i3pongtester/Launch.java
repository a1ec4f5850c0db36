/*
 * Runs the app under Robolectric as a live process instead of asserting anything. Each loop pass
 * drains the shadow application's queues in order: stopped services are destroyed, started
 * services are created or restarted, started activities become the front screen, the optional tap
 * fires, and new broadcasts are printed. The services map is shared by the start and stop paths,
 * and both mirror it into the ActivityManager shadow.
 */
package cn.valvoto.i3pongtester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as its Android host: launches the launcher activity, creates
 * the services and activities that the app starts, keeps the main looper running, and prints the
 * app's log and every broadcast it sends, until stopped. -Dtap=<view id name> taps that view of
 * the front screen once after launch. Not a test: run it with mvn test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by component class name, so a repeat start reuses the controller instead of creating
     * the service again; insertion order is the order services appear in the running list.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity front = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String tap = System.getProperty("tap");
        // Index of the first broadcast not yet printed; getBroadcastIntents returns all broadcasts
        // sent so far, so each pass prints only the new tail.
        int printed = 0;
        while (true) {
            // Stops drain before starts, so a stop and a restart queued together destroy the old
            // controller and then build a new one. Stops of services this loop never created are
            // ignored.
            for (Intent stopped; (stopped = shadowApp.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(name(stopped));
                if (service != null) {
                    service.destroy();
                    listRunningServices();
                }
            }
            for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
                startService(started);
            }
            for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
                front = open(started);
            }
            // Runs after the queues are drained, so the tap goes to the newest screen; clearing
            // tap makes it fire only once.
            if (tap != null) {
                View view = front.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName()));
                System.out.println("Tap " + tap);
                view.performClick();
                tap = null;
            }
            List<Intent> broadcasts = shadowApp.getBroadcastIntents();
            for (; printed < broadcasts.size(); printed++) {
                Intent broadcast = broadcasts.get(printed);
                System.out.println("Broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
            }
            // The real sleep gives background threads wall-clock time, and idleFor moves the
            // paused main looper's clock ahead by the same 20 ms so delayed posts come due.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        // setup() drives the activity through create, start and resume, so it is fully shown
        // before its views are used.
        return Robolectric.buildActivity(Class.forName(name(intent)).asSubclass(Activity.class), intent).setup().get();
    }

    /** Creates the service on its first start only; every start reaches onStartCommand. */
    private void startService(Intent intent) throws ClassNotFoundException {
        ServiceController<? extends Service> service = services.get(name(intent));
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name(intent)).asSubclass(Service.class), intent).create();
            services.put(name(intent), service);
            listRunningServices();
        }
        // Example: two starts of one service call onCreate once and onStartCommand with ids 1 then
        // 2.
        service.startCommand(0, ++startId);
    }

    /** What ActivityManager.getRunningServices answers, as on a device. */
    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }
}
