/*
 * Declares a class with no members beyond the implicit constructor.
 */
package com.solsalor.android.helpers;

public class StringUtils {
}
