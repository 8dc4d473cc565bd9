package com.calvodex.appmanager.export.excel.sheet;

/**
 * The layout of a report: its sheets.
 */
public class ReportLayout {
	private Sheets sheets;

	public Sheets getSheets() {
		return sheets;
	}

	public void setSheets(Sheets sheets) {
		this.sheets = sheets;
	}
}
