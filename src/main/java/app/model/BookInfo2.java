/*
 * Plain data holder with no logic: strings start empty, numbers at 0 and flags false, so an
 * unfilled field reads as absent rather than null.
 */
package app.model;

/**
 * A serial's header (serial_detail_header.asp). kind is 502 serial or 503 comic.
 */
public class BookInfo2 {
    public String productId = "";
    public String category = "";
    public String coverUrl = "";
    public String title = "";
    public String author = "";
    public String publisher = "";
    public String whatDay = "";
    public boolean concluded = false;
    public boolean adult = false;
    public String bookIntro = "";
    public String authIntro = "";
    public int volumes = 0;
    public int svolume = 0;
    public int evolume = 0;
    public int lastEpisode = 0;
    public boolean selfPayment = false;
    public int fVol = 0;
    public boolean fFree = false;
    public boolean fPurchased = false;
    public String fEpisodeTitle = "";
    public int fPrice = 0;
    public boolean autoFirst = false;
    /**
     * kind alone has a non-zero default, so a header whose kind is never set counts as a serial
     * (502), not a comic.
     */
    public int kind = 502;
    public String preview = "";
    public String fBooknum = "";
    public String lastCEpisodeBooknum = "";
    public String coverBUrl = "";
}
