/*
 * Same layout as BookInfo keyed by nextBookNum, plus mSword; unlike StoreDetailHeader, mMoney and
 * mSword default to 0, not -1.
 */
package app.model;

/**
 * The next volume's sale state (nextbookinfo.asp).
 */
public class NextBookInfo {
    public String productId = "";
    public String nextBookNum = "";
    public String title = "";
    public int vol = 0;
    public boolean free = false;
    public boolean purchased = false;
    public boolean activated = false;
    public int price = 0;
    public int swordNeed = 0;
    public int mMoney = 0;
    public int mSword = 0;
}
