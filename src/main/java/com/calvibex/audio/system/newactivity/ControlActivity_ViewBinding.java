/*
 * Looks up the views of a ControlActivity layout by resource id and stores each one directly in
 * the activity's fields, then clears those fields again on request. The two-argument constructor
 * does all the lookups inside a given source view and casts each view to its field's type. The
 * one-argument form passes the activity window's decor view as that source. unbind nulls the same
 * fields and drops the stored activity, so each binding instance can be unbound only once.
 */
package com.calvibex.audio.system.newactivity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvibex.audio.system.R;
import com.calvibex.audio.system.newview.DragFloatActionButton;
import com.calvibex.audio.system.view.LongPressButton;
import com.calvibex.audio.system.view.ObservableScrollView;
import com.calvibex.audio.system.view.SeekView;
import com.calvibex.audio.system.view.TdaView;

public class ControlActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; it is set to null by unbind, and a null here is how a
   * repeated unbind is detected.
   */
  private ControlActivity target;

  /**
   * Searching from the decor view covers the whole activity hierarchy, so the content view must
   * already be set before this runs, or the required lookups below fail.
   */
  public ControlActivity_ViewBinding(ControlActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup below is required, so the source must hold a view for each id, with a compatible
   * type. Assignments run in order, so a failure partway leaves earlier fields set and later ones
   * untouched.
   */
  public ControlActivity_ViewBinding(ControlActivity target, View source) {
    this.target = target;

    // The quoted text only names the field in the IllegalStateException that ButterKnife raises
    // when the id is missing or the view has the wrong type.
    target.m_Back = Utils.findRequiredViewAsType(source, R.id.back, "field 'm_Back'", Button.class);
    target.m_Edit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'm_Edit'", EditText.class);
    target.m_EditButton = Utils.findRequiredViewAsType(source, R.id.edit_button, "field 'm_EditButton'", Button.class);
    target.m_Input2 = Utils.findRequiredViewAsType(source, R.id.input_2, "field 'm_Input2'", Button.class);
    target.m_Input1 = Utils.findRequiredViewAsType(source, R.id.input_1, "field 'm_Input1'", Button.class);
    target.m_Input3 = Utils.findRequiredViewAsType(source, R.id.input_3, "field 'm_Input3'", Button.class);
    target.m_NoiseTitle = Utils.findRequiredViewAsType(source, R.id.noise_title, "field 'm_NoiseTitle'", TextView.class);
    target.m_NoiseValue = Utils.findRequiredViewAsType(source, R.id.noise_value, "field 'm_NoiseValue'", TextView.class);
    target.m_NoiseDown = Utils.findRequiredViewAsType(source, R.id.noise_down, "field 'm_NoiseDown'", LongPressButton.class);
    target.m_NoiseUp = Utils.findRequiredViewAsType(source, R.id.noise_up, "field 'm_NoiseUp'", LongPressButton.class);
    // Plain SeekBar here, while the high and low bars below use the project's SeekView, so the two
    // kinds are driven through different view classes.
    target.m_NoiseSekbar = Utils.findRequiredViewAsType(source, R.id.noise_sekbar, "field 'm_NoiseSekbar'", SeekBar.class);
    target.m_MicLayout1 = Utils.findRequiredViewAsType(source, R.id.mic_layout, "field 'm_MicLayout1'", LinearLayout.class);
    target.m_InputTitle = Utils.findRequiredViewAsType(source, R.id.input_title, "field 'm_InputTitle'", TextView.class);
    target.m_InputValue = Utils.findRequiredViewAsType(source, R.id.input_value, "field 'm_InputValue'", TextView.class);
    target.m_InputDown = Utils.findRequiredViewAsType(source, R.id.input_down, "field 'm_InputDown'", LongPressButton.class);
    target.m_InputUp = Utils.findRequiredViewAsType(source, R.id.input_up, "field 'm_InputUp'", LongPressButton.class);
    target.m_HeightVolumeDown = Utils.findRequiredViewAsType(source, R.id.height_volume_down, "field 'm_HeightVolumeDown'", LongPressButton.class);
    target.m_HeightVolumeUp = Utils.findRequiredViewAsType(source, R.id.height_volume_up, "field 'm_HeightVolumeUp'", LongPressButton.class);
    target.m_HeightSeekbar = Utils.findRequiredViewAsType(source, R.id.height_seekbar, "field 'm_HeightSeekbar'", SeekView.class);
    target.m_LowVolumeDown = Utils.findRequiredViewAsType(source, R.id.low_volume_down, "field 'm_LowVolumeDown'", LongPressButton.class);
    target.m_LowVolumeUp = Utils.findRequiredViewAsType(source, R.id.low_volume_up, "field 'm_LowVolumeUp'", LongPressButton.class);
    target.m_LowSeekbar = Utils.findRequiredViewAsType(source, R.id.low_seekbar, "field 'm_LowSeekbar'", SeekView.class);
    target.m_TdaView = Utils.findRequiredViewAsType(source, R.id.tda_view, "field 'm_TdaView'", TdaView.class);
    target.m_RootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'm_RootLayout'", LinearLayout.class);
    target.m_InputSeekbar = Utils.findRequiredViewAsType(source, R.id.input_seekbar, "field 'm_InputSeekbar'", SeekBar.class);
    target.m_TdaTitle = Utils.findRequiredViewAsType(source, R.id.tda_title, "field 'm_TdaTitle'", TextView.class);
    target.m_NoiseToggle = Utils.findRequiredViewAsType(source, R.id.noise_toggle, "field 'm_NoiseToggle'", Button.class);
    target.m_SaveConfig = Utils.findRequiredViewAsType(source, R.id.save_config, "field 'm_SaveConfig'", DragFloatActionButton.class);
    target.m_EditMask = Utils.findRequiredViewAsType(source, R.id.edit_mask, "field 'm_EditMask'", Button.class);
    target.m_TopLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'm_TopLayout'", RelativeLayout.class);
    target.m_Layout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'm_Layout'", LinearLayout.class);
    target.m_EditHelp = Utils.findRequiredViewAsType(source, R.id.edit_help, "field 'm_EditHelp'", Button.class);
    target.m_ScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'm_ScrollView'", ObservableScrollView.class);
    target.m_HeightLayout = Utils.findRequiredViewAsType(source, R.id.height_layout, "field 'm_HeightLayout'", RelativeLayout.class);
    target.m_LowLayout = Utils.findRequiredViewAsType(source, R.id.low_layout, "field 'm_LowLayout'", RelativeLayout.class);
    target.m_ModeSelect = Utils.findRequiredViewAsType(source, R.id.mode_select, "field 'm_ModeSelect'", Button.class);
    target.m_ModelList = Utils.findRequiredViewAsType(source, R.id.model_list, "field 'm_ModelList'", ListView.class);
    target.m_SwipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'm_SwipeLayout'", LinearLayout.class);
    // findRequiredView returns a plain View with no type check, so this lookup fails only when the
    // id is absent, whatever view class the layout uses for it.
    target.m_ModelHelper = Utils.findRequiredView(source, R.id.model_helper, "field 'm_ModelHelper'");
    target.m_ModelImage = Utils.findRequiredViewAsType(source, R.id.model_image, "field 'm_ModelImage'", ImageView.class);
    target.m_ModePreview = Utils.findRequiredViewAsType(source, R.id.mode_preview, "field 'm_ModePreview'", RelativeLayout.class);
    target.m_ModelButton = Utils.findRequiredViewAsType(source, R.id.model_button, "field 'm_ModelButton'", Button.class);
  }

  @Override
  public void unbind() {
    // Kept in a local so the stored reference can be cleared first while the activity's fields are
    // still reachable below.
    ControlActivity target = this.target;
    // A null target means unbind already ran on this instance, so a second call fails loudly
    // instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is reset here, in the same order, so the activity
    // holds no view references after unbinding; the two lists have to stay in step.
    target.m_Back = null;
    target.m_Edit = null;
    target.m_EditButton = null;
    target.m_Input2 = null;
    target.m_Input1 = null;
    target.m_Input3 = null;
    target.m_NoiseTitle = null;
    target.m_NoiseValue = null;
    target.m_NoiseDown = null;
    target.m_NoiseUp = null;
    target.m_NoiseSekbar = null;
    target.m_MicLayout1 = null;
    target.m_InputTitle = null;
    target.m_InputValue = null;
    target.m_InputDown = null;
    target.m_InputUp = null;
    target.m_HeightVolumeDown = null;
    target.m_HeightVolumeUp = null;
    target.m_HeightSeekbar = null;
    target.m_LowVolumeDown = null;
    target.m_LowVolumeUp = null;
    target.m_LowSeekbar = null;
    target.m_TdaView = null;
    target.m_RootLayout = null;
    target.m_InputSeekbar = null;
    target.m_TdaTitle = null;
    target.m_NoiseToggle = null;
    target.m_SaveConfig = null;
    target.m_EditMask = null;
    target.m_TopLayout = null;
    target.m_Layout = null;
    target.m_EditHelp = null;
    target.m_ScrollView = null;
    target.m_HeightLayout = null;
    target.m_LowLayout = null;
    target.m_ModeSelect = null;
    target.m_ModelList = null;
    target.m_SwipeLayout = null;
    target.m_ModelHelper = null;
    target.m_ModelImage = null;
    target.m_ModePreview = null;
    target.m_ModelButton = null;
  }
}
