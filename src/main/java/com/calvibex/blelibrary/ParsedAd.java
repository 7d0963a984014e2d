/*
 * Result of BleUtil.parseParsedAd holding advertisement flags, service UUIDs, local name and
 * manufacturer id. isTargetUUID checks the UUIDs' lowercase text for "6688".
 */
package com.calvibex.blelibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParsedAd {
	public int flags;
    /**
     * Created up front so the parser can append to it directly.
     */
    public List<UUID> uuids = new ArrayList<UUID>();
    public String localName;
    public int manufacturer;
    
    
    public boolean isTargetUUID()
    {
    	int size = uuids.size();
    	UUID uuid = null;
    	
    	for(int i = 0; i<size; i++)
    	{
    		uuid = uuids.get(i);    		   		
    		if(uuid.toString().toLowerCase().contains("6688"))
    			return true;
    	}
    	return false;
    }
}
