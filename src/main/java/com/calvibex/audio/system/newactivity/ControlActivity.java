/*
 * Drives the control screen of a Bluetooth LE audio device: widgets and long-press buttons turn
 * user changes into packets from SendHelper, and a state packet from the device is written back
 * into the bars, input buttons, noise switch and preview image. Tracked sends go through
 * writeData, which keeps one pending entry per value of the packet's third byte in m_sendMap;
 * startReSend repeats pending entries every 100 ms until receiveResponse removes them or they run
 * out of retries, and repeated timeouts close the screen. Choosing a preset from the raw JSON
 * config starts a chain in which matching responses send further preset values until the device
 * answers with CMD_AUDIO_ADJ. Selecting the mic input or another input folds one panel and unfolds
 * the other by animating layout heights cached on first measure, and the name field sends a new
 * device name when the keyboard closes or the help button is pressed.
 */
package com.calvibex.audio.system.newactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvibex.audio.system.App;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.adapter.ModeAdapter;
import com.calvibex.audio.system.dialog.WaittingDialog;
import com.calvibex.audio.system.newview.DragFloatActionButton;
import com.calvibex.audio.system.utils.ConfigData;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.ResendData;
import com.calvibex.audio.system.utils.SendHelper;
import com.calvibex.audio.system.utils.ToastUtil3;
import com.calvibex.audio.system.view.LongPressButton;
import com.calvibex.audio.system.view.ObservableScrollView;
import com.calvibex.audio.system.view.SeekView;
import com.calvibex.audio.system.view.TdaView;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;
import com.calvibex.cmd.Coding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnLayoutChangeListener so the root layout can report the soft keyboard closing
 * through onLayoutChange; the listener is added in onResume.
 */
public class ControlActivity extends BaseActivity implements View.OnLayoutChangeListener {
    /************************Butter Knife***********************************/
    //主界面对象定义
    @BindView(R.id.root_layout)
    LinearLayout m_RootLayout;
    //高音控制
    @BindView(R.id.height_layout)
    RelativeLayout m_HeightLayout;
    /**
     * Shows the bitmap chosen by byte 5 of a state packet; a tap reports a value that is sent with
     * getTdData.
     */
    @BindView(R.id.tda_title)
    TextView m_TdaTitle;
    @BindView(R.id.tda_view)
    TdaView m_TdaView;
    @BindView(R.id.height_volume_up)
    LongPressButton m_HeightVolumeUp;
    /**
     * Custom bar for the high band; its SeekbarListener sends getHeightData and can lock parent
     * scrolling while it is dragged.
     */
    @BindView(R.id.height_seekbar)
    SeekView m_HeightSeekbar;
    @BindView(R.id.height_volume_down)
    LongPressButton m_HeightVolumeDown;
    //中音控制
    @BindView(R.id.mic_layout)
    LinearLayout m_MicLayout1;
    //低音控制
    @BindView(R.id.low_layout)
    RelativeLayout m_LowLayout;
    @BindView(R.id.low_volume_up)
    LongPressButton m_LowVolumeUp;
    @BindView(R.id.low_seekbar)
    SeekView m_LowSeekbar;
    @BindView(R.id.low_volume_down)
    LongPressButton m_LowVolumeDown;
    //噪音抑制
    @BindView(R.id.noise_title)
    TextView m_NoiseTitle;
    @BindView(R.id.noise_up)
    LongPressButton m_NoiseUp;
    /**
     * Progress is a step count: sends multiply it by 324.42575 and state packets divide by the
     * same factor.
     */
    @BindView(R.id.noise_sekbar)
    SeekBar m_NoiseSekbar;
    @BindView(R.id.noise_down)
    LongPressButton m_NoiseDown;
    @BindView(R.id.noise_value)
    TextView m_NoiseValue;
    @BindView(R.id.noise_toggle)
    Button m_NoiseToggle;
    //高音预览
    @BindView(R.id.top_layout)
    RelativeLayout m_TopLayout;
    //滚动控制
    @BindView(R.id.scroll_view)
    ObservableScrollView m_ScrollView;
    //模式预览
    @BindView(R.id.model_button)
    Button m_ModelButton;
    @BindView(R.id.model_helper)
    View m_ModelHelper;
    @BindView(R.id.mode_preview)
    RelativeLayout m_ModePreview;
    @BindView(R.id.model_image)
    ImageView m_ModelImage;
    //编辑框对象
    @BindView(R.id.edit)
    EditText m_Edit;
    @BindView(R.id.edit_button)
    Button m_EditButton;//弹出键盘的按钮
    @BindView(R.id.edit_help)
    Button m_EditHelp;//编辑状态的帮助
    /**
     * Not bound by ButterKnife; initListener looks it up with findViewById before adding its click
     * listener.
     */
    Button m_EditMask;
    //一键保存
    @BindView(R.id.save_config)
    DragFloatActionButton m_SaveConfig;
    //三个输入源控制
    @BindView(R.id.input_1)
    Button m_Input1;
    @BindView(R.id.input_2)
    Button m_Input2;
    @BindView(R.id.input_3)
    Button m_Input3;
    @BindView(R.id.input_title)
    TextView m_InputTitle;
    @BindView(R.id.input_value)
    TextView m_InputValue;
    @BindView(R.id.input_down)
    LongPressButton m_InputDown;
    @BindView(R.id.input_up)
    LongPressButton m_InputUp;
    /**
     * Send volume; while it is dragged, startTimer sends its progress every 150 ms.
     */
    @BindView(R.id.input_seekbar)
    SeekBar m_InputSeekbar;
    @BindView(R.id.back)
    Button m_Back;
    @BindView(R.id.mode_select)
    Button m_ModeSelect;
    @BindView(R.id.swipe_layout)
    LinearLayout m_SwipeLayout;
    @BindView(R.id.model_list)
    ListView m_ModelList;//选择模式的ListView
    @BindView(R.id.layout)
    LinearLayout m_Layout;//总布局

    private long ANIMATION_DURATION = 200;//决定展开与关闭动画执行的时间
    /**
     * Shared instance from BluetoothLeService.getInstance(); when it is null no callback is set
     * and every write, resend and name send is skipped.
     */
    private BluetoothLeService m_bluetoothLeService = null;
    /**
     * Reset to 0 by each receiveResponse; startReSend raises it per timeout batch and closes the
     * screen when a batch finds it at 3.
     */
    private int m_sendCount = 0;//发送失败的次数
    /**
     * Keyed by the decimal text of data[2], so a packet whose third byte is 6 is stored under "6";
     * a later write with the same byte replaces the pending entry.
     */
    private Map<String, ResendData> m_sendMap = new HashMap<String, ResendData>();//重发队列,定义一个结构，里面有命令字和发送次数
    private boolean m_agcToggle = false;//限幅开关
    /**
     * Set on the first onResume so the delayed state query runs once per activity instance.
     */
    private boolean m_first = false;
    private Timer m_timer = null;//处理seekbar数值定时器
    /**
     * 0 means not yet cached; filled from getMeasuredHeight in setButtonState, the input click
     * listener or collapse.
     */
    private int m_layout_height = 0;//中音layout默认高度，因为隐藏后无法获得高度。
    /**
     * Cached height of the high-band layout with the same 0-means-unset rule; collapse and
     * uncollapse animate between it and 0.
     */
    private int m_height_volume_layout = 0;
    /**
     * Chooses which value the 150 ms timer sends; set to 0 when a drag on the input bar starts.
     */
    private int m_seekBarIndex = 0;
    //进度条动画的起始值与变化量
    private int m_currentLowValue;
    /**
     * The m_current fields hold each bar's progress when a state packet arrives, and the matching
     * plain fields hold target minus start, which BarAnimation scales by the animation time.
     */
    private int m_currentSeekValue;
    private int m_currentheightValue;
    private int m_heightValue;
    private int m_lowValue;
    private int m_seekValue;
    /***********State Function*******************/
    private Timer m_stateTimer = null;
    /**
     * Flipped by the noise button and overwritten by byte 6 of a state packet for input 0.
     */
    private boolean m_noiseToggle = true;//噪音抑制默认是开启的
    //用于判断键盘是否弹出的变量
    private int m_screenHeight = 0;
    /**
     * A third of the display height; onLayoutChange treats a bottom-edge growth larger than this
     * as the soft keyboard closing.
     */
    private int m_keyHeight = 0;
    private View m_activityRootView;
    /*************************************************************/
    private ConfigData m_configData = null;
    private String m_name = "";//默认的设备名字
    private ModeAdapter m_modeAdapter = null;//显示模式选择的适配器
    /**
     * Index into m_configList used by the model button; it starts at 0, so the first preset is
     * applied if no row was tapped.
     */
    private int m_model = 0;//当前选择的模式
    /**
     * Filled from the raw config resource; its order must match the rows of m_ModelList because
     * the tapped position indexes it.
     */
    private List<ConfigData> m_configList = new ArrayList<>();//所有模式的列表
    /**
     * Non-null while a preset is being applied; it is dismissed when a CMD_AUDIO_ADJ response
     * arrives.
     */
    private WaittingDialog m_waittingDialog = null;

    /********************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        //设置myactivity的动states bar的颜色，注意需要在setcotentView之后设置 的颜色。
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.new_color_navbar));
        // Binding must come before initListener, which sets listeners on the bound views.
        ButterKnife.bind(this);
        initListener();
        // The name field starts read-only; the edit button or the mask enables it.
        m_Edit.setEnabled(false);
        String deviceName = getIntent().getStringExtra(HelpUtils.DEVICE_NAME);
        m_Edit.setText(deviceName);
        // Callbacks registered here feed device events to this screen; each one that touches views
        // posts its work with runOnUiThread.
        m_bluetoothLeService = BluetoothLeService.getInstance();
        if (m_bluetoothLeService != null) {
            m_bluetoothLeService.setBluetoothCallBack(new BluetoothLeService.BluetoothCallBack() {

                @Override
                public void success(String address) {

                }

                @Override
                public void disconnect(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil3.showToast(getApplicationContext(), R.string.device_disconnect);
                            // On disconnect a toast is shown and the screen closes.
                            finish();
                        }
                    });
                }

                @Override
                public void receiveData(final byte[] data) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Packets shorter than 6 bytes are ignored because synyDeviceData
                            // reads up to data[5]. Byte 0 picks the input button: 0 selects the
                            // third (mic) button, 1 the first and 2 the second; other values leave
                            // the buttons unchanged.
                            if (data.length >= 6) {
                                if (data[0] == 0) {
                                    setButtonState(2);
                                } else if (data[0] == 1) {
                                    setButtonState(0);
                                } else if (data[0] == 2) {
                                    setButtonState(1);
                                }
                                synyDeviceData(data);
                            }
                        }
                    });
                }

                @Override
                public void updateNameSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil3.showToast(getApplicationContext(), R.string.rename_sucess);
                            // The confirmed name is kept in App so later onResume calls show it
                            // instead of the intent extra.
                            App app = (App) getApplicationContext();
                            app.m_deviceName = m_Edit.getText().toString();
                        }
                    });
                }

                @Override
                public void receiveResponse(int cmd) {
                    BtLog.LogOut("cmd          " + cmd);
                    // The key matches how writeData stores entries: the command as decimal text.
                    if (m_sendMap.containsKey("" + cmd)) {
                        m_sendMap.remove("" + cmd);//收到回应后从重发队列清除
                    }
                    m_sendCount = 0;//成功发送后，将发送次数清零。无论是否在重发队列中，发送请求和清除的时间有差异
                    // While a preset is being applied, a response with cmd 0 sends the preset
                    // volume, cmd 6 its TDA value and cmd 9 its noise value. These follow-up sends
                    // use index 1, so they are not stored in m_sendMap and are not retried.
                    if (cmd == 0 && m_configData != null) {
                        //对应的数据
                        int vol = m_configData.getVol();
                        byte[] data = SendHelper.getOutSpeakData(vol);
                        writeData(data, 1);
                    }
                    //切换模式开始发送数据
                    if (cmd == 6 && m_configData != null) {
                        int tda = m_configData.getTda();
                        byte[] data = SendHelper.getTdData(tda);
                        writeData(data, 1);
                    }
                    if (cmd == 9 && m_configData != null) {
                        double noise = m_configData.getNoise();
                        // Adding 0.5 and truncating rounds to the nearest whole number, e.g.
                        // 3244.3 gives 3244 and 3244.6 gives 3245.
                        noise = noise + 0.5;
                        int sendNoise = (int) (noise);
                        byte[] data = SendHelper.getAudioProportion(sendNoise);
                        writeData(data, 1);
                    }

                    // CMD_AUDIO_ADJ ends preset application: m_configData is cleared so later
                    // responses send nothing, and the waiting dialog closes.
                    if (cmd == SendHelper.CMD_AUDIO_ADJ) {
                        m_configData = null;
                        if (m_waittingDialog != null) {
                            m_waittingDialog.dismiss();
                            m_waittingDialog = null;
                        }
                    }
                }

                @Override
                public void receiveAck(int cmd) {

                }
            });
        }
        // The root view whose layout changes are watched to detect the soft keyboard closing.
        m_activityRootView = findViewById(R.id.layout);
        @SuppressWarnings("deprecation") Display display = getWindowManager().getDefaultDisplay();
        // Display.getHeight gives the display height in pixels, from which m_keyHeight is derived,
        // e.g. 1920 gives 640.
        m_screenHeight = display.getHeight();
        m_keyHeight = m_screenHeight / 3;
        // Works as a toggle: while editing it commits through syncDeviceName; otherwise it enables
        // editing, records the current name for restoring an empty entry, moves the cursor to the
        // end and opens the keyboard. Unlike setEditEnable it leaves m_EditHelp, m_EditMask and
        // its own visibility as they are.
        m_EditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_Edit.isEnabled()) {
                    syncDeviceName();
                } else {
                    m_Edit.setEnabled(true);
                    m_name = m_Edit.getText().toString();
                    m_Edit.setSelection(m_name.length());
                    InputMethodManager imm = (InputMethodManager) m_Edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_Edit, 0);//显示软键盘
                }
            }
        });
        getConfig();

    }

    /**
     * Reads the raw config resource into memory one byte at a time, parses it with Gson as a JSON
     * array of ConfigData and replaces the contents of m_configList with the result.
     */
    private void getConfig() {
        Resources resources = this.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.config);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;

        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // toString decodes the collected bytes with the platform default charset.
        String strConfig = byteArrayOutputStream.toString();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<ConfigData> type, so Gson builds
        // ConfigData objects rather than maps.
        Type listType = new TypeToken<List<ConfigData>>() {
        }.getType();
        List<ConfigData> configList = gson.fromJson(strConfig, listType);
        m_configList.clear();
        m_configList.addAll(configList);
    }

    //----------------------Activity Control----------------------
    @Override
    protected void onPause() {
        super.onPause();
        stopStateTimer();//停止查询
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A name confirmed by updateNameSuccess is kept in App and shown in place of the intent
        // extra.
        App AuracastConnect = (App) getApplicationContext();
        if (AuracastConnect.m_deviceName != null) {
            m_Edit.setText(AuracastConnect.m_deviceName);
        }
        // The first resume queues a state query 200 ms later; its reply goes through receiveData
        // and synyDeviceData. It is sent with index 1, so it is not retried.
        if (!m_first) {
            m_first = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (m_bluetoothLeService != null) {
                        byte[] data = SendHelper.getStateData();//进入界面的时候读取设备当前状态
                        writeData(data, 1);
                    }
                }
            }, 200);
        }
        // Added on every resume; a listener that is already registered is not added again, so it
        // runs once per layout change.
        m_activityRootView.addOnLayoutChangeListener(this);
        startStateTimer();

    }

    /**
     * @param index 0 输入源1  1 输入源2  2 输入源3
     *              设置当前手机的UI状态
     */
    private void setButtonState(int index) {
        // Heights are cached by the first call that finds them non-zero, because a folded layout
        // no longer measures its full height and the unfold animation needs that target.
        if (m_layout_height == 0) {
            m_layout_height = m_MicLayout1.getMeasuredHeight();
        }
        if (m_height_volume_layout == 0) {
            m_height_volume_layout = m_HeightLayout.getMeasuredHeight();
        }
        // All three buttons are reset before the selected one is highlighted; any index other than
        // 0 or 1 highlights the third button.
        m_Input1.setBackgroundResource(R.drawable.input_1);
        m_Input2.setBackgroundResource(R.drawable.input_1);
        m_Input3.setBackgroundResource(R.drawable.input_3);
        if (index == 0) {
            m_Input1.setBackgroundResource(R.drawable.input_select);
        } else if (index == 1) {
            m_Input2.setBackgroundResource(R.drawable.input_select);
        } else {
            m_Input3.setBackgroundResource(R.drawable.mic_select);
        }
        // Index 2 shows the mic layout and hides the high-band layout; 0 and 1 do the reverse. The
        // visibility checks keep a repeated selection from restarting the animations.
        if (index == 2) {
            if (m_MicLayout1.getVisibility() == View.INVISIBLE) {
                // The view is made visible before it grows, so it can be seen while its height
                // rises from 0.
                m_MicLayout1.setVisibility(View.VISIBLE);
                unFoldingView(m_MicLayout1, true);
            }
            if (m_HeightLayout.getVisibility() == View.VISIBLE) {
                foldingView(m_HeightLayout, false);
            }
        } else {
            if (m_MicLayout1.getVisibility() == View.VISIBLE) {
                m_MicLayout1.setVisibility(View.VISIBLE);
                foldingView(m_MicLayout1, true);
            }
            if (m_HeightLayout.getVisibility() == View.INVISIBLE) {
                m_HeightLayout.setVisibility(View.VISIBLE);
                unFoldingView(m_HeightLayout, false);
            }
        }
    }

    /**
     * Wires every control. Each user change builds a packet with SendHelper and sends it through
     * one of the writeData overloads, and most handlers stop the state timer on touch and restart
     * it on release.
     */
    private void initListener() {
        m_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 监听输入源1.2.3
         */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_layout_height == 0) {
                    m_layout_height = m_MicLayout1.getMeasuredHeight();
                }
                if (m_height_volume_layout == 0) {
                    m_height_volume_layout = m_HeightLayout.getMeasuredHeight();
                }
                // Inputs 1 and 2 send 1 and 2; the third input keeps the default 0, the same value
                // the model button sends.
                int wirelessType = 0;
                if (v == m_Input1) {
                    wirelessType = 1;
                    setButtonState(0);
                } else if (v == m_Input2) {
                    wirelessType = 2;
                    setButtonState(1);
                } else if (v == m_Input3) {
                    setButtonState(2);
                }
                byte[] data = SendHelper.getOutSetData(wirelessType);
                // Sent through the tracked writeData, so it is resent until a response with the
                // same byte arrives or the retries run out.
                writeData(data);
            }
        };
        m_Input1.setOnClickListener(listener);
        m_Input2.setOnClickListener(listener);
        m_Input3.setOnClickListener(listener);
        /**
         * 监听噪声抑制SeekBar
         */
        m_NoiseSekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // onProgressChanged also fires for setProgress calls, so the step buttons and
                // state packets keep the label in step with the bar.
                m_NoiseValue.setText("" + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging only updates the label; the packet is sent once, on release.
                stopStateTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startStateTimer();
                // The bar progress is scaled by 324.42575 and rounded before sending; for example,
                // progress 10 gives 3244.2575, then 3244.7575, which is sent as 3244.
                double noise = m_NoiseSekbar.getProgress() * 324.42575F;
                noise = noise + 0.5;
                int sendNoise = (int) (noise);
                byte[] data = SendHelper.getAudioProportion(sendNoise);
                writeData(data);
            }
        });
        /**
         * 监听噪声抑制减少按钮
         */
        m_NoiseDown.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // SeekBar.setProgress clamps to the bar's range, so at either end a click
                        // sends the same value again.
                        m_NoiseSekbar.setProgress(m_NoiseSekbar.getProgress() - 1);
                        double noise = m_NoiseSekbar.getProgress() * 324.42575F;
                        noise = noise + 0.5;
                        int sendNoise = (int) (noise);
                        byte[] data = SendHelper.getAudioProportion(sendNoise);
                        writeData(data);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听噪声抑制增加按钮
         */
        m_NoiseUp.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_NoiseSekbar.setProgress(m_NoiseSekbar.getProgress() + 1);
                        double noise = m_NoiseSekbar.getProgress() * 324.42575F;
                        noise = noise + 0.5;
                        int sendNoise = (int) (noise);
                        byte[] data = SendHelper.getAudioProportion(sendNoise);
                        writeData(data);
                    }
                });
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }
        });
        /**
         * 监听发射音量SeekBar
         */
        m_InputSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                m_InputValue.setText("" + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BtLog.LogOut("-----------start");
                // Index 0 makes the 150 ms timer send the input volume while the finger moves.
                m_seekBarIndex = 0;
                startTimer();
                stopStateTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The timer stops before the final value goes out, and that final send is tracked
                // for retries while the timer's sends are not.
                stopTimer();
                startStateTimer();
                byte[] data = SendHelper.getOutSpeakData(seekBar.getProgress());
                writeData(data);
            }
        });
        /**
         * 监听发射音量减少按钮
         */
        m_InputDown.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Volume steps use index 1: each click sends once, with no retry entry.
                        m_InputSeekbar.setProgress(m_InputSeekbar.getProgress() - 1);
                        byte[] data = SendHelper.getOutSpeakData(m_InputSeekbar.getProgress());
                        writeData(data, 1);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听发射音量增加按钮
         */
        m_InputUp.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_InputSeekbar.setProgress(m_InputSeekbar.getProgress() + 1);
                        byte[] data = SendHelper.getOutSpeakData(m_InputSeekbar.getProgress());
                        writeData(data, 1);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听高音控制减少按钮
         */
        m_HeightVolumeDown.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // High and low steps use the tracked writeData, so a lost packet is
                        // resent.
                        m_HeightSeekbar.setProgress(m_HeightSeekbar.getProgress() - 1);
                        byte[] data = SendHelper.getHeightData(m_HeightSeekbar.getProgress());
                        writeData(data);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听高音控制增加按钮
         */
        m_HeightVolumeUp.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_HeightSeekbar.setProgress(m_HeightSeekbar.getProgress() + 1);
                        byte[] data = SendHelper.getHeightData(m_HeightSeekbar.getProgress());
                        writeData(data);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听高音控制SeekBar
         */
        m_HeightSeekbar.setSeekbarListener(new SeekView.SeekbarListener() {
            @Override
            public void valueChange(int value) {
                // valueChange sends the new high value and also restarts the state timer, since
                // this listener has no separate release callback.
                byte[] data = SendHelper.getHeightData(value);
                writeData(data);
                startStateTimer();
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override//控制滚动时间父节点的事件分发
            public void lockScrool(boolean lock) {
                // Passing true keeps the ScrollView from taking the drag; the ScrollView's own
                // touch listener sets it back to false.
                m_HeightSeekbar.getParent().requestDisallowInterceptTouchEvent(lock);
            }
        });
        /**
         * 监听低音控制SeekBar
         */
        m_LowSeekbar.setSeekbarListener(new SeekView.SeekbarListener() {
            @Override
            public void valueChange(int value) {

                byte[] data = SendHelper.getLowData(value);
                writeData(data);
                startStateTimer();
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void lockScrool(boolean lock) {
                m_LowSeekbar.getParent().requestDisallowInterceptTouchEvent(lock);
            }
        });
        m_LowSeekbar.setLowVoice(true);//低音控制
        /**
         * 监听低音控制右按钮
         */
        m_LowVolumeUp.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_LowSeekbar.setProgress(m_LowSeekbar.getProgress() + 1);
                        byte[] data = SendHelper.getLowData(m_LowSeekbar.getProgress());
                        writeData(data);

                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听低音控制按钮
         */
        m_LowVolumeDown.setLongPressListener(new LongPressButton.LongPressListener() {
            @Override
            public void onClick() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_LowSeekbar.setProgress(m_LowSeekbar.getProgress() - 1);
                        byte[] data = SendHelper.getLowData(m_LowSeekbar.getProgress());
                        writeData(data);
                    }
                });
            }

            @Override
            public void startTouch() {
                stopStateTimer();
            }

            @Override
            public void stopTouch() {
                startStateTimer();
            }
        });
        /**
         * 监听高音预览框事件
         */
        m_TdaView.setTdaListener(new TdaView.TdaListener() {
            @Override
            public void onClick(int value) {
                byte[] data = SendHelper.getTdData(value);
                writeData(data);
            }
        });
        /**
         * 监听噪声抑制按钮
         */
        m_NoiseToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag flips before sending, so the packet carries the new state: 1 for on, 0
                // for off.
                m_noiseToggle = !m_noiseToggle;
                if (m_noiseToggle) {
                    byte[] data = SendHelper.getAUDIOData(1);
                    writeData(data);
                } else {
                    byte[] data = SendHelper.getAUDIOData(0);
                    writeData(data);
                }
                setNoiseSwitchButtonState();
            }
        });
        /**
         * 监听一键保存按钮
         */
        m_SaveConfig.setCliclListener(new DragFloatActionButton.CliclListener() {
            @Override
            public void onClick(View v) {
                // The toast appears as soon as the save packet is sent, before any response.
                byte[] data = SendHelper.getSaveData();
                writeData(data);
                ToastUtil3.showToast(getApplicationContext(), "数据已保存");
            }
        });
        // Looked up again although ButterKnife already bound it; setting a click listener makes
        // the view consume taps so they do not reach the views beneath the preview.
        m_TopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        /**
         * 屏蔽在设备预览图层上的点击事件
         */
        m_TopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        /**
         * 点击设备名称后进入编辑状态
         */
        m_EditMask = (Button) findViewById(R.id.edit_mask);
        m_EditMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditEnable();
            }
        });
        /**
         * 编辑状态的帮助按钮
         */
        m_EditHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncDeviceName();
            }
        });
        /**
         * 监听父布局的事件
         */
        m_ScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Every touch on the scroll view releases the locks set by the custom bars, and
                // returning false lets the scroll view go on handling the event.
                m_HeightSeekbar.getParent().requestDisallowInterceptTouchEvent(false);
                m_LowSeekbar.getParent().requestDisallowInterceptTouchEvent(false);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return false;
            }
        });
        /**
         * HieghtSeekBar的触摸监听，不拦截事件
         */
        m_HeightSeekbar.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the touch to SeekView's own handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        m_LowSeekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        /**
         *    监听tda view的触摸，阻断父布局的滚动
         */
        m_TdaView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The TDA view always blocks parent interception so drags on it do not scroll the
                // page; returning false lets TdaView handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        /**
         * 监听父中的Scollview的滚动事件，完成一键保存按钮的事件响应
         */
        m_ScrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ObservableScrollView view, int scrollState) {
                // State 1 gives the save button its pressed look and 0 its normal look; other
                // states leave it unchanged.
                if (scrollState == 1) {
                    m_SaveConfig.setBackgroundResource(R.drawable.save_button_press);
                    m_SaveConfig.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

                } else if (scrollState == 0) {
                    m_SaveConfig.setBackgroundResource(R.drawable.save_button);
                    m_SaveConfig.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_bkg_new));
                }
            }

            @Override
            public void onScroll(ObservableScrollView view, boolean reachBottom, int x, int y, int oldx, int oldy) {

            }
        });
        /**
         * 展开一段模式列表
         */
        m_ModeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode list toggles between GONE and VISIBLE.
                if (m_SwipeLayout.getVisibility() == View.GONE) {
                    m_SwipeLayout.setVisibility(View.VISIBLE);
                } else {
                    m_SwipeLayout.setVisibility(View.GONE);
                }
            }
        });
        // ModeAdapter gets only a context, not m_configList, so the rows it shows and the config
        // entries must list presets in the same order.
        m_modeAdapter = new ModeAdapter(getApplicationContext());
        m_ModelList.setAdapter(m_modeAdapter);
        m_modeAdapter.notifyDataSetChanged();
        m_ModelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showModelPreview(position);
            }
        });
        m_ModelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the chosen preset: the preview and list close, the ConfigData at m_model
                // becomes m_configData, a waiting dialog ignores outside taps, the mic layout is
                // shown and an input-set packet with 0 is sent. Responses then drive the rest
                // through receiveResponse.
                m_ModePreview.setVisibility(View.INVISIBLE);
                m_SwipeLayout.setVisibility(View.GONE);
                ConfigData configData = m_configList.get(m_model);
                BtLog.LogOut("" + configData.toString());
                m_configData = configData;
                if (m_waittingDialog != null) {
                    m_waittingDialog.dismiss();
                    m_waittingDialog = null;
                }
                m_waittingDialog = new WaittingDialog(ControlActivity.this, R.style.Dialog_NoTitle);
                m_waittingDialog.setCanceledOnTouchOutside(false);
                m_waittingDialog.show();
                // Any dismissal clears m_configData, so later responses stop sending preset
                // values.
                m_waittingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        m_configData = null;
                    }
                });
                setButtonState(2);
                byte[] data = SendHelper.getOutSetData(0);
                writeData(data);
            }
        });

    }

    /**
     * Shows the preview for a tapped row and records the position; rows 0 to 2 have images, while
     * other positions keep the previous image but still set m_model.
     */
    private void showModelPreview(int model) {
        m_ModePreview.setVisibility(View.VISIBLE);
        if (model == 0) {
            m_ModelImage.setBackgroundResource(R.drawable.model_0);
        } else if (model == 1) {
            m_ModelImage.setBackgroundResource(R.drawable.model_1);
        } else if (model == 2) {
            m_ModelImage.setBackgroundResource(R.drawable.model_2);
        }

        m_model = model;
    }

//-------------------Common Function--------------------------------------

    public void writeData(byte[] data) {
        // Tracked send: data[2] names the pending entry, which starts at count 0 and replaces any
        // entry for the same byte, and a resend tick is scheduled before the bytes go out. The
        // packet needs at least three bytes.
        if (m_bluetoothLeService != null) {
            String requestStr = "" + data[2];
            if (m_sendMap.containsKey(requestStr)) {
                m_sendMap.remove(requestStr);
            }
            ResendData resendData = new ResendData();
            resendData.m_sendCount = 0;
            resendData.m_sendData = data;
            m_sendMap.put(requestStr, resendData);
            startReSend();
            m_bluetoothLeService.sendData(data);
        }
    }

    /**
     * Each call posts one tick 100 ms later through a Handler on the calling thread's looper. A
     * tick resends at most one entry whose count is 3 or less, raising its count, and through
     * writeData(data, 0) posts the next tick; entries whose count has passed 3 are dropped.
     */
    public void startReSend() {
        BtLog.LogOut("startReSend");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> keys = new ArrayList<String>();
                if (m_sendMap.size() > 0) {
                    Set<String> keyIndex = m_sendMap.keySet();
                    for (String key : keyIndex) {
                        ResendData resendData = m_sendMap.get(key);
                        // Counts run from 0 to 4: four resends follow the first send, and the tick
                        // after the fourth drops the entry, so five sends in all if no response
                        // comes.
                        if (resendData.m_sendCount > 3) {
                            keys.add(key);
                        } else {
                            if (m_bluetoothLeService != null && resendData.m_sendData != null) {
                                if (resendData.m_sendData != null) {
                                    resendData.m_sendCount++;
                                    writeData(resendData.m_sendData, 0);
                                    // break ends the loop after one resend, so the remaining
                                    // entries wait for later ticks.
                                    break;
                                }
                            }
                        }
                    }
                    // Dropped entries count as a timeout. The first three batches show
                    // send_timeout and raise m_sendCount; the fourth, unless a response has reset
                    // the count, shows connect_error and closes the screen one second later.
                    if (keys.size() > 0) {
                        for (int i = 0; i < keys.size(); i++) {
                            String key = keys.get(i);
                            if (key != null && key.length() > 0) {
                                m_sendMap.remove(key);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (m_sendCount >= 3) {
                                    ToastUtil3.showToast(getApplicationContext(), R.string.connect_error);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 1 * 1000);
                                } else {
                                    ToastUtil3.showToast(getApplicationContext(), R.string.send_timeout);
                                    m_sendCount++;
                                }
                            }
                        });
                    }
                }
            }
        }, 100);
    }

    /**
     * Index 0 schedules a resend tick without storing the data, so the tick only retries what is
     * already in m_sendMap; any other index sends once with no tracking.
     */
    public void writeData(byte[] data, int index) {
        if (m_bluetoothLeService != null) {
            if (index == 0) {
                startReSend();
            }
            m_bluetoothLeService.sendData(data);
        }
    }

    //------------------ Ble Device Control-------------------------------------

    private void synyDeviceData(byte[] data) {
        // Applies a state packet: byte 2 is send volume, 3 the high band, 4 the low band and 5 the
        // TDA image. For input 0, byte 6 is the noise switch and bytes 7 and 8 the scaled noise
        // value, each read only when the packet is long enough.
        int noise = 0;
        if (data[0] == 0) {
            setButtonState(2);
            // The input bar is set directly, so its animation delta below is normally 0 and only
            // the high and low bars animate in this branch.
            m_InputSeekbar.setProgress(data[2]);
            if (data.length >= 7) {
                if (data[6] == 1) {
                    m_noiseToggle = true;
                } else {
                    m_noiseToggle = false;
                }
                setNoiseSwitchButtonState();
            }
            if (data.length >= 9) {
                noise = Coding.read2Byte(data, 7);
                // The reverse of the send scaling, rounded: 3244 / 324.42575 is about 9.9999, and
                // adding 0.5 then truncating gives 10.
                m_NoiseSekbar.setProgress((int) (noise / 324.42575F + 0.5));
            }
            // Each bar records its start and the difference to its target; for example, high at 5
            // with data[3] at 15 gives a delta of 10.
            m_currentheightValue = m_HeightSeekbar.getProgress();
            m_heightValue = data[3] - m_currentheightValue;
            m_currentLowValue = m_LowSeekbar.getProgress();
            m_lowValue = data[4] - m_currentLowValue;
            m_currentSeekValue = m_InputSeekbar.getProgress();
            m_seekValue = data[2] - m_currentSeekValue;
            // Any running animation is cleared first, so a new packet restarts the bars from where
            // they are.
            m_InputSeekbar.clearAnimation();
            BarAnimation seekBarAnimation = new BarAnimation();
            seekBarAnimation.setDuration(HelpUtils.ANIMATION_TIME);
            m_InputSeekbar.startAnimation(seekBarAnimation);
        } else {
            m_currentheightValue = m_HeightSeekbar.getProgress();
            m_heightValue = data[3] - m_currentheightValue;
            m_currentLowValue = m_LowSeekbar.getProgress();
            m_lowValue = data[4] - m_currentLowValue;
            m_currentSeekValue = m_InputSeekbar.getProgress();
            m_seekValue = data[2] - m_currentSeekValue;
            m_InputSeekbar.clearAnimation();
            BarAnimation seekBarAnimation = new BarAnimation();
            seekBarAnimation.setDuration(HelpUtils.ANIMATION_TIME);
            m_InputSeekbar.startAnimation(seekBarAnimation);
        }
        // Values other than 0 to 3 leave the TDA image unchanged.
        if (data[5] == 0) {
            m_TdaView.setBitmapId(0);
        } else if (data[5] == 1) {
            m_TdaView.setBitmapId(1);
        } else if (data[5] == 2) {
            m_TdaView.setBitmapId(2);
        } else if (data[5] == 3) {
            m_TdaView.setBitmapId(3);
        }
    }

    /**
     * Moves all three bars together from their recorded starts by the recorded deltas scaled by
     * interpolated time; for example, start 5 and delta 10 give 10 at time 0.5 and 15 at the end.
     * It is attached to the input bar only but sets all three.
     */
    class BarAnimation extends Animation {
        public BarAnimation() {
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int value = (int) (m_seekValue * interpolatedTime);
            m_InputSeekbar.setProgress(value + m_currentSeekValue);
            value = (int) (m_heightValue * interpolatedTime);
            m_HeightSeekbar.setProgress(value + m_currentheightValue);
            value = (int) (interpolatedTime * m_lowValue);
            m_LowSeekbar.setProgress(value + m_currentLowValue);
        }
    }

    /**
     * Shows the noise switch state through the background, label color and bar style, and enables
     * or disables the bar and both step buttons to match.
     */
    private void setNoiseSwitchButtonState() {
        if (m_noiseToggle) {
            m_NoiseToggle.setBackgroundResource(R.drawable.noise_button_press);
            m_NoiseValue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            // The new progress drawable takes the old one's bounds so it keeps the area the bar
            // already drew in.
            Rect noiseSeekBounds = m_NoiseSekbar.getProgressDrawable().getBounds();
            m_NoiseSekbar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.seekbar_style));
            m_NoiseSekbar.getProgressDrawable().setBounds(noiseSeekBounds);
        } else {
            m_NoiseToggle.setBackgroundResource(R.drawable.noise_button_normal);
            m_NoiseValue.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.agc_disable_color));
            Rect noiseSeekBounds = m_NoiseSekbar.getProgressDrawable().getBounds();
            m_NoiseSekbar.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.seekbar_disable_style));
            m_NoiseSekbar.getProgressDrawable().setBounds(noiseSeekBounds);

        }
        // The step buttons and the bar follow the switch, so noise can be changed only while it is
        // on.
        m_NoiseUp.setEnabled(m_noiseToggle);
        m_NoiseDown.setEnabled(m_noiseToggle);
        m_NoiseSekbar.setEnabled(m_noiseToggle);
    }

    /**
     * Collapses a view and marks it INVISIBLE when the animation ends; foldingUp picks the
     * mic-layout height cache, otherwise the high-layout cache.
     */
    private void foldingView(final View v, final boolean foldingUp) {
        collapse(v, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, foldingUp);

    }

    /**
     * Grows a view from 0 with uncollapse; collapse leaves the layout params at the last shrunk
     * height, which is why the end step sets the height again.
     */
    private void unFoldingView(final View v, final boolean foldingUp) {
        uncollapse(v, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                // Restores the unfolded layout's own height: the middle layout's for foldingUp, the
                // high layout's otherwise, as the uncollapse step at time 1 does.
                params.height = foldingUp ? m_layout_height : m_height_volume_layout;
                v.setVisibility(View.VISIBLE);
                v.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, foldingUp);


    }

    private void collapse(final View v, Animation.AnimationListener listener, final boolean foldingUp) {
        // finalHeight only seeds m_layout_height while that cache is still 0.
        int finalHeight = v.getMeasuredHeight();
        if (m_layout_height == 0) {
            m_layout_height = finalHeight;
        }
        // Height falls linearly with interpolated time from the cached height to 0, e.g. 300 at
        // 0.25 gives 225; at time 1 the view is hidden instead of being set to 0.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (foldingUp) {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.INVISIBLE);
                    } else {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = m_layout_height - (int) (m_layout_height * interpolatedTime);
                        v.requestLayout();
                    }
                } else {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.INVISIBLE);
                    } else {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = m_height_volume_layout - (int) (m_height_volume_layout * interpolatedTime);
                        v.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the framework that this animation changes layout bounds.
                return true;
            }
        };
        // The linear interpolator is set only when a listener is given; both callers in this class
        // pass one.
        if (listener != null) {
            a.setAnimationListener(listener);
            a.setInterpolator(new LinearInterpolator());
        }
        a.setDuration(ANIMATION_DURATION);
        v.startAnimation(a);
    }

    private void uncollapse(final View v, Animation.AnimationListener listener, final boolean foldingUp) {
        // initialHeight captures the mic cache when the animation starts, while the high branch
        // reads m_height_volume_layout on each frame.
        final int initialHeight = m_layout_height;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows as the cached height times interpolated time, e.g. 300 at 0.5 gives
                // 150, and time 1 sets the full cached height.
                if (foldingUp) {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = m_layout_height;
                        v.requestLayout();
                    } else {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                } else {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = m_height_volume_layout;
                        v.requestLayout();
                    } else {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.height = (int) (m_height_volume_layout * interpolatedTime);
                        v.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (listener != null) {
            a.setAnimationListener(listener);
            a.setInterpolator(new LinearInterpolator());
        }
        a.setDuration(ANIMATION_DURATION);
        v.startAnimation(a);
    }

    private void stopTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Cancels any earlier timer so only one runs; the task runs on a Timer thread, so it hands the
     * send to the UI thread.
     */
    private void startTimer() {
        stopTimer();
        m_timer = new Timer();
        // First run after 150 ms, then every 150 ms until stopTimer.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Index 1 (noise) and 2 are handled here but never set in this class,
                        // so only index 0 sends from this timer.
                        if (m_seekBarIndex == 0) {
                            byte[] data = SendHelper.getOutSpeakData(m_InputSeekbar.getProgress());
                            // Sent with index 1, so these periodic sends are not retried.
                            writeData(data, 1);
                        } else if (m_seekBarIndex == 1) {
                            double noise = m_NoiseSekbar.getProgress() * 324.42575F;
                            noise = noise + 0.5;
                            int sendNoise = (int) (noise);
                            byte[] data = SendHelper.getAudioProportion(sendNoise);
                            writeData(data);
                        } else if (m_seekBarIndex == 2) {

                        }
                    }
                });
            }
        }, 150, 150);
    }

    //--------------------------Device State------------------------------------
    public void stopStateTimer() {
        // Timer.cancel discards its scheduled tasks; clearing the field lets a later call see that
        // no timer is running.
        if (m_stateTimer != null) {
            m_stateTimer.cancel();
            m_stateTimer = null;
        }
    }

    public void startStateTimer() {
        stopStateTimer();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The keyboard counts as closed when the bottom edge grows by more than m_keyHeight, e.g.
        // from 1100 to 1800 with a key height of 640; a zero bottom from the first layout is
        // skipped. Closing the keyboard commits the name.
        if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > m_keyHeight) {
            syncDeviceName();
        }
    }

    private void syncDeviceName() {
        // Edit mode ends first, so the field is read-only again whatever the outcome.
        m_Edit.setEnabled(false);
        m_EditHelp.setVisibility(View.INVISIBLE);
        m_EditMask.setVisibility(View.VISIBLE);
        m_EditButton.setVisibility(View.VISIBLE);
        String newName = m_Edit.getText().toString();
        // An empty entry restores the name saved when editing began; an unchanged name sends
        // nothing.
        if (newName.length() == 0) {
            m_Edit.setText(m_name);

        } else {
            if (!m_name.equals(newName)) {
                // The device reads UTF-16LE; writeName drops the byte-order mark put first.
                Charset cs = Charset.forName("UTF-16LE");
                if (m_bluetoothLeService != null) {
                    // For example, "AB" becomes six bytes: two for the byte-order mark and two per
                    // character.
                    m_bluetoothLeService.writeName(("\uFEFF" + newName).getBytes(cs));
                    /**
                     * 发送改名命令
                     */
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (m_bluetoothLeService != null) {
                                byte[] data = SendHelper.getRenameData();
                                m_bluetoothLeService.sendData(data);
                            }
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * Enters edit mode from the mask: help is shown, the mask and edit button are hidden, the
     * current name is saved for syncDeviceName to restore, and the keyboard opens.
     */
    private void setEditEnable() {
        m_Edit.setEnabled(true);
        m_EditHelp.setVisibility(View.VISIBLE);
        m_EditMask.setVisibility(View.INVISIBLE);
        m_name = m_Edit.getText().toString();
        InputMethodManager imm = (InputMethodManager) m_Edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(m_Edit, 0);//显示软键盘
        m_EditButton.setVisibility(View.INVISIBLE);
    }

}
