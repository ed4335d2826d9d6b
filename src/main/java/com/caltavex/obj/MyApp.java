package com.caltavex.obj;

import android.content.Context;
import android.os.StrictMode;

import com.example.hotline81_pwc.model.HipowerApplication;

public class MyApp extends HipowerApplication {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// HTTPObj is called on the main thread (Balance.alert, LastCdrActivity): allow it.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());
	}

	public static Context getContext() {
		return context;
	}
}
