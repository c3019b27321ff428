/*
 * Builds OkHttp requests against a base URL and runs them asynchronously, reporting each outcome
 * through an ApiCallback. The build methods create GET, PUT, POST and DELETE requests with JSON
 * bodies, or multipart bodies wrapped in ProgressRequestBody so upload progress can be reported.
 * execute stores the callback in a field, enqueues the request on the shared client from
 * ClientFactory, and routes the response through dispatchResult and notifyResult. handleTestMode
 * lets callers answer a callback with canned results while the static switch is on. Static helpers
 * parse JSON with lenient Gson and pick a MIME type for uploaded files.
 */
package com.solsalor.android.network;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.solsalor.android.network.ErrorMapper.ErrorType;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {
	/**
	 * Selects which canned result handleTestMode gives; it is shared by every ApiClient and only
	 * read while testModeEnabled is set.
	 */
	public static TestMode testMode = TestMode.TEST_SUCCEED;
	/**
	 * Global test switch, off by default: handleTestMode answers only while it is set.
	 */
	public static final AtomicBoolean testModeEnabled = new AtomicBoolean(false);
	
	public Context context;
	/**
	 * Holds the callback from the most recent execute call; results are delivered to whichever
	 * callback is stored when they arrive.
	 */
	private ApiCallback callback;
	public ErrorHandler errorHandler;
	public ErrorMapper errorMapper;
	
	/**
	 * On success notifyResult calls onSuccess and then onComplete; on failure it calls only
	 * onError, so onComplete does not follow an error.
	 */
	public interface ApiCallback {
		/**
		 * Called on a success in request.
		 *
		 * @param data response body, may be null
		 */
		void onSuccess(String data);
		
		/**
		 * called on request errors
		 *
		 * @param code badresponse http status code
		 */
		void onError(int code);
		
		/**
		 * called when a request succeeded
		 */
		void onComplete();
	}
	
	/**
	 * Wraps another body and passes through its length and type, counting the bytes written so the
	 * listener gets a percentage.
	 */
	public static class ProgressRequestBody extends RequestBody {
		protected RequestBody delegate;
		protected ProgressListener listener;
		protected CountingSink countingSink;
		
		/**
		 * Listener interface for progress
		 */
		public interface ProgressListener {
			void onProgress(int progress);
		}
		
		/**
		 * Counts bytes after they reach the wrapped sink, so the reported progress never runs
		 * ahead of what was written.
		 */
		protected final class CountingSink extends ForwardingSink {
			private long bytesWritten = 0;
			
			public CountingSink(Sink delegate) {
				super(delegate);
			}
			
			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				bytesWritten += byteCount;
				// Percentage is 100 * written / total; for example 512 of 2048 bytes gives 25. It
				// is reported once per write call, not once per byte.
				if (null != listener)
					listener.onProgress((int) ((100F * bytesWritten) / contentLength()));
			}
		}
		
		public ProgressRequestBody(RequestBody delegate,
		                           ProgressListener listener) {
			this.delegate = delegate;
			this.listener = listener;
		}
		
		/**
		 * Returns -1 when the wrapped body cannot report its length.
		 */
		@Override
		public long contentLength() {
			try {
				return delegate.contentLength();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		@Override
		public MediaType contentType() {
			return delegate.contentType();
		}
		
		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			// A new counting sink is made on each write, so a retried request starts its count
			// from zero.
			countingSink = new CountingSink(sink);
			BufferedSink bufferedSink = Okio.buffer(countingSink);
			delegate.writeTo(bufferedSink);
			// Flushes the buffer so the last bytes pass through CountingSink and the final
			// progress is reported.
			bufferedSink.flush();
			
		}
	}
	
	/**
	 * Read from the "solsalor.api" system property, falling back to a built-in default;
	 * PersistentCookieJar reads the same property when restoring cookies.
	 */
	private String baseUrl = System.getProperty("solsalor.api", "https://api.service.example");
	
	public ApiClient(Context context) {
		this.context = context;
		errorMapper = new ErrorMapper();
	}
	
	public void setErrorMap(HashMap<Integer, ErrorType> errorMap){
		errorMapper.setErrorCodes(errorMap);
	}
	
	public Request buildGetRequest(String path, Map<String, Object> params) {
		String queryString = (params != null) ? buildQueryString(path, params)
				: null;
		// A null query string means there were no params or every value was null, so the plain
		// base URL plus path is used.
		String url = (queryString == null) ? baseUrl + path : queryString;
		
		return new Request.Builder().url(url).get().build();
	}
	
	public Request buildPutRequest(String path, String requestJsonData) {
		if (requestJsonData == null)
			requestJsonData = "";
		
		return new Request.Builder().url(baseUrl + path)
				.put(RequestBody.create(ClientFactory.jsonMediaType,
						requestJsonData)).build();
	}
	
	/**
	 * @return the full url with query parameters, or null if no parameter has a value
	 */
	public String buildQueryString(String path, Map<String, Object> params) {
		// Stays null until the first non-null value, which decides whether the URL gets "?" or
		// "&".
		String query = null;
		
		// Entries follow the map's iteration order. Values are URI-encoded but keys are not; for
		// example path "/items" with {a=1, b=null, c="x y"} gives base + "/items?a=1&c=x%20y".
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getValue() == null)
				continue;
			
			if (query == null) {
				query = String.format("%s%s?%s=%s", baseUrl, path,
						entry.getKey(), Uri.encode(String.valueOf(entry.getValue())));
				continue;
			}
			
			query = String.format("%s&%s=%s", query, entry.getKey(),
					Uri.encode(String.valueOf(entry.getValue())));
		}
		
		return query;
	}
	
	public Request buildPostRequest(String path, String requestJsonData) {
		if (requestJsonData == null)
			requestJsonData = "";
		
		return new Request.Builder().url(baseUrl + path)
									.post(RequestBody.create(ClientFactory.jsonMediaType, requestJsonData))
									.build();
	}
	
	/**
	 * The multipart body is wrapped so the listener gets upload progress; the POST variant below
	 * does the same.
	 */
	public Request buildPutMultipartRequest(String path, JsonObject data, ArrayList<String> files, ProgressRequestBody.ProgressListener listener) {
		RequestBody multiPartFileRequest = buildMultipartBody(data, files);
		multiPartFileRequest = new ProgressRequestBody(multiPartFileRequest, listener);
		
		return new Request.Builder().url(baseUrl + path).put(multiPartFileRequest).build();
	}
	
	
	public Request buildPostMultipartRequest(String path, JsonObject data, ArrayList<String> files , ProgressRequestBody.ProgressListener listener ) {
		
		RequestBody multiPartFileRequest = buildMultipartBody(data, files);
		multiPartFileRequest = new ProgressRequestBody(multiPartFileRequest, listener);
		return new Request.Builder().url(baseUrl + path).post(multiPartFileRequest).build();
	}
	
	public void notifyResult(boolean success, int code, String data) {
		if (success) {
			callback.onSuccess(data);
			callback.onComplete();
		}
		else
			callback.onError(code);
	}

	/**
	 * JSON fields become plain form parts, and each file becomes a part named "file" with its file
	 * name and guessed MIME type.
	 */
	public RequestBody buildMultipartBody(JsonObject data, ArrayList<String> files) {
		
		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		
		if (data != null) {
			for (Map.Entry<String,JsonElement> entry : data.entrySet()) {
				// Missing and JSON null fields are skipped, so they are not sent.
				if (data.get(entry.getKey()) != null)
					if (!(data.get(entry.getKey()) instanceof JsonNull)) {
						String value = data.get(entry.getKey()).getAsString();
						multipartBuilder.addFormDataPart(entry.getKey(), value);
					}
			}
		}
		
		if (files != null && files.size() > 0) {
			for (String path : files) {
				File file = new File(path);
				multipartBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(getMimeType(file)), file));
			}
		}
		
		return multipartBuilder.build();
	}
	
	/**
	 * Parses with lenient Gson, so slightly malformed JSON such as unquoted names is accepted.
	 */
	public static <T> T fromJson(String json, Class<T> T) {
		GsonBuilder builder = new GsonBuilder();
		builder.setLenient();
		Gson gson = builder.create();

		return gson.fromJson(json, T);
	}

	public static <T> ArrayList<T> fromJsonList(String json, Class<T[]> T) {
		GsonBuilder builder = new GsonBuilder();
		builder.setLenient();
		Gson gson = builder.create();
		
		// An empty object "{}" is treated as an empty list; any other text must hold a JSON array
		// of T.
		if (json.equals("{}"))
			return new ArrayList<>();

		T[] groups = gson.fromJson(json, T);
		return new ArrayList<>(Arrays.asList(groups));
		
	}
	
	public Request buildDeleteRequest(String path, String requestJsonData) {
		if (requestJsonData == null)
			requestJsonData = "";
		
		return new Request.Builder().url(baseUrl + path)
				.delete(RequestBody.create(ClientFactory.jsonMediaType,
						requestJsonData)).build();
	}
	

	/**
	 * The call runs on OkHttp's worker thread, so the callback methods are invoked there, not on
	 * the caller's thread.
	 */
	public void execute(Request request,
			final ApiCallback callback) {
		this.callback = callback;
		OkHttpClient client = ClientFactory.getClient(context);
		
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Any I/O failure, such as no connection or a timeout, is reported as code 404.
				dispatchResult(false, 404, null);
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response.isSuccessful()) {
					// Reading the whole body as a string also closes the response.
					String responsePayload = response.body().string();
					dispatchResult(true, response.code(), responsePayload);
				} else {
					// The error body is not read, so the response is closed here to release the
					// connection.
					response.close();
					dispatchResult(false, response.code(), null);
				}
			}
		});
	}
	
	/**
	 * Results are dropped when the context or callback is null.
	 */
	public void dispatchResult(boolean success, int code, String output) {
		if(context != null && callback != null) {
			notifyResult(success, code, output);
		}
	}
	
	public enum TestMode {
		TEST_SUCCEED,
		TEST_ERROR,
		TEST_ERROR_BAD_PASSWORD,
		TEST_ERROR_GROUP_NEED_OWNER,
		TEST_ERROR_EMAIL_NOT_FOUND,
		TEST_ERROR_EMAIL_IN_USE,
		TEST_ERROR_NICK_IN_USE,
		TEST_ERROR_UNAUTHORIZED,
		TEST_ERROR_FOLDER_HAS_ITEMS,
		TEST_ERROR_NO_SPACE_AVAILABLE
	}
	
	/**
	 * Answers the callback according to the current test mode.
	 *
	 * @return true if the callback was answered without a request
	 */
	public boolean handleTestMode(Object data, ApiCallback callback) {
		// Returning false tells the caller to send the real request.
		if(!testModeEnabled.get()) {
			return false;
		}
		
		// Codes sent for errors: TEST_ERROR 400, bad password and unauthorized 422, the conflict
		// cases 409, email not found 404; with the default ErrorMapper, 422 maps to UNAUTHORIZED.
		switch (testMode) {
			case TEST_ERROR:
				callback.onError(HttpURLConnection.HTTP_BAD_REQUEST);
				return true;
				
			case TEST_ERROR_BAD_PASSWORD:
				callback.onError(422);
				return true;
				
			case TEST_ERROR_EMAIL_IN_USE:
			case TEST_ERROR_NICK_IN_USE:
			case TEST_ERROR_GROUP_NEED_OWNER:
			case TEST_ERROR_FOLDER_HAS_ITEMS:
			case TEST_ERROR_NO_SPACE_AVAILABLE:
				callback.onError(HttpURLConnection.HTTP_CONFLICT);
				return true;
				
			case TEST_ERROR_EMAIL_NOT_FOUND:
				callback.onError(HttpURLConnection.HTTP_NOT_FOUND);
				return true;
				
			case TEST_ERROR_UNAUTHORIZED:
				callback.onError(422);
				return true;
				
			// onComplete is called before onSuccess here, which is the reverse of notifyResult,
			// and onSuccess is skipped when data is null.
			case TEST_SUCCEED:
				callback.onComplete();
				if(data != null) {
					GsonBuilder builder = new GsonBuilder();
					builder.setLenient();
					callback.onSuccess(builder.create().toJson(data));
				}
				return true;
		}
		
		return false;
	}
	
	/**
	 *
	 * @param file
	 * @return A MIME type for the given file or 'image/*' if no mime type could be found.
	 */
	@NonNull
	public static String getMimeType(@NonNull File file) {
		
		String type = null;
		final String url = file.toString();
		// The extension is taken from the path text and lowercased before lookup, so "PHOTO.JPG"
		// and "photo.jpg" give the same type.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		
		if(type == null)
			type = "image/*"; // fallback type. You might set it to */*
		
		return type;
	}
	
	/**
	 * Receives an HTTP code together with the ErrorType that ErrorMapper gives for it.
	 */
	public interface ErrorHandler {
		public void handleError( int code , ErrorType errorType);
		public void dismissError();
	}
}
