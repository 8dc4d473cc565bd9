package com.calvodex.appmanager.export.excel.sheet;

/**
 * A column width setting of a sheet: a fixed width or auto-size for one column, or for all
 * columns (column index ALL_COLUMNS).
 */
public class ColumnWidth {
	public static final int ALL_COLUMNS = -1;

	private int columnIndex;
	private int width;
	private boolean autoSize;

	private ColumnWidth(int columnIndex, int width, boolean autoSize) {
		this.columnIndex = columnIndex;
		this.width = width;
		this.autoSize = autoSize;
	}

	public static ColumnWidth forColumn(int columnIndex, int width) {
		return new ColumnWidth(columnIndex, width, false);
	}

	public static ColumnWidth autoSize(int columnIndex) {
		return new ColumnWidth(columnIndex, 0, true);
	}

	public static ColumnWidth autoSizeAll() {
		return new ColumnWidth(ALL_COLUMNS, 0, true);
	}

	public static ColumnWidth defaultWidth(int width) {
		return new ColumnWidth(ALL_COLUMNS, width, false);
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public int getWidth() {
		return width;
	}

	public boolean isAutoSize() {
		return autoSize;
	}
}
