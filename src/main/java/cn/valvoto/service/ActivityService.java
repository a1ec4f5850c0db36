/*
 * Runs in the background, polls NFC readers over a serial port and turns their replies into
 * broadcast intents. onCreate starts a receive thread that opens the port, writes the queued poll
 * codes on each pass and strips reply bytes from what it reads. The remaining bytes become text
 * that, depending on the PRODUCT-MODE preference, goes to parseDataActive or to parseDataPassive.
 * parseDataActive broadcasts a reader number when that reader's key drops out, and
 * parseDataPassive broadcasts each reader's tag value. The running flag, both streams and the
 * command queue are shared between the thread and the lifecycle methods; clearing running ends the
 * loop, which then closes the port.
 */
package cn.valvoto.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.valvoto.i3pongtester.UserPreference;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityService extends Service {
    private final static String LOG_TAG = "ActivityService";

    public UserPreference userPreference = new UserPreference();

    Context context;
    private InputStream inputStream = null;

    private OutputStream outputStream = null;

    /**
     * Loop guard of the receive thread. Once cleared, the loop ends after its current pass.
     */
    private boolean running = true;
    /**
     * Poll codes still awaiting a reply. Each one is written on every pass and removed when its
     * reply byte arrives.
     */
    private ArrayList<Integer> cmdList = new ArrayList<Integer>();
    /**
     * Only its length is read, to queue eleven codes: i from 0 to 10 gives 2*i+1, so the codes are
     * 1, 3, 5 up to 21.
     */
    private int[] readerIndex = new int[] {10, 8, 9, 5, 6, 7, 1, 2, 3, 4, 11};

    private SerialPort serialPort;

    private boolean isrunning = false;

    /**
     * Last seen presence of each reader key. It starts true, so the first frame that lacks a key
     * counts as a removal.
     */
    private boolean hasDataNFC1 = true;
    private boolean hasDataNFC2 = true;
    private boolean hasDataNFC3 = true;
    private boolean hasDataNFC4 = true;
    private boolean hasDataNFC5 = true;
    private boolean hasDataNFC6 = true;
    private boolean hasDataNFC7 = true;
    private boolean hasDataNFC8 = true;
    private boolean hasDataNFC9 = true;
    private boolean hasDataNFC10 = true;
    private boolean hasDataNFC11 = true;

    /**
     * Pending removal events per reader, set by parseDataActive and cleared by ActiveProduct once
     * broadcast.
     */
    private boolean upNFC1 = false;
    private boolean upNFC2 = false;
    private boolean upNFC3 = false;
    private boolean upNFC4 = false;
    private boolean upNFC5 = false;
    private boolean upNFC6 = false;
    private boolean upNFC7 = false;
    private boolean upNFC8 = false;
    private boolean upNFC9 = false;
    private boolean upNFC10 = false;
    private boolean upNFC11 = false;

    public void onCreate() {
        Log.d(LOG_TAG, "OnCreate");

        super.onCreate();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = this;
        userPreference.init(context);

        inputStream = null;
        outputStream = null;
        // The streams are null when the thread starts, so its first pass opens the port and queues
        // the poll codes.
        startRecvThread();

        String current_mode = userPreference.getStringShared("PRODUCT-MODE");
        Log.d(LOG_TAG, "PRODUCT-MODE = "+current_mode);
    }

    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate a killed service, and the new onCreate starts a
        // new receive thread. Repeated starts on a live instance reach only this method, so no
        // second thread is made.
        return START_STICKY;
    }

    @SuppressLint("NewApi")
    private void PostNotification(String device_name, String msg, String alarm_code, String alarm_date) {


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the receive thread, which then closes the port.
        running = false;


    }

    /**
     * Flags a reader only on the change from present to absent. Example: the frames {"reader1":x},
     * {} and {} flag reader1 once, on the second frame, because hasDataNFC1 is already false by
     * the third.
     */
    public void parseDataActive(String data){
        data = data.replaceAll("\\s","");
        Log.d(LOG_TAG, "active data =>" + data);

        if(!data.contains("{") || !data.contains("}")){
            Log.d(LOG_TAG, "JSON Format Error!");
        }
        else {
            try {
                // Wrapping the text in brackets lets one object, such as {"reader2":[...]}, parse
                // as a one-element array. Only the element at index 0 is examined.
                JSONArray dataJSONArray = new JSONArray("[" + data + "]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        if (i == 0) {
                            Log.d(LOG_TAG, "|------------------|");
                            JSONObject object = dataJSONArray.getJSONObject(i);
                            // A key that stays absent leaves upNFC1 false, so the broadcast is not
                            // repeated; a key that reappears re-arms detection.
                            if(!object.has("reader1")) {
                                if(hasDataNFC1 == true) {
                                    Log.d(LOG_TAG, "reader1 => NO");
                                    hasDataNFC1 = false;
                                    upNFC1 = true;
                                }
                            }
                            else {
                                upNFC1 = false;
                                hasDataNFC1 = true;
                                Log.d(LOG_TAG, "reader1 => YES");
                            }

                            if(!object.has("reader2")) {
                                if(hasDataNFC2 == true) {
                                    Log.d(LOG_TAG, "reader2 => NO");
                                    hasDataNFC2 = false;
                                    upNFC2 = true;
                                }
                            }
                            else {
                                upNFC2 = false;
                                hasDataNFC2 = true;
                                Log.d(LOG_TAG, "reader2 => YES");
                            }

                            if(!object.has("reader3")) {
                                if(hasDataNFC3 == true) {
                                    Log.d(LOG_TAG, "reader3 => NO");
                                    hasDataNFC3 = false;
                                    upNFC3 = true;
                                }
                            }
                            else {
                                upNFC3 = false;
                                hasDataNFC3 = true;
                                Log.d(LOG_TAG, "reader3 => YES");
                            }

                            if(!object.has("reader4")) {
                                if(hasDataNFC4 == true) {
                                    Log.d(LOG_TAG, "reader4 => NO");
                                    hasDataNFC4 = false;
                                    upNFC4 = true;
                                }
                            }
                            else {
                                upNFC4 = false;
                                hasDataNFC4 = true;
                                Log.d(LOG_TAG, "reader4 => YES");
                            }

                            // Called once per frame after all four readers are updated, so one
                            // frame can send up to four broadcasts.
                            ActiveProduct();

                        }
                    }
                }
            } catch (Exception ee) {
                // Malformed JSON, or a first element that is not an object, ends the frame here.
                // Flags keep whatever values they reached before the error.
                Log.e(LOG_TAG, "Exception => " + ee.getMessage());
                running = true;
            }
        }

    }


    /**
     * Clears each flag before broadcasting it, in order 01 to 04, so each removal is sent once.
     */
    public void ActiveProduct(){

        if(upNFC1 == true){
            upNFC1 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC1");
            sendBroadcast("01");
        }
        if(upNFC2 == true){
            upNFC2 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC2");
            sendBroadcast("02");
        }
        if(upNFC3 == true){
            upNFC3 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC3");
            sendBroadcast("03");
        }
        if(upNFC4 == true){
            upNFC4 = false;
            Log.d(LOG_TAG, "IntentActivity => upNFC4");
            sendBroadcast("04");
        }

    }

    /**
     * Each call starts another thread. The thread sleeps about 10 ms between passes, and an
     * IOException closes the port so the next pass reopens it.
     */
    private void startRecvThread() {

        new Thread(){

            @SuppressWarnings("static-access")
            public void run() {
                while (running) {
                    try {
                        // Reopens the port and queues the poll commands. Each retry or reconnect
                        // queues only the codes not already queued. Any reply removes its code.
                        if (inputStream == null || outputStream == null) {
                            //重新连接串口
                            openDevice();
                            for (int i = 0; i < readerIndex.length; i++) {
                                if (!cmdList.contains((i * 2) + 1)) {
                                    cmdList.add((i * 2) + 1);
                                }
                            }
                        }

                        if (inputStream != null) {
                            // available() sizes the buffer to the bytes already pending, and read
                            // may still return fewer than that.
                            int len = inputStream.available();

                            if (len > 0) {
                                byte[] buffer = new byte[len];


                                len = inputStream.read(buffer);
                                byte[] tmpBuffer = new byte[len];

                                if (len > 0) {
                                    int newIndex = 0;

                                    for (int i = 0; i < len; i++) {
                                        int respCmd = buffer[i] & 0xFF;

                                        // Bytes 0x81 to 0xAC are replies, and subtracting 0x80
                                        // gives the code. For example, 0x83 gives 3 and removes
                                        // every queued 3, so code 3 stops being written. All other
                                        // bytes are kept, in order, as payload.
                                        if ((respCmd >= 0x81) && (respCmd <= 0xAC)) {
                                            int cmd = respCmd - 0x80;

                                            // Walking backwards keeps a removal from shifting the
                                            // next element past the index.
                                            for (int j = cmdList.size() - 1; j >= 0; j--) {
                                                if (cmdList.get(j).intValue() == cmd) {
                                                    cmdList.remove(j);
                                                }
                                            }
                                        } else {
                                            tmpBuffer[newIndex++] = buffer[i];
                                        }
                                    }

                                    if (newIndex > 0) {
                                        //RFID识别正确的数据过滤
                                        String data = bytesToAscii(tmpBuffer,0,newIndex);
                                        data = data.replaceAll("\\s","");
                                        // Payload is decoded byte for byte and stripped of
                                        // whitespace. It is used only when it is 31 to 109
                                        // characters long, so any shorter or longer chunk,
                                        // including part of a frame that arrives in a separate
                                        // read, is dropped.
                                        if(data.length() >30 && data.length()<110) {
                                            // The mode is read again for every chunk, so a change
                                            // takes effect without a new thread. Any value other
                                            // than Active or Passive drops the data.
                                            String current_mode = userPreference.getStringShared("PRODUCT-MODE");
                                            if (current_mode.length() > 0) {

                                                if(current_mode.equals("Active")){
                                                    Log.d(LOG_TAG, "Active Data => "+data);
                                                    parseDataActive(data);
                                                }

                                                else if(current_mode.equals("Passive")){
                                                    Log.d(LOG_TAG, "Passive Data => "+data);
                                                    parseDataPassive(data);

                                                }

                                            }

                                        }
                                    } else {
                                        running = true;
                                    }

                                }
                            }
                        }

                        if (outputStream != null) {
                            // Each queued code goes out as a single byte on every pass until its
                            // reply removes it from the list.
                            for (int i = 0; i < cmdList.size(); i++) {
                                int cmd = cmdList.get(i);

                                if (cmd == 1) {
                                    System.out.println("1");
                                }
                                outputStream.write(cmd);
                                outputStream.flush();
                            }
                        }

                        try {
                            Thread.currentThread().sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // closeDevice nulls the streams, so the next pass reopens the port and
                        // requeues any missing codes.
                        closeDevice();
                    }
                }
                // Reached once running is false; it releases the port this thread used.
                closeDevice();
            }
        }.start();
    }

    /**
     * Opens the serial device at 115200 baud with flags 0. On failure it only logs, leaving the
     * streams null, so the loop tries again on its next pass.
     */
    private void openDevice() {
        try {
            serialPort = new SerialPort(new File("/dev/ttyS3"), 115200, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();

        } catch(SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Each reference is nulled even when its close fails, so the receive loop sees null and
     * reopens the port.
     */
    private void closeDevice() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }

    }

    /**
     * 把字节数组的一段按ISO8859-1转换成字符串，参数无效时返回null
     */
    public static String bytesToAscii(byte[] bytes, int offset, int dataLen) {
        if ((bytes == null) || (bytes.length == 0) || (offset < 0) || (dataLen <= 0)) {
            return null;
        }
        // The check is written as a subtraction, so offset + dataLen cannot overflow.
        if ((offset >= bytes.length) || (bytes.length - offset < dataLen)) {
            // Example: bytes of length 10 with offset 8 and dataLen 3 fail here, since 10 - 8 = 2
            // is less than 3.
            return null;
        }
        String asciiStr = null;
        byte[] data = new byte[dataLen];
        System.arraycopy(bytes, offset, data, 0, dataLen);
        try {
            // ISO8859-1 maps each byte to exactly one char, so the string is dataLen chars long.
            asciiStr = new String(data, "ISO8859-1");
        } catch (UnsupportedEncodingException e) {

        }
        return asciiStr;
    }

    /**
     * After five seconds, nulls the streams and starts another receive thread, which reopens the
     * port on its first pass. The running flag is left unchanged.
     */
    public void onRestart(){
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // not in use
            }

            public void onFinish() {
                inputStream = null;
                outputStream = null;
                startRecvThread();
            }
        }.start();
    }

    /**
     * Sends ACTION=COMMAND and DATA set to NFC- plus the id; for example, "03" gives NFC-03.
     */
    public void sendBroadcast(String id) {
        String data = "NFC-"+id;
        Intent i = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.setAction("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.putExtra("ACTION", "COMMAND");
        i.putExtra("DATA", data);
        getApplicationContext().sendBroadcast(i);
    }

    /**
     * Starts the package's launch intent with FLAG_ACTIVITY_NEW_TASK, since a service has no
     * activity task to start it in.
     */
    public void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Not installed: open the store page of the package
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * For each of reader1 to reader4 present in the first object, reduces its value to bare text
     * and broadcasts it. Absent keys are ignored, and no state is kept between frames.
     */
    public void parseDataPassive(String data){
        data = data.replaceAll("\\s","");

        if(!data.contains("{") || !data.contains("}")){

        }
        else {
            try {
                JSONArray dataJSONArray = new JSONArray("[" + data + "]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        if (i == 0) {
                            Log.d(LOG_TAG, "|------------------|");
                            JSONObject object = dataJSONArray.getJSONObject(i);
                            if(object.has("reader1")) {
                                // getString on an array value gives its JSON text. Example: ["AB
                                // 12"] loses its brackets to give "AB 12", the quotes become
                                // spaces, and then all whitespace is removed, leaving AB12.
                                // Several tags come out comma-joined, as A,B.
                                String val = dataJSONArray.getJSONObject(i).getString("reader1").replaceAll("\\[","").replaceAll("\\]","");
                                val = val.replace('"',' ');
                                val = val.replaceAll("\\s","");
                                Log.d(LOG_TAG, "SKU1 => " + val);
                                sendBroadcastSKU(val);
                            }
                            if(object.has("reader2")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader2").replaceAll("\\[","").replaceAll("\\]","");
                                val = val.replace('"',' ');
                                val = val.replaceAll("\\s","");
                                Log.d(LOG_TAG, "SKU2 => " + val);
                                sendBroadcastSKU(val);
                            }
                            if(object.has("reader3")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader3").replaceAll("\\[","").replaceAll("\\]","");
                                val = val.replace('"',' ');
                                val = val.replaceAll("\\s","");
                                Log.d(LOG_TAG, "SKU3 => " + val);
                                sendBroadcastSKU(val);
                            }
                            if(object.has("reader4")) {
                                String val = dataJSONArray.getJSONObject(i).getString("reader4").replaceAll("\\[","").replaceAll("\\]","");
                                val = val.replace('"',' ');
                                val = val.replaceAll("\\s","");
                                Log.d(LOG_TAG, "SKU4 => " + val);
                                sendBroadcastSKU(val);
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                Log.e(LOG_TAG, "Exception => " + ee.getMessage());
            }
        }
    }

    /**
     * Wraps the tag in a JSON object, so AB12 becomes {"nfc_tag_id":"AB12"}, and sends it as
     * ENTITY with the fixed DATA value PASSIVE_SHOWCASE_01.
     */
    public void sendBroadcastSKU(String val) {
        String sku = "{\"nfc_tag_id\":\""+val.trim()+"\"}";

        Intent i = new Intent("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.setAction("com.i3display.fmt.plugin.deepintegration.DeepIntegrationSetData");
        i.putExtra("ACTION", "COMMAND");
        i.putExtra("DATA", "PASSIVE_SHOWCASE_01");
        i.putExtra("ENTITY", sku.trim());
        getApplicationContext().sendBroadcast(i);
    }

}
