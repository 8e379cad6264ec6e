/*
 * Static lookup data for the store: five KeyValue entries pairing a product key with a number,
 * five crown drawables, and two lists of nine codes. Each getter builds a new array on every call,
 * so a caller can change its copy without affecting later calls.
 */
package app.store;

import app.model.KeyValue;
import com.bms.romanceg.R;

public class Catalog {
    public static KeyValue[] catalog = {
            new KeyValue("1000018541g", 1000),
            new KeyValue("1000018261g", 3500),
            new KeyValue("1000017986g", 10000),
            new KeyValue("1000018263g", 30000),
            new KeyValue("1000017988g", 50000)
    };

    public static int[] getCrownDrawables() {
        return new int[]{R.drawable.crown1, R.drawable.crown2, R.drawable.crown3, R.drawable.crown4, R.drawable.crown5};
    }

    static String[] getPrimaryCodes() {
        return new String[]{"RP01", "RP07", "RP08", "RP06", "RP09", "RP10", "RP02", "RP05", "AUTHOR"};
    }

    static String[] getSecondaryCodes() {
        return new String[]{"RP01", "MR01", "RP07", "RP08", "RP06", "RP09", "MR03", "MR04", "AUTHOR"};
    }
}
