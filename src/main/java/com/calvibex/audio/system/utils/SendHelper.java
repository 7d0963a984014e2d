/*
 * Builds the byte frames sent to the audio device, plus date, hex and logging helpers. Every frame
 * builder writes HEAD, a length slot, a command byte, an optional payload and END into a 32-byte
 * ByteBuffer. It then copies the written prefix out through arrayCopy and overwrites byte 1 with
 * the count of command and payload bytes. getSyncTimeData takes its payload from getFullTime and
 * getWeek. Nothing is kept between calls except the constant hex table, and each date method
 * builds its own SimpleDateFormat.
 */
package com.calvibex.audio.system.utils;

import com.calvibex.blelibrary.BtLog;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendHelper {
	
	// Frame layout: HEAD, length, command, payload..., END
	
	public static final byte HEAD = (byte)0xE0;

	public static final byte CMD_SYNC_TIME = (byte)0x01;
	
	public static final byte CMD_ACK = (byte)0x02;
	
	public static final byte CMD_SETTING_SENSOR = (byte)0x03;
	
	public static final byte CMD_SETTING_LIGHT = (byte)0x04;
	
	public static final byte CMD_DATA = (byte)0x05;
	
	public static final byte CMD_STUDY = (byte)0x06;

	public static final byte CMD_RENAME = (byte)0x0A;
	
	public static final byte CMD_AUDIO  = (byte)0x0C;
	
	public static final byte CMD_AUDIO_ADJ  = (byte)0x0F;
	
	public static final byte CMD_AUDIO_ADJ_test  = (byte)0x10;
	
	public static final byte END = (byte)0xEF;
	
	/**
	 * Uppercase digit table indexed by a 4-bit value, so bytesToHex yields upper-case text.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();


	/**
	 * Reads bytes[0] as the low byte and bytes[1] as the high byte of an unsigned 16-bit value, so
	 * {0x34, 0x12} gives 0x1234 = 4660. It needs at least two bytes and ignores any after index 1.
	 */
	public static int bytesToInt(byte[] bytes) {
		int addr = bytes[0] & 0xFF;
		// Masking with 0xFF00 drops the sign bits that the int cast spreads from a negative byte.
		addr |= (((int) bytes[1] << 8) & 0xFF00);
		return addr;
	}
	
/*	Get the Mute command
 * 	@param isMute       true to mute, false to unmute
	*/
	public static byte[] getMuteData(boolean isMute) {
		// 32 bytes is enough room, since the longest frame built here, the time sync, is 11 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put((byte)0x01);//command
        if(isMute) {
        	buffer.put((byte)0x01);
        } else {
        	buffer.put((byte)0x00);
        }
       
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        // buffer.array() is the whole 32-byte backing array, so copying only position() bytes
        // trims the unused tail.
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        // Byte 1 becomes CMD_ACK, whose value 0x02 is the count of the command byte and the one
        // payload byte. Muting gives E0 02 01 01 EF and unmuting gives E0 02 01 00 EF.
        result[1] = CMD_ACK;
        
        return result;
	}
	
/*	Get the Input settings command
 * 	@param setId       //the input setting id
	*/
	public static byte[] getInputSetData(int setId) {

		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put((byte)0x06);//command
        // The int is cast to a byte, keeping only its low 8 bits, so 300 is sent as 0x2C.
        buffer.put((byte)setId);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	
	/*	Get the OutPut settings command
	 * 	@param setId       //the OutPut setting id
		*/
	public static byte[] getOutSpeakData(int setId) {
		
		
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		// Same command 0x06 and layout as getInputSetData, so both give the same frame for the
		// same id.
		buffer.put((byte)0x06);//command
        buffer.put((byte)setId);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	
	
	public static byte[] getStateData() {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x01);//length, filled in below
		buffer.put((byte)0x01);//command
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        // With no payload the length is 1 and the frame is E0 01 01 EF.
        result[1] = 0x01;
        
        return result;
	}
	
	
	public static byte[] getRenameData() {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x01);//length, filled in below
		buffer.put(CMD_RENAME);//command
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        // Frame is E0 01 0A EF.
        result[1] = 0x01;
        
        return result;
	}
	
	//For saving data
	public static byte[] getSaveData() {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x01);//length, filled in below
		buffer.put((byte)0x05);//command
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = 0x01;
        
        return result;
	}

	//For light setting data
	public static byte[] getSaveData(int lightValue) {
		// Unlike the no-argument getSaveData, this sends CMD_SETTING_LIGHT with one value byte, so
		// 5 gives E0 02 04 05 EF.
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x02);//length, filled in below
		buffer.put(CMD_SETTING_LIGHT);//command
        buffer.put((byte)lightValue);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	//Set Range command
	public static byte[] getHeightData(int height) {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put((byte)0x07);//command
		buffer.put((byte)height);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	//Set Mist command
		public static byte[] getLowData(int low) {
			// Same layout as getHeightData, with command 0x08.
			ByteBuffer buffer = ByteBuffer.allocate(32);
			buffer.put(HEAD);

			buffer.put((byte)0x00);//length, filled in below
			buffer.put((byte)0x08);//command
			buffer.put((byte)low);
	        buffer.put(END);

			byte[] result = new byte[buffer.position()];
	        arrayCopy(buffer.array(), result, 0, buffer.position());
	       
	        result[1] = CMD_ACK;
	        
	        return result;
		}
		
		
		public static byte[] getTdData(int low) {
			ByteBuffer buffer = ByteBuffer.allocate(32);
			buffer.put(HEAD);

			buffer.put((byte)0x00);//length, filled in below
			// Differs from getLowData only in the command byte 0x09.
			buffer.put((byte)0x09);//command
			buffer.put((byte)low);
	        buffer.put(END);

			byte[] result = new byte[buffer.position()];
	        arrayCopy(buffer.array(), result, 0, buffer.position());
	       
	        result[1] = CMD_ACK;
	        
	        return result;
		}
		
	//For setting
	public static byte[] getOutSetData(int data) {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		// The command byte here is 0x00, so data 3 gives E0 02 00 03 EF.
		buffer.put((byte)0x00);//command
		buffer.put((byte)data);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	
	/*	获取传感器配置命令*/
	public static byte[] getSensorSettingData() {
		
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put(CMD_SETTING_SENSOR);//command
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        // Command only, so the length is 1 and the frame is E0 01 03 EF.
        result[1] = 0x01;
        
        return result;
	}
	
	
	/*	获取同步时间命令*/
	public static byte[] getSyncTimeData() {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		// getFullTime returns six strings in year, month, day, hour, minute, second order, and
		// each is parsed and sent as one byte.
		String[] datas = getFullTime();
		buffer.put(CMD_SYNC_TIME);//command
		buffer.put((byte)(Integer.parseInt(datas[0]) - 2000));//year since 2000
		// Indexes 1 to 5 are the month, the day, the 24-hour hour, the minute and the second, in
		// that order.
		for(int i= 1; i < 6; i++) {
			buffer.put((byte)Integer.parseInt(datas[i]));
		}
		// getWeek maps Monday to 1 through Sunday to 7.
		int week = getWeek();
		buffer.put((byte)week);
		
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        // Length 8 covers the command, the six time bytes and the weekday, so the whole frame is
        // 11 bytes.
        result[1] = 0x08;
        
        return result;
	}

/*	 Get the AUDIO command
     *  @param isMute    value is 1
	*/
	public static byte[] getAUDIOData(int isMute) {
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put(CMD_AUDIO);//command
        buffer.put((byte)isMute );
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = CMD_ACK;
        
        return result;
	}
	
	
	/*	获取音频比例命令*/
	public static byte[] getAudioProportion(int proportion) {
		
		byte[] datas = new byte[2];
		// proportion is sent big-endian in two bytes, high byte first, and bits above 16 are
		// dropped. 300 becomes 0x01 0x2C, giving E0 03 0F 01 2C EF.
		datas[0] = (byte)((proportion>>8)&0xFF);
		datas[1] = (byte)(proportion&0xFF);

		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		buffer.put(CMD_AUDIO_ADJ);
		buffer.put(datas);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = 0x03;
        
        return result;
	}
	
	public static byte[] getAudioProportionTest(int proportion) {
		
		byte[] datas = new byte[2];
		datas[0] = (byte)((proportion>>8)&0xFF);
		datas[1] = (byte)(proportion&0xFF);
		
		ByteBuffer buffer = ByteBuffer.allocate(32);
		buffer.put(HEAD);

		buffer.put((byte)0x00);//length, filled in below
		// The frame carries no payload: E0 01 10 EF.
		buffer.put(CMD_AUDIO_ADJ_test);
        buffer.put(END);

		byte[] result = new byte[buffer.position()];
        arrayCopy(buffer.array(), result, 0, buffer.position());
       
        result[1] = 0x01;
        
        return result;
	}
	
	
	
	/**
	 * Copies len bytes starting at source[index] into target from position 0. target needs at
	 * least len slots and source at least index+len, or an ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public static void arrayCopy(byte[] source, byte[] target, int index, int len) {
        for (int i = index; i < (index + len); i++) {
            target[i - index] = source[i];
        }
    }
	
	
	public static void printByte(byte[] bytes) {
		String string = "";
		for(int i = 0; i < bytes.length; i++) {
			// Masking with 0x00FF turns negative bytes into 0 to 255, and the leading zero keeps
			// each byte two digits. {0xE0, 0x05} logs e0 05 in lower case, each byte preceded by a
			// space.
			String tmp = Integer.toHexString(bytes[i] & 0x00FF);
			if (tmp.length() == 1) tmp = "0" + tmp;
			string += " " + tmp;
		}
		BtLog.LogOut("send hex = " + string);
	}
	
	
	/****** Get the time ****/

	public static String[] getFullTime() {
		// The dash-separated pattern lets split yield six fields, and HH is 24-hour, so hours run
		// 0 to 23.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		return (format.format(new Date())).split("-");
	}
	
	/**
	 * 今天日期(yyyy-MM-dd)
	 * **/
	public static String getTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date());
	}
	
	/**
	 * 前一天(yyyy-MM-dd)
	 * **/
	public static String getYesterdayTime () {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls back across month and year boundaries.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date date = calendar.getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}
	
	/**
	 * 最近7天的日期列表(从今天开始)
	 * **/
	public static List<String>  getWeekDayList () {
		List<String> weekDayList = new ArrayList<String>();
		// Index 0 is today and index 6 is six days ago, so the seven entries run newest first.
		for(int i=0; i<7; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -i);
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			weekDayList.add(format.format(date));
		}
		return weekDayList;
	}
	//不重复的最近7天的数据
	
	public static Map<String, String> getWeekDayMap () {
		Map<String, String> map = new HashMap<String, String>();
		// Same seven dates as getWeekDayList, kept as keys with empty values, and a HashMap keeps
		// no order.
		for(int i=0; i<7; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -i);
			Date date = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			map.put(format.format(date), "");
		}
		return map;
	}
	
	/**
	 * 当前时间 (HH:mm:ss)
	 * **/
	public static String getHourTime() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		return format.format(new Date());
	}
	
	/**
	 * 获取当前点分
	 * **/
	public static int getEndTime() {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		String time = format.format(new Date());
		String[] fields = time.split(":");
		// Minutes since midnight, with seconds dropped: 13:45:10 gives 13*60+45 = 825, within 0 to
		// 1439.
		return Integer.parseInt(fields[0])*60 + Integer.parseInt(fields[1]);
	}
	
	/**
	 * 获取当前星期几
	 * **/
	public static int getWeek() {
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. After subtracting 1, this table turns
		// Sunday into 7 and Monday to Saturday into 1 to 6.
		int[] weekDays = {7, 1, 2, 3, 4, 5, 6};
		Calendar cal = Calendar.getInstance(); // 获得一个日历
		Date datet = new Date(); // 已知年月日求星期，不用设置时分秒
		cal.setTime(datet);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1; // 指示一个星期中的某天。
		if (w < 0)
			w = 0;
		return weekDays[w];
	}
	
	
	/***** 16进制转换函数 ******/
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        // v >>> 4 picks the high nibble and v & 0x0F the low one, so {0x0F, 0xA0} gives 0FA0.
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Reads each pair of characters as one byte, high digit first, so 0fa0 or 0FA0 gives {0x0F,
	 * (byte)0xA0}. The string needs an even length, because an odd one makes charAt(i+1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
}
