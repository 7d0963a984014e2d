/*
 * Lets the user build a sorted list of class periods, each a start–end time, and push the phone's
 * clock to the connected Bluetooth device. Tapping Add slides a time-picker header into the list;
 * confirming it adds a ClassTime and re-sorts. Rows can be removed by swiping or by ticking
 * several and pressing Delete. After each change, showHideSyncTime picks between the floating sync
 * button and a save footer, depending on whether the rows fill the list. The Add button's text,
 * background and visibility are switched by hand in each path to show the current mode.
 */
package com.calvibex.audio.system.newactivity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chy.srlibrary.SwipeMenu;
import com.chy.srlibrary.SwipeMenuItem;
import com.chy.srlibrary.interfaceutil.SwipeMenuCreatorInterfaceUtil;
import com.chy.srlibrary.slistview.SMListView;
import com.chy.srlibrary.slistview.SMRListView;
import com.githang.statusbar.StatusBarCompat;
import com.jzxiang.pickerview.adapters.NumericWheelAdapter;
import com.jzxiang.pickerview.wheel.WheelView;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.adapter.StringDataAdapter;
import com.calvibex.audio.system.newview.DragFloatActionButton;
import com.calvibex.audio.system.utils.ClassTime;
import com.calvibex.audio.system.utils.HelpUtils;
import com.calvibex.audio.system.utils.SendHelper;
import com.calvibex.blelibrary.BluetoothLeService;
import com.calvibex.blelibrary.BtLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ClassTimeActivity extends BaseActivity {

    @BindView(R.id.back)
    Button m_Back;
    @BindView(R.id.add)
    Button m_Add;


    @BindView(R.id.lv_swipe_menu)
    SMRListView m_listView;
    @BindView(R.id.delete_button)
    Button m_DeleteButton;

    @BindView(R.id.sync_time)
    DragFloatActionButton m_SyncTime;

    /**
     * Row adapter over m_dataList. It shares that list, so each edit to m_dataList needs
     * reloadData to appear on screen.
     */
    private StringDataAdapter m_adapter;
    private List<ClassTime> m_dataList;
    private WheelView m_startHourWheelView = null;
    private WheelView m_startMinuteWheelView = null;
    private WheelView m_endHourWheelView = null;
    private WheelView m_endMinuteWheelView = null;
    /**
     * Length of the header open and close animation in milliseconds.
     */
    private long ANIMATION_DURATION = 100;
    /**
     * Full height of the picker header in pixels, set in onCreate; collapse animates between 0 and
     * this value.
     */
    private int m_layout_height = 0;
    private View m_headerView = null;
    private View m_footView = null;
    /**
     * True while the picker header is open. Only the Add button and the confirm button change it.
     */
    private boolean m_isOpen = false;
    private TextView m_titleView = null;
    /**
     * List height captured on the first confirmed entry; stays 0 until then.
     */
    private int m_listHeight = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(getApplicationContext(), R.color.new_color_navbar));
        m_layout_height = 400;
        setContentView(R.layout.activity_class_time_new);
        ButterKnife.bind(this);
        initListener();
        m_dataList = new ArrayList<>();
        m_adapter = new StringDataAdapter(this, m_dataList);
        m_listView.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
        // Ticking a row switches the screen into multi-select mode and toggles that row's checked
        // flag.
        m_adapter.setCheckButtonClick(new StringDataAdapter.CheckButtonClick() {
            @Override
            public void check(int pos) {
                BtLog.LogOut("pos = " + pos);
                m_Add.setText(R.string.cancel);
                m_Add.setBackgroundResource(R.drawable.btn_add_empty);
                m_DeleteButton.setVisibility(View.VISIBLE);
                m_SyncTime.setVisibility(View.INVISIBLE);
                m_adapter.setCheckMode(true);
                ClassTime classTime = m_dataList.get(pos);
                classTime.setCheck(!classTime.isCheck());
                reloadData();
            }
        });


        // Every row gets one red "delete" swipe item, 60 dp wide.
        SwipeMenuCreatorInterfaceUtil creator = new SwipeMenuCreatorInterfaceUtil() {
            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63,
                        37)));
                deleteItem.setWidth(HelpUtils.dip2px(
                        getApplicationContext(), 60));
                deleteItem.setTitle(getResources().getString(R.string.delete));
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(15);
                menu.addMenuItem(deleteItem);
            }
        };

        m_listView.setMenuCreator(creator);


        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // A swipe delete removes the row directly. Add becomes visible again once fewer than 11
        // rows remain.
        m_listView.setOnMenuItemClickListener(new SMListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
                BtLog.LogOut(" position = " + pos);
                m_dataList.remove(pos);
                reloadData();

                if (m_dataList.size() < 11) {
                    m_Add.setVisibility(View.VISIBLE);
                }

                showHideSyncTime();

                return false;
            }
        });

        // Both views are inflated once here and then reused. They are added to and removed from
        // the list as needed.
        m_headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.time_select, null);
        m_footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.foot_item, null);
        initTimeView();
        initFootView();
        m_DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked rows are collected first and removed in one call, so the index loop
                // never runs over a list that is shrinking.
                List<ClassTime> deleteList = new ArrayList<>();
                for (int i = 0; i < m_dataList.size(); i++) {
                    ClassTime classTime = m_dataList.get(i);
                    if (classTime.isCheck()) {
                        deleteList.add(classTime);
                    }
                }
                m_dataList.removeAll(deleteList);
                reloadData();
                m_adapter.setCheckMode(false);
                if (m_dataList.size() < 11) {
                    m_Add.setVisibility(View.VISIBLE);
                }

                // Empty text plus the add_button background restores Add to its normal look after
                // multi-select.
                m_Add.setText("");
                m_Add.setBackgroundResource(R.drawable.add_button);

                m_DeleteButton.setVisibility(View.INVISIBLE);
                m_SyncTime.setVisibility(View.VISIBLE);

                showHideSyncTime();
            }
        });

        m_SyncTime.setCliclListener(new DragFloatActionButton.CliclListener() {
            @Override
            public void onClick(View view) {
                syncTime();
            }
        });
    }

    /**
     * Tracks whether m_footView is attached, so the footer is never added twice.
     */
    private boolean m_isFootView = false;

    private void initFootView() {
        Button save = (Button) m_footView.findViewById(R.id.save_config);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncTime();
            }
        });
    }

    /**
     * Sends the phone's clock to the connected device.
     */
    private void syncTime() {
        BluetoothLeService service = BluetoothLeService.getInstance();
        if (service != null) {
            service.sendData(SendHelper.getSyncTimeData());
        }
    }

    private void initTimeView() {
        m_titleView = (TextView) m_headerView.findViewById(R.id.title);
        //开始时间控件设置
        m_startHourWheelView = (WheelView) m_headerView.findViewById(R.id.start_hour);
        NumericWheelAdapter startHourAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 23, "%02d", "");
        m_startHourWheelView.setViewAdapter(startHourAdapter);
        m_startHourWheelView.setCurrentItem(0, false);
        m_startHourWheelView.setCyclic(true);

        m_startMinuteWheelView = (WheelView) m_headerView.findViewById(R.id.start_minute);
        NumericWheelAdapter startMinuteAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 59, "%02d", "");
        m_startMinuteWheelView.setViewAdapter(startMinuteAdapter);
        m_startMinuteWheelView.setCurrentItem(0, false);
        m_startMinuteWheelView.setCyclic(true);

        // Disabled wheel that only shows the ":" separator between hour and minute.
        WheelView startPointView = (WheelView) m_headerView.findViewById(R.id.start_point);
        NumericWheelAdapter startPointAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 59, "%02d", "");
        startPointAdapter.setPointString(":");
        startPointView.setEnabled(false);
        startPointView.setViewAdapter(startPointAdapter);
        startPointView.setCurrentItem(0, false);
        startPointView.setCyclic(true);

        //结束时间控件设置
        m_endHourWheelView = (WheelView) m_headerView.findViewById(R.id.end_hour);
        NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 23, "%02d", "");
        m_endHourWheelView.setViewAdapter(endHourAdapter);
        m_endHourWheelView.setCurrentItem(0, false);
        m_endHourWheelView.setCyclic(true);

        WheelView endPointView = (WheelView) m_headerView.findViewById(R.id.end_point);
        NumericWheelAdapter endPointAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 59, "%02d", "");
        endPointAdapter.setPointString(":");
        endPointView.setEnabled(false);
        endPointView.setViewAdapter(endPointAdapter);
        endPointView.setCurrentItem(0, false);
        endPointView.setCyclic(true);

        m_endMinuteWheelView = (WheelView) m_headerView.findViewById(R.id.end_minute);
        NumericWheelAdapter endMinuteAdapter = new NumericWheelAdapter(getApplicationContext(), 0, 59, "%02d", "");
        m_endMinuteWheelView.setViewAdapter(endMinuteAdapter);
        m_endMinuteWheelView.setCurrentItem(0, false);
        m_endMinuteWheelView.setCyclic(true);

        Button button = (Button) m_headerView.findViewById(R.id.sure_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared here because the header closes itself. The next Add tap then
                // opens it again instead of closing it.
                m_isOpen = false;

                foldingView(m_headerView, false);
                m_Add.setText("");
                m_Add.setBackgroundResource(R.drawable.add_button);
                int startHour = m_startHourWheelView.getCurrentItem();
                int startMinute = m_startMinuteWheelView.getCurrentItem();
                int endHour = m_endHourWheelView.getCurrentItem();
                int endMinute = m_endMinuteWheelView.getCurrentItem();
                String current = String.format("%02d:%02d-%02d:%02d",startHour,startMinute,endHour,endMinute);
                // The sort key is minutes since midnight. For example, 08:30 gives 8*60+30 = 510
                // and the label "08:30-09:15" for an end time of 09:15.
                ClassTime classTime = new ClassTime(current, startHour * 60 + startMinute);
                m_dataList.add(classTime);
                reloadData();
                // At 11 entries Add is hidden, which caps the list at 11 class periods.
                if (m_dataList.size() >= 11) {
                    m_Add.setVisibility(View.INVISIBLE);
                }
                if (m_listHeight == 0) {
                    m_listHeight = m_listView.getMeasuredHeight();
                }
                showHideSyncTime();
            }
        });
    }

    /**
     * If the rows plus one spare row would exceed m_listHeight, the floating sync button is
     * hidden and the save footer is appended instead.
     */
    private void showHideSyncTime() {
        if ((m_adapter.getCount() + 1) * m_adapter.getItemHeight() > m_listHeight) {
            m_SyncTime.setVisibility(View.INVISIBLE);
            if (!m_isFootView) {
                m_listView.addFooterView(m_footView);
                m_isFootView = true;
            }
        } else {
            m_SyncTime.setVisibility(View.VISIBLE);
            // Called even when no footer is attached; the flag is then reset to match.
            m_listView.removeFooterView(m_footView);
            m_isFootView = false;
        }
    }

    private void initListener() {
        m_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        m_Add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In multi-select mode Add acts as Cancel. It clears every check and returns to
                // the normal screen without deleting anything.
                if (m_adapter.isCheckMode()) {
                    m_adapter.setCheckMode(false);
                    for (int i = 0; i < m_dataList.size(); i++) {
                        ClassTime obj = m_dataList.get(i);
                        obj.setCheck(false);
                    }
                    reloadData();

                    m_Add.setText("");
                    m_Add.setBackgroundResource(R.drawable.add_button);
                    m_DeleteButton.setVisibility(View.INVISIBLE);
                    m_SyncTime.setVisibility(View.VISIBLE);
                    showHideSyncTime();

                } else {
                    if (!m_isOpen) {
                        // The header must be in the list before foldingView animates it open.
                        m_listView.addHeaderView(m_headerView);
                        foldingView(m_headerView, true);
                        m_Add.setText(R.string.cancel);
                        m_Add.setBackgroundResource(R.drawable.btn_add_empty);

                        // The wheels start at the current time. For example, "14:05" splits into
                        // hour 14 and minute 5 for both the start and end wheels.
                        String currentTime = getCurrentTime();
                        String currentTimes[] = currentTime.split(":");
                        if (currentTimes.length == 2) {
                            int hour = Integer.parseInt(currentTimes[0]);
                            int minute = Integer.parseInt(currentTimes[1]);
                            m_startHourWheelView.setCurrentItem(hour);
                            m_endHourWheelView.setCurrentItem(hour);
                            m_startMinuteWheelView.setCurrentItem(minute);
                            m_endMinuteWheelView.setCurrentItem(minute);
                        }
                        String tittle[] = getResources().getStringArray(R.array.class_name);
                        // The header title is the class_name entry at the index that the new
                        // period will take, which is the current count.
                        String name = tittle[m_dataList.size()];
                        m_titleView.setText(name);
                        showHideSyncTime();
                    } else {
                        foldingView(m_headerView, false);
                        m_Add.setText("");
                        m_Add.setBackgroundResource(R.drawable.add_button);
                        showHideSyncTime();
                    }
                    // Toggled once for both the open and close branches.
                    m_isOpen = !m_isOpen;
                }


            }
        });
    }

    private String getCurrentTime() {
        // 24-hour "HH:mm", so the split in the Add handler gives exactly two numeric parts.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
        return df.format(new Date());
    }

    /**
     * Opens or closes the picker header. On close, the header leaves the list only after the
     * animation ends, so it stays visible while it shrinks.
     */
    private void foldingView(final View view, final boolean isOpen) {
        collapse(view, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isOpen) {
                    m_listView.removeHeaderView(m_headerView);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }, isOpen);
    }

    /**
     * Animates v's layout height. Opening grows from 0 to m_layout_height; closing shrinks from it
     * to 0. Example with 400: at interpolatedTime 0.25, opening gives 100 and closing gives 300.
     */
    private void collapse(final View v, Animation.AnimationListener listener, final boolean isOpen) {
        final int initialHeight = m_layout_height;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // The final frame sets the end height exactly: m_layout_height when opening, 0
                // when closing.
                if (interpolatedTime == 1) {
                    if (isOpen) {
                        v.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    } else {
                        v.getLayoutParams().height = 0;
                        v.requestLayout();
                    }
                } else {
                    if (isOpen) {
                        v.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    } else {
                        v.getLayoutParams().height = m_layout_height - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The linear interpolator is set only together with a listener; foldingView always passes
        // one.
        if (listener != null) {
            animation.setAnimationListener(listener);
            animation.setInterpolator(new LinearInterpolator());
        }


        animation.setDuration(ANIMATION_DURATION);
        v.startAnimation(animation);
    }

    private void reloadData() {
        // Sorting comes before notifying so the adapter redraws rows in start-time order.
        sortList();
        m_adapter.notifyDataSetChanged();
    }

    private void sortList() {
        Collections.sort(m_dataList, new Comparator<ClassTime>() {
            public int compare(ClassTime arg0, ClassTime arg1) {
                // Ascending by start minute; a tie returns 1.
                return arg0.getStartTime() == arg1.getStartTime() ? 1 : (arg0.getStartTime() > arg1.getStartTime() ? 1 : -1);
            }
        });
    }
}
