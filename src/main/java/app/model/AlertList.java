package app.model;

import java.util.ArrayList;

/**
 * Interest notices (from the server or interest_notice_table). items starts null.
 */
public class AlertList {
    public boolean loaded = false;
    public int timeInterval = 0;
    public ArrayList<AlertItem> items = null;

    /**
     * classType 0/1/2; type is the status 101 new, 102 seen, 103 opened, 104 deleted;
     * flags holds the reason bits 1, 2, 4 of classType 0, 1, 2.
     */
    public static class AlertItem {
        public String userId = "";
        public String productId = "";
        public String title = "";
        public String author = "";
        public String authorId = "";
        public String coverUrl = "";
        public boolean concluded = false;
        public boolean series = false;
        public String seriesId = "";
        public int classType = 0;
        public int startVolume = 0;
        public int endVolume = 0;
        public boolean event = false;
        public boolean adult = false;
        public String stamp = "";
        public int type = 0;
        public int flags = 0;
        // set by the screens: the local cover file
        public String imagePath = "";
    }

    public static class UserNotice {
        public String userId = "";
        public String writeDate = "";
    }
}
