/*
 * Requests share and invite links from the backend and resolves a shared link back to the item it
 * points to. Each public method stores its callback in the inherited errorHandler field and passes
 * this object to execute, so the response handlers below act on whichever callback the latest call
 * stored. onSuccess branches on that callback's type: a ShareLinkCallback receives the body parsed
 * as a single JSON string, while a ShareLinkTypeCallback receives the id and LinkType read into a
 * ShareLinkItem.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.actions.DeepLinkHandler.LinkType;
import com.solsalor.android.actions.DeepLinkHandler.ShareFormat;
import com.solsalor.android.network.ApiClient;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShareLinkRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface ShareLinkCallback extends ErrorHandler {
        void onLinkReceived(String link);
    }

    public interface ShareLinkTypeCallback extends ErrorHandler {
        void onShared(String id, LinkType type);
    }

    public ShareLinkRequest(Context context) {
        super(context);
    }

    public void shareTarget(@NonNull final String id, final LinkType type, final ShareLinkCallback callback) {
        errorHandler = callback;
        HashMap<String, Object> params = new HashMap<>();
        params.put("target_id", id);
        // serialized enum value without the surrounding quotes
        params.put("target_type", new Gson().toJsonTree(type).toString().replace("\"", ""));
        // handleTestMode is given the string "link"; when it returns true no request is sent.
        if (handleTestMode("link", this)) {
            return;
        }
        execute(buildGetRequest("/share/link", params), this);
    }

    public void getSharedItem(final String link, final ShareLinkTypeCallback callback) {
        errorHandler = callback;
        HashMap<String, Object> params = new HashMap<>();
        params.put("link", link);
        execute(buildGetRequest("/share/link/item", params), this);
    }

    public void createInviteLink(final ShareLinkCallback callback) {
        errorHandler = callback;
        if (handleTestMode("link", this)) {
            return;
        }
        // The cast fixes which buildGetRequest overload the null argument binds to, so the invite
        // request carries no query parameters.
        execute(buildGetRequest("/invite/user/link", (Map<String, Object>) null), this);
    }

    public void sendLink(@NonNull final String id, final ShareFormat format, final ShareLinkCallback callback) {
        errorHandler = callback;
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        if (handleTestMode("link", this)) {
            return;
        }
        // A null format makes this switch throw NullPointerException, and a value matching none of
        // the five cases sends nothing, so the callback is never invoked.
        switch (format) {
            case STL:
                execute(buildGetRequest("/stl/send/link/", params), this);
                break;
            case GCODE:
                execute(buildGetRequest("/gcode/send/link/", params), this);
                break;
            case MEDIA:
                execute(buildGetRequest("/media/send/link/", params), this);
                break;
            case PRINTABLE_ITEM:
                execute(buildGetRequest("/printable_item/send/link/", params), this);
                break;
            case PRINT_PROFILE:
                execute(buildGetRequest("/print_profile/send/link/", params), this);
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        errorHandler.handleError(errorCode, errorMapper.getErrorType(errorCode));
    }

    @Override
    public void onSuccess(String json) {
        if (errorHandler instanceof ShareLinkCallback) {
            // The body is expected to be a JSON string literal, which Gson unwraps into the plain
            // link text.
            String link = fromJson(json, String.class);
            ((ShareLinkCallback) errorHandler).onLinkReceived(link);
        } else if (errorHandler instanceof ShareLinkTypeCallback) {
            ShareLinkItem item = fromJson(json, ShareLinkItem.class);
            ((ShareLinkTypeCallback) errorHandler).onShared(item.id, item.type);
        }
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * Gson target for the shared-item response; its two fields are passed to onShared.
     */
    public class ShareLinkItem {
        @Expose
        @SerializedName("id")
        public String id;

        @Expose
        @SerializedName("type")
        public LinkType type;
    }
}
