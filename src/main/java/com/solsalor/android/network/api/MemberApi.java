/*
 * Sends group-membership requests (join, fetch, update, remove and list) and turns the responses
 * into GroupMember results for the caller's callback. Each public method first stores its handler
 * in the inherited errorHandler field and builds a JSON body or query map. It then either stops
 * when handleTestMode, given a SampleFactory membership, returns true, or passes the request to
 * execute with this object as the ApiCallback. onComplete, onError and onSuccess act on whichever
 * handler was stored last, and onSuccess chooses how to parse by that handler's interface type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberApi extends ApiClient implements ApiClient.ApiCallback {
    public MemberApi(Context context) {
        super(context);
    }

    /**
     * Posts the group id to /member. The MemberCallback type makes onSuccess parse the response as
     * one GroupMember.
     */
    public void joinGroup(@NonNull String groupId, MemberCallback errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("group_id", groupId);

        // The check comes after the body is built and before execute; when it returns true,
        // nothing is sent.
        if (handleTestMode(SampleFactory.createMembership(), this)) {
            return;
        }

        execute(buildPostRequest("/member", o.toString()),this);
    }

    public void fetchMember(@NonNull String memberId, MemberCallback errorHandler) {
        this.errorHandler = errorHandler;

        HashMap<String, Object> params = new HashMap<>();
        params.put("member_id", memberId);

        if (handleTestMode(SampleFactory.createMembership(), this)) {
            return;
        }

        execute(buildGetRequest("/member", params),this);
    }

    /**
     * Status and role are optional. A null one is left out of the PUT body, so only the given
     * fields reach the server, and the role goes under the key "type".
     */
    public void updateMember(@NonNull String memberId, GroupMember.MembershipStatus status, GroupMember.MemberRole role, MemberCallback errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("member_id", memberId);
        if(status != null) {
            // Gson writes an enum constant as a JSON string primitive, and getAsString takes its
            // text without the surrounding quotes.
            o.addProperty("status", new com.google.gson.Gson().toJsonTree(status).getAsString());
        }
        if(role != null) {
            o.addProperty("type", new com.google.gson.Gson().toJsonTree(role).getAsString());
        }

        // The map given to setErrorMap pairs HTTP 409 with GROUP_NEED_OWNER for this request. It
        // is set before the test-mode return, so it is in place either way.
        HashMap<Integer, ErrorMapper.ErrorType> errorTypeHashMap = new HashMap<>();
        errorTypeHashMap.put(409, ErrorMapper.ErrorType.GROUP_NEED_OWNER);
        setErrorMap(errorTypeHashMap);

        if (handleTestMode(SampleFactory.createMembership(), this)) {
            return;
        }

        execute(buildPutRequest("/member", o.toString()),this);
    }

    /**
     * Takes a plain ErrorHandler, so onSuccess matches neither callback branch and a successful
     * removal gives no success call. Test mode gets null as its sample.
     */
    public void removeMember(@NonNull String memberId, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("member_id", memberId);

        HashMap<Integer, ErrorMapper.ErrorType> errorTypeHashMap = new HashMap<>();
        errorTypeHashMap.put(409, ErrorMapper.ErrorType.GROUP_NEED_OWNER);
        setErrorMap(errorTypeHashMap);

        if (handleTestMode(null, this)) {
            return;
        }

        execute(buildDeleteRequest("/member", o.toString()),this);
    }

    public void listMembers(@NonNull String groupId, ArrayList<GroupMember.MembershipStatus> statuses, ArrayList<GroupMember.MemberRole> types, int page, MemberListCallback errorHandler) {
        this.errorHandler = errorHandler;
        HashMap<String, Object> params = new HashMap<>();
        params.put("group_id", groupId);
        if(statuses != null) {
            ArrayList<String> jsonStatuses = new ArrayList<>();
            for (GroupMember.MembershipStatus status : statuses) {
                // Unlike getAsString in updateMember, toString keeps the JSON quoting, so each
                // list entry is the serialized enum text wrapped in double quotes.
                jsonStatuses.add(new com.google.gson.Gson().toJsonTree(status).toString());
            }

            params.put("statuses", jsonStatuses);
        }
        if(types != null) {
            ArrayList<String> jsonTypes = new ArrayList<>();
            for (GroupMember.MemberRole type : types) {
                jsonTypes.add(new com.google.gson.Gson().toJsonTree(type).toString());
            }

            params.put("types", jsonTypes);
        }
        // A page of 0 or below leaves the parameter out of the query.
        if(page > 0) {
            params.put("page", page);
        }

        // Test mode gets a one-element list, so the sample has the same list shape that a
        // MemberListCallback expects.
        ArrayList<GroupMember> sampleIds = new ArrayList<>();
        sampleIds.add(SampleFactory.createMembership());
        if (handleTestMode(sampleIds, this)) {
            return;
        }

        execute(buildGetRequest("/members", params), this);
    }

    @Override
    public void onComplete() {
        this.errorHandler.dismissError();
    }

    @Override
    public void onError(int code) {
        // The code is passed on together with the ErrorType that errorMapper finds for it.
        this.errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String result) {
        if (this.errorHandler instanceof MemberCallback) {
            // joinGroup, fetchMember and updateMember all take a MemberCallback, so all
            // three responses are parsed as one GroupMember.
            GroupMember member = fromJson(result, GroupMember.class);
            ((MemberCallback) this.errorHandler).onMember(member);
        } else if (this.errorHandler instanceof MemberListCallback) {
            // The body is read as a JSON array of members and handed over as an ArrayList.
            ArrayList<GroupMember> members = fromJsonList(result, GroupMember[].class);
            ((MemberListCallback) this.errorHandler).onMemberList(members);
        }
    }

    /**
     * A handler of this type makes onSuccess parse a single member.
     */
    public interface MemberCallback extends ErrorHandler {
        public void onMember(GroupMember member);
    }

    /**
     * A handler of this type makes onSuccess parse an array of members.
     */
    public interface MemberListCallback extends ErrorHandler {
        public void onMemberList(ArrayList<GroupMember> members);
    }
}
