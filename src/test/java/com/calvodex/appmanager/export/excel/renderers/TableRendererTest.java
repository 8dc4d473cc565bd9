/*
 * Checks that TableRenderer writes a TabularData block into an XSSF sheet from a chosen start
 * cell. It covers the header band, with parent headers merged across their leaves and leaf-less
 * headers merged down, followed by data rows with numeric cells, hyperlinks, bold header fonts and
 * alternating row styles. Each test builds a table and calls renderAndReadBack, which renders into
 * a fresh workbook, saves it as .xlsx and reopens it, so the assertions see only what survived the
 * file round trip. The RenderResult of that call is kept in the result field for the position and
 * size checks.
 */
package com.calvodex.appmanager.export.excel.renderers;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataCell;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataRow;
import com.calvodex.appmanager.export.data.dto.content.tabular.Header;
import com.calvodex.appmanager.export.data.dto.content.tabular.TabularData;
import com.calvodex.appmanager.export.excel.dto.DataBlockRenderContext;
import com.calvodex.appmanager.export.excel.dto.RenderResult;
import com.calvodex.appmanager.export.excel.style.StyleProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableRendererTest {

	/**
	 * JUnit gives each test its own empty directory, so every test's t.xlsx starts fresh.
	 */
	@TempDir
	Path dir;
	/**
	 * Set only by renderAndReadBack, so a test must call that helper before reading start or size
	 * values from it.
	 */
	RenderResult result;

	/** Renders the table at (row, col) of a new workbook, saves it as .xlsx and reads the sheet back. */
	private XSSFSheet renderAndReadBack(TabularData table, int row, int col) throws Exception {
		Path file = dir.resolve("t.xlsx");
		// The workbook is written inside this block, so the stream is closed and the file complete
		// before the reading block below opens it.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
			result = new TableRenderer(wb, new StyleProvider(wb))
					.render(new DataBlockRenderContext(null, new ReportDataBlock<>("t", table), wb.createSheet("S"), row, col));
			wb.write(out);
		}
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			// Reading from the reopened workbook means merges, styles and links are checked as
			// stored in the file, not as held in memory.
			return new XSSFWorkbook(in).getSheet("S");
		}
	}

	private static String text(XSSFSheet sheet, int row, int col) {
		// A missing row or cell makes getRow or getCell return null, so the test fails with a
		// NullPointerException; numeric cells print as their number text.
		return sheet.getRow(row).getCell(col).toString();
	}

	private static String merged(XSSFSheet sheet) {
		// The regions are sorted so the comparison does not depend on the order POI stores them
		// in, for example "B3:B4,C3:D3".
		return sheet.getMergedRegions().stream().map(r -> r.formatAsString()).sorted().collect(Collectors.joining(","));
	}

	private static DataCell linked(String value, String link, String type) {
		DataCell cell = new DataCell(value);
		cell.setLink(link);
		cell.setLinkType(type);
		return cell;
	}

	@Test
	void rendersHeaderBandRowsLinksAndStyles() throws Exception {
		// Rate has two children, so the header band is two rows deep and the leaves Name, Day and
		// Week map to keys n, d and w. The second row has no "w" and a blank " " for "d".
		TabularData table = new TabularData("T",
				List.of(new Header("Name"), new Header("Rate", List.of(new Header("Day"), new Header("Week")))),
				List.of("n", "d", "w"),
				List.of(new DataRow(Map.of("n", linked("web", "https://x.test/a", "URL"), "d", new DataCell(99.5), "w", new DataCell(7))),
						new DataRow(Map.of("n", linked("doc", "'S'!B3", "DOCUMENT"), "d", new DataCell(" ")))));
		XSSFSheet s = renderAndReadBack(table, 2, 1);

		// A start of (2, 1) is cell B3; 4 rows are 2 header rows plus 2 data rows, and 3 columns
		// are the 3 leaf headers.
		assertEquals(List.of(2, 1, 4, 3), List.of(result.getStartRow(), result.getStartCol(), result.getRowsRendered(), result.getColsRendered()));
		// Name has no children and merges down both header rows (B3:B4), while Rate merges across
		// its two leaves (C3:D3).
		assertEquals("B3:B4,C3:D3", merged(s));
		assertEquals(List.of("Name", "Rate", "Day", "Week"), List.of(text(s, 2, 1), text(s, 2, 2), text(s, 3, 2), text(s, 3, 3)));
		// Both the blank " " value and the absent "w" key are shown as "-".
		assertEquals(List.of("web", "doc", "-", "-"), List.of(text(s, 4, 1), text(s, 5, 1), text(s, 5, 2), text(s, 5, 3)));
		XSSFCell day = s.getRow(4).getCell(2), week = s.getRow(4).getCell(3);
		// Numeric values stay numeric cells, and the int 7 reads back as 7.0.
		assertEquals(CellType.NUMERIC, day.getCellType());
		assertEquals(99.5, day.getNumericCellValue());
		assertEquals(7.0, week.getNumericCellValue());

		// The link type string selects the hyperlink kind: "URL" keeps the external address, and
		// "DOCUMENT" makes an in-workbook reference.
		assertEquals("https://x.test/a", s.getRow(4).getCell(1).getHyperlink().getAddress());
		assertEquals(HyperlinkType.URL, s.getRow(4).getCell(1).getHyperlink().getType());
		assertEquals(HyperlinkType.DOCUMENT, s.getRow(5).getCell(1).getHyperlink().getType());
		assertNull(day.getHyperlink());

		XSSFWorkbook wb = s.getWorkbook();
		// Row index 3, column 2 is the "Day" header cell, which is bold, while the data cell below
		// it is not.
		assertTrue(wb.getFontAt(s.getRow(3).getCell(2).getCellStyle().getFontIndex()).getBold());
		assertFalse(wb.getFontAt(day.getCellStyle().getFontIndex()).getBold());
		// The two data rows get different style indexes because the style alternates from one data
		// row to the next.
		assertNotEquals(day.getCellStyle().getIndex(), s.getRow(5).getCell(2).getCellStyle().getIndex(), "banded rows");
	}

	@Test
	void nestedHeadersThreeDeepMergeAcrossLeavesAndDown() throws Exception {
		// A holds B (over C and D) and E, and F is a top-level leaf, so the band is 3 rows deep
		// over the 4 leaves C, D, E and F.
		Header a = new Header("A", List.of(new Header("B", List.of(new Header("C"), new Header("D"))), new Header("E")));
		TabularData table = new TabularData("T", List.of(a, new Header("F")), List.of("c", "d", "e", "f"),
				List.of(new DataRow(Map.of("c", new DataCell("c1"), "f", new DataCell("f1")))));
		XSSFSheet s = renderAndReadBack(table, 0, 0);

		// A spans its three leaves (A1:C1), B spans C and D (A2:B2), leaf E merges down the rest
		// of the band (C2:C3), and F merges down all three rows (D1:D3).
		assertEquals("A1:C1,A2:B2,C2:C3,D1:D3", merged(s));
		assertEquals(List.of("A", "F", "B", "E", "C", "D"), List.of(text(s, 0, 0), text(s, 0, 3), text(s, 1, 0), text(s, 1, 2), text(s, 2, 0), text(s, 2, 1)));
		// The single data row lands at index 3, just below the 3 header rows, and the missing keys
		// d and e show as "-".
		assertEquals(List.of("c1", "-", "-", "f1"), List.of(text(s, 3, 0), text(s, 3, 1), text(s, 3, 2), text(s, 3, 3)));
		assertEquals(4, result.getRowsRendered());
	}

	@Test
	void rowSpanMergesDownAndSkippedCellStaysEmpty() throws Exception {
		DataCell spanning = new DataCell("grp");
		// A rowSpan of 2 merges this cell over the next data row, whose cell in that column is
		// marked skip.
		spanning.setRowSpan(2);
		DataCell skipped = new DataCell("hidden");
		skipped.setSkip(true);
		TabularData table = new TabularData("T", List.of(new Header("G"), new Header("V")), List.of("g", "v"),
				List.of(new DataRow(Map.of("g", spanning, "v", new DataCell("v1"))), new DataRow(Map.of("g", skipped, "v", new DataCell("v2")))));
		XSSFSheet s = renderAndReadBack(table, 0, 0);

		// With one header row at row 0, the two data rows are Excel rows 2 and 3, giving A2:A3.
		assertEquals("A2:A3", merged(s));
		assertEquals(List.of("grp", "v1", "v2"), List.of(text(s, 1, 0), text(s, 1, 1), text(s, 2, 1)));
		// The covered cell exists but is blank, so the skipped cell's value "hidden" is not
		// written.
		assertEquals(CellType.BLANK, s.getRow(2).getCell(0).getCellType());
	}

	@Test
	void emptyDataWritesOnlyHeadersAndReportsTheHeaderBand() throws Exception {
		XSSFSheet s = renderAndReadBack(new TabularData("T", List.of(new Header("H", List.of(new Header("A"), new Header("B")))), List.of("a", "b"), List.of()), 1, 1);

		assertEquals("H", text(s, 1, 1));
		// Only the two header rows are created when there are no data rows.
		assertEquals(2, s.getPhysicalNumberOfRows());
		// With no data, rowsRendered counts only the 2 header rows, and colsRendered counts the 2
		// leaves A and B.
		assertEquals(List.of(1, 1, 2, 2), List.of(result.getStartRow(), result.getStartCol(), result.getRowsRendered(), result.getColsRendered()));
	}
}
