package app.store;

import com.android.billingclient.api.Purchase;

/**
 * A purchase as the app stores it: SKU (guid), receipt text (name), purchase token (url) and
 * whether it is purchased (enabled).
 */
public class BookEntry {
    private final String guid;
    private final String name;
    private final Purchase purchase;
    private final String url;
    private final boolean enabled;

    public BookEntry(String guid, String name, Purchase purchase, String url, boolean enabled) {
        this.guid = guid;
        this.name = name;
        this.purchase = purchase;
        this.url = url;
        this.enabled = enabled;
    }

    public String getGuid() { return guid; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public boolean isEnabled() { return enabled; }
}
