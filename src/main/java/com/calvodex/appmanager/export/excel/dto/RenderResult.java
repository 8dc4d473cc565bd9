/*
 * Immutable record of one rendered block: its top-left cell, the number of rows and columns it
 * covers, and the sheet it was written to. Only the constructor sets the fields.
 */
package com.calvodex.appmanager.export.excel.dto;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Where a rendered block starts and how many rows and columns it covers.
 */
public class RenderResult {
	private int startRow;
	private int startCol;
	private int rowsRendered;
	private int colsRendered;
	private XSSFSheet sheet;

	/**
	 * For example, startRow 5 with rowsRendered 3 covers sheet rows 5 to 7.
	 */
	public RenderResult(int startRow, int startCol, int rowsRendered, int colsRendered, XSSFSheet sheet) {
		this.startRow = startRow;
		this.startCol = startCol;
		this.rowsRendered = rowsRendered;
		this.colsRendered = colsRendered;
		this.sheet = sheet;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getRowsRendered() {
		return rowsRendered;
	}

	public int getColsRendered() {
		return colsRendered;
	}

	public XSSFSheet getSheet() {
		return sheet;
	}
}
