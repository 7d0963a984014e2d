/*
 * Scans for nearby BLE devices, lists them together with devices saved in the database, connects
 * to the one the user taps, and opens MenuActivity once the device answers. onCreate starts and
 * binds BluetoothLeService, and this activity registers itself as that service's callback.
 * onResume reloads the saved list and, after a delay, checkPermissions leads to startScan and
 * scanLeDevice, whose scan callback fills DeviceAdapter. A tap calls connectDevice, which shows a
 * blocking dialog and arms a 15 s timeout; the service's success callback then sends state
 * requests on m_sendTimer until receiveData arrives or three timer sends pass. The dialog, the two
 * timers and the mScanning flag are shared across these paths, and onPause stops the timers and
 * the scan.
 */
package com.calvibex.audio.system.newactivity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chy.srlibrary.PRLayoutView;
import com.chy.srlibrary.ViewHolder;
import com.chy.srlibrary.slistview.SMRListView;
import com.githang.statusbar.StatusBarCompat;
import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.database.DataBase;
import com.calvibex.audio.system.dialog.LoadingDialog;
import com.calvibex.audio.system.newadapter.DeviceAdapter;
import com.calvibex.audio.system.utils.BleData;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.SendHelper;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.blelibrary.BleUtil;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;
import com.calvibex.blelibrary.ParsedAd;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanActivity extends BaseActivity implements BluetoothLeService.BluetoothCallBack {
    private final static int REQUEST_CODE_OPEN_GPS = 1;
    private final static int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private DeviceAdapter m_deviceAdapter = null;
    /**
     * Guards scanLeDevice: while true, further enable calls are ignored, so a restart must stop
     * the scan first.
     */
    private boolean mScanning = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothLeService mBluetoothLeService = null;
    /**
     * Name text of the tapped row; it is saved with the MAC in receiveData and passed to
     * MenuActivity.
     */
    private String m_deviceName = "";
    /**
     * Makes checkUpdate run at most once per activity instance, although onResume schedules it on
     * every resume.
     */
    private boolean m_checkUpdate = false;
    private RelativeLayout m_noDeviceLayout = null;
    /**
     * Set in receiveData so that several incoming data packets open MenuActivity only once;
     * onResume clears it.
     */
    private boolean m_menuStarted = false;
    /**
     * Connection timeout timer armed by connectDevice and cancelled by stopTimer.
     */
    private Timer m_timer = null;
    private LoadingDialog m_loadingDialog = null;
    private PRLayoutView mPTRLayoutView;
    private SMRListView m_PullRefreshList;
    /**
     * Retry timer for the state request after a connection succeeds; m_sendCount counts its sends.
     */
    private Timer m_sendTimer = null;
    private int m_sendCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_scan);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.new_color_navbar));

        App app = (App) getApplicationContext();
        app.addActivity(this);
        m_noDeviceLayout = (RelativeLayout) findViewById(R.id.pull_layout);

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(ScanActivity.this, R.string.ble_not_support, Toast.LENGTH_LONG).show();
        }

        mPTRLayoutView = (PRLayoutView) findViewById(R.id.refresh_view);
        m_PullRefreshList = (SMRListView)findViewById(R.id.pull_refresh_list);
        m_deviceAdapter = new DeviceAdapter(getApplicationContext());
        m_PullRefreshList.setAdapter(m_deviceAdapter);
        mPTRLayoutView.setOnRefreshListener(new PRLayoutView.OnRefreshListener() {
            @Override
            public void onRefresh(PRLayoutView refreshView) {
                // Pull to refresh reloads saved devices and empties the scanned list, so rows
                // reappear only as new advertisements arrive.
                DataBase dataBase = DataBase.getInstance(getApplicationContext());
                m_deviceAdapter.clearHistoryList();
                List<BleData> listData = dataBase.getBleData();
                m_deviceAdapter.addHistoryDevice(listData);
                if(listData.size() > 0) {
                    m_noDeviceLayout.setVisibility(View.INVISIBLE);
                }
                m_deviceAdapter.clearList();
                m_deviceAdapter.notifyDataSetChanged();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The scan is stopped before checkPermissions because
                            // scanLeDevice(true) does nothing while mScanning is still true;
                            // without the stop, no new scan would start.
                            stopScan();
                            checkPermissions();
                            mPTRLayoutView.refreshFinish(0);
                        }
                    }, 2000);
            }

            @Override
            public void onLoadMore(PRLayoutView refreshView) {}
        });
        m_PullRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = view.getTag();
                if (obj instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) obj;
                    String mac = holder.m_mac;
                    if(mac != null && mac.length() > 0) {
                        // Only rows the adapter reports as active can be connected; for others,
                        // such as saved devices not seen in this scan, a toast is shown instead.
                        if(m_deviceAdapter.deviceIsActive(mac)){
                            if(holder.m_deviceName != null){
                                m_deviceName = holder.m_deviceName.getText().toString();
                            }
                            // Scanning stops before connecting so the scan callback does not keep
                            // changing the list during the connection.
                            stopScan();
                            connectDevice(mac);
                        } else {
                            ToastUtil3.showToast(getApplicationContext(), R.string.device_offline);
                        }
                    }
                }
                Log.d("", "");
            }
        });
        // Binding finishes later in mServiceConnection, so mBluetoothLeService stays null until
        // then and connectDevice does nothing on taps made before that.
        startBluetoothLeService();
        app.m_deviceName = "";
        m_deviceAdapter.notifyDataSetChanged();

    }

    private void startBluetoothLeService(){
        Intent service = new Intent(this, BluetoothLeService.class);
        // The service is both started and bound, so it is not tied only to this binding;
        // BIND_AUTO_CREATE creates it if it is not running.
        startService(service);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        BtLog.LogOut("000" );
    }

    private void stopScan(){
        scanLeDevice(false);
    }

    private void connectDevice(String addr){
        // With no bound service the tap is ignored: no dialog and no timeout.
        if (mBluetoothLeService != null) {
            scanLeDevice(false);
            mBluetoothLeService.connect(addr);
            showDialog();
            // Any earlier timeout is cancelled so only one is pending at a time.
            stopTimer();
            m_timer = new Timer();
            m_timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The timeout acts only if the dialog is still up; receiveData and the
                            // send retry failure both close it, so a finished attempt is left
                            // alone here.
                            if(m_loadingDialog != null)
                                if(m_loadingDialog.isShowing()){
                                    closeDialog();
                                    mBluetoothLeService.disconnect();
                                    m_deviceAdapter.clearList();
                                    m_deviceAdapter.notifyDataSetChanged();
                                    // After giving up, the scanned list is cleared and scanning
                                    // restarts through the permission check.
                                    checkPermissions();
                                }
                        }
                    });
                }
            }, 15000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback is set again here as well as in onServiceConnected, which covers both
        // orders: service bound before this resume or after it.
        if(mBluetoothLeService != null) {
            mBluetoothLeService.setBluetoothCallBack(this);
        }

        // Configures the state of ScanActivity to default at the time it starts.
        m_menuStarted = false;
        // A dialog left from an earlier connect attempt is dropped so the screen starts idle.
        if(m_loadingDialog != null) {
            m_loadingDialog.dismiss();
            m_loadingDialog = null;
        }
        m_deviceAdapter.clearList();
        DataBase dataBase = DataBase.getInstance(getApplicationContext());
        m_deviceAdapter.clearHistoryList();
        List<BleData> listData = dataBase.getBleData();
        m_deviceAdapter.addHistoryDevice(listData);
        if(listData.size() > 0) {
            m_noDeviceLayout.setVisibility(View.INVISIBLE);
        }
        m_deviceAdapter.notifyDataSetChanged();

        // The Handler is made on the main thread, so its runnables already run there and
        // runOnUiThread executes them at once. The scan starts after 1000 ms and the update check
        // after 1500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        checkPermissions();
                    }
                });
            }
        }, 1000);

        //检查更新
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(!m_checkUpdate) {
                            m_checkUpdate = true;
                            checkUpdate();
                        }
                    }
                });
            }
        }, 1500);
    }

    private void checkUpdate() {
        // Only requests the INTERNET and WRITE_EXTERNAL_STORAGE permissions; both result callbacks
        // are empty.
        PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
            @Override
            public void permissionGranted(String[] permission) {
            }

            @Override
            public void permissionDenied(String[] permission) {
            }
        }, Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void showTip(String message){
        // The toast is posted to the UI thread so callers on any thread can use this.
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtil3.showToast(getApplicationContext(), message);
            }
        });
    }

    // Connect dialog box.
    private void showDialog(){
        // Any existing dialog is dismissed first, so at most one is referenced by m_loadingDialog.
        if(m_loadingDialog != null) {
            m_loadingDialog.dismiss();
            m_loadingDialog = null;
        }
        m_loadingDialog = new LoadingDialog(this, R.style.Translucent_NoTitle);
        m_loadingDialog.show();
        // Not cancelable, so the user cannot close it; it ends through closeDialog or onResume.
        m_loadingDialog.setCancelable(false);
        m_loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    private void closeDialog(){
        if(m_loadingDialog != null) {
            m_loadingDialog.dismiss();
            m_loadingDialog = null;
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which holds for this
            // in-process bind.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothLeService.setBluetoothCallBack(ScanActivity.this);
            if (!mBluetoothLeService.initialize()) {
                ToastUtil3.showToast(getApplicationContext(), R.string.init_failed);
            } else if(mBluetoothLeService != null){
                mBluetoothLeService.isConnect();
            }
            if(mBluetoothLeService.numConnectedDevices() > 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that connectDevice and the send paths skip their service calls after an
            // unexpected disconnect.
            mBluetoothLeService = null;
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Adapter and view updates need the UI thread, and the scan callback can arrive on a
            // Bluetooth thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    BtLog.LogOut(" 正在查找设备.. discover device:  mac=" + device.getAddress() + "    name=" + device.getName() + "  rssi=" + rssi);
                    // Advertisements that cannot be parsed, or that lack the target UUID, are
                    // dropped, so only matching devices are listed.
                    ParsedAd ad = BleUtil.parseParsedAd(scanRecord);
                    if(ad == null)
                        return;

                    if(!ad.isTargetUUID())
                        return;

                    BtLog.LogOut(SendHelper.bytesToHex(scanRecord));
                    BtLog.LogOut(ad.localName);
                    // The advertised local name is stored by MAC, so later rows can show it even
                    // when device.getName() is empty.
                    m_deviceAdapter.addNameMap(device.getAddress(), ad.localName);
                    m_deviceAdapter.addDevice(device);
                    // Maps signal strength onto a non-negative value: rssi -60 gives 40, rssi -100
                    // and anything weaker give 0.
                    m_deviceAdapter.addSinalMap(device.getAddress(), Math.max(rssi + 100, 0));
                    m_deviceAdapter.notifyDataSetChanged();
                    // The empty-list placeholder is hidden once any matching device is seen.
                    m_noDeviceLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    private void checkPermissions() {
        // Steps run in order: no adapter, then Bluetooth switched off, each ends with a toast and
        // no scan; otherwise location and Bluetooth permissions are requested, and the scan starts
        // only when they are granted.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, getString(R.string.blue_init_failed), Toast.LENGTH_LONG).show();
            return;
        }

        if (!adapter.isEnabled()) {
            Toast.makeText(this, getString(R.string.please_open_blue), Toast.LENGTH_LONG).show();
            return;
        }
        PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
            @Override
            public void permissionGranted(String[] permission) {
                startScan();
            }

            @Override
            public void permissionDenied(String[] permission) {
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void startScan() {
        scanLeDevice(true);
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without a location service, GPS counts as off.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On return from the GPS settings request, scanning starts only if the GPS provider is
            // now enabled.
            case REQUEST_CODE_OPEN_GPS:
                if (checkGPSIsOpen()) {
                    startScan();
                }
                break;
        }
    }

    private boolean scanLeDevice(final boolean enable) {
        BtLog.LogOut("****************************************scancallback\t" + enable);
        if (enable) {
            if(!mScanning){
                // mScanning stays true after this branch whatever startLeScan returns, so later
                // enable calls do nothing until a disable resets it.
                mScanning = mBtAdapter.startLeScan(mLeScanCallback);
                mScanning = true;
            }
        } else {
            // Disabling always clears the flag and stops the callback, even if no scan was
            // running, so stopScan can be called freely.
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

        return mScanning;
    }

    public void disconnect(String address) {
    }

    public void success(String address) {
        // Right after the link is reported, one state request goes out at once, and the retry
        // timer follows in case no reply comes.
        runOnUiThread(new Runnable() {
            public void run() {
                if(mBluetoothLeService != null) {
                    byte[] data = SendHelper.getStateData();
                    mBluetoothLeService.sendData(data);
                }
                startSendTimer();
            }
        });
    }

    public void receiveAck(int ackValue) {
    }

    public void receiveData(byte[] data) {
        BtLog.LogOut("");
        runOnUiThread(new Runnable() {
            public void run() {
                // Every data packet, not only the first, saves the current MAC with m_deviceName
                // to the database.
                BleData bleData = new BleData();
                bleData.setMac(mBluetoothLeService.getAddress());
                bleData.setName(m_deviceName);
                DataBase dataBase = DataBase.getInstance(getApplicationContext());
                dataBase.saveDevice(bleData);
                // Any reply ends the retry loop, so the three-send failure path in startSendTimer
                // cannot fire after data arrives.
                stopSendTimer();
                if (!m_menuStarted) {
                    // The first reply stops scanning and opens MenuActivity with the device name,
                    // both as an intent extra and on App.
                    scanLeDevice(false);
                    m_menuStarted = !m_menuStarted;
                    Intent intent = new Intent();
                    intent.putExtra(HelpUtils.DEVICE_NAME, m_deviceName);
                    App app = (App)getApplicationContext();
                    app.m_deviceName = m_deviceName;
                    intent.setClass(getApplicationContext(), MenuActivity.class);
                    startActivity(intent);
                }
                // The dialog closes on every reply, which also stops the 15 s timeout in
                // connectDevice from disconnecting.
                closeDialog();
            }
        });
    }

    public void receiveResponse(int responseCode) {
    }

    public void updateNameSuccess() {
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Timers and scanning stop while the activity is hidden; onResume restarts scanning after
        // its delay.
        stopTimer();
        stopSendTimer();
        stopScan();
    }

    public void stopTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    public void stopSendTimer() {
        // m_sendCount is reset only when a timer existed; startSendTimer resets it again itself.
        if (m_sendTimer != null) {
            m_sendTimer.cancel();
            m_sendTimer = null;
            m_sendCount = 0;
        }
    }

    /**
     * The timer fires first after 100 ms and then every 200 ms. Sends go out at 100, 300 and 500
     * ms, raising m_sendCount to 3. At 700 ms the check below ends the loop, disconnects and shows
     * an error. Counting the send in success, four state requests go out before giving up.
     */
    public void startSendTimer(){
        stopSendTimer();
        m_sendCount = 0;
        m_sendTimer = new Timer();
        m_sendTimer.schedule(new TimerTask() {
            public void run() {
                // Runs on the Timer thread, so the UI work below is posted with runOnUiThread.
                if(m_sendCount >= 3){
                    stopSendTimer();
                    if(mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            closeDialog();
                            ToastUtil3.showToast(getApplicationContext(), R.string.connect_error);
                        }
                    });
                } else {
                    if(mBluetoothLeService != null) {
                        byte[] data = SendHelper.getStateData();
                        mBluetoothLeService.sendData(data);
                    }
                    m_sendCount++;
                }
            }
        }, 100, 200);
    }
}
