/*
 * A name paired with an int value, both fixed at construction and read only through the getters.
 */
package app.model;

public class KeyValue {

	private String name;
	private int value;

	public KeyValue(String name, int value) {
		this.name = name; this.value = value;
	}

    public int getValue() {
        return value;
    }

    public String getName() {
		return name;
	}
}
