/*
 * Holds one sheet's settings from the report layout: its name, order, sheet type, data blocks and
 * column widths, with the widths kept in the order they were added.
 */
package com.calvodex.appmanager.export.excel.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * One sheet of the layout: its name, order, type, data blocks and column widths.
 */
public class Sheet {
	private String name;
	private int order;
	private String sheetType;
	private DataBlocks dataBlocks;
	/**
	 * Starts empty, so getColumnWidths never returns null, while dataBlocks stays null until it is
	 * set.
	 */
	private List<ColumnWidth> columnWidths = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getSheetType() {
		return sheetType;
	}

	public void setSheetType(String sheetType) {
		this.sheetType = sheetType;
	}

	public DataBlocks getDataBlocks() {
		return dataBlocks;
	}

	public void setDataBlocks(DataBlocks dataBlocks) {
		this.dataBlocks = dataBlocks;
	}

	/**
	 * Returns the held list itself, so changes made through it change this sheet.
	 */
	public List<ColumnWidth> getColumnWidths() {
		return columnWidths;
	}

	public void addColumnWidth(ColumnWidth columnWidth) {
		columnWidths.add(columnWidth);
	}
}
