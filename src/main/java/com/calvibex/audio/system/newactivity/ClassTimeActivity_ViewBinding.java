/*
 * ButterKnife view binding for ClassTimeActivity. The constructor looks up each annotated view by
 * id and casts it to its field type, and unbind clears those fields. unbind must run only once per
 * binding.
 */
package com.calvibex.audio.system.newactivity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chy.srlibrary.slistview.SMRListView;
import com.calvibex.audio.system.R;
import com.calvibex.audio.system.newview.DragFloatActionButton;

public class ClassTimeActivity_ViewBinding implements Unbinder {
  private ClassTimeActivity target;

  @UiThread
  public ClassTimeActivity_ViewBinding(ClassTimeActivity target) {
    // With no root given, lookups start from the window's decor view, so the content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ClassTimeActivity_ViewBinding(ClassTimeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has the wrong type.
    target.m_Back = Utils.findRequiredViewAsType(source, R.id.back, "field 'm_Back'", Button.class);
    target.m_Add = Utils.findRequiredViewAsType(source, R.id.add, "field 'm_Add'", Button.class);
    target.m_listView = Utils.findRequiredViewAsType(source, R.id.lv_swipe_menu, "field 'm_listView'", SMRListView.class);
    target.m_DeleteButton = Utils.findRequiredViewAsType(source, R.id.delete_button, "field 'm_DeleteButton'", Button.class);
    target.m_SyncTime = Utils.findRequiredViewAsType(source, R.id.sync_time, "field 'm_SyncTime'", DragFloatActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClassTimeActivity target = this.target;
    // A second unbind throws, because the target reference is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_Back = null;
    target.m_Add = null;
    target.m_listView = null;
    target.m_DeleteButton = null;
    target.m_SyncTime = null;
  }
}
