/*
 * Produces a device identifier that persists across calls, caching it in a private preferences
 * file of the Unity activity. GetUUID reuses a stored non-empty id. Otherwise it tries the
 * telephony device id, then Settings.Secure.ANDROID_ID, then the Wi-Fi MAC address, then a random
 * UUID, moving on only when the previous result is null or empty. Every call writes the chosen id
 * back and logs it.
 */
package com.caltatro.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class DeviceInfo {
	/**
	 * The file and key under which the id is cached; changing either makes existing installs lose
	 * their stored id.
	 */
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	
	public static String GetUUID(){
	    SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	    String id = prefs.getString(PREFS_DEVICE_ID, null);
	    
	    String new_id = id;

	    if(id == null || id.equals("")) //we don't have an old unique id
	    {
	    	// On API 23 and above, the telephony id is read only when READ_PHONE_STATE has been
	    	// granted at runtime; without it, new_id stays null and the chain falls through to
	    	// ANDROID_ID.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
	    	{
		    if (UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission( Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED) {
 		        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
	            new_id = telephonyManager.getDeviceId();
		    }
	    	}

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
		{
 		    TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    		    new_id = telephonyManager.getDeviceId();
		}
	    }

	    if(new_id == null || new_id.equals(""))
	    {
	    	 new_id = Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Secure.ANDROID_ID);
	    }

	    //fall back to the Wi-Fi MAC address when there is no usable android_id
	    if(new_id == null || new_id.equals("") || new_id.equals("9774d56d682e549c")) 
	    {
	    	WifiManager manager = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
	    	WifiInfo wInfo = manager.getConnectionInfo();
	    	new_id = wInfo.getMacAddress();
	    } 
	    
	    //fall back to generating a new random id
	    if (new_id == null || new_id.equals("")) 
	    {
	    	// This random UUID is the last resort, so from here on the result is never null or
	    	// empty; it stays stable only because of the write that follows.
	    	new_id = UUID.randomUUID().toString();
	    }
	    
	    //save so we don't have to check next time
	    prefs.edit().putString(PREFS_DEVICE_ID, new_id).commit();
	    
	    Log.i("DeviceId", new_id);
	    return new_id;
}
}
