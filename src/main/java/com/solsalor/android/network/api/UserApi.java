/*
 * Client for user profiles plus local storage of user-related data. Request methods fetch or
 * update the current user, fetch another user, accept terms, list recent users and search users.
 * Each stores its callback in the inherited errorHandler field, and onSuccess parses a single
 * UserProfile or a list depending on that callback's interface. The methods that concern the
 * current user also set saveUserOnResponse, so the next single-user answer is written as raw JSON
 * to the default SharedPreferences. Static helpers read it back there, alongside stored referral
 * data.
 */
package com.solsalor.android.network.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.UtmParams;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.AuthHelper;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class UserApi extends ApiClient implements ApiClient.ApiCallback {
    // When set, the next received user is stored in the preferences
    private boolean saveUserOnResponse = false;

    public interface UserCallback extends ApiClient.ErrorHandler{
        public void onUser(UserProfile userProfile);
    }

    public interface UsersCallback extends ApiClient.ErrorHandler{
        public void onUsers(ArrayList<UserProfile> userProfiles);
    }

    public UserApi(Context context) {
        super(context);
    }

    public void fetchCurrentUser(final UserCallback errorHandler){
        this.errorHandler = errorHandler;
        saveUserOnResponse = true;
        Object testData = SampleFactory.createUser();
        if(handleTestMode(testData, this)) return;
        execute(buildGetRequest("/users/me", null), this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    /**
     * Leaves saveUserOnResponse unchanged, and the id is placed into the path as given.
     */
    public void fetchUser(@NonNull String id, final UserCallback errorHandler){
        this.errorHandler = errorHandler;
        execute(buildGetRequest(String.format("/users/%s", id), null), this);
    }

    /**
     * Only non-null fields go into the body, and about is sent as "description". picture, if
     * given, is a single file reference sent as the multipart media. A 409 answer is paired with
     * NICK_IN_USE.
     */
    public void updateUser(String nick, String name, String surname, String pushId, String about, String picture, final UserCallback errorHandler){
        this.errorHandler = errorHandler;
        saveUserOnResponse = true;
        JsonObject jsonBody = new JsonObject();
        if (name != null) jsonBody.addProperty("name", name);
        if (surname != null) jsonBody.addProperty("surname", surname);
        if (pushId != null) jsonBody.addProperty("push_id", pushId);
        if (nick != null) jsonBody.addProperty("nick", nick);
        if (about != null) jsonBody.addProperty("description", about);
        HashMap<Integer, ErrorMapper.ErrorType> errors = new HashMap<>();
        errors.put(409, ErrorMapper.ErrorType.NICK_IN_USE);
        setErrorMap(errors);
        if(handleTestMode(SampleFactory.createUser(), this)) return;
        ArrayList<String> media3s = null;
        if (picture != null) {
            media3s = new ArrayList<>();
            media3s.add(picture);
        }
        execute(buildPutMultipartRequest("/users/me", jsonBody, media3s, null), this);
    }

    /**
     * Both flags are always sent, true or false, as terms_accepted and marketing_allowed.
     */
    public void acceptTerms(boolean terms, boolean marketing, final UserCallback errorHandler){
        this.errorHandler = errorHandler;
        saveUserOnResponse = true;
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("terms_accepted", terms);
        jsonBody.addProperty("marketing_allowed", marketing);
        if(handleTestMode(SampleFactory.createUser(), this)) return;
        execute(buildPutRequest("/users/me/terms", jsonBody.toString()), this);
    }

    public void fetchRecentUsers(String lastId, boolean next, UsersCallback errorHandler){
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        // load_next is sent as 1 or 0, and user_id only when lastId is given, so next=true with no
        // lastId sends just {load_next=1}.
        params.put("load_next", next ? 1 : 0);
        if (lastId != null) {
            params.put("user_id", lastId);
        }
        ArrayList<Object> testData = new ArrayList<>();
        testData.add(SampleFactory.createUser());
        if(handleTestMode(testData, this)) return;
        execute(buildGetRequest("/history/users/last", params), this);
    }

    public void searchUsers(@NonNull String query, Receivable.ReceiverType receiverType, String targetId, UsersCallback errorHandler){
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        params.put("nick", query);
        params.put("target_id", targetId);
        // Gson writes the enum value in quotes; the query parameter needs it bare
        params.put("target_type", new Gson().toJson(receiverType).replace("\"", ""));
        execute(buildGetRequest("/users/search", params), this);
    }

    @Override
    public void onError(int code) {
        errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String response) {
        if (errorHandler instanceof  UserCallback) {
            UserProfile user = ApiClient.fromJson(response, UserProfile.class);
            // The raw response text, not the parsed object, is saved, and only when it parsed to a
            // non-null user. The flag is then cleared, so later single-user answers are not
            // stored. The callback receives the user even when it is null.
            if (saveUserOnResponse && user != null) {
                saveUserOnResponse = false;
                saveUser(context, response);
            }
            ((UserCallback) errorHandler).onUser(user);
        } else if (errorHandler instanceof  UserApi.UsersCallback) {
            ArrayList<UserProfile> users = ApiClient.fromJsonList(response, UserProfile[].class);
            ((UsersCallback) errorHandler).onUsers(users);
        }
    }

    /**
     * Stores the user JSON under "user"; loadSavedUser parses it back with Gson.
     */
    public static void saveUser(Context context, String user){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user", user);
        editor.apply();
    }

    public static UserProfile loadSavedUser(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String user = sharedPref.getString("user", null);
        UserProfile userProfile = null;
        if (user != null) {
            userProfile = new Gson().fromJson(user, UserProfile.class);
        }
        return userProfile;
    }

    public static boolean hasActiveUser(Activity activity) {
        UserProfile userProfile = loadSavedUser(activity);
        // loadSavedUser runs first, but a user counts as active only when logged in, a profile is
        // saved and that profile reports itself complete.
        return AuthHelper.isLoggedIn(activity) && userProfile != null && userProfile.isProfileComplete();
    }

    public static void clearSavedUser(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting a null string is the same as removing the key, so loadSavedUser then returns
        // null.
        editor.putString("user", null);
        editor.apply();
    }

    public static void saveReferral(Context context, String referral){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("referral", referral);
        editor.apply();
    }

    public static UtmParams loadReferral(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String referral = sharedPref.getString("referral", null);
        // Gson returns null for a null string, so this gives null when no referral was saved; a
        // saved value must be UtmParams JSON.
        return new Gson().fromJson(referral, UtmParams.class);
    }

    public static void saveInviteReferral(Context context, String referral){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("invite_referral", referral);
        editor.apply();
    }

    /**
     * Unlike loadReferral, the invite referral is kept and returned as a plain string.
     */
    public static String loadInviteReferral(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString("invite_referral", null);
    }

    public static boolean isValidUuid(String uuid){
        if (uuid == null) return false;
        // Pattern.matches requires the whole string to match.
        // "123e4567-e89b-12d3-a456-426614174000" passes, while the same value with surrounding
        // braces or without hyphens fails. Letters are accepted in either case, and version digits
        // are not checked.
        String VALID_UUID_REGEX = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
        return Pattern.matches(VALID_UUID_REGEX, uuid);
    }
}
