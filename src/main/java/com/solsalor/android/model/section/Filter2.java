/*
 * A serializable search filter that pairs a FilterType with a string value. Gson reads and writes
 * it through its exposed fields, and toJson builds the type/value object that
 * Section.toRequestParams places in its filters array. Each enum constant carries the wire name
 * that Gson uses for it.
 */
package com.solsalor.android.model.section;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Filter2 implements Serializable {

    @Expose
    @SerializedName("type")
    public FilterType type;

    @Expose
    @SerializedName("value")
    public String value;

    public Filter2(FilterType type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Gson maps each constant to and from the name in its SerializedName annotation, for example
     * MATERIAL_DIAMETER to diameter.
     */
    public enum FilterType {
        @SerializedName("diameter") MATERIAL_DIAMETER,
        @SerializedName("color") MATERIAL_COLOR,
        @SerializedName("material_type") MATERIAL_TYPE,
        @SerializedName("material_id") MATERIAL_ID,
        @SerializedName("brand_id") BRAND_ID,
        @SerializedName("tag_id") TAG_ID,
        @SerializedName("text") TEXT,
        @SerializedName("model_printer_id") MODEL_PRINTER_ID,
        @SerializedName("slicer") SLICER,
        @SerializedName("country") COUNTRY,
        @SerializedName("language") LANGUAGE,
        @SerializedName("latlon") LATLON,
        @SerializedName("group_access") GROUP_ACCESS,
        @SerializedName("user_id") USER_ID,
        @SerializedName("folder_item_target_type") FOLDER_ITEM_TARGET_TYPE,
        @SerializedName("folder_id") FOLDER,
        @SerializedName("quality") QUALITY,
        @SerializedName("material_special_property") MATERIAL_SPECIAL_PROPERTY,
        @SerializedName("printable_item_category") PRINTABLE_ITEM_CATEGORY,
        @SerializedName("only_allowed_for_slice") ONLY_ALLOWED_FOR_SLICE
    }

    /**
     * Leaves type and value null, so both fields must be set before toJson is called.
     */
    public Filter2() {

    }

    /**
     * Gson writes the enum as a quoted JSON string, and the quotes are then removed, so
     * MATERIAL_DIAMETER with value 1.75 becomes {"type":"diameter","value":"1.75"}; a null type
     * becomes the text null.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        GsonBuilder builder=new GsonBuilder();
        Gson gson = builder.serializeNulls().create();
        json.addProperty("type", gson.toJson(type).replace("\"", ""));
        json.addProperty("value", value);

        return json;
    }
}
