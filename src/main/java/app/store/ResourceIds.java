/*
 * Static id and label tables for the store, built from Catalog and from fixed local arrays. Labels
 * fills its twelve fields by index from Tables.productCodes through getLabelAt when Labels is
 * first used.
 */
package app.store;

public class ResourceIds {
    public static int[] cardIds = {521, 524, 523};

    public static int[] badgeIds = {522, 525, 524, 521};

    /**
     * Builds a fresh crown array only to return its first entry.
     */
    public static int getFirstCrownId() {
        return Catalog.getCrownDrawables()[0];
    }

    public static int[] getCrownIds() {
        return Catalog.getCrownDrawables();
    }

    /**
     * Falls back to "COMIC" past the end: productCodes has nine entries, so index 8 (labelI) gives
     * "AUTHOR" and indexes 9 to 11 (labelJ to labelL) give "COMIC". A negative index would throw.
     */
    private static String getLabelAt(int paramInt) {
        String[] arrayOfString = Tables.productCodes;
        if (paramInt < arrayOfString.length)
            return arrayOfString[paramInt];
        return "COMIC";
    }

    private static int[] getSlotOrder() {
        return new int[]{110, 101, 102, 105, 103, 104, 111};
    }

    private static int[] getIdOrder() {
        return new int[]{101, 102, 103, 104, 106, 107, 105};
    }

    public interface Labels {
        String labelA = getLabelAt(0);

        String labelB = getLabelAt(1);

        String labelC = getLabelAt(2);

        String labelD = getLabelAt(3);

        String labelE = getLabelAt(4);

        String labelF = getLabelAt(5);

        String labelG = getLabelAt(6);

        String labelH = getLabelAt(7);

        String labelI = getLabelAt(8);

        String labelJ = getLabelAt(9);

        String labelK = getLabelAt(10);

        String labelL = getLabelAt(11);
    }

    /**
     * Each array is built once when Tables is initialized; the fields are final, but the arrays
     * stay writable.
     */
    public static class Tables {
        public static final int[] idOrder = getIdOrder();

        public static final String[] productCodes = Catalog.getPrimaryCodes();

        public static final int[] slotOrder = getSlotOrder();

        public static final String[] promoCodes = Catalog.getSecondaryCodes();
    }
}
