/*
 * Plain holder for four edge coordinates: left, top, right and bottom.
 */
package com.belritra.xmlreader;

public class Bounds {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
