/*
 * Marks a span by start line and end line, each with an offset that defaults to 0.
 */
package com.belritra.xmlreader;

public class Range {
    public int lineStart;
    public int startOffset = 0;
    public int lineEnd;
    public int endOffset = 0;
}
