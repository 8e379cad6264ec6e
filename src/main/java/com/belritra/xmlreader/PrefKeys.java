/*
 * Static string keys naming each viewer preference, plus starting values and limits for font size,
 * line spacing, margins, alignment, rotation lock and color index.
 */
package com.belritra.xmlreader;

public class PrefKeys {
    public static String fontFaceKey = "fontface";
    public static String fontUnityKey = "fontunity";
    public static String fontSizeKey = "fontsize";
    public static String fontColorKey = "fontcolor";
    public static String backColorKey = "backcolor";
    public static String lineBetweenKey = "linebetween";
    public static String alignKey = "align";
    public static String lock2Key = "lock2";
    public static String lockRotationKey = "lock_rotation";
    public static String pagesKey = "pages";

    /**
     * ViewerSettings takes its starting font face, size, line spacing, alignment and rotation lock
     * from these fields.
     */
    public static int defaultFontSize = 16;
    public static int defaultLineBetween = 10;
    public static int maxLineBetween = 30;
    public static int defaultMargin = 20;
    public static int defaultPadding = 25;
    public static int defaultAlign = 0;
    public static int defaultLockRotation = 0;
    public static int defaultPageNumberSize = 7;
    public static int defaultTitleSize = 6;
    public static String defaultFontFace = "나눔고딕";
    public static int defaultPageOffset = 0;
    public static int defaultMaxFontSize = 30;
    public static int defaultMinFontSize = 1;
    public static int defaultColorIndex = 41;
}
