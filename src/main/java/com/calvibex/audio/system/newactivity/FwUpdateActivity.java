/*
 * Runs an over-the-air firmware update of a connected BLE device from an Android screen. On resume
 * it asks the device for its running image header through the OAD identify characteristic and sets
 * connection parameters, and the notification reply fills mTargImgHdr. The start button fetches a
 * version manifest over HTTP, downloads the image of the other type (A or B), checks its MD5,
 * copies it into mFileBuffer and writes the new header to the identify characteristic. A
 * background OadTask thread then streams 16-byte blocks through programBlock, sharing mProgramming
 * and mProgInfo with the UI thread. stopProgramming decides success by comparing sent and total
 * block counts.
 */
package com.calvibex.audio.system.newactivity;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.newview.HoloCircleSeekBar;
import com.calvibex.audio.system.utils.HelpUtils;

import com.calvibex.audio.system.utils.ImgHdr;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;
import com.calvibex.blelibrary.Conversion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级 (OAD)
 */

public class FwUpdateActivity extends AppCompatActivity{
    private static String TAG = "FwUpdateActivity";
    /**
     * The size of the image transfer 槽大小
     */
    private static final int FILE_BUFFER_SIZE = 256 * 1024;
    /**
     * 块大小
     */
    private static final int OAD_BLOCK_SIZE = 16;
    /**
     * oad 通讯字段大小
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;
    /**
     * oad 缓冲区大小 (sizeof(oad_img_hdr_t))
     */
    private static final int OAD_IMG_HDR_SIZE = 8;
    /**
     * oad 缓冲区大小（包括序列号）
     */
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;


    /**
     * 进度定时器时间
     */
    private static final long TIMER_INTERVAL = 1000;

    public final static String EXTRA_MESSAGE = "com.example.ti.ble.sensortag.MESSAGE";
    private static final int FILE_ACTIVITY_REQ = 0;
    /**
     * Timing values are set again in the constructor, depending on HelpUtils.isEmui(), so these
     * initial values are overwritten whenever the OAD service is found.
     */
    private short OAD_CONN_INTERVAL = 12;
    private short OAD_SUPERVISION_TIMEOUT = 50;
    private int GATT_WRITE_TIMEOUT = 300;
    private int SEND_INTERVAL = 20;
    /**
     * Number of blocks OadTask sends in one burst before sleeping SEND_INTERVAL milliseconds
     * again.
     */
    private int BLOCKS_PER_CONNECTION = 4;
    private boolean m_check = false;


    private HoloCircleSeekBar mProgressView;
    private Button mBtnStart;

    // OAD 特征
    private BluetoothGattCharacteristic mCharIdentify = null;
    /**
     * Receives each 18-byte mOadBuffer packet, which is a 2-byte block index followed by 16 image
     * bytes.
     */
    private BluetoothGattCharacteristic mCharBlock = null;
    /**
     * Stays null when the device has no connection control service or it has fewer than two
     * characteristics, and setConnectionParameters then does nothing.
     */
    private BluetoothGattCharacteristic mCharConnReq = null;
    private BluetoothLeService mLeService;
    private IntentFilter mIntentFilter;
    //镜像文件的缓冲区
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    /**
     * Reused for every block, so programBlock overwrites it in place before each write.
     */
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
    /**
     * Header parsed from the downloaded image by loadFile, and sent to the device by
     * startProgramming.
     */
    private ImgHdr mFileImgHdr = new ImgHdr();
    /**
     * Header of the image running on the device, filled in by the identify notification in
     * mGattUpdateReceiver.
     */
    private ImgHdr mTargImgHdr = new ImgHdr();

    private Timer mTimer = null;
    /**
     * Counters are written by the OadTask thread and the timer thread, and read on the UI thread.
     */
    private ProgInfo mProgInfo = new ProgInfo();
    private TimerTask mTimerTask = null;

    private String m_name = "";

    /**
     * True only when the OAD service has exactly two characteristics, identify and block.
     */
    private boolean mServiceOk = false;
    /**
     * Set by startProgramming and cleared by programBlock on finish or failure, which ends the
     * OadTask loop.
     */
    private boolean mProgramming = false;
    private BluetoothGattService mOadService;
    private List<BluetoothGattCharacteristic> mCharListOad;
    private List<BluetoothGattCharacteristic> mCharListCc;

    private Button m_backButton = null;
    /**
     * Once set, back navigation and disconnects are handled as a finished update rather than a
     * plain exit.
     */
    private boolean m_updateFinish = false;

    private TextView m_progressText = null;
    private TextView m_versionTextView = null;

    private TextView m_deviceName = null;


    /**
     * Image type that is downloaded and flashed, always the opposite of the type the device
     * reports.
     */
    private String m_taget = "A";
    /**
     * Expected MD5 hex strings from the version manifest, compared by saveFwFile against the
     * downloaded bytes.
     */
    private String m_tagetAMd5 = "";
    private String m_tagetBMd5 = "";

    /**
     * Downloaded image bytes, and the single source for both the MD5 check and loadFile.
     */
    private byte[] m_recordData = null;
    private String m_fwVersion = "";

    private int REQUEST_CODE_STORAGE = 101;
    private String m_binPath = "";
    private boolean m_oadSupport = false;

    private ImageView m_fwErrorImage = null;

    private TextView m_fwState = null;

    /**
     * Copied from the FW_UPDATE intent extra; onStart does nothing unless it is true.
     */
    private boolean m_needUpdate = false;

    /**
     * BLE广播接受器
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Handles notifications and write results from the BLE service, delivered as broadcasts
        // while the activity is resumed.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action)) {
                byte[] value = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
                //字符串形式的UUID
                String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");

                // Only notifications from the identify characteristic are parsed; the other
                // characteristics share this action.
                if (mCharIdentify != null && uuidStr.equals(mCharIdentify.getUuid().toString())) {

                    // Reply bytes are little-endian, so bytes 0..1 give the version and bytes 2..3
                    // the length. For example, bytes 03 00 00 20 give version 3 and length 0x2000.
                    mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
                    // The low bit of the version selects the image slot: an odd version is image B
                    // and an even version is image A.
                    mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
                    mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
                    m_versionTextView.setText(getResources().getString(R.string.device_version) + mTargImgHdr.ver);
                    BtLog.LogOut("version =" + mTargImgHdr.ver + "\timageType = " + mTargImgHdr.imgType + "\tlen = " + mTargImgHdr.len);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Showing the start button only after a header arrives makes the
                            // device version known before checkFwUpdate compares against it.
                            mBtnStart.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if ("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action)) {
                // GATT 写错误响应
                int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS",
                        BluetoothGatt.GATT_SUCCESS);
                // A missing status extra defaults to GATT_SUCCESS, so only an explicit failure
                // shows the toast.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Runs before onCreate and reads the OAD and connection control services from the shared
     * BluetoothLeService instance. When that instance or its OAD service is null, mServiceOk stays
     * false and onResume shows the failure toast.
     */
    public FwUpdateActivity() {
        mLeService = BluetoothLeService.getInstance();
        if (mLeService != null) {
            mOadService = mLeService.mOadService;
            if (mOadService != null) {
                m_oadSupport = true;
                mCharListOad = mOadService.getCharacteristics();
                // 连接参数写到连接控制服务, OAD 服务只有识别和区块两个特征
                mCharListCc = mLeService.mConnControlService != null ? mLeService.mConnControlService.getCharacteristics() : null;
                // Characteristic order is taken as given: index 0 is identify and index 1 is
                // block.
                mServiceOk = (mCharListOad.size() == 2);
                if (mServiceOk) {
                    mCharIdentify = mCharListOad.get(0);
                    mCharBlock = mCharListOad.get(1);
                    // 区块写入不等待响应
                    mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (mCharListCc != null && mCharListCc.size() > 1) {
                        mCharConnReq = mCharListCc.get(1);
                    }
                }

                // Timings are wider on this branch: 40 for the connection interval, an 800 ms
                // write timeout and a 150 ms pause between bursts. The other branch uses 12, 300
                // ms and 40 ms.
                if (HelpUtils.isEmui()) {
                    OAD_CONN_INTERVAL = 5 * 8;
                    OAD_SUPERVISION_TIMEOUT = 50;
                    GATT_WRITE_TIMEOUT = 800;
                    SEND_INTERVAL = 150;
                    BLOCKS_PER_CONNECTION = 4;
                } else {
                    OAD_CONN_INTERVAL = 5 * 12 / 5;
                    OAD_SUPERVISION_TIMEOUT = 50;
                    GATT_WRITE_TIMEOUT = 300;
                    SEND_INTERVAL = 8 * 5;
                    BLOCKS_PER_CONNECTION = 4;
                }
            }
        }
    }

    /**
     * Runs on the Timer thread every TIMER_INTERVAL ms and only counts time for displayStats.
     */
    private class ProgTimerTask extends TimerTask {
        @Override
        public void run() {
            mProgInfo.iTimeElapsed += TIMER_INTERVAL;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Window features have to be requested before content is added, so this call comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.new_color_navbar)); //通知栏所需颜色
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupdate);
        mProgressView = (HoloCircleSeekBar) findViewById(R.id.progressView);
        mBtnStart = (Button) findViewById(R.id.btn_start);
        mBtnStart.setEnabled(false);
        mProgressView.setMax(100);


        m_backButton = (Button) findViewById(R.id.back);
        m_backButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is blocked while blocks are still being sent, matching onBackPressed.
                if (mProgramming) {
                    ToastUtil3.showToast(getApplicationContext(), R.string.prog_ogoing);
                } else {
                    // After a finished update the app is exited and reopened at ScanActivity,
                    // because the device is expected to restart.
                    if (m_updateFinish) {
                        ((App) getApplicationContext()).exit();
                        finish();
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), ScanActivity.class);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            }
        });

        m_progressText = (TextView) findViewById(R.id.progress_text);
        initIntentFilter();

        m_versionTextView = (TextView) findViewById(R.id.fw_version);
        m_deviceName = (TextView) findViewById(R.id.device_name);

        String name = getIntent().getStringExtra(HelpUtils.DEVICE_NAME);
        if (name != null && name.length() > 0) {
            m_deviceName.setText(getResources().getString(R.string.device_name) + name);
        }

        m_fwErrorImage = (ImageView) findViewById(R.id.fw_update_error);
        m_fwState = (TextView) findViewById(R.id.update_state);

        // With FW_UPDATE true, the button is enabled but hidden until the identify notification
        // makes it visible. Otherwise it shows the up-to-date label and stays disabled.
        boolean update = getIntent().getBooleanExtra(HelpUtils.FW_UPDATE, false);
        if (update) {
            mBtnStart.setText(getResources().getString(R.string.fw_start));
            mBtnStart.setVisibility(View.INVISIBLE);
            mBtnStart.setEnabled(true);
        } else {
            mBtnStart.setText(getResources().getString(R.string.fw_last_update));
            mBtnStart.setVisibility(View.VISIBLE);
            mBtnStart.setEnabled(false);
        }
        m_needUpdate = update;


    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops the elapsed-time timer so its thread does not outlive the activity.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Same rules as the back button: blocked while programming, full restart after success,
        // otherwise a plain finish.
        if (mProgramming) {
            ToastUtil3.showToast(getApplicationContext(), R.string.prog_ogoing);
        } else {
            if (m_updateFinish) {
                ((App) getApplicationContext()).exit();
                finish();
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ScanActivity.class);
                startActivity(intent);
            } else {
                finish();
            }
        }

    }


    @Override
    protected void onResume() {

        super.onResume();

        // Registered here and unregistered in onPause, so notifications are only handled while the
        // screen is in front.
        registerReceiver(mGattUpdateReceiver, mIntentFilter);

        if (mServiceOk) {
            if (m_oadSupport) {
                // The 500 ms delay comes before the identify query and connection-parameter write.
                // getTargetImageInfo blocks on waitIdle, so this runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 获取目标镜像信息
                                getTargetImageInfo();

                                // 设置连接间隔与监管超时
                                setConnectionParameters();
                            }
                        });

                    }
                }, 500);

            }
        } else {
            // 服务初始化错误消息框
            Toast.makeText(this, "OAD service initialisation failed", Toast.LENGTH_LONG).show();
        }


        // Replaces any callback set by another screen; only disconnect does anything here.
        if (mLeService != null) {
            mLeService.setBluetoothCallBack(new BluetoothLeService.BluetoothCallBack() {
                @Override
                public void receiveData(byte[] datas) {

                }

                @Override
                public void success(String address) {

                }

                @Override
                public void updateNameSuccess() {

                }

                @Override
                public void receiveAck(int ack) {

                }

                @Override
                public void receiveResponse(int cmd) {

                }

                @Override
                public void disconnect(String address) {
                    FwUpdateActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // A disconnect before success sends the user back to scanning. After
                            // success, the delayed restart in stopProgramming handles navigation.
                            if (!m_updateFinish) {
                                ((App) getApplicationContext()).exit();
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), ScanActivity.class);
                                startActivity(intent);
                                finish();
                            }

                        }
                    });

                }
            });
        }

        if (!m_check) {
            m_check = !m_check;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mGattUpdateReceiver);

    }

    /**
     * BLE 广播过滤器
     */
    private void initIntentFilter() {
        mIntentFilter = new IntentFilter();

        mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
        mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");
    }

    /**
     * 开始升级
     *
     * @param view
     */
    public void onStart(View view) {
        // Starts only when the caller asked for an update; the download and programming then
        // continue asynchronously from checkFwUpdate.
        if (m_needUpdate) {
            mBtnStart.setEnabled(false);
            checkFwUpdate();
            m_progressText.setText("0%");
            m_progressText.setVisibility(View.VISIBLE);
            mBtnStart.setText("");
        }
    }

    /**
     * 清除进度显示
     *
     * @param view
     */
    public void onLoad(View view) {
        updateGui();
    }


    /**
     * 开始升级处理
     */
    private void startProgramming() {

        // 启动编程
        mProgramming = true;
        // mProgramming is already true here, so updateGui leaves the progress display alone.
        updateGui();

        // 12 bytes: version (2), length (2) and uid (4), each little-endian. The last 4 bytes stay
        // zero.
        byte[] buf = new byte[OAD_IMG_HDR_SIZE + 4];
        buf[0] = Conversion.loUint16(mFileImgHdr.ver);
        buf[1] = Conversion.hiUint16(mFileImgHdr.ver);
        buf[2] = Conversion.loUint16(mFileImgHdr.len);
        buf[3] = Conversion.hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
        // 写图像标识
        mCharIdentify.setValue(buf);
        mLeService.writeCharacteristic(mCharIdentify);

        // Recomputes nBlocks from mFileImgHdr, so loadFile must have run before this call.
        mProgInfo.reset();
        // The transfer loop runs off the UI thread because programBlock blocks in waitIdle after
        // each write.
        new Thread(new OadTask()).start();

        mTimer = new Timer();
        mTimerTask = new ProgTimerTask();
        // The first tick fires at once, so iTimeElapsed is 1000 straight away and grows by 1000
        // each second.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);

    }


    /**
     * 停止升级
     */
    private void stopProgramming() {
        // onDestroy 已取消并清空定时器
        if (mTimer != null) {
            // cancel and purge stop the timer thread. purge only clears cancelled tasks from the
            // queue.
            mTimer.cancel();
            mTimer.purge();
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        mProgramming = false;
        m_progressText.setVisibility(View.INVISIBLE);
        updateGui();

        // 结果显示消耗和结果消息框
        if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
            // Success means every block counted in nBlocks was written and acknowledged within the
            // timeout.
            m_updateFinish = true;
            ToastUtil3.showToast(getApplicationContext(), R.string.oad_finish);
            mBtnStart.setEnabled(false);
            mBtnStart.setText(getResources().getString(R.string.oad_finish_restart));
            // 1500 ms after showing 100%, the app exits and reopens ScanActivity.
            mProgressView.setValue(100);
            // 重启
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FwUpdateActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((App) getApplicationContext()).exit();
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), ScanActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }, 1500);
        } else {
            // Any shortfall, such as a write failure or a timeout, ends here with the error icon
            // and message.
            m_fwErrorImage.setVisibility(View.VISIBLE);
            m_fwState.setText(getResources().getString(R.string.fwupdate_error));

        }
    }

    /**
     * 清除进度条
     */
    private void updateGui() {
        // While programming this does nothing, so progress set by programBlock is not cleared.
        if (!mProgramming) {
            mProgressView.setValue(0);
            m_progressText.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * 加载固件到内存缓冲区
     *
     * @param path 资源中的文件名 (isAssets 为 true 时); isAssets 为 false 时载入已校验的下载数据 m_recordData
     * @return
     */
    private boolean loadFile(String path, boolean isAssets) {
        // With isAssets false, path is ignored and the bytes come from m_recordData.
        InputStream inputStream = null;
        try {
            if (isAssets) {
                inputStream = this.getAssets().open(path);
            } else {
                inputStream = new ByteArrayInputStream(m_recordData);
            }

            // A single read fills at most 256 KiB; any bytes beyond FILE_BUFFER_SIZE are not
            // loaded.
            inputStream.read(mFileBuffer, 0, mFileBuffer.length);
            inputStream.close();
        } catch (IOException e) {
            return false;
        }
        // 保存头文件后，下面将使用它
        mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[4 + 1], mFileBuffer[4]);
        // Image header fields are little-endian: version at offsets 4..5, length in 4-byte words
        // at 6..7, and a 4-byte uid from offset 8.
        mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[6 + 1], mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
        System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE, mFileImgHdr.uid, 0, 4);
        if (mFileImgHdr.imgType != mTargImgHdr.imgType) {
        }

        displayStats();
        updateGui();

        return false;
    }

    /**
     * 计算传输统计信息
     */
    private void displayStats() {
        // Guarding against sec being 0 avoids integer division by zero. Example: a length of 8192
        // words is 32768 bytes, so after 10 s with 8192 bytes sent the estimate is 32768 / 8192 *
        // 10 = 40 s at 819 bytes per second.
        int sec = mProgInfo.iTimeElapsed / 1000;
        if (sec > 0) {
            // 字节/秒
            int bytesPerSec = mProgInfo.iBytes / sec;
            // 估算总时间== (entTime/timeSoFar) * totalBytes / bytesSoFar
            float estTotalTime = (float) (HAL_FLASH_WORD_SIZE * mFileImgHdr.len) / mProgInfo.iBytes * sec;
            String stats = String.format("Time: %d / %d sec", sec, (int) estTotalTime);
            stats += String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, bytesPerSec);
        }
    }

    /**
     * 得到目标图像的信息
     */
    private void getTargetImageInfo() {
        // 启用镜像标识通知来发送数据
        boolean success = enableNotification(mCharIdentify, true);
        // 图像A和图像B将用于OAD BIM测试
        if (success) {
            // Writes 0x00 and then 0x01 to identify, each waiting for the GATT write to complete.
            // Any reply arrives as a notification, not as a return value.
            success = writeCharacteristic(mCharIdentify, (byte) 0x00);
        }
        if (success) {
            // This second write only runs if enabling notification and the first write both
            // succeeded.
            success = writeCharacteristic(mCharIdentify, (byte) 0x01);
        }
    }

    /**
     * GATT写特征
     *
     * @return true if it was performed
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
        // Success means the write was queued and then completed within GATT_WRITE_TIMEOUT; a
        // timeout returns false.
        boolean success = mLeService.writeCharacteristic(characteristic, value);
        // 等待直到本地使用了write onCharacteristicWrite()
        if (success) {
            success = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }
        return success;
    }

    /**
     * 设置特征通知
     *
     * @param enable whether to enable or disable notification
     * @return true if it was performed
     */
    private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Waits the same GATT_WRITE_TIMEOUT as a write, because the descriptor write must finish
        // before the next GATT operation.
        boolean success = mLeService.setCharacteristicNotification(characteristic, enable);
        if (success) {
            success = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
        }
        return success;
    }

    /**
     * 重置外围设备中的连接参数
     */
    private void setConnectionParameters() {
        // 设备没有连接控制服务时不写
        if (mCharConnReq == null) {
            // Returning early keeps OAD working on devices without the connection control service.
            return;
        }
        // new 连接参数
        byte[] buf = new byte[8];
        // 将最小连接间隔更改为最大间隔
        buf[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
        // Minimum and maximum interval get the same value, so the link has one fixed interval.
        // With the non-EMUI timing, 12 is written as 0C 00 in both pairs.
        buf[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
        buf[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
        buf[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
        // 不更改从机延迟
        buf[4] = 0;
        // Slave latency 0 means the peripheral answers on every connection event during the
        // transfer.
        buf[5] = 0;
        // 监督超时
        buf[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
        // Supervision timeout 50 is written as 32 00.
        buf[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
        // 写连接特征
        mCharConnReq.setValue(buf);
        mLeService.writeCharacteristic(mCharConnReq);
    }

    /**
     * 发送区块
     * 必须在非UI线程中调用
     */
    private void programBlock() {
        // Called by OadTask up to BLOCKS_PER_CONNECTION times per burst. It sends one block, or
        // stops the transfer when all blocks are done or a write fails.
        if (!mProgramming)
            return;
        if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
            mProgramming = true;
            // 准备粗块
            String str = new String();

            // The block index goes first, little-endian. For example, block 300 gives 2C 01.
            mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
            mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
            // iBytes equals iBlocks * 16, so the 16 bytes copied are the ones for this index.
            System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

            // 发送粗块
            mCharBlock.setValue(mOadBuffer);
            // Counters move forward only after the write was queued, so a failed write does not
            // skip a block.
            boolean success = mLeService.writeCharacteristic(mCharBlock);
            if (success) {
                mProgInfo.iBlocks++;
                mProgInfo.iBytes += OAD_BLOCK_SIZE;

                // Integer division happens before the float conversion. For example, 1023 of 2048
                // blocks gives 49, not 49.95.
                final float progress = mProgInfo.iBlocks * 100 / mProgInfo.nBlocks;
                BtLog.LogOut("progress = " + (int) progress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressView.setValue((int) progress);
                        m_progressText.setText((int) progress + "%");
                        m_progressText.setVisibility(View.VISIBLE);

                    }
                });

                // GATT写入超时
                success = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
                // Each block waits up to GATT_WRITE_TIMEOUT for the local write callback before
                // the next one is sent.
                if (!success) {
                    mProgramming =  false;
                    // 超时的区块不计为已发送, 最后一块超时也报失败
                    mProgInfo.iBlocks--;
                    mProgInfo.iBytes -= OAD_BLOCK_SIZE;
                    BtLog.LogOut("GATT write timeout\n");
                }


            } else {
                mProgramming = false;
                BtLog.LogOut("GATT writeCharacteristic failed\n");
            }
            if (!success) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        } else {
            // Reached on the call after the last block, and ends the OadTask loop.
            mProgramming = false;

        }
        // Once mProgramming is false, later calls return at the top, so the stop is posted from
        // this point only once per transfer.
        if (!mProgramming) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayStats();
                    stopProgramming();
                }
            });
        }
    }

    /**
     * OAD传输线程任务
     */
    private class OadTask implements Runnable {
        @Override
        public void run() {
            // Ends when programBlock clears mProgramming, whether after success or failure.
            while (mProgramming) {
                // 在连接间隔的延迟期间
                try {
                    // The pause between bursts paces the device; SEND_INTERVAL depends on the
                    // platform branch in the constructor.
                    Thread.sleep(SEND_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The single & evaluates both sides, so the loop stops as soon as mProgramming
                // turns false mid-burst.
                for (int ii = 0; ii < BLOCKS_PER_CONNECTION & mProgramming; ii++) {
                    // 发送区块
                    programBlock();
                }
                // Stats are posted every 100 blocks, and also whenever the count stays at a
                // multiple of 100, such as 0 before the first block.
                if (mProgInfo.iBlocks % 100 == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayStats();
                        }
                    });
                }
            }
        }
    }


    /**
     * 检查固件更新
     */
    private void checkFwUpdate() {
        //获取到OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        // The manifest is JSON with currentVersion as a numeric string and imageA/imageB as MD5
        // hex strings.
        Request request = new Request.Builder()
                .url(HelpUtils.getFwServer() + "/download/audiosystem/version.json")
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BtLog.LogOut("onFailure: " + e.getMessage());
                updateError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp runs this callback on a background thread, so UI changes go through
                // runOnUiThread in updateError and saveFwFile.
                if (response.isSuccessful()) {
                    String string = response.body().string();
                    if (string.length() > 0) {
                        // -1 marks a missing or unparseable version and always leads to
                        // updateError.
                        int version = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            version = Integer.parseInt(jsonObject.getString("currentVersion"));

                            // getString throws when a key is missing, so a manifest without both
                            // hashes counts as a failed parse.
                            String imageA = jsonObject.getString("imageA");
                            String imageB = jsonObject.getString("imageB");

                            m_tagetAMd5 = imageA;
                            m_tagetBMd5 = imageB;
                            BtLog.LogOut("");

                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                            version = -1;
                        }

                        // The server version must be strictly greater than the device version. For
                        // example, server 5 against device 5 gives no update.
                        if (version != -1 && version > mTargImgHdr.ver) {
                            if (mTargImgHdr.imgType != null) {
                                // The opposite slot is downloaded: a device running A gets
                                // SYSTEMB.bin, and any other type gets SYSTEMA.bin. When imgType
                                // is null, no download starts.
                                if (mTargImgHdr.imgType == 'A') {
                                    m_taget = "B";
                                    downLoadFwFile("B");
                                } else {
                                    m_taget = "A";
                                    downLoadFwFile("A");
                                }

                            }
                        } else {
                            updateError();
                        }
                    }

                } else {
                    response.close();
                    updateError();
                }
            }
        });
    }

    /**
     * 更新异常
     */
    private void updateError() {
        // Can be called from OkHttp threads, so the error UI is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_progressText.setVisibility(View.INVISIBLE);
                m_fwErrorImage.setVisibility(View.VISIBLE);
                m_fwState.setText(getResources().getString(R.string.fwupdate_error));
            }
        });
    }

    /**
     * 下载文件
     *
     * @param imageType
     */
    private void downLoadFwFile(String imageType) {
        //获取到OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        // The file name is built from the image type, for example SYSTEMA.bin for type A.
        Request request = new Request.Builder()
                        //调用所需要下载文件的地址
                        .url(HelpUtils.getFwServer() + "/download/audiosystem/SYSTEM" + imageType + ".bin")
                        .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败
                BtLog.LogOut("onFailure: " + e.getMessage());
                updateError();
                }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Headers headers = response.headers();
                    // The whole body is held in memory, and the copy in m_recordData is what gets
                    // checked and flashed.
                    byte[] datas = response.body().bytes();
                    m_recordData = new byte[datas.length];
                    System.arraycopy(datas, 0, m_recordData, 0, datas.length);



                    // From API 23 on, a missing storage permission triggers a system request and
                    // returns. onRequestPermissionsResult then calls saveFwFile.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] mPermissionList = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        for (String perm : mPermissionList) {
                            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                                //申请WRITE_EXTERNAL_STORAGE权限
                                requestPermissions(mPermissionList,
                                        REQUEST_CODE_STORAGE);
                                return;
                            }
                        }
                    }

                    // Reached when the permission is already granted or the API level is below 23;
                    // the listener either saves and flashes or shows the error.
                    PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
                        @Override
                        public void permissionGranted(@NonNull String[] permissions) {
                            //这里进行授权被允许的处理
                            saveFwFile();

                        }

                        @Override
                        public void permissionDenied(@NonNull String[] permissions) {
                            //这里进行权限被拒绝的处理
                            updateError();
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);


                } else {
                    //失败
                    response.close();
                    updateError();
                }
            }
        });
    }

    private void saveFwFile(){
        File file = null;
        FileOutputStream fileOutputStream = null;
        //保存路径
        final String filePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + m_taget + ".bin";
        // The file goes to Download/A.bin or Download/B.bin under external storage. A write
        // failure is only logged, and flashing still uses m_recordData.
        file = new File(filePath);
        file.deleteOnExit();
        try {
            fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(m_recordData);
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        BtLog.LogOut("");
        // 校验并烧写同一份下载数据, 不再从共享存储读回文件
        String fileMD5 = ByteString.of(m_recordData).md5().hex();
        // The hash of the in-memory bytes is compared with the manifest hash for the chosen slot.
        // equals is case-sensitive, so the manifest must use lowercase hex like okio's hex().
        if (m_taget.equals("A")) {
            // An empty expected hash fails the check, so a manifest without hashes never starts
            // programming.
            if (m_tagetAMd5 != null && m_tagetAMd5.length() > 0 && fileMD5 != null && fileMD5.length() > 0 && m_tagetAMd5.equals(fileMD5)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnStart.setEnabled(false);
                        mBtnStart.setVisibility(View.VISIBLE);
                        m_binPath = filePath;
                        if (m_binPath.length() > 0) {
                            // loadFile fills mFileBuffer and mFileImgHdr, and startProgramming
                            // needs both.
                            loadFile(m_binPath, false);
                        }

                        // This already runs on the UI thread, so runOnUiThread runs
                        // startProgramming at once, right after loadFile.
                        FwUpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startProgramming();
                            }
                        });
                    }
                });
            } else {
                updateError();
            }
        } else if (m_taget.equals("B")) {
            // Same check and flow as the A branch, using the image B hash.
            if (m_tagetBMd5 != null && m_tagetBMd5.length() > 0 && fileMD5 != null && fileMD5.length() > 0 && m_tagetBMd5.equals(fileMD5)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnStart.setEnabled(false);
                        mBtnStart.setVisibility(View.VISIBLE);
                        m_binPath = filePath;
                        if (m_binPath.length() > 0) {
                            loadFile(m_binPath, false);
                        }

                        FwUpdateActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startProgramming();
                            }
                        });
                    }
                });
            } else {
                updateError();
            }
        }
    }


    /**
     * 固件信息类
     */
    private class ProgInfo {
        // 程序信息
        int iBytes = 0;              // 程序字节数
        short iBlocks = 0;              // 编程块
        short nBlocks = 0;              // 总块数
        int iTimeElapsed = 0;          // 经过的毫秒

        /**
         * Called by startProgramming before each transfer, so counters from an earlier attempt are
         * cleared.
         */
        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            // The length is in 4-byte words and a block holds 16 / 4 = 4 words. For example, a
            // length of 8192 gives 2048 blocks, which is 32768 bytes.
            nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BtLog.LogOut("");
        // Only the storage request from downLoadFwFile is handled here; a denial leaves the screen
        // as it is.
        if (requestCode == REQUEST_CODE_STORAGE) {
            // Only the first result is checked, because that request asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFwFile();
            }
        }
    }
}
