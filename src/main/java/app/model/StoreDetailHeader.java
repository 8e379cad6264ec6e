/*
 * Plain data holder with no logic; strings start empty, numbers at 0 and flags false, except the
 * two balance fields.
 */
package app.model;

/**
 * A product's header (store_detail_header.asp). mMoney and mSword stay -1 when the reply
 * has no balance.
 */
public class StoreDetailHeader {
    public String productId = "";
    public String category = "";
    public String coverUrl = "";
    public String title = "";
    public String author = "";
    public String publisher = "";
    public String regDate = "";
    public boolean concluded = false;
    public boolean adult = false;
    public String bookIntro = "";
    public String authIntro = "";
    public int volumes = 0;
    /**
     * The -1 default keeps an absent balance apart from a real balance of 0, so check for a
     * negative value before showing or comparing it.
     */
    public int mMoney = -1;
    public int mSword = -1;
    public int sPrice = 0;
    public boolean sActivated = false;
    public int sDiscount = 0;
    public boolean sPurchased = false;
    public int swordCnt = 0;
    public int swordNeed = 0;
    public String freeBooknum = "";
    public String previewBooknum = "";
    public boolean introProduct = false;
    public boolean introAuth = false;
    public String authorId = "";
    public String seriesId = "";
    public boolean event = false;
    public String comment = "";
    public String coverBUrl = "";
}
