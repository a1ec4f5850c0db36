/*
 * Lets an operator choose between the Active and Passive reading modes, saved under the
 * PRODUCT-MODE preference, and keeps the background ActivityService in step with that choice.
 * onCreate restarts the service, shows the saved mode in two check boxes and wires a button that
 * opens MainActivity. A click on either box saves its mode, restarts the service and closes this
 * screen five seconds later.
 */
package cn.valvoto.i3pongtester;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.valvoto.service.ActivityService;

public class NFCActivity extends AppCompatActivity {
    private static final String LOG_TAG = "NFCActivity";
    private CheckBox checkBoxA;
    private CheckBox checkBoxB;
    public UserPreference userPreference = new UserPreference();
    Context context = this;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_layout);

        // permitAll turns off every StrictMode thread check, so disk or network work on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        userPreference.init(context);


        // Stopping a live instance first makes the next startService build a fresh service, whose
        // onCreate opens the serial port and starts a new receive thread. A plain startService on
        // a live instance would only deliver onStartCommand.
        if (isMyServiceRunning(ActivityService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            stopService(new Intent(this, ActivityService.class));

        }
        startService(new Intent(this, ActivityService.class));

        checkBoxB = findViewById(R.id.checkBoxB);
        checkBoxA = findViewById(R.id.checkBoxA);

        String current_mode = userPreference.getStringShared("PRODUCT-MODE");

        Log.d(LOG_TAG, "current_mode = "+current_mode);

        // An empty or unknown mode leaves both boxes unchecked. For a known mode, the extra
        // startService calls only reach the service already started above.
        if(current_mode.length()>0){
            if(current_mode.equals("Active")){
                checkBoxA.setChecked(true);
                checkBoxB.setChecked(false);
                Intent intent = new Intent(this, ActivityService.class);
                startService(intent);
            }
            else if(current_mode.equals("Passive")) {
                checkBoxA.setChecked(false);
                checkBoxB.setChecked(true);
                Intent intent = new Intent(this, ActivityService.class);
                startService(intent);
            }
            else{
                checkBoxA.setChecked(false);
                checkBoxB.setChecked(false);
            }
        }
        else{
            checkBoxA.setChecked(false);
            checkBoxB.setChecked(false);
        }

        Button setting = findViewById(R.id.btn_setting);
        setting.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent to = new Intent(NFCActivity.this, MainActivity.class);
                startActivity(to);
            }
        });
    }

    /**
     * Clears the other box, saves the clicked box's mode and restarts the service through run, so
     * a new receive thread starts.
     */
    public void onCheckboxClicked(View view) {
        switch (view.getId()){
            case  R.id.checkBoxA:
                checkBoxB.setChecked(false);
                userPreference.putString("PRODUCT-MODE","Active");
                run();
                break;
            case  R.id.checkBoxB:
                checkBoxA.setChecked(false);
                userPreference.putString("PRODUCT-MODE","Passive");
                run();
                break;
        }
    }

    /**
     * Uses the same stop-then-start sequence as onCreate. A five second timer, which does nothing
     * on its one-second ticks, then calls finish.
     */
    public void run(){
        if (isMyServiceRunning(ActivityService.class)) {
            Log.d(LOG_TAG, "Stop Service.");
            stopService(new Intent(this, ActivityService.class));
        }
        startService(new Intent(this, ActivityService.class));

        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
                // not in use
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Scans the running services, with Integer.MAX_VALUE as the limit so none are cut off, and
     * matches them by fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
