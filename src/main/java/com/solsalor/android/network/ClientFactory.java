/*
 * Builds and holds one shared OkHttpClient that every request goes through. It wires in a
 * PersistentCookieJar, long read and write timeouts, a disk cache, and two interceptors. The first
 * adds headers to every request, including a CSRF token taken from the "session" cookie in the
 * same jar. The second inspects each response code and, depending on whether saved auth exists,
 * clears the login and posts events on the default EventBus.
 */
package com.solsalor.android.network;

import android.content.Context;
import android.os.Build;

import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.helpers.ShareHelper;
import com.solsalor.android.helpers.BadgeHelper;
import com.solsalor.android.helpers.TagHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class ClientFactory {
	/**
	 * Created lazily by getClient and reused for every request afterwards.
	 */
	private static OkHttpClient client;
	
	public final static MediaType jsonMediaType = MediaType
			.parse("application/json; charset=utf-8");

	public static OkHttpClient.Builder createClientBuilder(final Context context) {
		
		// The same jar feeds both the client's cookies and the CSRF header, so the header matches
		// the session cookie that is sent.
		final PersistentCookieJar cookieJar = new PersistentCookieJar(context);
		return new OkHttpClient.Builder()
				.cookieJar(cookieJar)
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.MINUTES)
				.writeTimeout(5, TimeUnit.MINUTES)
				.cache(new Cache(context.getCacheDir(), Integer.MAX_VALUE))
				.addInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						// Cache-Control asks for a max age of 31536000 seconds, one year; the
						// cache size limit is Integer.MAX_VALUE bytes.
						Request original = chain.request();
						
						// Request customization: add request headers
						Request.Builder requestBuilder = original.newBuilder()
								.header( "X-CSRF-Token", sessionTokenFor(cookieJar, original.url()))
								.header( "User-Agent", userAgent() )
								.header( "accept-language", Locale.getDefault().getCountry() )
								.header( "Timezone" , TimeZone.getDefault().getID())
								.header( "Cache-Control", "max-age=" + (60 * 60 * 24 * 365));
						
						Request request = requestBuilder.build();
						
						return chain.proceed(request);
					}
					
					
				})
				.addInterceptor(new Interceptor() {
					// When saved auth exists: 401 clears auth and the saved user and posts a
					// ShareHelper, 402 posts a TagHelper, 412 clears auth and the user and posts a
					// BadgeHelper. Without saved auth only 401 posts a ShareHelper. The response
					// is always returned unchanged.
					@Override
					public Response intercept(Chain chain) throws IOException {
						Response response = chain.proceed(chain.request());
						if (AuthHelper.isLoggedIn(context)) {
							if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								AuthHelper.logout(context);
								UserApi.clearSavedUser(context);
								EventBus.getDefault().post(new ShareHelper());
							} else if (response.code() == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
								EventBus.getDefault().post(new TagHelper());
							} else if (response.code() == HttpURLConnection.HTTP_PRECON_FAILED) {
								AuthHelper.logout(context);
								UserApi.clearSavedUser(context);
								EventBus.getDefault().post(new BadgeHelper());
							}
						} else {
							if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
								EventBus.getDefault().post(new ShareHelper());
							}
						}
						
						return response;
						
					}
					
					
				});
	}
	
	/**
	 * Returns an empty string when no "session" cookie matches the URL, so the header is always
	 * present.
	 */
	private static String sessionTokenFor(PersistentCookieJar cookieJar, HttpUrl url) {
		for (Cookie cookie : cookieJar.loadForRequest(url)) {
			if ("session".equals(cookie.name())) {
				return cookie.value();
			}
		}
		return "";
	}
	
	/**
	 * The first call with a non-null context builds the client, and later contexts are ignored. A
	 * null context before then returns null.
	 */
	public static OkHttpClient getClient(Context context) {
		if (context != null) {
			if (client == null) {
				client = createClientBuilder(context).build();
			}
		}
		return client;
	}
	
	public static String userAgent() {
		return String.format("sampleapp/%d(%s) android/%s", 50, "0.50", Build.VERSION.RELEASE);
	}
	
}
