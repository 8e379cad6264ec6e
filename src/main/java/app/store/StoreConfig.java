package app.store;

/**
 * A plain holder of defaults. lastError and priority start at -1 and extra at null,
 * while the other numbers start at 0 and the other texts at "".
 */
public class StoreConfig {
    public String signature = "";
    public String developerPayload = "";
    public String name = "";
    public String productCode = "";
    public String token = "";
    public String orderId = "";
    public String packageName = "";
    public String receiptKey = "";
    public boolean isSubscription = false;
    public boolean isAcknowledged = false;
    public int retryCount = 0;
    public boolean isPending = false;
    public int lastError = -1;
    public int state = 0;
    public boolean isReady = false;
    public int sequence = 0;
    public int attemptLimit = 0;
    public boolean isEnabled = false;
    public int priority = -1;
    public String extra = null;
}
