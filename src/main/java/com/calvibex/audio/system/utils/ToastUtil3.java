/*
 * Shows messages through one shared Toast kept in a static field. The first call builds it with
 * IToast.show, and later calls reuse it, writing a changed message into its R.id.toast_tv text
 * view before showing it again.
 */
package com.calvibex.audio.system.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.audio.system.R;

public class ToastUtil3 {

	protected static Toast toast = null;
	private static long lastTime=0;
	private static long thisTime=0;
	private static String oldMsg;
	
	public static void showToast(Context mContext, String msg) {
		if (toast == null) {
			toast = IToast.show(msg, mContext);
			toast.show();
			lastTime=System.currentTimeMillis();
		} else {
			thisTime=System.currentTimeMillis();
			if(msg.equals(oldMsg)){
				if(thisTime-lastTime>0){
					toast.show();
				}
			}else{
				oldMsg = msg;
				// With no view, the text stays as it was, but the toast is still shown.
				View view = toast.getView();
				if(view != null){
					TextView toast_tv = (TextView) view.findViewById(R.id.toast_tv);
					toast_tv.setText(msg);
				}
				
				toast.show();
			}
		}
		lastTime=thisTime;
	}

	public static void showToast(Context mContext, int resId) {
		showToast(mContext, mContext.getString(resId));
	}

}
