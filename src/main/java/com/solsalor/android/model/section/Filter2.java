package com.solsalor.android.model.section;

import b.f.b.f_2;
import b.f.b.g_2;
import b.f.b.o;
import b.f.b.x.a_2;
import b.f.b.x.c_2;

import java.io.Serializable;

/**
 * One type/value pair of a section query, sent inside the filters array built by
 * Section.toRequestParams.
 */
public class Filter2 implements Serializable {

    @a_2
    @c_2("type")
    public FilterType type;

    @a_2
    @c_2("value")
    public String value;

    public Filter2(FilterType type, String value) {
        this.type = type;
        this.value = value;
    }

    public enum FilterType {
        @c_2("diameter") MATERIAL_DIAMETER,
        @c_2("color") MATERIAL_COLOR,
        @c_2("material_type") MATERIAL_TYPE,
        @c_2("material_id") MATERIAL_ID,
        @c_2("brand_id") BRAND_ID,
        @c_2("tag_id") TAG_ID,
        @c_2("text") TEXT,
        @c_2("model_printer_id") MODEL_PRINTER_ID,
        @c_2("slicer") SLICER,
        @c_2("country") COUNTRY,
        @c_2("language") LANGUAGE,
        @c_2("latlon") LATLON,
        @c_2("group_access") GROUP_ACCESS,
        @c_2("user_id") USER_ID,
        @c_2("folder_item_target_type") FOLDER_ITEM_TARGET_TYPE,
        @c_2("folder_id") FOLDER,
        @c_2("quality") QUALITY,
        @c_2("material_special_property") MATERIAL_SPECIAL_PROPERTY,
        @c_2("printable_item_category") PRINTABLE_ITEM_CATEGORY,
        @c_2("only_allowed_for_slice") ONLY_ALLOWED_FOR_SLICE
    }

    public Filter2() {

    }

    /**
     * type is written with its quotes stripped, matching how Section encodes grouping and target,
     * so both payloads carry the same form. value is passed through unchanged.
     */
    public o toJson() {
        o json = new o();
        g_2 builder=new g_2();
        f_2 gson = builder.b().a();
        json.a("type", gson.a(type).replace("\"", ""));
        json.a("value", value);

        return json;
    }
}
