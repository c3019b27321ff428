// Stand-in for the AHBottomNavigation library (not usable here: its served build is pre-AndroidX):
// one tab of the bottom bar, a title with an icon and a colour, as MainActivity builds them.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    final String title;
    final int drawableRes;
    final int colorRes;

    public AHBottomNavigationItem(String title, int drawableRes, int colorRes) {
        this.title = title;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }
}
