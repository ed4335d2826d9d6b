/*
 * Holds process-wide session state in static fields. The getters derive the auth code and user
 * number from appMemberInfo alone and return "" while it is null; they never read the authCode and
 * userNo fields.
 */
package com.example.hotline81_pwc.model;

import android.app.Application;

import com.example.hotline81_pwc.model.persistence.pojo.MemberInfo;
import com.example.hotline81_pwc.model.persistence.pojo.User;

public class HipowerApplication extends Application {
	public static String authCode = "";
	public static String userNo = "";
	public static MemberInfo appMemberInfo;
	public static User user;
	public static String IMG_SERVER = "http://203.0.113.2:8080";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static String getAuthCode() {
		return appMemberInfo == null ? "" : appMemberInfo.getAuthCode();
	}

	public static String getUserNo() {
		return appMemberInfo == null ? "" : String.valueOf(appMemberInfo
				.getUserNo());
	}

	public static void setUserNo() {
	}

	public static void setAuthCode() {
	}
}
