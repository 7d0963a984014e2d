/*
 * Updates the firmware of a connected BLE device over the air. On resume it enables notifications
 * on the identify characteristic and writes to it; the device's reply gives the running image's
 * version, type and length. checkFwUpdate then downloads the image for the other slot from the
 * FwData extra, saves it under the external Download folder and checks its MD5. On a match the
 * bytes go into mFileBuffer, the new header is written to identify, and an OadTask thread sends
 * 18-byte blocks while a Timer counts elapsed seconds; mProgramming, shared by the UI and that
 * thread, ends the run, and stopProgramming reports success or failure.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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
import com.calvibex.audio.system.utils.FwData;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.ImgHdr;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;
import com.calvibex.blelibrary.Conversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

public class FwDebugUpdateActivity extends AppCompatActivity {
	private static String TAG = "FwUpdateActivity";
	public static final String EXTRA_MESSAGE = "com.example.ti.ble.sensortag.MESSAGE";
	/**
	 * Step of the elapsed-time counter; ProgTimerTask adds this many milliseconds on each tick.
	 */
	private static final long TIMER_INTERVAL = 1000;
	private Button mBtnStart;
	private HoloCircleSeekBar mProgressView;

	// Request codes
	private static final int FILE_ACTIVITY_REQ = 0;

	// OAD Buffer
	private static final int OAD_BLOCK_SIZE = 16;
	/**
	 * Image lengths in the headers count 4-byte flash words, so one 16-byte block covers 16 / 4 =
	 * 4 words; ProgInfo.reset and displayStats rely on this ratio.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	/**
	 * One block packet is a 2-byte little-endian block index followed by OAD_BLOCK_SIZE data
	 * bytes, 18 bytes in all.
	 */
	private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	/**
	 * Size of the version, length and uid fields sent to identify at the start of programming; the
	 * message array adds 4 more bytes that stay zero.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;

	// File I/O
	private static final int FILE_BUFFER_SIZE = 0x40000;

	/**
	 * Defaults only; when an OAD service is found the constructor assigns all five pacing values
	 * again for the platform.
	 */
	private short OAD_CONN_INTERVAL = 12;
	private short OAD_SUPERVISION_TIMEOUT = 50;
	private int GATT_WRITE_TIMEOUT = 300; // Milliseconds
	/**
	 * OadTask sleeps this long before each burst of BLOCKS_PER_CONNECTION block writes.
	 */
	private int SEND_INTERVAL = 20; // milliseconds where write requests are sent
									// back to back
	private int BLOCKS_PER_CONNECTION = 4;
	private boolean m_check = false;

	// State variables
	private BluetoothGattService mOadService;
	/**
	 * Identify, block and connection-request characteristics stay null unless the constructor
	 * finds the expected characteristic counts, so later calls on them need mServiceOk.
	 */
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharBlock = null;
	private BluetoothGattCharacteristic mCharConnReq = null;

	private List<BluetoothGattCharacteristic> mCharListOad;
	private List<BluetoothGattCharacteristic> mCharListCc;

	// File Data
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * Reused for every block; programBlock overwrites all 18 bytes before each write.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	/**
	 * Header parsed from the downloaded image, filled by loadFile before startProgramming reads
	 * it.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	/**
	 * Header reported by the device; imgType stays null until the first identify notification,
	 * which onResume uses to decide whether to ask again.
	 */
	private ImgHdr mTargImgHdr = new ImgHdr();
	// Programming
	private Timer mTimer = null;
	/**
	 * Counters shared by OadTask, the timer thread and the UI thread; reset by startProgramming.
	 */
	private ProgInfo mProgInfo = new ProgInfo();
	private TimerTask mTimerTask = null;
	private BluetoothLeService mLeService;
	private IntentFilter mIntentFilter;
	private String m_name = "";
	private FwData m_fwData = null;

	/**
	 * True only when the OAD service has exactly two characteristics, identify and block.
	 */
	private boolean mServiceOk = false;
	/**
	 * Set by startProgramming and cleared when all blocks are sent or a write fails; OadTask loops
	 * while it is true and the back paths refuse to leave while it is set.
	 */
	private boolean mProgramming = false;

	private Button m_backButton = null;
	/**
	 * Set only when every block was sent; selects the path back to ScanActivity and stops the
	 * disconnect callback from redirecting.
	 */
	private boolean m_updateFinish = false;// 升级是否完成

	private TextView m_progressText = null;
	private TextView m_versionTextView = null;
	private TextView m_deviceName = null;
	/**
	 * Slot whose image is downloaded, always the opposite of the device's current type; it also
	 * names the saved file, A.bin or B.bin.
	 */
	private String m_taget = "A";// 要升级的固件是A还是B
	private String m_tagetAMd5 = "";
	private String m_tagetBMd5 = "";
	/**
	 * Full body of the last successful download; saveFwFile writes it to disk, hashes it and
	 * loadFile copies it into mFileBuffer.
	 */
	private byte[] m_recordData = null;// 存放下载数据
	private String m_fwVersion = "";

	private int REQUEST_CODE_STORAGE = 101;// 存储保存固件权限
	private String m_binPath = "";// 固件存放路径
	private boolean m_oadSupport = false;// 是否支持oad
	private ImageView m_fwErrorImage = null;// 升级失败的提示图标
	private TextView m_fwState = null;// 升级失败
	/**
	 * Copied from the FW_UPDATE extra; onStart does nothing unless it is true.
	 */
	private boolean m_needUpdate = false;// 是否需要固件升级

	/**
	 * Reads the service objects from the BluetoothLeService singleton when the activity is
	 * constructed, before onCreate. If the singleton or its OAD service is null, every
	 * characteristic stays null and mServiceOk stays false, so onResume only shows the failure
	 * toast.
	 */
	public FwDebugUpdateActivity() {
		mLeService = BluetoothLeService.getInstance();
		if (mLeService != null) {
			mOadService = mLeService.mOadService;
			if (mOadService != null) {
				m_oadSupport = true;
				mCharListOad = mOadService.getCharacteristics();
				// Connection parameters go to the connection control service; the OAD service only
				// holds identify and block.
				mCharListCc = mLeService.mConnControlService != null ? mLeService.mConnControlService.getCharacteristics() : null;
				// Any other characteristic count leaves identify and block unset, as indexes 0 and
				// 1 are taken to be those two.
				mServiceOk = mCharListOad.size() == 2;
				if (mServiceOk) {
					mCharIdentify = mCharListOad.get(0);
					mCharBlock = mCharListOad.get(1);
					// No-response writes let blocks go out without one acknowledgement per write;
					// pacing instead comes from SEND_INTERVAL, BLOCKS_PER_CONNECTION and waitIdle.
					mCharBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					if (mCharListCc != null && mCharListCc.size() > 1) {
						mCharConnReq = mCharListCc.get(1);
					}
				}

				// When HelpUtils.isEmui() is true the sending is slower. Counting only the sleeps,
				// 4 blocks of 16 bytes per 20 ms allow at most 3200 bytes/s, while 2 blocks per
				// 150 ms allow about 213 bytes/s.
				if (HelpUtils.isEmui()) {
					OAD_CONN_INTERVAL = 40;
					OAD_SUPERVISION_TIMEOUT = 50;
					GATT_WRITE_TIMEOUT = 300;
					SEND_INTERVAL = 150;
					BLOCKS_PER_CONNECTION = 2;
				} else {
					OAD_CONN_INTERVAL = 12;
					OAD_SUPERVISION_TIMEOUT = 50;
					GATT_WRITE_TIMEOUT = 300;
					SEND_INTERVAL = 20;
					BLOCKS_PER_CONNECTION = 4;
				}
			}
		}
	}

	/******************************************************************
	 * Activity lifecycle callbacks
	 ******************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and status bar colour are set before setContentView, as
		// requestWindowFeature has to run before the content is added.
		Log.d(TAG, "onCreate");
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.new_color_navbar));
		// Keeps the screen on so the device does not sleep during a long transfer.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fwupdate);
		Intent intent = getIntent();
		// May be null; checkFwUpdate then does nothing and no download starts.
		m_fwData = (FwData) intent.getSerializableExtra(UpdateActivity.FW_DATA);
		mProgressView = (HoloCircleSeekBar) findViewById(R.id.progressView);

		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStart.setEnabled(false);

		// The circular bar is driven in percent, 0 to 100.
		mProgressView.setMax(100);

		m_backButton = (Button) findViewById(R.id.back);

		m_backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same rules as onBackPressed: leaving is refused while programming, and after a
				// finished update App.exit runs before ScanActivity opens.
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
		});
		m_progressText = (TextView) findViewById(R.id.progress_text);
		initIntentFilter();

		m_versionTextView = (TextView) findViewById(R.id.fw_version);
		m_deviceName = (TextView) findViewById(R.id.device_name);
		String deviceName = this.getIntent().getStringExtra(HelpUtils.DEVICE_NAME);
		if (deviceName != null && deviceName.length() > 0) {
            m_deviceName.setText(getResources().getString(R.string.device_name) + deviceName);
		}
		m_fwErrorImage = (ImageView) findViewById(R.id.fw_update_error);
		m_fwState = (TextView) findViewById(R.id.update_state);

		// With FW_UPDATE true the start button is enabled but hidden; otherwise it is visible but
		// disabled and shows the last-update text.
		boolean fwUpdate = this.getIntent().getBooleanExtra(HelpUtils.FW_UPDATE, false);
		if (fwUpdate) {
			mBtnStart.setText(getResources().getString(R.string.fw_start));
			mBtnStart.setVisibility(View.INVISIBLE);
			mBtnStart.setEnabled(true);
		} else {
			mBtnStart.setText(getResources().getString(R.string.fw_last_update));
			mBtnStart.setVisibility(View.VISIBLE);
			mBtnStart.setEnabled(false);
		}

		m_needUpdate = fwUpdate;

	}

	/**
	 * Cancels the elapsed-time task and the timer so the timer thread does not keep counting after
	 * the activity is gone.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		super.onDestroy();
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}

	/**
	 * Back is refused while a run is active; after a successful update it calls App.exit and opens
	 * ScanActivity, otherwise it only closes this screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");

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

	/**
	 * Registers the receiver each time the screen is shown, paired with the unregister in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(mGattUpdateReceiver, mIntentFilter);

		if (mServiceOk) {

			// Each identify reply starts a download and programming, so once the target's image
			// is known a later resume does not ask again.
			if (m_oadSupport && mTargImgHdr.imgType == null) {

				// The 500 ms delay runs on the main looper, since this Handler is made on the UI
				// thread; getTargetImageInfo writes identify first, then the connection parameters
				// are sent. The device's reply arrives later through mGattUpdateReceiver.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								getTargetImageInfo();
								setConnectionParameters();
							}
						});

					}
				}, 500);

			}

		} else {
			Toast.makeText(this, "OAD service initialisation failed", Toast.LENGTH_LONG).show();
		}

			
		if (mLeService != null) {
			// Only disconnect does anything here: a link loss before the update has finished calls
			// App.exit, opens ScanActivity and closes this screen, which also leaves an unfinished
			// run.
			mLeService.setBluetoothCallBack(new BluetoothLeService.BluetoothCallBack() {

				@Override
				public void success(String address) {
				}

				@Override
				public void receiveResponse(int code) {

				}

				@Override
				public void receiveData(byte[] data) {

				}

				@Override
				public void receiveAck(int ack) {

				}

				@Override
				public void disconnect(String address) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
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

				@Override
				public void updateNameSuccess() {

				}
			});
		}
			 

		if (!m_check) {
			m_check = !m_check;
		}
	}

	/**
	 * Notifications that arrive while paused are missed; the imgType check in onResume asks the
	 * device again in that case.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
	}

	// /////////////////////功能函数///////////////////

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Handles identify notifications and write-status broadcasts from the BLE service.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY".equals(action)) {
				final byte[] value = intent.getByteArrayExtra("android.ble.com.bleandroidframework.EXTRA_DATA");
				String uuidStr = intent.getStringExtra("android.ble.com.bleandroidframework.EXTRA_UUID");
				if (mCharIdentify != null) {
					if (uuidStr.equals(mCharIdentify.getUuid().toString())) {

						// Bytes 0–1 form the little-endian version; its low bit gives the slot, so
						// version 0x0007 means B and 0x0006 means A. Bytes 2–3 give the length in
						// 4-byte words.
						mTargImgHdr.ver = Conversion.buildUint16(value[1], value[0]);
						mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
						mTargImgHdr.len = Conversion.buildUint16(value[3], value[2]);
						
						m_versionTextView.setText(FwDebugUpdateActivity.this.getResources().getString(R.string.device_version) + mTargImgHdr.ver);

						BtLog.LogOut("version =" + mTargImgHdr.ver + "\timageType = " + mTargImgHdr.imgType + "\tlen = " + mTargImgHdr.len);

						// Every matching identify reply starts a new download through
						// checkFwUpdate.
						checkFwUpdate();
					}
				}

			} else {
				if ("android.ble.com.bleandroidframework.ACTION_DATA_WRITE".equals(action)) {
					// A missing status extra counts as success, so only an explicit non-success
					// status shows the toast.
					int status = intent.getIntExtra("android.ble.com.bleandroidframework.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);

					if (status != BluetoothGatt.GATT_SUCCESS) {
						Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	/**
	 * Only these two actions reach mGattUpdateReceiver.
	 */
	private void initIntentFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_NOTIFY");
		mIntentFilter.addAction("android.ble.com.bleandroidframework.ACTION_DATA_WRITE");

	}

	/**
	 * Does nothing unless FW_UPDATE was set; otherwise disables the button and starts a download
	 * for the slot opposite mTargImgHdr.imgType.
	 */
	public void onStart(View view) {
		if (m_needUpdate) {
			mBtnStart.setEnabled(false);
			checkFwUpdate();
			m_progressText.setText("0%");
			m_progressText.setVisibility(View.VISIBLE);
			mBtnStart.setText("");
		}

	}

	/**
	 * Only resets the progress display, and only while no run is active.
	 */
	public void onLoad(View view) {
		updateGui();
	}

	// Start Programming
	private void startProgramming() {
		// The flag is set before the OadTask thread starts, or its loop would end at once.
		mProgramming = true;
		updateGui();

		// Send notification that programming is about to start
		byte[] msg = new byte[OAD_IMG_HDR_SIZE + 4];
		// The 12-byte message puts version and length little-endian in bytes 0–3 and the uid in
		// 4–7; bytes 8–11 stay zero. Length must already come from loadFile, as ProgInfo.reset
		// also derives nBlocks from it.
		msg[0] = Conversion.loUint16(mFileImgHdr.ver);
		msg[1] = Conversion.hiUint16(mFileImgHdr.ver);
		msg[2] = Conversion.loUint16(mFileImgHdr.len); // Note: len is in
														// units of 4-bytes.
		msg[3] = Conversion.hiUint16(mFileImgHdr.len); // Note: len is in
														// units of 4-bytes.
		System.arraycopy(mFileImgHdr.uid, 0, msg, 4, 4);
		mCharIdentify.setValue(msg);
		mLeService.writeCharacteristic(mCharIdentify);

		// Clear stats
		mProgInfo.reset();

		// Start OAD
		new Thread(new OadTask()).start();

		// Start a timer counting the elapsed time
		mTimer = new Timer();
		// The first tick runs at once, so iTimeElapsed is already 1000 when sending begins, then
		// grows by 1000 each second.
		mTimerTask = new ProgTimerTask();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, TIMER_INTERVAL);

	}

	// Stop Programming
	private void stopProgramming() {
		// Stop the timer, unless onDestroy already cancelled and dropped it
		if (mTimer != null) {
			// Purge drops the cancelled task from the timer queue.
			mTimer.cancel();
			mTimer.purge();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		// Clearing the flag also ends the OadTask loop.
		mProgramming = false;
		m_progressText.setVisibility(View.INVISIBLE);
		updateGui();
		// Success means every block was written and went idle; a failed or timed-out write leaves
		// iBlocks below nBlocks.
		if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
			m_updateFinish = true;
			ToastUtil3.showToast(getApplicationContext(), R.string.oad_finish);
			mBtnStart.setEnabled(false);
			mBtnStart.setText(this.getResources().getString(R.string.oad_finish_restart));
			mProgressView.setValue(100);
			// After 1.5 s the app state is closed with App.exit and ScanActivity opens.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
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
			m_fwErrorImage.setVisibility(View.VISIBLE);
			m_fwState.setText(this.getResources().getString(R.string.fwupdate_error));
		}

	}

	// Reset the progress bar when not programming
	private void updateGui() {
		// While programming, the bar and text are left to programBlock.
		if (!mProgramming) {
			mProgressView.setValue(0f);
			m_progressText.setVisibility(View.INVISIBLE);
		}
	}

	// Load binary file into mFileBuffer
	private boolean loadFile(String filename, boolean isAssets) {
		// Reads a file from assets or from a path into mFileBuffer with a single read call; an
		// IOException returns false before any header is parsed.
		InputStream inputStream = null;
		try {
			if (isAssets) {
				inputStream = getAssets().open(filename);
			} else {
				File file = new File(filename);
				inputStream = new FileInputStream(file);
			}
			inputStream.read(mFileBuffer, 0, mFileBuffer.length);
			inputStream.close();
		} catch (IOException e) {
			return false;
		}

		// In the image file the version sits in bytes 4–5 and the length in 6–7, both
		// little-endian, and the uid in bytes 8–11.
		mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

		mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

		if (mFileImgHdr.imgType != mTargImgHdr.imgType) {

		}

		displayStats();
		updateGui();

		return false;
	} // loadFile

	// Load downloaded image data into mFileBuffer
	private boolean loadFile(byte[] data) {
		// Copies at most 0x40000 bytes; a longer download is cut to the buffer size. For bytes 4–7
		// = 00 02 00 10, the version is 0x0200 (even, so slot A) and the length is 0x1000 words,
		// or 16384 bytes, which gives 1024 blocks.
		System.arraycopy(data, 0, mFileBuffer, 0, Math.min(data.length, mFileBuffer.length));

		mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

		mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B' : 'A';
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

		displayStats();
		updateGui();

		return false;
	}

	// Compute transfer statistics
	private void displayStats() {
		// Compute elapsed time
		int etSec = mProgInfo.iTimeElapsed / 1000;

		// Returns before the first full second, which also avoids dividing by zero seconds.
		if (etSec <= 0)
			return;

		int bytesPerSec = mProgInfo.iBytes / etSec;

		// Compute file info
		final int fileSize = mFileImgHdr.len * HAL_FLASH_WORD_SIZE;
		// Estimates the total time from bytes sent so far. With 10 s elapsed, 8000 bytes sent and
		// a 16384-byte file, the rate is 800 bytes/s and the estimate is (16384 / 8000) × 10 = 20
		// s.
		int ttSec = (int) (((float) fileSize / mProgInfo.iBytes) * etSec);
		String fileStr = String.format("Time: %d / %d sec", etSec, ttSec);
		fileStr += String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, bytesPerSec);

	} // displayStats

	// Get important info from target
	private void getTargetImageInfo() {
		// Each step runs only if the previous one returned true: notifications on identify first,
		// then the writes of 0 and 1. The image info itself comes back asynchronously as a
		// notification.
		boolean success = false;

		success = enableNotification(mCharIdentify, true);
		if (success)
			success = writeCharacteristic(mCharIdentify, (byte) 0);
		if (success)
			writeCharacteristic(mCharIdentify, (byte) 1);

	}

	// Perform a GATT operation: write characteristic.
	// @return true on success
	private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
		// Queues the write and then waits up to GATT_WRITE_TIMEOUT ms for the service to go idle;
		// false if either step fails.
		boolean status = mLeService.writeCharacteristic(characteristic, value);

		if (status) {
			status = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		}

		return status;
	}

	// Enable or disable notification
	// Perform a GATT operation: enable/disable notifications for a
	// characteristic
	// @return true on success
	private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		// Same pattern as writeCharacteristic: request, then wait up to GATT_WRITE_TIMEOUT ms for
		// idle.
		boolean status = mLeService.setCharacteristicNotification(characteristic, enable);

		if (status) {
			status = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
		}

		return status;
	}

	// Set Connection Parameters
	private void setConnectionParameters() {
		// Without a connection control service there is nowhere to send them.
		if (mCharConnReq == null) {
			return;
		}
		// Set the desired connection parameters
		byte[] value = new byte[8];

		// The 8-byte value carries the interval twice, in bytes 0–1 and 2–3, zeros in 4–5 and the
		// timeout in 6–7, all little-endian. With interval 12 and timeout 50 it is 0C 00 0C 00 00
		// 00 32 00. No waitIdle follows this write.
		value[0] = Conversion.loUint16(OAD_CONN_INTERVAL);
		value[1] = Conversion.hiUint16(OAD_CONN_INTERVAL);
		value[2] = Conversion.loUint16(OAD_CONN_INTERVAL);
		value[3] = Conversion.hiUint16(OAD_CONN_INTERVAL);
		value[4] = 0;
		value[5] = 0;
		value[6] = Conversion.loUint16(OAD_SUPERVISION_TIMEOUT);
		value[7] = Conversion.hiUint16(OAD_SUPERVISION_TIMEOUT);
		mCharConnReq.setValue(value);

		mLeService.writeCharacteristic(mCharConnReq);
	}

	// Program a block
	private void programBlock() {

		// Called repeatedly from the OadTask thread; returns at once once another call has cleared
		// the flag, so stopProgramming is posted only by the call that cleared it.
		if (!mProgramming) {
			return;
		}

		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
			// Enable programming flag
			mProgramming = true;

			// Prepare block
			int offset = 0;
			String str = new String();

			// Block index little-endian; block 3 is sent as 03 00 followed by file bytes 48–63.
			mOadBuffer[offset++] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[offset++] = Conversion.hiUint16(mProgInfo.iBlocks);

			// iBytes always equals iBlocks × 16 here, so it serves as the source offset for the
			// current block.
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, offset, OAD_BLOCK_SIZE);

			// Send block
			mCharBlock.setValue(mOadBuffer);

			// True only means the write was handed to the BLE stack; completion is checked by the
			// waitIdle below.
			boolean success = mLeService.writeCharacteristic(mCharBlock);

			// If successful then update counters and progress bar
			if (success) {
				// log progress
				mProgInfo.iBlocks++;
				// Progress uses integer division before the float conversion: after 513 of 1024
				// blocks, 51300 / 1024 gives 50.
				mProgInfo.iBytes += OAD_BLOCK_SIZE;
				final float progress = mProgInfo.iBlocks * 100 / mProgInfo.nBlocks;
				BtLog.LogOut("progress = " + (int) progress);
				// Views can only be touched on the UI thread, and this method runs on the OadTask
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressView.setValue((int) progress);
						m_progressText.setText((int) progress + "%");
						mBtnStart.setText("");
						m_progressText.setVisibility(View.VISIBLE);
					}
				});

				// Each block write must go idle within GATT_WRITE_TIMEOUT ms. A timeout ends
				// programming and the timed-out block is not counted, so the run is then reported
				// as failed because iBlocks stays below nBlocks, also on the last block.
				success = mLeService.waitIdle(GATT_WRITE_TIMEOUT);
				if (!success) {
					mProgramming = false;
					mProgInfo.iBlocks--;
					mProgInfo.iBytes -= OAD_BLOCK_SIZE;
					BtLog.LogOut("GATT write timeout\n");
				}
			} else {
				mProgramming = false;
				BtLog.LogOut("GATT writeCharacteristic failed\n");
			}
			if (!success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		} else {
			// All blocks were sent, so the call after the last block clears the flag and ends the
			// run as a success.
			mProgramming = false;
		}
		// Done ?
		if (!mProgramming) {
			// Posted to the UI thread because stopProgramming updates views.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayStats();
					stopProgramming();
				}
			});
		}
	}

	/**
	 * 检查升级
	 */
	private void checkFwUpdate() {
		// Stores both expected MD5 values for saveFwFile, then downloads the image for the other
		// slot: a device reporting A gets B, and any other type gets A.
		if (m_fwData != null) {
			m_tagetAMd5 = m_fwData.getMd5A();
			m_tagetBMd5 = m_fwData.getMd5B();
			if (mTargImgHdr.imgType == 'A') {// 表示设备是系统A,要升级到系统B
				m_taget = "B";
				downLoadFwFile(m_fwData.getSystemB());
			} else {
				m_taget = "A";
				downLoadFwFile(m_fwData.getSystemA());
			}
		}
	}

	/**
	 * Posts the error display to the UI thread, since it is called from OkHttp callback threads.
	 */
	private void updateError(){
		FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_progressText.setVisibility(View.INVISIBLE);
				m_fwErrorImage.setVisibility(View.VISIBLE);
				m_fwState.setText(getResources().getString(R.string.fwupdate_error));
			}
		});
	}
	/**
	 * 下载升级文件
	 * 
	 * @param url
	 */
	private void downLoadFwFile(String url) {
		// The request is enqueued, so both callbacks run on an OkHttp background thread rather
		// than the UI thread.
		OkHttpClient client = new OkHttpClient();// 使用默认的证书校验
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				BtLog.LogOut("onFailure: " + e.getMessage());
				updateError();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The whole body is read into memory and copied into m_recordData before any
				// permission check, so saveFwFile can use it later.
				if (response.isSuccessful()) {
					response.headers();
					byte[] body = response.body().bytes();
					m_recordData = new byte[body.length];
					System.arraycopy(body, 0, m_recordData, 0, body.length);// 复制数据
					// On Android 6.0 and later a missing storage permission raises the system
					// request and returns; saveFwFile then runs from onRequestPermissionsResult if
					// it is granted.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
						boolean grant = true;
						for (String permission : permissions) {
							if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
								grant = false;

							}
						}
						if (!grant) {
							requestPermissions(permissions, REQUEST_CODE_STORAGE);
							return;
						}
					}
					// If no system request was raised, PermissionsUtil saves the file on grant or
					// shows the error on denial.
					PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
						@Override
						public void permissionGranted(String[] permission) {
							saveFwFile();
						}

						@Override
						public void permissionDenied(String[] permission) {
							updateError();
						}
					}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				} else {
					// A non-2xx response is closed here and reported as an update error.
					response.close();
					updateError();
				}
			}
		});
	}

	/**
	 * 保持升级文件并检验
	 */
	private void saveFwFile() {
		// Saves to Download/A.bin or Download/B.bin on external storage, replacing any earlier
		// file of that name. Write errors are only printed; the hash and programming below use
		// m_recordData in memory.
		String fwFolder = Environment.getExternalStorageDirectory().toString() + "/Download/";
		final String mPath = fwFolder + m_taget + ".bin";

		File file = new File(mPath);
		file.deleteOnExit();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mPath);
			fos.write(m_recordData);
			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Programming starts only when the MD5 of the downloaded bytes, the same bytes that are
		// programmed, matches the expected value for that slot. If either value is empty or null,
		// or they differ, the update error is shown.
		String md5Value = ByteString.of(m_recordData).md5().hex();
		// The A and B branches do the same work; B also clears the button text and adds one more
		// UI-thread hop before the same 1000 ms delay.
		if (m_taget.equals("A")){
			if (m_tagetAMd5 != null && m_tagetAMd5.length() > 0 && md5Value != null && md5Value.length() > 0) {
				if (m_tagetAMd5.equals(md5Value)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBtnStart.setEnabled(false);
							mBtnStart.setVisibility(View.VISIBLE);

							m_binPath = mPath;
							if (m_binPath.length() > 0) {
								// loadFile has to run before startProgramming, which reads
								// mFileImgHdr for the identify message and nBlocks.
								loadFile(m_recordData);
							}

							FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// startProgramming runs 1000 ms after the image is loaded.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													startProgramming();
												}
											});
										}
									}, 1000);
								}
							});
						}
					});
				} else {
					updateError();
				}
			} else {
				updateError();
			}
		} else if (m_taget.equals("B")){
			if (m_tagetBMd5 != null && m_tagetBMd5.length() > 0 && md5Value != null && md5Value.length() > 0) {
				if (m_tagetBMd5.equals(md5Value)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBtnStart.setEnabled(false);
							mBtnStart.setVisibility(View.VISIBLE);
							mBtnStart.setText("");
							m_binPath = mPath;
							if (m_binPath.length() > 0) {
								loadFile(m_recordData);
							}

							FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															startProgramming();
														}
													});
												}
											}, 1000);
										}
									});
								}
							});
						}
					});
				} else {
					updateError();
				}
			} else {
				updateError();
			}
		}
	}

	/**
	 * Only the storage request is handled, and only the first result is checked; a denial shows
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		BtLog.LogOut("");
		if (requestCode == REQUEST_CODE_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveFwFile();
			}
		}
	}

	// Programming information for statistics
	private class ProgInfo {
		/**
		 * iBytes counts bytes written, iBlocks and nBlocks count blocks, and iTimeElapsed counts
		 * milliseconds.
		 */
		int iBytes = 0;
		short iBlocks = 0;
		short nBlocks = 0;
		int iTimeElapsed = 0;

		/**
		 * Runs at the start of each run; nBlocks is taken from the file header loaded just before.
		 */
		void reset() {
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			// nBlocks = len / (16 / 4) = len / 4; a length of 0x1000 words gives 1024 blocks. The
			// largest buffer, 0x40000 bytes, is 16384 blocks, within the short range.
			nBlocks = (short) (mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
		}
	}

	/**
	 * Runs on the Timer's own thread at every TIMER_INTERVAL tick.
	 */
	private class ProgTimerTask extends TimerTask {
		@Override
		public void run() {
			// Increment time elapsed
			mProgInfo.iTimeElapsed += TIMER_INTERVAL;
		}
	}

	// Runnable that sends file blocks every SEND_INTERVAL ms and updates statistics
	private class OadTask implements Runnable {

		/**
		 * Runs on its own thread for one programming run and ends when mProgramming is cleared.
		 */
		@Override
		public void run() {
			while (mProgramming) {
				try {
					// An interrupt is only printed; the loop carries on with the next burst.
					Thread.sleep(SEND_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Sends up to BLOCKS_PER_CONNECTION blocks per burst and stops early once a block
				// clears the flag.
				for (int i = 0; i < BLOCKS_PER_CONNECTION & mProgramming; i++) {
					programBlock();
				}
				// Stats are refreshed whenever the block count is a multiple of 100, including
				// zero; with bursts of 4 the first refresh after start comes at the 25th burst.
				if (mProgInfo.iBlocks % 100 == 0) {
					FwDebugUpdateActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayStats();
						}
					});
				}
			}
		}
	}
}
