/*
 * Application subclass that holds process-wide state. onCreate stores the application context, the
 * version string from resources and a device id from BookstandManager in static fields, then
 * initialises CoverManager. The static getters return null until onCreate has run. Four typefaces
 * are loaded from assets on first request and cached per instance, and one AppConfig built with
 * this application is shared through getHelper.
 */
package com.belritra.appclub;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import app.store.BookstandManager;
import app.store.CoverManager;
import com.bms.romanceg.R;

public class ApplicationClass extends Application {
	private static String versionName;
	private static String deviceId;
	
    public static String getVersionName() {
    	return versionName;
    }
    
    public static String getDeviceKey() {
    	return deviceId;
    }
    
    /**
     * Recomputes the device id and replaces the value stored by onCreate.
     */
    public static void initDeviceId(final Context context) {
    	deviceId = BookstandManager.getDeviceId(context);
    }
    
    public static Context getAppContext(){
    	return appContext;
    }

	private static Context appContext;

	private Typeface nanumGothic = null;
	private Typeface nanumGothicBold = null;
	private Typeface nanumMyeongjo = null;
	private Typeface nanumMyeongjoBold = null;
	

	public Typeface getNanumGothic(){
		// Each font getter loads its asset only while the cached field is null, so later calls
		// return the same Typeface.
		if (nanumGothic == null) nanumGothic = Typeface.createFromAsset(getAssets(), "font/NanumGothic.ttf");
		return nanumGothic;
	}
	public Typeface getNanumGothicBold(){
		if (nanumGothicBold == null) nanumGothicBold = Typeface.createFromAsset(getAssets(), "font/NanumGothicBold.ttf");
		return nanumGothicBold;
	}
	public Typeface getNanumMyeongjo(){
		if (nanumMyeongjo == null) nanumMyeongjo = Typeface.createFromAsset(getAssets(), "font/NanumMyeongjo.ttf");
		return nanumMyeongjo;
	}
	public Typeface getNanumMyeongjoBold(){
		if (nanumMyeongjoBold == null) nanumMyeongjoBold = Typeface.createFromAsset(getAssets(), "font/NanumMyeongjoBold.ttf");
		return nanumMyeongjoBold;
	}
	
	/**
	 * Created when the application object is constructed, before onCreate runs.
	 */
	AppConfig helper = new AppConfig(this);
	public AppConfig getHelper() {
		return helper;
	}
    @Override
    public void onCreate() {
            super.onCreate();
            appContext = getApplicationContext();
            versionName = getString(R.string.Version);
            deviceId = BookstandManager.getDeviceId(appContext);
            CoverManager.init(this);
    }
}
