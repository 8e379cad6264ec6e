/*
 * Mutable holder for one download; the three-argument constructor sets only the book number,
 * product and URL, leaving every other field at its empty default.
 */
package app.model;

/**
 * A book file to download (serial_down.asp rows, or built from a BookDownInfo).
 */
public class BookItem {
    public boolean success = false;
    public String productId = "";
    public String bookNum = "";
    public String nextBookNum = "";
    public String bookUrl = "";
    public String expireDate = "";
    public String coverUrl = "";
    public String title = "";
    /**
     * Kept as text here, where BookDownInfo keeps direction as a boolean.
     */
    public String direction = "";
    public int vol = 0;
    public boolean downloaded = false;

    public BookItem() {}

    public BookItem(String bookNum, String productId, String bookUrl) {
        this.bookNum = bookNum;
        this.productId = productId;
        this.bookUrl = bookUrl;
    }
}
