/*
 * Hosts a remote 3D model viewer and editor page in a WebView and drives it from Java. The load
 * methods first copy the session and auth cookies into the WebView cookie store, then open an STL
 * viewer, STL editor or G-code viewer page on SERVER_HOST. The action methods build a JavaScript
 * call on the page's stlMethods, gcodeMethods or loader object and send it through runScript. The
 * page answers through JsBridge, registered as window.Android, which forwards load, processing,
 * message and file events to a single ViewerListener. Downloads started by the page become a
 * script that reads the blob URL and returns its base64 content to the bridge, which writes it to
 * a cache file.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.os.StatFs;
import android.util.AttributeSet;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.solsalor.android.model.Media;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.PersistentCookieJar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import okhttp3.Cookie;

public class ObjectViewer extends WebView {

    /**
     * Taken from the "solsalor.viewer" system property when set, otherwise the built-in default;
     * it is the base of every page URL and the URL the copied cookies are stored against.
     */
    private final String SERVER_HOST = System.getProperty("solsalor.viewer", "https://apiv2.viewer.example");
    private Context context;
    private RequestListener requestListener;
    /**
     * Created and registered in init, which every constructor calls; setListener and the script
     * result callbacks reach the ViewerListener through it.
     */
    public JsBridge bridge;

    /**
     * Builds a 10-character string by picking each character at random from the 36 digits and
     * lowercase letters.
     */
    private String getRandomCacheValue() {
        Random r = new Random();
        int len = 10;
        StringBuilder builder = new StringBuilder(10);
        for (int i = 0; i < len; i++) {
            char c = "0123456789qwertyuiopasdfghjklzxcvbnm".charAt(r.nextInt("0123456789qwertyuiopasdfghjklzxcvbnm".length()));
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * printer must be non-null because both branches read printer.id, while model is optional; for
     * example model id 42 and printer id 7 give SERVER_HOST +
     * "/viewer/stl/editor?id=42&printer_id=7".
     */
    public void loadEditor(Media model, Printer2 printer){
        // Cookies are set before loadUrl so that the page request already carries them.
        applyCookies();
        if (model!=null&&model.id!=null){
            loadUrl(String.format("%s%s?id=%s&printer_id=%s", SERVER_HOST, "/viewer/stl/editor", model.id, printer.id));
        }
        else {
            loadUrl(String.format("%s%s?printer_id=%s", SERVER_HOST, "/viewer/stl/editor", printer.id));
        }
    }

    public void moveZ(float delta){
        runScript(String.format("stlMethods.moveZ(%s);", formatFloat(delta)), null);
    }

    /**
     * "%f" formats with the default locale and six decimals, so a decimal-comma locale turns 1.5f
     * into "1,500000"; replacing the comma gives "1.500000", which JavaScript can parse.
     */
    public String formatFloat(float f){
        return String.format("%f", f).replace(",", ".");
    }

    /**
     * Reads the saved OkHttp cookies and copies only the ones keyed "session" or "auth" into the
     * WebView's CookieManager, so the page's own requests are authenticated.
     */
    public void applyCookies(){
        PersistentCookieJar cookieJar = new PersistentCookieJar(context);
        HashMap<String, Cookie> cookies = cookieJar.restoreCookies();
        if(cookies != null) {
            Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Cookie> pair = it.next();
                // Each cookie is written in its Cookie.toString() header form against SERVER_HOST,
                // not against the cookie's own domain.
                if (pair.getKey().toString().equals("session")||pair.getKey().toString().equals("auth")) {
                    CookieManager.getInstance().setCookie(SERVER_HOST, pair.getValue().toString());
                }
                // Every entry is removed from the restored map, whether or not it was copied;
                // removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
            }
        }
    }

    public void rotateY(float degrees){
        runScript(String.format("stlMethods.rotateY(%s);", formatFloat(degrees)), null);
    }

    public void rotateZ(float degrees){
        runScript(String.format("stlMethods.rotateZ(%s);", formatFloat(degrees)), null);
    }

    public void getCenter(){
        // evaluateJavascript hands the callback the script's result as JSON text, which is parsed
        // here into the centre and size on each axis.
        runScript(String.format("stlMethods.getCenter();"), new ValueCallback<String>() { @Override public void onReceiveValue(String s) {
            // A missing bridge or a missing result means there is nothing to report.
            if (bridge==null||s==null) return;
            try{
                JsonObject result = new Gson().fromJson(s, JsonObject.class);
                float x_center = result.get("x_center").getAsFloat();
                float y_center = result.get("y_center").getAsFloat();
                float z_center = result.get("z_center").getAsFloat();
                float x_dim = result.get("x_dim").getAsFloat();
                float y_dim = result.get("y_dim").getAsFloat();
                float z_dim = result.get("z_dim").getAsFloat();
                // A result that is not an object, a missing key or an unset listener throws inside
                // the try and is dropped without any callback.
                bridge.listener.onCenterUpdated(x_center, y_center, z_center, x_dim, y_dim, z_dim);
            } catch (Exception ignored){}

        }});
    }

    public void scale(float factor){
        runScript(String.format("stlMethods.scale(%s);", formatFloat(factor)), null);
    }

    public void scaleX(float factor){
        runScript(String.format("stlMethods.scaleX(%s);", formatFloat(factor)), null);
    }

    public void scaleY(float factor){
        runScript(String.format("stlMethods.scaleY(%s);", formatFloat(factor)), null);
    }

    public void scaleZ(float factor){
        runScript(String.format("stlMethods.scaleZ(%s);", formatFloat(factor)), null);
    }

    /**
     * Instead of the base WebView pause, asks the page to stop its render loop; onResume restarts
     * it with resumeAnimation().
     */
    @Override
    public void onPause() {
        runScript("pauseAnimation()", null);
    }

    @Override
    public void onResume() {
        runScript("resumeAnimation()", null);
    }

    /**
     * Hook that observes traffic: onScriptRun receives each script passed to runScript and
     * onUrlRequested receives each URL seen by shouldInterceptRequest.
     */
    public interface RequestListener{
        void onScriptRun(String script);
        void onUrlRequested(String url);
    }

    public void setJavascriptTestListener(RequestListener listener){
        this.requestListener = listener;
    }

    public static class JsBridge{

        private Context context;
        private ViewerListener listener;

        JsBridge(Context context){
            this.context = context;
        }

        /**
         * Called by the script from blobDownloadScript with the blob read as a data URL.
         */
        @JavascriptInterface
        public void getBase64FromBlobData(String base64Data) throws IOException  {
            saveBlobToFile(base64Data);
        }

        /**
         * This method and the bridge methods after it pass the page event straight to the
         * listener, and do nothing while none is set.
         */
        @JavascriptInterface
        public void loadComplete(){
            if (this.listener!=null) this.listener.onLoadComplete();
        }

        @JavascriptInterface
        public void loadError(){
            if (this.listener!=null) this.listener.onLoadError();
        }

        @JavascriptInterface
        public void loadProgress(int progress){
            if (this.listener!=null) this.listener.onLoadProgress(progress);
        }

        /**
         * The value forwarded here is a count of models, passed on as onModelsCount.
         */
        @JavascriptInterface
        public void modelsCount(int progress){
            if (this.listener!=null) this.listener.onModelsCount(progress);
        }

        @JavascriptInterface
        public void msgError(String msg){
            if (this.listener!=null) this.listener.onMsgError(msg);
        }

        @JavascriptInterface
        public void msgLoading(String msg){
            if (this.listener!=null) this.listener.onMsgLoading(msg);
        }

        @JavascriptInterface
        public void msgSucceed(String msg){
            if (this.listener!=null) this.listener.onMsgSucceed(msg);
        }

        @JavascriptInterface
        public void objectsSelected(int count){
            if (this.listener!=null) this.listener.onObjectsSelected(count);
        }

        @JavascriptInterface
        public void processComplete(){
            if (this.listener!=null) this.listener.onProcessComplete();
        }

        @JavascriptInterface
        public void processError(){
            if (this.listener!=null) this.listener.onProcessError();
        }

        @JavascriptInterface
        public void processProgress(int progress){
            if (this.listener!=null) this.listener.onProcessProgress(progress);
        }

        @JavascriptInterface
        public void webReady(){
            if (this.listener!=null) this.listener.onWebReady();
        }

        public void setListener(ViewerListener listener){
            this.listener = listener;
        }

        /**
         * Decodes the data URL into bytes, checks them against the free space in the cache
         * directory, and either writes them to a new temp file and reports its path or deletes
         * that file and reports onFileTooLarge.
         */
        private void saveBlobToFile(String base64Data) throws IOException {

            StatFs stat = new StatFs(context.getCacheDir().getPath());
            // Casting the block size to long before multiplying keeps the product of two ints from
            // overflowing when there are many free blocks.
            long totalSize = (long)stat.getBlockSize() * stat.getAvailableBlocks();
            long totalSizeMb = totalSize/(1024*1024);

            // The file is created before the size is known, which is why the too-large branch
            // deletes it again.
            File f = File.createTempFile("stl_editor_tmp", ".stl", context.getCacheDir());
            // The FileReader result starts with a data URL header; only this octet-stream prefix
            // is stripped before decoding.
            base64Data = base64Data.replaceFirst("^data:application/octet-stream;base64,", "");
            byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
            // Both sizes are whole mebibytes after integer division, so a 2.5 MiB file counts as 2
            // and anything under 1 MiB counts as 0.
            long sizeMb = fileBytes.length/(1024*1024);

            if (sizeMb > totalSizeMb) {
                f.delete();
                if (this.listener!=null) this.listener.onFileTooLarge();
                return;
            }

            // Passing false truncates the file, and the finally block closes the stream even when
            // the write fails.
            FileOutputStream fos = new FileOutputStream(f, false);
            try {
                fos.write(fileBytes);
                fos.flush();
            } finally {
                fos.close();
            }

            if (this.listener!=null) this.listener.onFileSaved(f.getPath());

        }

        public static String blobDownloadScript(String blobUrl){
            // Only blob: URLs get the download script, which fetches the blob with XHR, reads it
            // as a data URL and calls Android.getBase64FromBlobData; any other URL only gets a
            // console log line, which the chrome client in init swallows.
            return blobUrl.startsWith("blob") ?

                    "javascript: var xhr = new XMLHttpRequest();" +
                            String.format("xhr.open('GET', %s, true);", jsStringLiteral(blobUrl)) +
                            "xhr.setRequestHeader('Content-type','application/octet-stream');" +
                            "xhr.responseType = 'blob';" +
                            "xhr.onload = function(e) {" +
                            "    if (this.status == 200) {" +
                            "        var blobPdf = this.response;" +
                            "        var reader = new FileReader();" +
                            "        reader.readAsDataURL(blobPdf);" +
                            "        reader.onloadend = function() {" +
                            "            base64data = reader.result;" +
                            "            Android.getBase64FromBlobData(base64data);" +
                            "        }" +
                            "    }" +
                            "};" +
                            "xhr.send();"

                    : "javascript: console.log('It is not a Blob URL');";
        }

        private static String jsStringLiteral(String value) {
            return new Gson().toJson(value).replace("%", "\\u0025");
        }

    }

    /**
     * Every constructor ends in init, so the bridge and clients are set up however the view is
     * created.
     */
    public ObjectViewer(Context context) {
        super(context);
        init(context);
    }

    public ObjectViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ObjectViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Receives everything the page reports through JsBridge, plus the file results of
     * saveBlobToFile and the parsed results of getCenter and computeMaxMovements.
     */
    public interface ViewerListener {
        void onLoadComplete();
        void onProcessComplete();
        void onProcessError();
        void onProcessProgress(int percent);
        void onLoadError();
        void onLoadProgress(int percent);
        void onWebReady();
        void onModelsCount(int count);
        void onObjectsSelected(int count);
        void onMsgLoading(String msg);
        void onMsgSucceed(String msg);
        void onMsgError(String msg);
        void onFileSaved(String path);
        void onFileTooLarge();
        void onCenterUpdated(float x_center, float y_center, float z_center, float x_dim, float y_dim, float z_dim);
        void onMaxMovementsUpdated(float x_min, float y_min, float z_min, float x_max, float y_max, float z_max);
    }

    /**
     * The listener lives on the bridge rather than on the view; calls are ignored while no bridge
     * exists.
     */
    public void setListener(ViewerListener listener) {
        if (this.bridge!=null) this.bridge.setListener(listener);
    }

    /**
     * Sets up history, caching, clients, JavaScript and the bridge; the bridge object is created
     * and added after JavaScript is enabled.
     */
    public void init(Context context){

        this.context = context;

            clearHistory();

            getSettings().setAppCacheEnabled(true);

            // Returning true marks every console message as handled, so none of them is written to
            // the log.
            setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    return true;
                }

            });

            // Turns failed page loads into bridge.loadError(), and therefore onLoadError, and
            // serves favicon requests locally.
            setWebViewClient(new WebViewClient(){

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // A failing favicon request is ignored, so a site without an icon does not
                    // show as a failed load.
                    if (request.getUrl().getPath().endsWith("/favicon.ico")) return;
                    if (bridge!=null) {
                        error.toString();
                        bridge.loadError();
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (request.getUrl().getPath().endsWith("/favicon.ico")) return;
                    if (bridge!=null) bridge.loadError();
                }

                @Nullable
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                    // This callback runs on a WebView worker thread, so the request listener is
                    // called there.
                    if (requestListener!=null) requestListener.onUrlRequested(request.getUrl().toString());

                    // Favicon requests from sub-frames get an empty PNG response with no body
                    // instead of going to the network.
                    if (!request.isForMainFrame() &&
                            request.getUrl().getPath().endsWith("/favicon.ico"))
                    {
                        try {
                            return new WebResourceResponse("image/png", null, null);
                        } catch (Exception e){
                            e.printStackTrace();
                            return null;
                        }
                    }
                    // Returning null lets the WebView load every other request as usual.
                    return null;
                }


            });
            setLayerType(LAYER_TYPE_HARDWARE, null);
            getSettings().setJavaScriptEnabled(true);

            bridge = new JsBridge(context);
            // The name "Android" must match the object the injected scripts call.
            addJavascriptInterface(bridge, "Android");
            // Any download the page starts is replaced by the blob script; the page's data then
            // returns through the bridge instead of the system download manager.
            setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
                loadUrl(JsBridge.blobDownloadScript(url));
            });

    }

    /**
     * A null argument sends nothing; otherwise the base64 string is placed inside a single-quoted
     * JavaScript string for the loader.
     */
    public void loadModel(String base64){
        if (base64==null) return;
        runScript(String.format("plabricLoader.loadModelSTL(\'%s\');", base64), null);
    }

    public void exportModel(){
        runScript(String.format("stlMethods.export();"), null);
    }

    public void deleteModel(){
        runScript(String.format("stlMethods.delete();"), null);
    }

    public void rotateX(float degrees){
        runScript(String.format("stlMethods.rotateX(%s);", formatFloat(degrees)), null);
    }

    public void loadStl(Media model){
        applyCookies();
        if (model!=null&&model.id!=null){
            loadUrl(String.format("%s%s?id=%s", SERVER_HOST, "/viewer/stl", model.id));
        }
        else {
            loadUrl(String.format("%s%s?", SERVER_HOST, "/viewer/stl"));
        }
    }

    public void showLayers(int from, int to){
        // Both bounds are sent as integers; what range they cover is up to the page.
        runScript(String.format("gcodeMethods.showLayers(%d, %d);", from, to), null);
    }

    public void moveY(float delta){
        runScript(String.format("stlMethods.moveY(%s);", formatFloat(delta)), null);
    }

    public void computeMaxMovements(){
        // Same pattern as getCenter: the JSON result is read as the minimum and maximum position
        // on each axis, and any failure is dropped.
        runScript(String.format("stlMethods.computeMaxMovements();"), new ValueCallback<String>() { @Override public void onReceiveValue(String s) {
            if (bridge==null||s==null) return;
            try{
                JsonObject result = new Gson().fromJson(s, JsonObject.class);
                float x_max = result.get("x_max").getAsFloat();
                float y_max = result.get("y_max").getAsFloat();
                float z_max = result.get("z_max").getAsFloat();
                float x_min = result.get("x_min").getAsFloat();
                float y_min = result.get("y_min").getAsFloat();
                float z_min = result.get("z_min").getAsFloat();
                // The listener takes all three minimums first and then the maximums, unlike the
                // order the keys are read above.
                bridge.listener.onMaxMovementsUpdated(x_min, y_min, z_min, x_max, y_max, z_max);
            } catch (Exception ignored){}

        }});
    }

    /**
     * model must be non-null because model.id is always read; the printer_id parameter is added
     * only when a printer is given.
     */
    public void loadGcode(Media model, Printer2 printer){
        applyCookies();
        String url = String.format("%s%s?id=%s", SERVER_HOST, "/viewer/gcode", model.id);
        if (printer != null) {
            url = String.format("%s&printer_id=%s", url, printer.id);
        }
        loadUrl(url);
    }

    public void showOptimized(boolean show){
        // The flag is sent as the number 1 or 0, not as a JavaScript boolean.
        runScript(String.format("gcodeMethods.showOptimized(%d);", show ? 1 : 0), null);
    }

    public void hideLayers(int from, int to){
        runScript(String.format("gcodeMethods.hideLayers(%d, %d);", from, to), null);
    }

    public void moveX(float x){
        runScript(String.format("stlMethods.moveX(%s);", formatFloat(x)), null);
    }

    public void duplicate(int count){
        // The int count is written in decimal by %s.
        runScript(String.format("stlMethods.duplicate(%s);", count), null);
    }

    public void centerAndArrange(){
        runScript(String.format("stlMethods.centerAndArrange();"), null);
    }

    /**
     * Reports the script to the request listener first, then evaluates it with a trailing
     * semicolon; valueCallback, when given, receives the result as JSON text.
     */
    public void runScript(String s, ValueCallback valueCallback){
        if(requestListener!=null)	requestListener.onScriptRun(s);
        evaluateJavascript(String.format("%s;", s), valueCallback);
    }

}
