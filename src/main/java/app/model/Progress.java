/*
 * Tracks progress through one BookRecord: position and limit start at 0, loaded and finished start
 * false, and selectedIndex starts at -1.
 */
package app.model;

import app.store.BookRecord;

public class Progress {
    public boolean loaded = false;
    public boolean finished;
	public int position;
    public int limit;
    public int selectedIndex = -1;
    public BookRecord source;

	public Progress(BookRecord source) {
        this.source = source;
		finished = false;
		position = 0;
		limit = 0;
	}
    
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Unlike setPosition, which leaves limit as it was, this replaces both values in one call.
     */
    public void setRange(int position, int limit) {
        this.position = position;
        this.limit = limit;
    }
    
}
