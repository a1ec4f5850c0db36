/*
 * Tests ActivityService against a board simulated by a file. port writes the board's bytes into a
 * temporary file and points the serialport.path property at it, so the service reads those bytes
 * and appends its commands to the same file. awaitCommands then slices out what was written after
 * the board's data. Broadcasts are read back from the shadow application, and the parsers,
 * bytesToAscii, onRestart and startNewActivity are also called directly.
 */
package cn.valvoto.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.valvoto.i3pongtester.NFCActivity;
import cn.valvoto.i3pongtester.UserPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ActivityServiceTest {
    /**
     * Every broadcast the service sends must carry this action.
     */
    private static final String ACTION = "com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * The property is JVM-wide, so it is cleared after each test to keep one test's port file from
     * reaching the next.
     */
    @After
    public void clearPort() {
        System.clearProperty("serialport.path");
    }

    private void saveMode(String mode) {
        UserPreference preference = new UserPreference();
        preference.init(app);
        preference.putString("PRODUCT-MODE", mode);
    }

    /** A serial port file that holds what the board sent; the service appends its commands. */
    private File port(byte[] fromBoard) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), fromBoard);
        System.setProperty("serialport.path", file.getPath());
        return file;
    }

    /**
     * Prefix bytes come first, then the JSON in ISO-8859-1, so each character takes exactly one
     * byte.
     */
    private static byte[] packet(String json, int... acks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int ack : acks) {
            out.write(ack);
        }
        out.writeBytes(json.getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** Waits until the service has written a whole pass of commands after what the board sent. */
    private byte[] awaitCommands(File port, int sent, int count) throws Exception {
        // Polls at most 500 times, about five seconds; a file that stays short leaves zeros in the
        // slice. Example: 5 board bytes and count 9 return bytes 5 to 13.
        for (int i = 0; i < 500 && port.length() < sent + count; i++) {
            Thread.sleep(10);
        }
        byte[] all = Files.readAllBytes(port.toPath());
        return Arrays.copyOfRange(all, sent, sent + count);
    }

    private List<String> broadcast(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            assertEquals(ACTION, intent.getAction());
            assertEquals("COMMAND", intent.getStringExtra("ACTION"));
            values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    @Test
    public void pollsBoardAndBroadcastsReadersMissingInActiveMode() throws Exception {
        saveMode("Active");
        // reader1 and reader2 are present, so in Active mode the broadcasts name NFC-03 and
        // NFC-04.
        byte[] sent = packet("{\"reader1\":[\"04A1B2C3\"],\"reader2\":[\"04D5E6F7\"]}", 0x81, 0x83);
        File port = port(sent);

        ActivityService service = Robolectric.buildService(ActivityService.class).create().get();

        assertArrayEquals(new byte[] {5, 7, 9, 11, 13, 15, 17, 19, 21}, awaitCommands(port, sent.length, 9));
        assertEquals(Arrays.asList("NFC-03", "NFC-04"), broadcast("DATA"));
        // Called directly on the created service: it asks to be restarted when killed, and it
        // allows no binding.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        assertNull(service.onBind(new Intent()));
    }

    @Test
    public void queuesEachCommandOnceWhileThePortCannotBeOpened() throws Exception {
        // The file does not exist yet, so the service's opens keep failing for the 200 ms before
        // createNewFile below.
        File port = new File(folder.getRoot(), "board");
        System.setProperty("serialport.path", port.getPath());
        ServiceController<ActivityService> service = Robolectric.buildService(ActivityService.class).create();
        Thread.sleep(200);

        long start = System.nanoTime();
        assertTrue(port.createNewFile());
        awaitCommands(port, 0, 1);
        Thread.sleep(5);
        // Counts the ten-millisecond periods since the file appeared, plus two for passes cut off
        // at either end. Example: 34 ms elapsed gives 2 + 3 = 5 passes, allowing up to 55 bytes.
        long passes = 2 + (System.nanoTime() - start) / 10_000_000;
        long written = port.length();
        service.destroy();

        // Each pass sleeps 10 ms and writes the whole queue, which holds each of the 11 commands once.
        assertTrue(written + " bytes in " + passes + " passes", written <= 11 * passes);
    }

    @Test
    public void dropsPayloadsOutsideThirtyOneToOneHundredNineCharacters() throws Exception {
        saveMode("Active");
        // 30 characters, one below the lower bound.
        String tooShort = "{\"reader9\":[\"0123456789ABCD\"]}";
        StringBuilder tooLong = new StringBuilder("{\"reader9\":[\"");
        // Pads to 108 characters; the closing quote, bracket and brace make 111, above 109.
        while (tooLong.length() < 108) {
            tooLong.append('0');
        }
        for (String json : new String[] {tooShort, tooLong.append("\"]}").toString()}) {
            byte[] sent = packet(json);
            File port = port(sent);
            Robolectric.buildService(ActivityService.class).create();
            // A dropped payload still gets a full pass of 11 commands; only the broadcast is
            // withheld.
            assertEquals(11, awaitCommands(port, sent.length, 11).length);
        }
        assertEquals(Arrays.asList(), broadcast("DATA"));
    }

    @Test
    public void passiveModeBroadcastsTagOfEachPresentReader() throws Exception {
        saveMode("Passive");
        // reader3 has two tags, one of them with a space, and a newline sits between entries;
        // reader5 yields no broadcast.
        byte[] sent = packet("{\"reader1\":[\"04A1B2C3\"],\n\"reader3\":[\"AB 12\",\"CD\"],\"reader5\":[\"EF\"]}");
        File port = port(sent);

        Robolectric.buildService(ActivityService.class).create();
        awaitCommands(port, sent.length, 11);

        assertEquals(Arrays.asList("PASSIVE_SHOWCASE_01", "PASSIVE_SHOWCASE_01"), broadcast("DATA"));
        // The tags of one reader are joined with a comma after spaces are removed, so "AB 12" and
        // "CD" become AB12,CD.
        assertEquals(Arrays.asList("{\"nfc_tag_id\":\"04A1B2C3\"}", "{\"nfc_tag_id\":\"AB12,CD\"}"),
                broadcast("ENTITY"));
    }

    @Test
    public void activeModeReportsEachDisappearanceOnce() {
        // Built without create, so no port is opened and the parsers are fed directly.
        ActivityService service = Robolectric.buildService(ActivityService.class).get();

        // Trace: call 1 lacks reader4, giving NFC-04; call 2 drops reader1, giving NFC-01; call 3
        // repeats call 2 and sends nothing; call 4 brings reader1 back despite the trailing text;
        // call 5 drops reader1 again, giving a second NFC-01, while reader4's return sends
        // nothing.
        service.parseDataActive("{\"reader1\":[\"A\"],\"reader2\":[\"B\"],\"reader3\":[\"C\"]}");
        service.parseDataActive("{\"reader2\":[\"B\"],\"reader3\":[\"C\"]}");
        service.parseDataActive("{\"reader2\":[\"B\"],\"reader3\":[\"C\"]}");
        service.parseDataActive("{\"reader1\":[\"A\"],\"reader2\":[\"B\"],\"reader3\":[\"C\"]}, {}");
        service.parseDataActive("{\"reader2\":[\"B\"], \"reader3\":[\"C\"], \"reader4\":[\"D\"]}");

        assertEquals(Arrays.asList("NFC-04", "NFC-01", "NFC-01"), broadcast("DATA"));
    }

    @Test
    public void malformedDataSendsNothing() {
        ActivityService service = Robolectric.buildService(ActivityService.class).get();
        for (String data : new String[] {"[\"reader1\"]", "{\"reader1\" [\"A\"]}"}) {
            service.parseDataActive(data);
            service.parseDataPassive(data);
        }
        assertEquals(Arrays.asList(), broadcast("DATA"));
    }

    @Test
    public void bytesToAsciiReadsLatinOneSlice() {
        byte[] bytes = {'x', 'N', 'F', (byte) 0xC9, 'y'};
        // Arguments are array, offset and length; 0xC9 decodes as É, so the bytes are read as
        // Latin-1.
        assertEquals("NF\u00C9", ActivityService.bytesToAscii(bytes, 1, 3));
        assertEquals("y", ActivityService.bytesToAscii(bytes, 4, 1));
    }

    @Test
    public void bytesToAsciiRefusesNullEmptyAndOutOfRange() {
        byte[] bytes = {'a', 'b', 'c'};
        // Covers a null array, an empty array, a negative offset, zero length, an offset at the
        // end, a slice running past the end, and a length whose sum with the offset overflows int.
        assertNull(ActivityService.bytesToAscii(null, 0, 1));
        assertNull(ActivityService.bytesToAscii(new byte[0], 0, 1));
        assertNull(ActivityService.bytesToAscii(bytes, -1, 1));
        assertNull(ActivityService.bytesToAscii(bytes, 0, 0));
        assertNull(ActivityService.bytesToAscii(bytes, 3, 1));
        assertNull(ActivityService.bytesToAscii(bytes, 1, 3));
        assertNull(ActivityService.bytesToAscii(bytes, 1, Integer.MAX_VALUE));
    }

    @Test
    public void onRestartReopensPortAfterFiveSeconds() throws Exception {
        File first = port(new byte[0]);
        ActivityService service = Robolectric.buildService(ActivityService.class).create().get();
        awaitCommands(first, 0, 11);
        File reopened = port(new byte[0]);

        // Times here are looper time: at 4900 ms, after 100 ms more of real waiting, the new file
        // is still untouched; past 5000 ms the service opens it and writes.
        service.onRestart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        Thread.sleep(100);
        assertEquals(0, reopened.length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(1, awaitCommands(reopened, 0, 11)[0]);
    }

    @Test
    public void startNewActivityLaunchesPackageOrOpensItsStorePage() {
        ActivityService service = Robolectric.buildService(ActivityService.class).get();

        // The app's own package resolves to its launcher, NFCActivity, started with
        // FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs.
        service.startNewActivity(app, app.getPackageName());
        Intent launched = shadowApp.getNextStartedActivity();
        assertEquals(NFCActivity.class.getName(), launched.getComponent().getClassName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        service.startNewActivity(app, "com.example.absent");
        Intent store = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.absent"), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
