/*
 * Reports whether the device has an active connection over Wi-Fi or mobile data, asking the
 * ConnectivityManager on every call. Each check stores its result in a field, and the check
 * returns that stored value when the lookup throws a NullPointerException.
 */
package com.belnovex.android;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkInfo {

	/**
	 * Holds the last Wi-Fi result, which is returned unchanged when a lookup throws.
	 */
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;
	private Context context;
	
	public NetworkInfo(Context context) {
		this.context = context;
	}
	
	private boolean isWifiConnected(){
		
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (cm.getActiveNetworkInfo() != null && 
		    		cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI && 
		    		cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
		    	wifiConnected = true;
		    }	else {
		    	wifiConnected = false;
		    }
		    
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	    
	    return wifiConnected;
	}

	private boolean isMobileConnected(){
		
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null && 
		    		cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE && 
		    		cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
		    	mobileConnected = true;
		    }
		    else {
		    	mobileConnected = false;
		    }
	    
		}catch(NullPointerException e){
			e.printStackTrace();
		}

	    return mobileConnected;
	}
	
	/**
	 * Wi-Fi is checked first, and when it is connected the || skips the mobile lookup, so
	 * mobileConnected keeps its older value.
	 */
	protected final boolean isNetworkConnected(){
		return (isWifiConnected() || isMobileConnected());
	}
}
