package app.model;

/**
 * A downloadable book (down.asp, bookdown.asp, setdown_list.asp). result is 101 OK, 102 not bought,
 * 103 not enough money, anything else an error; preview is 3 for a preview, 2 for the full book.
 */
public class BookDownInfo {
    public int result = 0;
    public String message = "";
    public String productId = "";
    public String bookNum = "";
    public String nextBookNum = "";
    public String bookUrl = "";
    public String expireDate = "";
    public String coverUrl = "";
    public String title = "";
    public int preview = 0;
    public boolean direction = false;
    public String productName = "";
    public String seriesName = "";
    public String seriesId = "";
    public int vol = 0;
    public boolean downloaded = false;

    public BookDownInfo() {}

    public BookDownInfo(int preview) {
        this.preview = preview;
    }
}
