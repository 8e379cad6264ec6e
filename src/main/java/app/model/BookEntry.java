package app.model;

/**
 * A row of the purchase list (buylist.asp).
 */
public class BookEntry {
    public String productId = "";
    public String title = "";
    public String date = "";
    public String author = "";
    public boolean adult = false;
    public int kind = 0;
    public boolean available = false;
}
