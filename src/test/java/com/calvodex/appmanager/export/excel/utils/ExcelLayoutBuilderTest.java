/*
 * Checks that the fluent ExcelLayoutBuilder attaches data blocks, column widths and settings to
 * the sheet added most recently, and that build() produces an ExcelGenerationContext. That context
 * holds the ordered sheet layout, a map from block name to the block object, and the meta
 * properties. The second test checks the required order: attaching a block or a width, or calling
 * build, before any sheet exists throws IllegalStateException.
 */
package com.calvodex.appmanager.export.excel.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.metainfo.ReportMetaProperty;
import com.calvodex.appmanager.export.excel.core.ExcelGenerationContext;
import com.calvodex.appmanager.export.excel.sheet.ColumnWidth;
import com.calvodex.appmanager.export.excel.sheet.DataBlock;
import com.calvodex.appmanager.export.excel.sheet.Sheet;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExcelLayoutBuilderTest {

	@Test
	void buildsContextWithSheetsBlocksWidthsAndMeta() {
		ReportDataBlock<String> a = new ReportDataBlock<>("a", "A"), b = new ReportDataBlock<>("b", "B");
		// Home receives block a and both width entries; Detail receives block b and the default
		// width 12. The meta entry "skip" has a null value.
		ExcelGenerationContext ctx = ExcelLayoutBuilder.builder()
				.addSheet("Home").addDataBlock(a, "TABLE", true).setColumnWidth(2, 30).autoSizeAllColumns()
				.addSheet("Detail", "CUSTOM").addDataBlock(b, "CHART", "RIGHT", "Bee", 2).setDefaultColumnWidth(12)
				.addMetaProperty("title", "T").addMetaProperty("skip", null)
				.addMetaProperties(List.of(new ReportMetaProperty("by", "me")))
				.build();

		List<Sheet> sheets = ctx.getReportLayout().getSheets().getSheet();
		assertEquals(List.of("Home", "Detail"), sheets.stream().map(Sheet::getName).toList());
		// Order numbers count from 1 in the order the sheets were added, and the one-argument
		// addSheet gives type "DEFAULT".
		assertEquals(List.of(1, 2), sheets.stream().map(Sheet::getOrder).toList());
		assertEquals(List.of("DEFAULT", "CUSTOM"), sheets.stream().map(Sheet::getSheetType).toList());

		DataBlock home = sheets.get(0).getDataBlocks().getDataBlock().get(0);
		// The three-argument addDataBlock takes both placeholder and label from the block name and
		// sets position "NEXT".
		assertEquals(List.of("a", "TABLE", "NEXT", "a"), List.of(home.getPlaceholder(), home.getType(), home.getPosition(), home.getLabel()));
		assertTrue(home.isLinkFromHomeSheet());
		DataBlock detail = sheets.get(1).getDataBlocks().getDataBlock().get(0);
		assertEquals(List.of("b", "CHART", "RIGHT", "Bee"), List.of(detail.getPlaceholder(), detail.getType(), detail.getPosition(), detail.getLabel()));
		// The five-argument form sets position, label and spacing as given and leaves the
		// home-sheet link off.
		assertEquals(2, detail.getSpacing());
		assertFalse(detail.isLinkFromHomeSheet());

		List<ColumnWidth> widths = sheets.get(0).getColumnWidths();
		// Width entries keep call order: first the explicit width for column 2, then the auto-size
		// entry whose index is the ALL_COLUMNS marker.
		assertEquals(2, widths.size());
		assertEquals(List.of(2, 30), List.of(widths.get(0).getColumnIndex(), widths.get(0).getWidth()));
		assertTrue(widths.get(1).isAutoSize());
		assertEquals(ColumnWidth.ALL_COLUMNS, widths.get(1).getColumnIndex());
		// setDefaultColumnWidth is stored as a width entry on the current sheet, here Detail.
		assertEquals(12, sheets.get(1).getColumnWidths().get(0).getWidth());

		// assertSame confirms the map holds the very block objects passed in, keyed by their
		// names.
		assertSame(a, ctx.getReportDataBlockMap().get("a"));
		assertSame(b, ctx.getReportDataBlockMap().get("b"));
		// The null-valued "skip" is left out; the single entry and the list entry keep their call
		// order.
		assertEquals(List.of("title=T", "by=me"), ctx.getMetaProperties().stream().map(p -> p.getName() + "=" + p.getValue()).toList());
	}

	@Test
	void refusesBlocksAndWidthsBeforeASheetAndBuildWithoutSheet() {
		ReportDataBlock<String> a = new ReportDataBlock<>("a", "A");
		// A fresh builder has no current sheet, so every call that attaches to a sheet fails.
		ExcelLayoutBuilder builder = new ExcelLayoutBuilder();
		assertThrows(IllegalStateException.class, () -> builder.addDataBlock(a));
		assertThrows(IllegalStateException.class, () -> builder.addDataBlock(a, "TABLE", false));
		assertThrows(IllegalStateException.class, () -> builder.addDataBlock(a, "TABLE", "NEXT", "A", 1));
		assertThrows(IllegalStateException.class, () -> builder.setColumnWidth(0, 10));
		assertThrows(IllegalStateException.class, () -> builder.autoSizeColumn(0));
		assertThrows(IllegalStateException.class, () -> builder.autoSizeAllColumns());
		assertThrows(IllegalStateException.class, () -> builder.setDefaultColumnWidth(10));
		assertThrows(IllegalStateException.class, builder::build);
	}
}
