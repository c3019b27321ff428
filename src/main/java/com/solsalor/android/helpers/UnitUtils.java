/*
 * Picks a metric or imperial unit system separately for temperature and for distance, stores the
 * choice in the default SharedPreferences, and converts and formats values to match. getUnitSystem
 * reads the stored choice and falls back to metric; the symbol and conversion methods either call
 * it or take the system as an argument.
 */
package com.solsalor.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class UnitUtils {

public enum UnitSystem {
        METRIC, IMPERIAL
    }

    public enum UnitType {
        TEMPERATURE, DISTANCE
    }

    /**
     * Ignores the locale and returns METRIC, so unset preferences mean metric units.
     */
    public static UnitSystem defaultUnitSystem(Locale locale) {
        return UnitSystem.METRIC;

    }

    public static String getTemperatureSymbol(Context context) {
        UnitSystem unitSystem = getUnitSystem(context, UnitType.TEMPERATURE);
        switch (unitSystem) {
            case METRIC:
                return "ºC";
            case IMPERIAL:
                return "ºF";
            default:
                return "ºC";
        }

    }

    public static String getDistanceSymbol(Context context) {
        UnitSystem unitSystem = getUnitSystem(context, UnitType.DISTANCE);
        return getUnitSymbol(unitSystem);
    }

    public static String getUnitSymbol( UnitSystem unitSystem) {
        switch (unitSystem) {
            case METRIC:
                return "mm";
            case IMPERIAL:
                return "in";
            default:
                return "mm";
        }

    }


    /**
     * Input is in Celsius; e.g. 25 becomes 25 × 1.8 + 32 = 77.
     */
    private static float celsiusToFahrenheit(float celsius) {
        return  celsius * 1.8f + 32;

    }

    /**
     * The input is taken as Celsius and returned unchanged for METRIC.
     */
    public static float toTemperatureUnit(Context context, float temperature) {
       UnitSystem unitSystem = getUnitSystem(context, UnitType.TEMPERATURE);
       switch (unitSystem) {
           case METRIC:
               return temperature;
           case IMPERIAL:
               return celsiusToFahrenheit(temperature);
           default:
               return temperature;
       }
    }

    public static float convertDistance(float distance, UnitSystem unitSystem ) {
        switch (unitSystem) {
           case METRIC:
              return distance;
           case IMPERIAL:
               return inchesToMm(distance);
           default:
               return distance;
       }
    }

    /**
     * Gives two decimals and then the symbol; e.g. 12.5 in METRIC gives "12.50 mm". The default
     * locale sets the decimal mark.
     */
    public static String formatDistanceValue(float distance, UnitSystem unitSystem ) {
        return String.format("%.2f %s",convertDistance(distance, unitSystem), getUnitSymbol(unitSystem) );
    }

    public static float toDistanceUnit(Context context, float distance) {
        UnitSystem unitSystem = getUnitSystem(context, UnitType.DISTANCE);
        return convertDistance(distance, unitSystem);
    }

    public static String formatTemperature(Context context, float temperature) {
        return String.format("%.2f %s", toDistanceUnit(context, temperature), getDistanceSymbol(context));
    }

    public static String formatTemperatureRange(Context context, float min, float max ) {
        // Rounds to whole degrees: with IMPERIAL stored, 10 and 20 become "50 - 68 ºF".
        return String.format("%.0f - %.0f %s", toTemperatureUnit(context, min), toTemperatureUnit(context, max),
                getTemperatureSymbol(context));
    }

    public static float inchesToMm(float value) {
        return 0.0393701f*value;
    }

    public static void storeUnit(Context context, UnitType unitType, UnitSystem unitSystem) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // The key is the unit type's enum name, such as "TEMPERATURE", and the value is the
        // system's name, such as "IMPERIAL".
        editor.putString(unitType.name(), unitSystem.name());
        editor.apply();

    }

    public static UnitSystem getStoredUnit(Context context, UnitType unitType) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String unitSystem = pref.getString(unitType.name(), null);
        // Null means nothing is stored for this type; a stored string that is not a UnitSystem
        // constant name makes valueOf throw IllegalArgumentException.
        if(unitSystem == null) return null;
        return UnitUtils.UnitSystem.valueOf(unitSystem);

    }


    public static UnitSystem getUnitSystem(Context context, UnitType unitType) {
        UnitSystem unitSystem = getStoredUnit(context, unitType);
        // The fallback keeps the result non-null; the switch statements need that, since switching
        // on null throws.
        if(unitSystem == null) {
            return UnitUtils.defaultUnitSystem(context.getResources().getConfiguration().locale);
        }
        return unitSystem;
    }
}
