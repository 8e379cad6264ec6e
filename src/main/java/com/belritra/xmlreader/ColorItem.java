/*
 * Pairs a display name with a color string that ColorListAdapter hands to Color.parseColor.
 */
package com.belritra.xmlreader;

class ColorItem {
    public String name;
    public String color;

    ColorItem(String nm, String cl) {
        name = nm; color = cl;
    }
}
