package app.model;

/**
 * title starts null while the other strings start empty, so only title needs a null check.
 */
public class Details {
    public String title;
    public String author = "", summary = "", notes = "";
}
