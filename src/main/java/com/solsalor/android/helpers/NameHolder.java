/*
 * Carries one name string, stored as given and publicly mutable.
 */
package com.solsalor.android.helpers;

public class NameHolder {
    public String name;
    public NameHolder(String name) {
        this.name = name;
    }
}
