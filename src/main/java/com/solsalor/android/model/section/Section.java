/*
 * Models one section of a listing as decoded from JSON: display fields, nested SectionGroup lists,
 * a raw JSON child string, and a Target naming what that child holds. resolve parses child into a
 * model class chosen by target and caches the result, and getName and getDescription read an id or
 * title from that cached object. toRequestParams works the other way, building a request body from
 * grouping, filters, target and paging fields. Colors are parsed from strings with
 * Color.parseColor.
 */
package com.solsalor.android.model.section;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.solsalor.android.adapters.CardListAdapter;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.Thing;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {

    /**
     * Holds the result of resolve and has no Expose annotation, so the Expose-filtered Gson skips
     * it. Null means either not yet resolved or resolved to null, and in both cases the next call
     * parses again.
     */
    private Object cachedObject = null;

    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("subtitle")
    public String subtitle;
    @Expose
    @SerializedName("color")
    public String color;
    @Expose
    @SerializedName("color_sample")
    public String colorSample;
    @Expose
    @SerializedName("image")
    public String image;
    @Expose
    @SerializedName("icon")
    public String icon;
    @Expose
    @SerializedName("groups")
    public ArrayList<SectionGroup> groups;
    /**
     * Raw JSON text of the referenced object, kept as a string until resolve parses it.
     */
    @Expose
    @SerializedName("child")
    public String child;

    public CardListAdapter session;
    @Expose
    @SerializedName("grouping")
    public Grouping grouping;
    @Expose
    @SerializedName("filters")
    public ArrayList<Filter2> filters;
    @Expose
    @SerializedName("target")
    public Target target;
    @Expose
    @SerializedName("is_filter")
    public boolean isFilter;
    /**
     * Paging cursor that toRequestParams echoes back when it is non-null; page is sent on every
     * request and defaults to 0.
     */
    @Expose
    @SerializedName("last_id")
    public String lastId;
    @Expose
    @SerializedName("page")
    public int page;

    /**
     * The switch throws NullPointerException when target is null. BRAND, and any target with no
     * case, leave the cache null, so the method returns null.
     */
    public Object resolve() {
        if (cachedObject != null) {
            return cachedObject;
        }

        GsonBuilder builder=new GsonBuilder();
        // Only fields marked with Expose are read into the model object.
        Gson gson = builder.excludeFieldsWithoutExposeAnnotation().create();
        // Gson returns null for a null child string, so a section without a child resolves to
        // null.
        switch (target) {
            case PUBLICATION:
                cachedObject = gson.fromJson(child, Comment.class);
                break;
            case MATERIAL:
                cachedObject = gson.fromJson(child, Filament.class);
                break;
            case MODEL_PRINTER:
                cachedObject = gson.fromJson(child, Publication2.class);
                break;
            case PRINTABLE_ITEM:
                cachedObject = gson.fromJson(child, Thing.class);
                break;
            case GROUP:
                cachedObject = gson.fromJson(child, Group.class);
                break;
            case PRINT_PROFILE:
                cachedObject = gson.fromJson(child, Design2.class);
                break;
            case FILE:
                cachedObject = gson.fromJson(child, Design.class);
                break;
            case BRAND:
                break;
        }

        return cachedObject;
    }

    /**
     * Returns the identifier field that matches the target's class. PUBLICATION and BRAND fall
     * through to null, even though PUBLICATION resolves to an object.
     */
    public String getName() {
        Object resolved = resolve();
        if (resolved == null) {
            return null;
        }
        switch (target) {
            case MATERIAL:
                return ((Filament) resolved).id;
            case MODEL_PRINTER:
                return ((Publication2) resolved).id;
            case PRINTABLE_ITEM:
                return ((Thing) resolved).thingId;
            case GROUP:
                return ((Group) resolved).id;
            case PRINT_PROFILE:
                return ((Design2) resolved).designId;
            case FILE:
                return ((Design) resolved).designId;
        }
        return null;
    }

    /**
     * Mirrors getName, returning the title field. PUBLICATION and BRAND also give null here.
     */
    public String getDescription() {
        Object resolved = resolve();
        if (resolved == null) {
            return null;
        }
        switch (target) {
            case MATERIAL:
                return ((Filament) resolved).title;
            case MODEL_PRINTER:
                return ((Publication2) resolved).title;
            case PRINTABLE_ITEM:
                return ((Thing) resolved).title;
            case GROUP:
                return ((Group) resolved).title;
            case PRINT_PROFILE:
                return ((Design2) resolved).title;
            case FILE:
                return ((Design) resolved).title;
        }
        return null;
    }

    /**
     * Color.parseColor turns #FF0000 into 0xFFFF0000 and throws IllegalArgumentException on a
     * string it cannot parse.
     */
    public int getColorSampleValue() {
        return Color.parseColor(colorSample);
    }

    public boolean hasChild() {
        return child != null;
    }

    /**
     * Keys are added only when they carry a value, except page. For example, grouping POPULAR,
     * target MATERIAL and page 2 give {"grouping":"popular","target":"material","page":2}.
     */
    public JsonObject toRequestParams() {
        JsonObject params = new JsonObject();

        GsonBuilder builder=new GsonBuilder();
        Gson gson = builder.serializeNulls().create();
        // enum values serialize as quoted JSON strings; the quotes are stripped
        if (grouping != null) {
            params.addProperty( "grouping", gson.toJson(grouping).replace("\"", "") );
        }
        // A null or empty filter list leaves the filters key out entirely.
        if (filters != null && filters.size() > 0) {
            JsonArray filtersJSON = new JsonArray();
            for (Filter2 filter : filters) {
                    filtersJSON.add(filter.toJson());
            }

            params.add("filters", filtersJSON);
        }

        if (target != null) {
            params.addProperty("target", gson.toJson(target).replace("\"", ""));
        }

        // Only true is written; false is expressed by leaving the key out.
        if (isFilter) {
            params.addProperty("is_filter", true);
        }

        if (lastId != null) {
            params.addProperty("last_id", lastId);
        }

        params.addProperty("page", page);

        return params;
    }

    /**
     * Wire names used both when decoding a section and when writing the target parameter; resolve
     * handles every constant except BRAND.
     */
    public enum Target implements Serializable {
        @SerializedName("material") MATERIAL,
        @SerializedName("print_profile") PRINT_PROFILE,
        @SerializedName("printable_item") PRINTABLE_ITEM,
        @SerializedName("group") GROUP,
        @SerializedName("model_printer") MODEL_PRINTER,
        @SerializedName("publication") PUBLICATION,
        @SerializedName("brand") BRAND,
        @SerializedName("file") FILE
    }

    public enum Grouping {
        @SerializedName("all") ALL,
        @SerializedName("all_forced") ALL_FORCED,
        @SerializedName("popular") POPULAR,
        @SerializedName("favorite") FAVORITE,
        @SerializedName("used_recent") USED_RECENT,
        @SerializedName("new") NEW,
        @SerializedName("member") MEMBER
    }

    /**
     * With no color string, the color comes from TextLinkUtils.getSearchColor using defaultResId;
     * otherwise the string is parsed, and a malformed string throws IllegalArgumentException.
     */
    public int getColor(Context context, int defaultResId) {
        if (color == null) {
            return TextLinkUtils.getSearchColor(context, defaultResId);
        }
        return Color.parseColor(color);
    }
}
