/*
 * Bundles, for one render call, a block's layout entry, its data, the target POI sheet and the
 * top-left cell where output begins.
 */
package com.calvodex.appmanager.export.excel.dto;

import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.excel.sheet.DataBlock;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * What a renderer needs for one block: its layout entry, its data, the sheet and the top-left cell.
 */
public class DataBlockRenderContext {
	private DataBlock dataBlock;
	/**
	 * Held with a wildcard type, so a renderer has to cast getData() to the content it expects,
	 * such as TabularData for a table.
	 */
	private ReportDataBlock<?> reportDataBlock;
	private XSSFSheet sheet;
	/**
	 * Zero-based, as POI counts rows and columns; startRow 0 with startCol 0 begins at the sheet's
	 * first cell.
	 */
	private int startRow;
	private int startCol;

	public DataBlockRenderContext(DataBlock dataBlock, ReportDataBlock<?> reportDataBlock, XSSFSheet sheet, int startRow, int startCol) {
		this.dataBlock = dataBlock;
		this.reportDataBlock = reportDataBlock;
		this.sheet = sheet;
		this.startRow = startRow;
		this.startCol = startCol;
	}

	public DataBlock getDataBlock() {
		return dataBlock;
	}

	public ReportDataBlock<?> getReportDataBlock() {
		return reportDataBlock;
	}

	public XSSFSheet getSheet() {
		return sheet;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}
}
