/*
 * Parses raw BLE advertising payloads, a run of length-type-value structures, into a
 * BleAdvertisedData or a ParsedAd. Both parsers read little-endian and stop at a zero length or
 * when a structure claims more bytes than remain. Both decode 16-, 32- and 128-bit service UUIDs
 * and the local name, and skip other types. They differ in which types they accept and in keeping
 * service data versus flags and manufacturer id.
 */
package com.calvibex.blelibrary;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleUtil {
	public static BleAdvertisedData parseAdertisedData(byte[] advertisedData)
	{
		List<UUID> uuids = new ArrayList<UUID>();
		String name = null;
		byte[] data = null;
		if(advertisedData == null){
			return new BleAdvertisedData(uuids, name);
		}
		BtLog.LogOut("advertisedData length = "  +advertisedData.length);
		ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
		// More than two bytes must remain so that a length, a type and at least one payload byte
		// can be read.
		while(buffer.remaining() > 2)
		{
			int length = buffer.get() & 0xFF;
			if(length == 0x00) break;
			
			byte type = buffer.get();
			// The length byte counts the type byte plus the payload, so the payload here is
			// length-1 bytes.
			if(length - 1 > buffer.remaining()) break;
			switch(type){
			case 0x02:
			case 0x03:
				while(length >= 2 && buffer.remaining() >= 2)
				{
					// The length still includes the type byte in these loops, so a length of 5
					// (four payload bytes) yields two 16-bit UUIDs and stops at 1. Each value is
					// placed into the Bluetooth base UUID pattern.
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
					length -= 2;
				}
				break;
			case 0x05:
				while(length >= 4 && buffer.remaining() >= 4)
				{
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
					length -= 4;
				}
				break;
			case 0x06:
			case 0x07:
				while(length >= 16 && buffer.remaining() >= 16)
				{
					// 128-bit UUIDs are stored least significant half first, so the first long
					// read becomes the low half.
					long lsb = buffer.getLong();
					long msb = buffer.getLong();
					uuids.add(new UUID(msb, lsb));
					length -= 16;
				}
				
				break;
			case 0x09:
				byte[] nameBytes = new byte[length-1];
				buffer.get(nameBytes);
				try {
					// The FF FE prefix makes the "Unicode" charset decode the bytes as
					// little-endian UTF-16. The scan walks two-byte units, drops a trailing odd
					// byte, and leaves name null when there are no payload bytes.
					byte[] nameByte = new byte[nameBytes.length + 2];//添加unicode前缀，防止乱码
					nameByte[0] = (byte) 0xff;
					nameByte[1] = (byte) 0xfe;
					for (int i = 2; i < nameByte.length; i++) {
						nameByte[i] = nameBytes[i - 2];
					}
					int pos = -1;
					int t_len = nameByte.length;
					if (t_len % 2 != 0) {
						t_len--;
					}
					if (t_len > 2) {
						for (int i = 0; i < t_len; i += 2) {
							if (nameByte[i] == 0x00 && nameByte[i + 1] == 0x00) {
								pos = i;
								break;
							}
						}
						if (pos != -1) {//名字包含结束符"0x00,0x00"
							byte[] nb = new byte[pos];
							System.arraycopy(nameByte, 0, nb, 0, pos);
							name = new String(nb, "Unicode");
						} else {
								name = new String(nameByte, "Unicode");
						}
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
			case 0x16:
				// The payload is a 2-byte service UUID followed by data, so length 7 gives 6
				// payload bytes, skips 2 and keeps 4.
				byte[] serviceData = new byte[Math.max(length - 3, 0)];
				// The data follows the 16-bit service UUID.
				((Buffer) buffer).position(buffer.position() + length - 1 - serviceData.length);
				buffer.get(serviceData);
				data = serviceData;
				break;
			default:
				((Buffer) buffer).position(buffer.position()+length-1);
				break;
				
			}
		}
		// If several service-data structures appear, the last one wins; name stays null when none
		// is found.
		return new BleAdvertisedData(uuids, name, data);
	}
	
	public static ParsedAd parseParsedAd(byte[] advertisedData)
	{
		ParsedAd ad = new ParsedAd();
		ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
		while(buffer.remaining() > 2)
		{
			int length = buffer.get() & 0xFF;
			if(length == 0x00) break;
			
			byte type = buffer.get();
			// From here length is the payload size. Whatever a case leaves unread is skipped after
			// the switch, so unknown types need no case.
			length -= 1;
			if(length > buffer.remaining()) break;
			switch(type){
			case 0x01:
				if (length > 0) {
					ad.flags = buffer.get();
					length --;
				}
				break;
			case 0x02:
			case 0x03:
			// Solicitation UUID lists and incomplete lists are collected into the same list as
			// complete ones.
			case 0x14:
				while(length >= 2)
				{
					ad.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
					length -= 2;
				}
				break;
			case 0x04:
			case 0x05:
				while(length >= 4)
				{
					ad.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
					length -= 4;
				}
				break;
			case 0x06:
			case 0x07:
			case 0x15:
				while(length >= 16)
				{
					long lsb = buffer.getLong();
					long msb = buffer.getLong();
					ad.uuids.add(new UUID(msb, lsb));
					length -= 16;
				}
				break;
			case 0x08:	
			case 0x09:
				byte[] nameBytes = new byte[length];
				buffer.get(nameBytes, 0, length);
				// Zeroing length means nothing extra is skipped after the name bytes are read.
				length = 0;
				byte[] temp = new byte[nameBytes.length+2];
				temp[0] = (byte) 0xff;
				temp[1] = (byte) 0xfe;
				for(int i =2; i< temp.length; i++){
					temp[i] = nameBytes[i-2];
				}
				int pos = -1;
				int t_len = temp.length;
				if (t_len % 2 != 0) {
					t_len--;
				}
				if (t_len > 2) {
					for (int i = 0; i < t_len; i += 2) {
						if (temp[i] == 0x00 && temp[i + 1] == 0x00) {
							pos = i;
							break;
						}
					}
					if (pos != -1) {//名字包含结束符"0x00,0x00"
						byte[] nb = new byte[pos];
						System.arraycopy(temp, 0, nb, 0, pos);
						try {
							ad.localName = new String(nb, "Unicode");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							ad.localName = new String(temp, "Unicode");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case (byte) 0xFF:
				if (length >= 2) {
					// Only the first two payload bytes are kept, read little-endian and
					// sign-extended into the int. The rest of the manufacturer data is skipped
					// after the switch.
					ad.manufacturer = buffer.getShort();
					length -= 2;
				}
				break;
			}
			// E.g. a 32-bit list with 6 payload bytes reads one UUID and skips the other 2.
			if (length > 0) {
				((Buffer) buffer).position(buffer.position() + length);
			}
		}
		return ad;
	}
	
	   /**
	    * Takes the four hex characters at index 4 to 7 of a 128-bit UUID string and narrows them
	    * to a short; e.g. "0000180f-..." gives 0x180F.
	    */
	   private static short uuid128To16bit(String uuid128){
	    	String uuid16bitStr = "0x";
	    	uuid16bitStr+= uuid128.substring(4, 8);
	    	short uuid16bit = Integer.decode(uuid16bitStr).shortValue();

	    	return uuid16bit;
	    }
}
