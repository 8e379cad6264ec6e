/*
 * A table of named cells kept as a list of rows, each row a list of Cell; rows starts null and
 * count at 0.
 */
package app.model;

import app.store.AppUtils;

import java.util.ArrayList;

public class Grid {
	public ArrayList<ArrayList<Cell>> rows = null;
	public int count = 0;

	/**
	 * Fields are package-private, so outside app.model a cell is filled only through setValues,
	 * which sets header and value together.
	 */
	public static class Cell {
		String header;
		String value = null;

		public boolean hasValue() {
			return AppUtils.isYes(value);
		}
		
		public String getHeader() {
			return header;
		}
		
		public int getLength() {
			return AppUtils.parseCount(value);
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValues(String name, String value) {
			this.header = name;
			this.value = value;
		}
	}
}
