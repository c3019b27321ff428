package com.solsalor.android.model.section;

import android.content.Context;
import android.graphics.Color;

import b.f.b.f_2;
import b.f.b.g_2;
import b.f.b.i_2;
import b.f.b.o;
import b.f.b.x.a_2;
import b.f.b.x.c_2;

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

/**
 * A section is built from server JSON and can nest further sections through its groups.
 * toRequestParams turns its query fields back into request parameters.
 */
public class Section implements Serializable {

    private Object cachedObject = null;

    @a_2
    @c_2("title")
    public String title;
    @a_2
    @c_2("subtitle")
    public String subtitle;
    @a_2
    @c_2("color")
    public String color;
    @a_2
    @c_2("color_sample")
    public String colorSample;
    @a_2
    @c_2("image")
    public String image;
    @a_2
    @c_2("icon")
    public String icon;
    @a_2
    @c_2("groups")
    public ArrayList<SectionGroup> groups;
    @a_2
    @c_2("child")
    public String child;

    public CardListAdapter session;
    @a_2
    @c_2("grouping")
    public Grouping grouping;
    @a_2
    @c_2("filters")
    public ArrayList<Filter2> filters;
    @a_2
    @c_2("target")
    public Target target;
    @a_2
    @c_2("is_filter")
    public boolean isFilter;
    @a_2
    @c_2("last_id")
    public String lastId;
    @a_2
    @c_2("page")
    public int page;

    /**
     * Parses child once and caches the result. A null result, which includes every BRAND section,
     * is not cached, so later calls parse again. When nothing is cached yet, target must be set,
     * because switching on a null enum throws NullPointerException.
     */
    public Object resolve() {
        if (cachedObject != null) {
            return cachedObject;
        }

        g_2 builder=new g_2();
        f_2 gson = builder.c().a();
        switch (target) {
            case PUBLICATION:
                cachedObject = gson.a(child, Comment.class);
                break;
            case MATERIAL:
                cachedObject = gson.a(child, Filament.class);
                break;
            case MODEL_PRINTER:
                cachedObject = gson.a(child, Publication2.class);
                break;
            case PRINTABLE_ITEM:
                cachedObject = gson.a(child, Thing.class);
                break;
            case GROUP:
                cachedObject = gson.a(child, Group.class);
                break;
            case PRINT_PROFILE:
                cachedObject = gson.a(child, Design2.class);
                break;
            case FILE:
                cachedObject = gson.a(child, Design.class);
                break;
            case BRAND:
                break;
        }

        return cachedObject;
    }

    /**
     * Returns the id field of the resolved object, whose field name differs by type. PUBLICATION
     * and BRAND reach the final return null.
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
     * Uses the same type mapping as getName but returns the title instead.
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
     * Throws if colorSample is null or not a colour string that Color.parseColor accepts, such as
     * "#RRGGBB".
     */
    public int getColorSampleValue() {
        return Color.parseColor(colorSample);
    }

    public boolean hasChild() {
        return child != null;
    }

    /**
     * Only fields that are set are sent. The exception is page, which is always included and is 0
     * when never assigned. isFilter is sent only when true, so false and absent look the same in
     * the request.
     */
    public o toRequestParams() {
        o params = new o();

        g_2 builder=new g_2();
        f_2 gson = builder.b().a();
        // enum values serialize as quoted JSON strings; the quotes are stripped
        if (grouping != null) {
            params.a( "grouping", gson.a(grouping).replace("\"", "") );
        }
        // An empty filter list is left out rather than sent as an empty array. Filters keep their
        // list order.
        if (filters != null && filters.size() > 0) {
            i_2 filtersJSON = new i_2();
            for (Filter2 filter : filters) {
                    filtersJSON.a(filter.toJson());
            }

            params.a("filters", filtersJSON);
        }

        if (target != null) {
            // This is the same quote stripping as for grouping. replace removes every quote in the
            // string, not only the outer pair.
            params.a("target", gson.a(target).replace("\"", ""));
        }

        if (isFilter) {
            params.a("is_filter", true);
        }

        if (lastId != null) {
            params.a("last_id", lastId);
        }

        params.a("page", page);

        return params;
    }

    public enum Target implements Serializable {
        @c_2("material") MATERIAL,
        @c_2("print_profile") PRINT_PROFILE,
        @c_2("printable_item") PRINTABLE_ITEM,
        @c_2("group") GROUP,
        @c_2("model_printer") MODEL_PRINTER,
        @c_2("publication") PUBLICATION,
        @c_2("brand") BRAND,
        @c_2("file") FILE
    }

    public enum Grouping {
        @c_2("all") ALL,
        @c_2("all_forced") ALL_FORCED,
        @c_2("popular") POPULAR,
        @c_2("favorite") FAVORITE,
        @c_2("used_recent") USED_RECENT,
        @c_2("new") NEW,
        @c_2("member") MEMBER
    }

    /**
     * A null color uses the fallback colour. A color that is set but malformed throws instead of
     * falling back.
     */
    public int getColor(Context context, int defaultResId) {
        if (color == null) {
            return TextLinkUtils.getSearchColor(context, defaultResId);
        }
        return Color.parseColor(color);
    }
}
