/*
 * Plain holder pairing raw book bytes with a title, page count and loaded flag.
 */
package com.belritra.xmlreader;

public class BookData {
    public byte[] data;
    public String title;
    public int pageCount;
    public boolean loaded;
}
