/*
 * Provides one UUID per installation, kept in the "device_id.xml" preferences so it survives
 * restarts, plus static helpers that read and screen hardware identifiers. The first constructor
 * call loads the stored id, or generates a random one and writes it back. The value lives in
 * static fields, so every instance and later call sees the same id. getUUID separately derives a
 * deterministic name-based UUID from any string.
 */
package com.dradavex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUuidFactory {
	
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    protected static final String PREFS_DEVICE_ID_TYPE = "device_id_type";
    
    protected static final String APP_TAG = "BBBID";

    protected static final String TYPE_ANDROID_ID = "android";
    protected static final String TYPE_MAC_ID = "mac";
    protected static final String TYPE_DEVICE_ID = "device";
    protected static final String TYPE_RANDOM_ID = "random";
    protected static final String TYPE_UNKNOWN_ID = "unknown";
    
    /*
     * Hardware-derived identifier sources; all of them are disabled.
     */    
    protected static final boolean ANDROID_ID_ENABLED = false;
    protected static final boolean MAC_ADDRESS_ENABLED = false;
    protected static final boolean DEVICE_ID_ENABLED = false;
    
    /**
     * Shared by all instances; set once under the class lock and null until the first constructor
     * runs.
     */
    protected static UUID uuid;
    /**
     * Stays "unknown" when a stored id exists without a stored type.
     */
    protected static String uuidType = TYPE_UNKNOWN_ID;

    public DeviceUuidFactory(Context context) {
        // The outer test skips locking once the id is set; the inner test stops two threads from
        // both generating and saving different ids.
        if (uuid == null)
        {
            synchronized (DeviceUuidFactory.class)
            {
                if (uuid == null)
                {
                    final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    final String id = prefs.getString(PREFS_DEVICE_ID, null);
                    final String idType = prefs.getString(PREFS_DEVICE_ID_TYPE, null);
                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                        if (idType != null) {
                        	uuidType = idType;
                        }

                    } else {
                        // Use a randomly generated UUID
                        generateUUID(context);
                        
                        // Write the value out to the prefs file
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                        // Saving the type lets later loads report "random" rather than "unknown".
                        prefs.edit().putString(PREFS_DEVICE_ID_TYPE, uuidType).commit();

                    }                    
                }
            }         
            
        }        
    }
    
    /**
     * Overridable hook that must set both uuid and uuidType, because the constructor saves both
     * right after calling it.
     */
    protected void generateUUID(Context context) 
    {    	
    	uuidType = TYPE_RANDOM_ID;    	
    	uuid = UUID.randomUUID();    	
    }
    
    public UUID getDeviceUuid() {
        return uuid;
    }    
    
    public String getDeviceUuidType() {
        return uuidType;
    }    

    public static UUID getUUID(String seed){
        try
        {
            // The same seed always yields the same version-3 UUID built from its UTF-8 bytes; a
            // null seed throws NullPointerException.
            return UUID.nameUUIDFromBytes(seed.getBytes("utf8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }    
    
    /**
	 * This checks if the returned string is valid or a blacklisted return type.
	 */
    public static String getValidAndroidId(final Context context)
    {
        // Returns null for three rejected values or any id shorter than 15 characters; a null from
        // the system stays null.
        String androidId = getAndroidId(context);
		if (androidId != null) {
			if (androidId.equalsIgnoreCase("9774d56d682e549c"))
				return null;
			if (androidId.equalsIgnoreCase("fcfeb9556af27069"))
				return null;
			if (androidId.equalsIgnoreCase("f7a20f488400c371"))
				return null;
			if (androidId.length() < 15)
				return null;
		}        
		return androidId;  
    }
    
    /**
	 * This checks if the returned string is valid or a blacklisted return type.
	 */
    public static String getValidIMEI(final Context context)
    {    	    	
		// Rejects a fixed set of values, including an all-zero string, and any empty string; null
		// passes through.
		String imei = getIMEI(context);
		if (imei != null) {
			if (imei.equalsIgnoreCase("9774d56d682e549c"))
				return null;
			if (imei.equalsIgnoreCase("fcfeb9556af27069"))
				return null;
			if (imei.equalsIgnoreCase("f7a20f488400c371"))
				return null;
			if (imei.equalsIgnoreCase("012345678912345"))
				return null;
			if (imei.equalsIgnoreCase("012345678901237"))
				return null;
			if (imei.equalsIgnoreCase("000000000000000"))
				return null;
			if (imei.length() < 1)
				return null;
		}  
		
		return imei;    	
    }    
    
    /**
	 * This checks if the returned string is valid or a blacklisted return type.
	 */
    public static String getValidMacAddress(final Context context)
    {
        // Accepts only 17-character addresses, the length of six two-digit groups joined by
        // colons, and rejects the all-zero address.
        String macAddress = getMacAddress(context);
		if (macAddress != null) {
			if (macAddress.equals("00:00:00:00:00:00"))
				return null;
			if (macAddress.length() != 17)
				return null;
		}   
		return macAddress;
    }    
    
    public static String getAndroidId(final Context context)
    {
    	return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    }    
    
    public static String getIMEI(final Context context)
    {
        return null;
    }
    
    public static String getMacAddress(final Context context)
    {
    	return null;
    }      
    
    
}
