/*
 * Pairs a contents title with its zero-based page index, which PageListAdapter shows one-based.
 */
package com.belritra.xmlreader;

class TocEntry {
    public String title;
    public int pageIndex;

    TocEntry(String nm, int ix) {
        title = nm; pageIndex = ix;
    }
}
