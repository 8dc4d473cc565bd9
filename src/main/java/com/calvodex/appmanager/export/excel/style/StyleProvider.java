/*
 * Builds three cell styles once per workbook and returns the same instances on every call: a
 * header style and two data-row styles. All three start from thin borders on each side and
 * vertical centering. Callers pick the data style by row index, so consecutive rows alternate
 * fill.
 */
package com.calvodex.appmanager.export.excel.style;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The cell styles of one workbook, made once: a bold shaded header and banded data rows.
 */
public class StyleProvider {
	private XSSFCellStyle headerStyle;
	private XSSFCellStyle evenRowStyle;
	private XSSFCellStyle oddRowStyle;

	public StyleProvider(XSSFWorkbook workbook) {
		// One bold font serves the header style; the data styles keep the workbook's default font.
		XSSFFont bold = workbook.createFont();
		bold.setBold(true);
		headerStyle = createBorderedStyle(workbook);
		headerStyle.setFont(bold);
		headerStyle.setAlignment(HorizontalAlignment.CENTER);
		// The fill colour shows only once a fill pattern is set, hence SOLID_FOREGROUND.
		headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		evenRowStyle = createBorderedStyle(workbook);
		oddRowStyle = createBorderedStyle(workbook);
		oddRowStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
		oddRowStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	private XSSFCellStyle createBorderedStyle(XSSFWorkbook workbook) {
		XSSFCellStyle style = workbook.createCellStyle();
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}

	public XSSFCellStyle getHeaderStyle() {
		return headerStyle;
	}

	/**
	 * Alternates by sheet row index: even rows plain, odd rows shaded.
	 */
	public XSSFCellStyle getDataRowStyle(int row) {
		// For example, a block whose first data row is sheet row 3 starts shaded, and row 4 is
		// plain.
		return row % 2 == 0 ? evenRowStyle : oddRowStyle;
	}
}
