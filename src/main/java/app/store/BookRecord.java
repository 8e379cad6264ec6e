package app.store;

/**
 * One book: a row of the `book` table (bookFromCursor/bookToValues in AppConfig) or a row of a
 * store list. Strings start empty, numbers at 0.
 */
public class BookRecord {
    // columns of the book table
    public String bookGuid = "";
    public String title = "";
    public String author = "";
    public String publisher = "";
    public String adult = "";
    public String free = "";
    public String downDate = "";
    public String preview = "";
    public String downUrl = "";
    public int readRate;
    public String productId = "";
    public String nextBookNum = "";
    public String purchased = "";
    public String direction = "";
    public String expiryDate = "";
    public String nextProductId = "";
    public String productName = "";
    public String seriesName = "";
    public int volume;
    public int svol;
    public int evol;
    public String concluded = "";
    public String seriesId = "";
    public String coverImgUrl = "";
    public int bookKind;
    public boolean newStoreDetail;
    public int totalBookCount;
    /** the guid of the row whose nextbooknum names this one (a join, not a column) */
    public String beforeBookNum = "";

    // store list rows
    public String regDate = "";
    public String price = "";
    public String series = "";
    public String volumes = "";
    public int volumeCount;
    public String event = "";
    public String comment = "";
    public int swordCount;
    public String swordComment = "";
    public String category = "";
    public int discount;
    public boolean serial;
    public String updateDate = "";
    public int updateDays;
    public int newDays;

    // runtime values of the shelf
    public boolean downloading;
    public boolean rental;
    public int sameCount;
    public String groupId = "";
    public int sortOrder;

    public BookRecord() {}
}
