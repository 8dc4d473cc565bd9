/*
 * Writes a tabular data block into a POI sheet, starting at the context's start position. It first
 * draws a header band whose height is the deepest header nesting, then writes one sheet row per
 * data row beneath it. Header trees are laid out recursively, and each call returns the next free
 * column so siblings sit side by side. Parent labels are merged across their leaves, and leaves
 * are merged down to the bottom of the band. Data cells follow the header order list, are looked
 * up by key, and may carry a hyperlink or merge downward for a row span.
 */
package com.calvodex.appmanager.export.excel.renderers;

import com.adventnet.appmanager.logging.AMLog;
import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataCell;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataRow;
import com.calvodex.appmanager.export.data.dto.content.tabular.Header;
import com.calvodex.appmanager.export.data.dto.content.tabular.TabularData;
import com.calvodex.appmanager.export.excel.dto.DataBlockRenderContext;
import com.calvodex.appmanager.export.excel.dto.RenderResult;
import com.calvodex.appmanager.export.excel.style.StyleProvider;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TableRenderer extends AbstractDataBlockRenderer {

	public TableRenderer(XSSFWorkbook workbook, StyleProvider styleProvider) {
		super(workbook, styleProvider);
	}

	@Override
	public RenderResult render(DataBlockRenderContext renderContext) {
		ReportDataBlock reportDataBlock = renderContext.getReportDataBlock();
		XSSFSheet sheet = renderContext.getSheet();
		int startRow = renderContext.getStartRow();
		int startCol = renderContext.getStartCol();
		
		int currentCol = startCol;
		int currentRow = startRow;
		
		// Render headers
		TabularData tabularData = (TabularData)reportDataBlock.getData();
		List<Header> headers = tabularData.getHeaders();
		// Zero when there are no headers, so the data rows then start at startRow itself.
		int maxDepth = maxDepthOfHeaders(headers);
		currentCol = startCol;
		for (Header header : headers) {
			currentCol = renderHeader(header, sheet, currentRow, currentCol, maxDepth, 0);
		}
		
		currentRow += maxDepth; // Move to next row after headers
		
		// Prepare for data rows
		List<String> headerOrder = tabularData.getHeaderOrder();
		List<DataRow> dataRows = tabularData.getDataRows();
		if (dataRows == null || dataRows.isEmpty()) {
			AMLog.debug("No data rows found for table: " + tabularData.getTableName());
			// The header band is already written, so its rows and columns are reported.
			return createRenderResult(startRow, startCol, maxDepth, currentCol - startCol, sheet);
		}
		
		// Render data rows
		int totalRowsRendered = maxDepth;
		// The width reported for a populated table is the number of header keys, counted
		// separately from the leaf columns the header band used.
		int totalColsRendered = headerOrder.size();
		
		for (DataRow dataRow : dataRows) {
			XSSFRow excelRow = getOrCreateRow(sheet, currentRow);
			currentCol = startCol;
			
			for (String headerKey : headerOrder) {
				XSSFCell cell = excelRow.createCell(currentCol);
				
				// The style is chosen from the absolute sheet row, not the data row's index in the
				// list.
				cell.setCellStyle(styleProvider.getDataRowStyle(currentRow));
				
				// Get the data cell for this column
				DataCell dataCell = dataRow.getCell(headerKey);
				
				// A key with no cell in this row still gets a styled cell showing "-", which keeps
				// later columns aligned.
				if (dataCell == null) {
					setCellWithValue(cell, "-");
					currentCol++;
					continue;
				}
				
				// Handle rowspan
				int rowspan = dataCell.getRowSpan();
				
				// A cell with a row span of 0 or less, or flagged to skip, gets only the style and
				// no value; such a cell can lie inside a vertical merge started by a cell above.
				if (rowspan > 0 && !dataCell.isSkip()) {
					// Set cell value
					setCellWithValue(cell, dataCell.getValue());

					if (dataCell.hasLink()) {
						// Create hyperlink:
						HyperlinkType hyperlinkType = this.convertToPoiHyperlinkType(dataCell.getLinkType());
						Hyperlink hyperlink = workbook.getCreationHelper().createHyperlink(hyperlinkType);
						hyperlink.setAddress(dataCell.getLink());
						
						cell.setHyperlink(hyperlink);
					}

					// A row span of 3 at sheet row 10 merges rows 10 through 12 in this one
					// column.
					if (rowspan > 1) {
						// Merge cells vertically for rowspan
						sheet.addMergedRegion(new CellRangeAddress(
							currentRow,
							currentRow + rowspan - 1,
							currentCol,
							currentCol
						));
					}

					currentCol++;
				} else {
					// Skip this cell
					currentCol++;
				}
			}
			
			currentRow++;
		}

		// Each data row takes exactly one sheet row, because a row span only merges and never
		// shifts rows; a header depth of 2 with 5 data rows reports 7 rows.
		totalRowsRendered += dataRows.size();

		return createRenderResult(startRow, startCol, totalRowsRendered, totalColsRendered, sheet);
	}

	/**
	 * Blank strings become "-", Integers are stored as numbers through their double value, and
	 * null or any other type also becomes "-".
	 */
	private void setCellWithValue(XSSFCell cell, Object value) {	
		if (value instanceof String) {
			cell.setCellValue(StringUtils.isBlank(value.toString()) ? "-" : (String) value);
		} else if (value instanceof Double) {
			cell.setCellValue((Double) value);
		} else if (value instanceof Integer) {
			cell.setCellValue(((Integer) value).doubleValue());
		} else {
			cell.setCellValue("-"); // Default to "-" for unsupported types
		}
	}

	private int renderHeader(Header header, XSSFSheet sheet, int row, int col, int maxDepth, int currentDepth) {
		// Reusing a row that a sibling header at the same depth already created keeps the cells
		// already written to it.
		XSSFRow headerRow = sheet.getRow(row);
		if (headerRow == null) {
			headerRow = sheet.createRow(row);
		}

		if (header.getSubHeaders() != null && !header.getSubHeaders().isEmpty()) {
			int currentColumn = col;
			for (Header subHeader : header.getSubHeaders()) {
				// Sub-headers go one row lower, and each returns the next free column, so after
				// the loop col is one past the last leaf under this header.
				col =  renderHeader(subHeader, sheet, row + 1, col, maxDepth, currentDepth + 1);
			}

			XSSFCell cell = headerRow.createCell(currentColumn);
			cell.setCellValue(header.getLabel());
			cell.setCellStyle(styleProvider.getHeaderStyle());

			// The label is merged only when the parent covers two or more columns; with one
			// sub-header it stays a single cell.
			if ((col - currentColumn) > 1) {
				// Merge cells for wide headers
				sheet.addMergedRegion(new CellRangeAddress(
					row,
					row,
					currentColumn,
					col - 1
				));
			}

			return col;
			
		} else {
			// No sub-headers, create a single cell for this header
			XSSFCell cell = headerRow.createCell(col);
			cell.setCellValue(header.getLabel());
			cell.setCellStyle(styleProvider.getHeaderStyle());

			// A leaf at depth 0 with a band height of 3 is merged across rows row to row+2, so its
			// bottom lines up with the deepest leaves.
			if ((maxDepth - currentDepth) > 1) {
				// Merge cells down to the last header row
				sheet.addMergedRegion(new CellRangeAddress(
					row,
					row + (maxDepth - currentDepth - 1), // Merge vertically
					col,
					col
				));
			}

			return col + 1; // Move to next column
		}
	}

	private int maxDepthOfHeaders(List<Header> headers) {
		if (headers == null || headers.isEmpty()) {
			return 0;
		}

		int maxDepth = 0;
		for (Header header : headers) {
			int depth = getHeaderDepth(header);
			if (depth > maxDepth) {
				maxDepth = depth;
			}
		}
		
		return maxDepth;
	}

	private int getHeaderDepth(Header header) {
		// A null header, or one with no sub-headers, counts as one level, and a parent is one more
		// than its deepest child; A over B over C gives A a depth of 3.
		if (header == null || header.getSubHeaders() == null || header.getSubHeaders().isEmpty()) {
			return 1; // Leaf node has depth of 1
		}

		int maxSubDepth = 0;
		for (Header subHeader : header.getSubHeaders()) {
			int subDepth = getHeaderDepth(subHeader);
			if (subDepth > maxSubDepth) {
				maxSubDepth = subDepth;
			}
		}

		return maxSubDepth + 1; // Current header depth is 1 + max depth of sub-headers
	}
}
