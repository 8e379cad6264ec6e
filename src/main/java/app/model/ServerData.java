/*
 * Holds what a server load returns: record and entry lists that start null and a loaded flag that
 * starts false.
 */
package app.model;

import java.util.ArrayList;

public class ServerData {
    public boolean loaded = false;
    public ArrayList<Record> records = null;
    public ArrayList<Entry> entries = null;

    /**
     * Static nested, so a Record can be created without a ServerData instance; its strings start
     * null and its flags false.
     */
    public static class Record {
        public String id = null, name = null, url = null, imageUrl = null, description = null;
        public String code = null;
        public int level = 0;
        public boolean selected = false, active = false, locked = false, hidden = false;
    }

    public static class Entry {
        public String key = null, value = null;
        public int count = 0;
    }
}
