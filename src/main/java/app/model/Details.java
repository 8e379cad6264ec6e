package app.model;

/**
 * A stored receipt row (ReceiptStore): author_name = user id, description = SKU, name = receipt,
 * title = purchase token. title starts null while the other strings start empty, so only title
 * needs a null check.
 */
public class Details {
    public String title;
    public String author_name = "", description = "", name = "";
}
