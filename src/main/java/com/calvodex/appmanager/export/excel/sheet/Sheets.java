package com.calvodex.appmanager.export.excel.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheets of a layout, in the order they were added.
 */
public class Sheets {
	private List<Sheet> sheet = new ArrayList<>();

	public void addSheet(Sheet sheet) {
		this.sheet.add(sheet);
	}

	public List<Sheet> getSheet() {
		return sheet;
	}
}
