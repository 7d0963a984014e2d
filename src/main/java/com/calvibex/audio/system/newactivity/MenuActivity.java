/*
 * Runs the menu screen for a connected audio device: a rename field, links to the control, class
 * time and firmware update screens, and a hidden debug entry. In onCreate, checkOad reads the OAD
 * and connection control services cached on the shared BluetoothLeService. On the first resume, if
 * both OAD characteristics were found, it asks the device for its image header after 500 ms and
 * writes connection parameters. The header comes back as a notify broadcast, which starts an HTTP
 * version check; a newer server version flags the update icon, and that flag is passed on to the
 * firmware screen. A rename is sent when editing closes, either by button or by the keyboard
 * hiding.
 */
package com.calvibex.audio.system.newactivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.dialog.PwdDialog;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.ImgHdr;
import com.calvibex.audio.system.utils.SendHelper;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.audio.system.view.CustomImageView;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;
import com.calvibex.blelibrary.Conversion;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLayoutChangeListener on the root view to detect the soft keyboard hiding, which
 * commits the rename.
 */
public class MenuActivity extends BaseActivity implements View.OnLayoutChangeListener{

    private Button m_backButton = null;
    private Button m_editButton = null;
    private EditText m_edit = null;
    private RelativeLayout m_controlLayout = null;
    private RelativeLayout m_deviceLayout = null;
    private RelativeLayout m_classLayout = null;
    /**
     * Name captured when editing starts; it is restored if the field is left empty and compared
     * against the new text to decide whether a rename is sent.
     */
    private String m_name = "";

    private BluetoothLeService m_bluetoothLeService = null;
    private BluetoothLeService.BluetoothCallBack m_callBack = null;

    private BluetoothGattService mOadService = null;
    private BluetoothGattCharacteristic mCharIdentify = null;
    private BluetoothGattCharacteristic mCharBlock = null;
    private BluetoothGattCharacteristic mCharConnReq = null;
    /**
     * Filled by checkOad: the OAD list must hold exactly two entries (identify, then block), and
     * index 1 of the connection control list is taken as the connection request.
     */
    private List<BluetoothGattCharacteristic> mCharListOad = null;
    private List<BluetoothGattCharacteristic> mCharListCc = null;
    /**
     * m_oadSupport is set whenever the OAD service exists, while mServiceOk also needs the two
     * expected characteristics; onResume queries the device only when both are true.
     */
    private boolean m_oadSupport = false;
    private boolean mServiceOk = false;
    private ImgHdr mFileImgHdr = new ImgHdr();
    /**
     * Filled from the identify notification; its ver is compared with the server's currentVersion
     * in checkFwUpdate.
     */
    private ImgHdr mTargImgHdr = new ImgHdr();

    /**
     * These defaults equal the non-EMUI branch of checkOad, which overwrites all five whenever the
     * OAD service is present.
     */
    private short OAD_CONN_INTERVAL = 12;
    private short OAD_SUPERVISION_TIMEOUT = 50;
    /**
     * Milliseconds passed to waitIdle after each notification enable or characteristic write;
     * raised to 800 on EMUI.
     */
    private int GATT_WRITE_TIMEOUT = 300;          //write timeout
    private int SEND_INTERVAL = 20;            //send data interval
    private int BLOCKS_PER_CONNECTION = 4;

    private View m_activityRootView; //activity根布局
    private int m_screenHeight = 0; //屏幕高度
    /**
     * One third of the screen height, e.g. 640 on a 1920 px screen; the bottom edge must move down
     * by more than this to count as the keyboard hiding.
     */
    private int m_keyHeight = 0; //软件盘弹起后所占高度阀值
    private Button m_editHelpButton = null;
    private Button m_editMaskButton = null;
    private Button m_debugButton = null;
    /**
     * Taps counted inside the one-second window that m_debugTimer opens.
     */
    private int m_debugCount = 0;
    private Timer m_debugTimer = null;
    /**
     * Makes the firmware header query run only on the first resume, not on every return from a
     * child screen.
     */
    private boolean m_checkOad = false;

    private CustomImageView m_customImageView = null;

    private TextView m_classTextView = null;
    private TextView m_fwTextView = null;
    private TextView m_controlTextView = null;

    private RelativeLayout m_topLayout = null;

    /**
     * True while the password dialog is open, so that its keyboard closing does not commit a
     * rename.
     */
    private boolean m_pwdShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(
                getApplicationContext(), R.color.new_color_navbar));
        m_backButton = (Button)findViewById(R.id.back);
        m_backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        m_editButton = (Button)findViewById(R.id.edit_button);
        m_editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the mode: while the field is editable it commits the name,
                // otherwise it opens editing.
                if(m_edit.isEnabled() == true){
                    syncDeviceName();
                }
                else{
                    setEditEnable();
                }
            }
        });

        m_topLayout = (RelativeLayout)findViewById(R.id.top_layout);
        // Setting a click listener makes the top bar clickable, so taps on it are consumed there
        // instead of passing to views beneath.
        m_topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        m_editMaskButton = (Button)findViewById(R.id.edit_mask);
        // The mask is visible only while the field is disabled (see syncDeviceName), so tapping it
        // starts editing.
        m_editMaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditEnable();
            }
        });

        m_edit = (EditText)findViewById(R.id.edit);
        m_controlLayout = (RelativeLayout)findViewById(R.id.control_layout);
        m_classLayout = (RelativeLayout)findViewById(R.id.class_layout);
        m_deviceLayout = (RelativeLayout)findViewById(R.id.device_layout);

        m_controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Passes the name as currently shown in the field, not the stored App name.
                intent.putExtra(HelpUtils.DEVICE_NAME, m_edit.getText().toString());
                intent.setClass(getApplicationContext(), ControlActivity.class);
                startActivity(intent);
            }
        });

        m_classLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ClassTimeActivity.class);
                startActivity(intent);
            }
        });

        m_deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(HelpUtils.DEVICE_NAME, m_edit.getText().toString());
                // Carries the flag that checkFwUpdate may have set on the image view.
                intent.putExtra(HelpUtils.FW_UPDATE, m_customImageView.isNeedUpdate());
                intent.setClass(getApplicationContext(), FwUpdateActivity.class);
                startActivity(intent);
            }
        });

        // When no service instance exists, no callback is built and checkOad leaves the OAD flags
        // false, so no GATT work is attempted from this screen.
        m_bluetoothLeService = BluetoothLeService.getInstance();
        if(m_bluetoothLeService != null){
            m_callBack = new BluetoothLeService.BluetoothCallBack() {
                @Override
                public void success(String address) {

                }

                @Override
                public void receiveData(byte[] data) {

                }

                @Override
                public void receiveAck(int ack) {
                }

                @Override
                public void receiveResponse(int rsp) {
                    BtLog.LogOut("cmd");
                }

                @Override
                public void disconnect(String address) {
                    // The toast and finish are posted to the UI thread, so the screen closes as
                    // soon as the link drops.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil3.showToast(getApplicationContext(), R.string.device_disconnect);
                            finish();
                        }
                    });
                }

                @Override
                public void updateNameSuccess() {
                    // Stores the new name on App so that onResume shows it the next time this
                    // screen resumes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil3.showToast(getApplicationContext(), R.string.rename_sucess);

                            ((App) getApplicationContext()).m_deviceName = m_edit.getText().toString();
                        }
                    });
                }
            };
        }

        m_customImageView = (CustomImageView)findViewById(R.id.update_image_view);

        // Must run before the first onResume, which reads mServiceOk and m_oadSupport to decide
        // whether to query the device.
        checkOad();

        // The filter has to exist before onResume registers the receiver with it.
        initIntentFilter();

        m_activityRootView = findViewById(R.id.root_layout);
        m_screenHeight = getWindowManager().getDefaultDisplay().getHeight(); //获取屏幕高度
        m_keyHeight = m_screenHeight/3; //阀值设置为屏幕高度1/3

        m_editHelpButton = (Button)findViewById(R.id.edit_help);
        m_editHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncDeviceName();
            }
        });

        m_debugButton = (Button)findViewById(R.id.debug_button);
        m_debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap opens a one-second window; when it closes, three or more taps open
                // the password dialog. For example, 4 taps in that second give a count of 4 and
                // show the dialog, while 2 taps just reset the count.
                if(m_debugTimer == null){
                    m_debugTimer = new Timer();
                    m_debugTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            //the taps count on the UI thread, so the count is read and reset there
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_debugTimer.cancel();
                                    m_debugTimer = null;
                                    if(m_debugCount >= 3)
                                    {
                                        showPwdDialog();
                                    }
                                    m_debugCount = 0;
                                }
                            });
                        }
                    }, 1000);
                }

                // Counted after scheduling, so the tap that opens the window is included.
                m_debugCount++;
            }
        });
    }

    private void initIntentFilter(){
        // Only the notify and write broadcasts are handled; mGattUpdateReceiver checks for these
        // same two action strings.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
        mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");
    }

    /**
     * Switches to edit mode: shows the help button, hides the mask and edit buttons, saves the
     * current text as m_name and requests the soft keyboard.
     */
    private void setEditEnable(){
        m_edit.setEnabled(true);
        m_editHelpButton.setVisibility(View.VISIBLE);
        m_editMaskButton.setVisibility(View.INVISIBLE);
        m_name = m_edit.getText().toString();

        InputMethodManager imm = (InputMethodManager)m_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_edit, 0);

        m_editButton.setVisibility(View.INVISIBLE);
    }

    private void showPwdDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //生成自定义的dialog
                final PwdDialog dialog = new PwdDialog(MenuActivity.this,R.style.Dialog_NoTitle);
                //设置dialog的标题
                dialog.setTitle(getResources().getString(R.string.input_pwd));
                //显示自定义的dialog
                dialog.show();
                // Set before the listeners are attached, so a layout change caused by the dialog's
                // keyboard is ignored by onLayoutChange.
                m_pwdShow = true;
                dialog.setButtonClickListener(new PwdDialog.ButtonClickListener() {
                    @Override
                    public void sure(String s) {
                        // UpdateActivity opens only when the entered text exactly equals this
                        // fixed string; any other input, or cancel, does nothing beyond closing.
                        if(s.equals("DEBUG_PASSWORD_PLACEHOLDER"))
                        {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), UpdateActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void cancel() {

                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared on every dismissal path, so rename-on-keyboard-hide resumes
                        // afterwards.
                        m_pwdShow = false;
                    }
                });
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; broadcasts that arrive while paused are not
        // seen.
        unregisterReceiver(mGattUpdateReceiver);
        if(m_debugTimer != null)
        {
            // Discards a pending tap window so its task cannot fire after the screen has left the
            // foreground.
            m_debugTimer.cancel();
            m_debugTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver, mIntentFilter);
        //the screens opened from here set their own callback
        if(m_bluetoothLeService != null){
            m_bluetoothLeService.setBluetoothCallBack(m_callBack);
        }

        // The flag is set before the delayed query, so later resumes skip it even when OAD is
        // unsupported.
        if(m_checkOad == false)
        {
            m_checkOad = true;
            if(mServiceOk && m_oadSupport)
            {
                Handler handler = new Handler();
                // The header query runs before the connection parameter write; each GATT step in
                // it waits for the service to go idle.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //获取设备固件信息
                                getTargetImageInfo();
                                //设置蓝牙连接间隔参数
                                setConnectionParameters();
                            }
                        });
                    }
                }, 500);
            }
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetoothAdapter.stopLeScan(new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            }
        });

        m_activityRootView.addOnLayoutChangeListener(this);

        Context appContext = getApplicationContext();
        App app = (App)appContext;
        // Restores the last name confirmed by updateNameSuccess, if any.
        if(app.m_deviceName != null){
            m_edit.setText(app.m_deviceName);
        }
    }

    /**
     * Returns true only when the notification setup succeeds and the service then goes idle within
     * GATT_WRITE_TIMEOUT ms.
     */
    private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean fEnable) {
        boolean success = false;

        success = m_bluetoothLeService.setCharacteristicNotification(characteristic, fEnable);
        if (success) {
            success = m_bluetoothLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }

        return success;
    }

    /**
     * Enables notifications on identify, then writes 0 and then 1 to it; the first failure skips
     * the remaining steps and shows an error toast. The header itself arrives later,
     * asynchronously, in mGattUpdateReceiver.
     */
    private void getTargetImageInfo(){
        boolean success;

        // Enable notification of image identify
        success = enableNotification(mCharIdentify, true);

        if (success) {
            success =  writeCharacteristic(mCharIdentify, (byte) 0);
        }

        if (success) {
            success =  writeCharacteristic(mCharIdentify, (byte) 1);
        }

        if(!success){
            ToastUtil3.showToast(getApplicationContext(), R.string.get_fwinfo_error);
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action)){
                byte[] value = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
                String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");

                // Bytes 0–1 give the version and bytes 2–3 the length, each pair combined by
                // Conversion.buildUint16 with the higher index first. The low bit of the version
                // picks the type: an odd value such as 0x0103 gives 'B', an even one gives 'A'.
                if(mCharIdentify != null && uuidStr.equals(mCharIdentify.getUuid().toString())){
                    mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 1) ? 'B' : 'A';
                    mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);

                    BtLog.LogOut("version =" + mTargImgHdr.ver + "\timageType = " + mTargImgHdr.imgType + "\tlen = " + mTargImgHdr.len);

                    String imgFullName = Environment.getExternalStorageDirectory().toString();
                    if(mTargImgHdr.imgType == 'A'){
                        imgFullName += "/Download/SYSTEMB.bin";
                    }
                    else{
                        imgFullName += "/Download/SYSTEMA.bin";
                    }
                    // The update check starts only after mTargImgHdr.ver is filled, because the
                    // HTTP result is compared against it.
                    checkFwUpdate();
                }
            }
            else if ("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action)){
                // A missing status defaults to success, so only an explicit failure status
                // produces the toast.
                int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    private IntentFilter mIntentFilter = null;


    /**
     * Same pattern as enableNotification: write one byte, then wait up to GATT_WRITE_TIMEOUT ms
     * for idle.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        boolean success = false;

        success = m_bluetoothLeService.writeCharacteristic(characteristic, value);
        if (success) {
            success = m_bluetoothLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }

        return success;
    }

    private void setConnectionParameters(){
        // Without the connection control characteristic, nothing is written.
        if(mCharConnReq == null){
            return;
        }
        // Eight bytes, low byte first: the interval twice (bytes 0–3), latency 0, then the
        // supervision timeout. For example, 12 gives 0x0C,0x00 and 50 gives 0x32,0x00. Unlike the
        // other writes, this one does not wait for idle.
        byte[] value = new byte[8];
        value [0] = Conversion.loUint16(OAD_CONN_INTERVAL);
        value [1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
        value [2] = Conversion.loUint16(OAD_CONN_INTERVAL);
        value [3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
        value [4] = 0x00;                                                                           //Slave latency
        value [5] = 0x00;                                                                           //Slave latency
        value [6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
        value [7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);

        mCharConnReq.setValue(value);
        m_bluetoothLeService.writeCharacteristic(mCharConnReq);
    }

    private void checkFwUpdate(){
        // The GET runs asynchronously, so the callbacks run off the UI thread; only the final flag
        // change is posted back to it.
        OkHttpClient client = new OkHttpClient();

        Request.Builder requestbuilder = new Request.Builder();
        Request request = requestbuilder.url(HelpUtils.getFwServer() + "/download/audiosystem/version.json").build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BtLog.LogOut("onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stays -1 when the body is empty, the JSON lacks currentVersion, or the value is
                // not an integer string, and -1 never sets the flag.
                int code = -1;
                if(response.isSuccessful())
                {
                    String jsonString = response.body().string();
                    if(jsonString.length() > 0)
                    {
                        try {
                            JSONObject object = new JSONObject(jsonString);
                            String version = object.getString("currentVersion");
                            code = Integer.parseInt(version);
                            BtLog.LogOut("");
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }

                        final int finalCode = code;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: a server value of 5 against a device ver of 4 flags an
                                // update, while 4 against 4 does not.
                                if(finalCode != -1 && finalCode > mTargImgHdr.ver){
                                    if(mTargImgHdr.imgType != null){
                                        m_customImageView.setNeedUpdate(true);
                                    }
                                }
                            }
                        });
                    }
                }
                // Reached on both the success and the non-success status paths; onFailure only
                // logs, so the flag is left unchanged.
                response.close();
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(m_bluetoothLeService != null){
            // Closing the menu drops the device link held by the shared service.
            m_bluetoothLeService.disconnect();
        }
    }

    private void checkOad(){
        if(m_bluetoothLeService != null){
            // Reads the service references that BluetoothLeService keeps from discovery; this
            // screen does no discovery itself.
            mOadService = m_bluetoothLeService.mOadService;

            if(mOadService != null){
                m_oadSupport = true;
                mCharListOad = mOadService.getCharacteristics();
                //conn params go to the connection control service, the OAD service only holds identify and block
                mCharListCc = m_bluetoothLeService.mConnControlService != null ? m_bluetoothLeService.mConnControlService.getCharacteristics() : null;

                // Requires exactly two OAD characteristics; with any other count, identify and
                // block stay null and no query is made.
                mServiceOk = mCharListOad.size() == 2;

                if(mServiceOk){
                    mCharIdentify = mCharListOad.get(0);
                    mCharBlock = mCharListOad.get(1);
                    // Block writes are set to no-response mode.
                    mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    if(mCharListCc != null && mCharListCc.size() > 1){
                        mCharConnReq = mCharListCc.get(1);  //conn req
                    }
                }

                // Picks the timing profile: EMUI devices get a longer interval (40), write timeout
                // (800) and send interval (150).
                if(HelpUtils.isEmui()){
                    OAD_CONN_INTERVAL = 40;
                    OAD_SUPERVISION_TIMEOUT = 50;
                    GATT_WRITE_TIMEOUT = 800;
                    SEND_INTERVAL = 150;
                    BLOCKS_PER_CONNECTION = 4;
                }else {
                    OAD_CONN_INTERVAL = 12;
                    OAD_SUPERVISION_TIMEOUT = 50;
                    GATT_WRITE_TIMEOUT = 300;
                    SEND_INTERVAL = 20;
                    BLOCKS_PER_CONNECTION = 4;
                }
            }
        }
    }

    //界面布局改变是会调用的方法
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        //布局底部下移超过1/3屏幕高，就认为软键盘已收起
        if(oldBottom != 0 && bottom != 0 && (bottom - oldBottom > m_keyHeight)){
            // The zero checks skip the first layout pass. On a 1920 px screen, a bottom edge
            // moving from 1000 to 1800 (800 > 640) commits the name, except while the password
            // dialog is open.
            if(m_pwdShow == false)
            {
                syncDeviceName();
            }
        }
    }

    /**
     * Leaves edit mode by restoring the disabled-field buttons, then decides what to send from the
     * text compared with m_name.
     */
    private void syncDeviceName(){
        m_edit.setEnabled(false);
        m_editHelpButton.setVisibility(View.INVISIBLE);
        m_editMaskButton.setVisibility(View.VISIBLE);
        m_editButton.setVisibility(View.VISIBLE);

        String name = m_edit.getText().toString();
        // An emptied field gets back the name saved in setEditEnable and sends nothing; an
        // unchanged name also sends nothing.
        if(name.length() == 0){
            m_edit.setText(m_name);
        }else if(!m_name.equals(name)){
            Charset charset = Charset.forName("UTF-16LE");
            if(m_bluetoothLeService != null){
                // The name is prefixed with U+FEFF and encoded UTF-16LE, so "Hi" becomes FF FE 48
                // 00 69 00, six bytes.
                m_bluetoothLeService.writeName(("\uFEFF" + name).getBytes(charset));
            }
            Handler handler = new Handler();
            // The rename packet follows the name bytes 100 ms later on the UI thread;
            // updateNameSuccess then confirms it and stores the name.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(m_bluetoothLeService != null){
                        byte[] data = SendHelper.getRenameData();
                        m_bluetoothLeService.sendData(data);
                    }
                }
            }, 100);
        }
    }
}
