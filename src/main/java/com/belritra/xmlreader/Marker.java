package com.belritra.xmlreader;

/**
 * A fresh Marker has index -1 and empty text, never null.
 */
public class Marker {
    public int index = -1;
    public String text = "";
}
