/*
 * Keeps OkHttp cookies in memory and mirrors them into the "cookies" SharedPreferences file so
 * they survive restarts. The constructor reloads saved cookies, saveFromResponse writes new ones
 * to both places, and loadForRequest returns those matching a URL. The static auth methods read
 * and clear the "auth" entry, and loadForRequest drops the in-memory "auth" cookie once that entry
 * is gone, so a logout takes effect without rebuilding the jar.
 */
package com.solsalor.android.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements CookieJar {
	/**
	 * Keyed by cookie name only, so a new cookie replaces any older one with the same name
	 * whatever its domain or path.
	 */
	private final HashMap<String, Cookie> cookieStore = new HashMap<>();
	public Context context;
	
	public PersistentCookieJar(Context c) {
		context = c;
		restoreCookies();
	}
	
	/**
	 *
	 * @param context application context
	 * @return true if auth data is found in shared preferences
	 */
	public static boolean hasSavedAuth(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		return preferences.getString("auth", null) != null;
	}
	
	/**
	 * remove auth data from shared preferences
	 * @param context application context
	 */
	public static void clearSavedAuth(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Putting null removes the key, so hasSavedAuth then reports false.
		editor.putString("auth", null);
		
		editor.apply();
		
	}
	
	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		// Keeps memory in step with AuthHelper.logout, which only clears the stored copy.
		if (context != null && !hasSavedAuth(context)) {
			cookieStore.remove("auth");
		}
		List<Cookie> cookies = new ArrayList<>();
		for (Cookie cookie : cookieStore.values()) {
			if (cookie.matches(url)) {
				cookies.add(cookie);
			}
		}
		return cookies;
	}
	
	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			cookieStore.put(cookie.name(), cookie);
		}
		
		// Each cookie is stored under its name as its header text, which restoreCookies parses
		// back.
		persistCookies(cookies);
	}
	
	private void persistCookies(List<Cookie> cookies) {
		SharedPreferences preferences = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for (Cookie cookie : cookies) {
			editor.putString(cookie.name(), cookie.toString());
		}
		
		editor.apply();
		
	}
	
	public synchronized HashMap<String, Cookie> restoreCookies() {
		if (context != null) {
			SharedPreferences cookieStoreSP = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
			if (cookieStoreSP != null) {
				Map<String, ?> keys = cookieStoreSP.getAll();
				if (keys != null) {
					for (Map.Entry<String, ?> entry : keys.entrySet()) {
						if (entry != null) {
							if (entry.getValue() != null) {
								
								// Saved text is parsed against the API base URL, so restored
								// cookies without a Domain attribute become bound to that host;
								// unparseable entries are skipped.
								Cookie cookie = Cookie.parse(HttpUrl.parse(System.getProperty("solsalor.api", "https://api.service.example")), entry.getValue().toString());
								if (cookie != null) {
									cookieStore.put(cookie.name(), cookie);
								}
							}
						}
					}
				}
			}
		}
		return cookieStore;
	}
	
	/**
	 * Returns an empty string when no "session" cookie is held.
	 */
	public synchronized String getSessionToken() {
		Cookie sessionCookie = cookieStore.get("session");
		if (sessionCookie == null)
			return "";
		
		return sessionCookie.value();
	}
	
}
