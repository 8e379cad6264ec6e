/*
 * Static layout figures for margin, padding and screen size, held as mutable shared fields.
 */
package com.belritra.xmlreader;

public class Dimens {
    public static int margin = 40;
    public static int padding = 22;
    public static int screenWidth = 320;
    public static int screenHeight = 480;
}
