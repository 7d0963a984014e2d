/*
 * Holds the service UUIDs, device name and service data that BleUtil.parseAdertisedData takes from
 * a BLE advertisement. isTargetUUID checks whether any UUID's lowercase text contains "55aa".
 */
package com.calvibex.blelibrary;

import java.util.List;
import java.util.UUID;

public class BleAdvertisedData {
    private List<UUID> mUuids;
    private String mName;
    private byte[] mData;

    public BleAdvertisedData(List<UUID> uuids, String name){
    	this(uuids, name, null);
    }
    
    public BleAdvertisedData(List<UUID> uuids, String name, byte[] data){
        mUuids = uuids;
        mName = name;
        mData = data;
    }

    public List<UUID> getUuids(){
        return mUuids;
    }

    public String getName(){
        return mName;
    }
    
    public byte[] getServiceData()
    {
    	return mData;
    }
    
    /**
     * Returns false when the list is empty or no UUID string contains the substring.
     */
    public boolean isTargetUUID()
    {
    	int size = mUuids.size();
    	UUID uuid = null;
    	
    	for(int i = 0; i<size; i++)
    	{
    		uuid = mUuids.get(i);    		   		
    		if(uuid.toString().toLowerCase().contains("55aa"))
    			return true;
    	}
    	return false;
    }
}
