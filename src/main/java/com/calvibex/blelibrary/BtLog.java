/*
 * Static logging helpers that write to Android's error log under TAG only while DEBUG is true,
 * appending the current time to the millisecond. LogOutSender and LogOutReceiver prefix the
 * message with "send" or "receiver", while LogOut and LogOutHex format it identically.
 */
package com.calvibex.blelibrary;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BtLog {
	/**
	 * Defaults to false, so nothing is logged until it is set.
	 */
	public static boolean DEBUG;
	public static String TAG = "devlog";
	/**
	 * 打印log
	 */
	public static void LogOut(String oString) {
		if (DEBUG) {
			Log.e(TAG," "+oString + "   time:  " + formatTime());
		}
	}
	/**
	 * 打印Hexlog
	 */
	public static void LogOutHex(String oString) {
		if (DEBUG) {
			Log.e(TAG, " "+oString + "   time:  " + formatTime());
		}
	}
	/**
	 * 打印发送信息
	 */
	public static void LogOutSender(String oString) {
		if (DEBUG) {
			Log.e(TAG, "send      " + oString + "     " + formatTime());
		}
	}
	/**
	 * 打印收到的信息
	 */
	public static void LogOutReceiver(String oString) {
		if (DEBUG) {
			Log.e(TAG, "receiver      " + oString + "     " + formatTime());
		}
	}
	
	private static String formatTime(){
		// A new formatter is built on each call.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		return sDateFormat.format(new Date());
	}
}
