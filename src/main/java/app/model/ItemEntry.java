/*
 * Keeps only a name; the constructor stores its first argument and nothing else.
 */
package app.model;

public class ItemEntry {
	public String name;

    public ItemEntry(String name, String unused1, int unused2, boolean unused3) {
        this.name = name;
    }
}
