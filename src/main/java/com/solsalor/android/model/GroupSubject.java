/*
 * A single tag attached to a group, pointing at a target by kind, id and title. Country and
 * language tags carry no id: their code goes in targetTitle. The nested CountryTag and LanguageTag
 * convert between such a subject and that code, and build a display name with java.util.Locale.
 */
package com.solsalor.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class GroupSubject implements Serializable {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("target_id")
    @Expose
    public String targetId;

    @SerializedName("target_type")
    @Expose
    public SubjectType targetType;

    @SerializedName("target_title")
    @Expose
    public String targetTitle;

    public enum SubjectType {
        @SerializedName("material") MATERIAL,
        @SerializedName("model_printer") MODEL_PRINTER,
        @SerializedName("language") LANGUAGE,
        @SerializedName("country") COUNTRY;
    }

    public CountryTag toCountry() {
        // Returns null for any other kind, so callers must check the result before using it;
        // toLanguage works the same way.
        return (targetType == SubjectType.COUNTRY ? new CountryTag(targetTitle) : null);
    }

    public LanguageTag toLanguage() {
        return (targetType == SubjectType.LANGUAGE ? new LanguageTag(targetTitle) : null);
    }

    public static class CountryTag {

        public String code;
        public String displayName;

        public CountryTag(String code) {
            this.code = code;
            // Builds a Locale with an empty language and the code as country. getDisplayName names
            // the country in the default locale, e.g. "ES" gives "Spain" on an English device.
            this.displayName = new Locale("", code).getDisplayName();
        }

        public GroupSubject toSubject() {
            GroupSubject subject = new GroupSubject();
            subject.targetType = SubjectType.COUNTRY;
            // With no id, Group.containsSubject matches this subject by its code in targetTitle.
            subject.targetId = null;
            subject.targetTitle = this.code;
            return subject;
        }

    }

    public static class LanguageTag {

        public String code;
        public String displayName;

        public LanguageTag(String code) {
            this.code = code;
            // The code is read as a language, e.g. "es" gives "Spanish" under an English default
            // locale.
            this.displayName = new Locale(code, "").getDisplayLanguage();
        }

        public GroupSubject toSubject() {
            GroupSubject subject = new GroupSubject();
            subject.targetType = SubjectType.LANGUAGE;
            subject.targetId = null;
            subject.targetTitle = this.code;
            return subject;
        }

    }

}
