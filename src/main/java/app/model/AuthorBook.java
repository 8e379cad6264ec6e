package app.model;

/**
 * A book of one author (author_books.asp).
 */
public class AuthorBook {
    public String productId = "";
    public String title = "";
    public int price = 0;
    public String coverUrl = "";
    public boolean event = false;
    public boolean purchased = false;
    public int svolume = 0;
    public int evolume = 0;
    public boolean concluded = false;
    public boolean series = false;
    public String seriesId = "";
    public String seriesTitle = "";
    public String regDate = "";
    public boolean adult = false;
    // set by the screens: the local cover file and the author-alert icon (0, 301-303)
    public String imagePath = "";
    public int state = 0;
}
