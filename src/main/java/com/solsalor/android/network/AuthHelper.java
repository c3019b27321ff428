package com.solsalor.android.network;

import android.content.Context;

public class AuthHelper {
	/**
	 *
	 * @param context application context
	 * @return true is auth data is found in shared preferences
	 */
	public static boolean isLoggedIn(Context context){
		return PersistentCookieJar.hasSavedAuth(context);
	}
	
	/**
	 * remove auth data from shared preferences
	 * @param context application context
	 */
	public static void logout(Context context){
		PersistentCookieJar.clearSavedAuth(context);
	}
}
