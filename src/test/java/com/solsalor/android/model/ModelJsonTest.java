/*
 * Checks that ApiClient.fromJson and fromJsonList map server JSON into the app's model classes.
 * Enum fields are chosen by their wire names, a missing user level falls back to COMMON, and a
 * list read from a bare object comes back empty.
 */
package com.solsalor.android.model;

import static org.junit.Assert.assertEquals;

import com.solsalor.android.network.ApiClient;

import org.junit.Test;

/** The app's models read the server's wire names (shared/api-endpoints.md, MODELS). */
public class ModelJsonTest {

    @Test
    public void enumsParseBySerializedNames() {
        // Wire values do not match the constant names; for example "285" must land on D285. This
        // shows the enums are resolved by their serialized names.
        Filament material = (Filament) ApiClient.fromJson(
                "{\"type\":\"pla-pha\",\"diameter\":\"285\"}", Filament.class);
        assertEquals(Filament.MaterialType.PLA_PHA, material.type);
        assertEquals(Filament.Diameter.D285, material.diameter);

        Notification notification = (Notification) ApiClient.fromJson(
                "{\"type\":\"subscription_free_near_to_expire\"}", Notification.class);
        assertEquals(Notification.NotificationType.SUBSCRIPTION_FREE_NEAR_TO_EXPIRE, notification.type);

        Report report = (Report) ApiClient.fromJson("{\"target_type\":\"model_priner\"}", Report.class);
        assertEquals(Report.ReportTargetType.MODEL_PRINTER, report.targetType);
    }

    @Test
    public void userLevelDefaultsToCommonOnlyWhenAbsent() {
        // Only nick is present, so level must default to COMMON; the second case shows that a
        // level which is present is kept and not overwritten.
        UserProfile plain = (UserProfile) ApiClient.fromJson("{\"nick\":\"ana\"}", UserProfile.class);
        assertEquals(UserProfile.UserLevel.COMMON, plain.level);
        UserProfile epic = (UserProfile) ApiClient.fromJson("{\"level\":\"epic\"}", UserProfile.class);
        assertEquals(UserProfile.UserLevel.EPIC, epic.level);
    }

    @Test
    public void emptyObjectIsAnEmptyList() {
        // An object where an array is expected yields a size-0 list instead of an error, while a
        // real array gives one element per entry.
        assertEquals(0, ApiClient.fromJsonList("{}", Badge[].class).size());
        assertEquals(2, ApiClient.fromJsonList("[{\"id\":\"a\"},{\"id\":\"b\"}]", Badge[].class).size());
    }
}
