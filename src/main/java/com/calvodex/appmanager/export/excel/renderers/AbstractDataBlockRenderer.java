/*
 * Base for renderers that each write one block into a sheet, sharing the workbook and its
 * StyleProvider. Subclasses implement render and build its result through createRenderResult.
 * getOrCreateRow lets several writes land in the same row, and convertToPoiHyperlinkType turns a
 * cell's link-type text into a POI hyperlink type.
 */
package com.calvodex.appmanager.export.excel.renderers;

import com.calvodex.appmanager.export.excel.dto.DataBlockRenderContext;
import com.calvodex.appmanager.export.excel.dto.RenderResult;
import com.calvodex.appmanager.export.excel.style.StyleProvider;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Base of the renderers that write one data block into a sheet.
 */
public abstract class AbstractDataBlockRenderer {
	protected XSSFWorkbook workbook;
	protected StyleProvider styleProvider;

	protected AbstractDataBlockRenderer(XSSFWorkbook workbook, StyleProvider styleProvider) {
		this.workbook = workbook;
		this.styleProvider = styleProvider;
	}

	public abstract RenderResult render(DataBlockRenderContext renderContext);

	protected RenderResult createRenderResult(int startRow, int startCol, int rowsRendered, int colsRendered, XSSFSheet sheet) {
		return new RenderResult(startRow, startCol, rowsRendered, colsRendered, sheet);
	}

	protected XSSFRow getOrCreateRow(XSSFSheet sheet, int rowIndex) {
		// Reuses an existing row, because createRow on an index that already has a row replaces
		// that row and drops its cells.
		XSSFRow row = sheet.getRow(rowIndex);
		return row != null ? row : sheet.createRow(rowIndex);
	}

	/**
	 * Maps a cell's link type (EMAIL, FILE, DOCUMENT, otherwise URL) to the POI hyperlink type.
	 */
	protected HyperlinkType convertToPoiHyperlinkType(String linkType) {
		// Matching ignores case and a null never matches, so null, "url" or any unknown text falls
		// through to URL.
		if ("EMAIL".equalsIgnoreCase(linkType)) {
			return HyperlinkType.EMAIL;
		} else if ("FILE".equalsIgnoreCase(linkType)) {
			return HyperlinkType.FILE;
		} else if ("DOCUMENT".equalsIgnoreCase(linkType)) {
			return HyperlinkType.DOCUMENT;
		}
		return HyperlinkType.URL;
	}
}
