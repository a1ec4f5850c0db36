/*
 * Checks NFCActivity under Robolectric. On launch it restarts ActivityService when the
 * ActivityManager lists it as running, and it ticks the check box that matches the saved
 * PRODUCT-MODE. A box click saves its mode, restarts the service and finishes the screen about
 * five seconds later, and the setting button starts MainActivity. Modes are written and read
 * through UserPreference, which shares one preferences store with the activity.
 */
package cn.valvoto.i3pongtester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import cn.valvoto.service.ActivityService;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NFCActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Must run before launch, since the activity reads the mode while it is being set up.
     */
    private void saveMode(String mode) {
        UserPreference preference = new UserPreference();
        preference.init(app);
        preference.putString("PRODUCT-MODE", mode);
    }

    private NFCActivity launch() {
        // setup() runs create through resume, so the saved mode has been applied to the boxes when
        // this returns.
        return Robolectric.buildActivity(NFCActivity.class).setup().get();
    }

    private boolean ticked(NFCActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private String serviceName(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launchRestartsRunningServiceAndTicksSavedMode() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ActivityService.class);
        // Makes getRunningServices report ActivityService, the case in which launch stops it and
        // then starts it.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        saveMode("Active");

        NFCActivity activity = launch();

        assertEquals(ActivityService.class.getName(), serviceName(shadowApp.getNextStoppedService()));
        assertEquals(ActivityService.class.getName(), serviceName(shadowApp.getNextStartedService()));
        assertTrue(ticked(activity, R.id.checkBoxA));
        assertFalse(ticked(activity, R.id.checkBoxB));
    }

    @Test
    public void onlyExactModeNamesTickABox() {
        saveMode("Passive");
        NFCActivity passive = launch();
        assertFalse(ticked(passive, R.id.checkBoxA));
        assertTrue(ticked(passive, R.id.checkBoxB));

        // An unset key reads as "", and lower-case "active" shows the match is case-sensitive;
        // neither ticks a box.
        for (String mode : new String[] {"", "active"}) {
            saveMode(mode);
            NFCActivity other = launch();
            assertFalse(mode, ticked(other, R.id.checkBoxA));
            assertFalse(mode, ticked(other, R.id.checkBoxB));
        }
    }

    @Test
    public void pickingModeSavesItRestartsServiceAndClosesAfterFiveSeconds() {
        NFCActivity activity = launch();
        // Drops the start made by launch, so the next started service is the one the click caused.
        shadowApp.clearStartedServices();
        UserPreference preference = new UserPreference();
        preference.init(app);

        // Two clicks in turn: the stored mode follows the latest one, and ticking A clears B.
        activity.findViewById(R.id.checkBoxB).performClick();
        assertEquals("Passive", preference.getStringShared("PRODUCT-MODE"));
        activity.findViewById(R.id.checkBoxA).performClick();
        assertEquals("Active", preference.getStringShared("PRODUCT-MODE"));
        assertTrue(ticked(activity, R.id.checkBoxA));
        assertFalse(ticked(activity, R.id.checkBoxB));
        assertEquals(ActivityService.class.getName(), serviceName(shadowApp.getNextStartedService()));
        // A fresh launch reads the saved mode back.
        assertTrue(ticked(launch(), R.id.checkBoxA));

        // Together these bound the close delay: the activity is not finishing at 4900 ms and is
        // finishing by 5100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingButtonOpensMainActivity() {
        launch().findViewById(R.id.btn_setting).performClick();

        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // MainActivity stays open once set up, and the click started exactly one activity.
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
        assertNull(shadowApp.getNextStartedActivity());
    }
}
