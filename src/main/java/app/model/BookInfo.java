/*
 * Plain data holder with no logic; strings start empty, numbers at 0 and flags false until the
 * caller fills them.
 */
package app.model;

/**
 * One volume's sale state (bookinfo.asp).
 */
public class BookInfo {
    public String productId = "";
    public String bookNum = "";
    public String title = "";
    public int vol = 0;
    public boolean free = false;
    public boolean purchased = false;
    public boolean activated = false;
    public int price = 0;
    public int swordNeed = 0;
    public int mMoney = 0;
}
