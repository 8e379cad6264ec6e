/*
 * Pairs a BookRecord with an int state that starts at 0 and can be replaced through setState.
 */
package com.belritra.appclub;

import app.store.BookRecord;

class CellItem {
	public BookRecord book;
	int state;
	
	CellItem(BookRecord p) {
		book = p;
		
		state = 0;
	}
	
	void setState(int newState) {
		state = newState;
	}
}
