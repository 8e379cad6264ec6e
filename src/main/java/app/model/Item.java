/*
 * Plain holder for one list entry; position starts at -1, numbers at 0, strings null.
 */
package app.model;

public class Item {

	public String title = null;
    public String subtitle = null;
    public int quantity = 0;
    public String imageUrl = null;
    public int position = -1;
	public boolean checked = false;
    public int score = 0;
}
