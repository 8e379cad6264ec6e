/*
 * Holds one set of viewer display options, starting from PrefKeys defaults, with black text on a
 * white background and two-page lock off.
 */
package com.belritra.xmlreader;

public class ViewerSettings {
    public String fontFace = PrefKeys.defaultFontFace;
    public Boolean fontUnity = false;
    public int fontSize = PrefKeys.defaultFontSize;
    public String fontColor = "#000000";
    public String backColor = "#ffffff";
    public int lineBetween = PrefKeys.defaultLineBetween;
    public int align = PrefKeys.defaultAlign;
    public boolean lockTwoPage = false;
    public int lockRotation = PrefKeys.defaultLockRotation;

}
