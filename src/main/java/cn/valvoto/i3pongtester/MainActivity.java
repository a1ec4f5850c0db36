package cn.valvoto.i3pongtester;

import android.support.v7.app.AppCompatActivity;

/**
 * The setting screen that btn_setting on NFCActivity opens.
 */
public class MainActivity extends AppCompatActivity {
}
