/*
 * Builds a two-row availability table with a two-level header and places it in a one-sheet layout
 * through ExcelLayoutBuilder. It then renders that single block with TableRenderer into a new
 * workbook and writes the workbook to the path in args[0]. Layout and data are joined by the
 * placeholder: the block taken from the layout is looked up by its placeholder in the context's
 * data-block map.
 */
import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataCell;
import com.calvodex.appmanager.export.data.dto.content.tabular.DataRow;
import com.calvodex.appmanager.export.data.dto.content.tabular.Header;
import com.calvodex.appmanager.export.data.dto.content.tabular.TabularData;
import com.calvodex.appmanager.export.excel.core.ExcelGenerationContext;
import com.calvodex.appmanager.export.excel.dto.DataBlockRenderContext;
import com.calvodex.appmanager.export.excel.renderers.TableRenderer;
import com.calvodex.appmanager.export.excel.sheet.DataBlock;
import com.calvodex.appmanager.export.excel.sheet.Sheet;
import com.calvodex.appmanager.export.excel.style.StyleProvider;
import com.calvodex.appmanager.export.excel.utils.ExcelLayoutBuilder;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a one-table report to the .xlsx file named by the first argument.
 */
public class ExcelExportExample {

	public static void main(String[] args) throws Exception {
		// The first row's name cell carries a URL link, and its link type is one of the four names
		// DataCell lists.
		DataCell link = new DataCell("web-01");
		link.setLink("https://web-01.example.com/");
		link.setLinkType("URL");
		// headerOrder gives three keys for the three leaf columns (Monitor, then Today and Week
		// under Availability %), and each row's map uses the same keys.
		TabularData table = new TabularData("Monitors",
				List.of(new Header("Monitor"), new Header("Availability %", List.of(new Header("Today"), new Header("Week")))),
				List.of("name", "today", "week"),
				List.of(new DataRow(Map.of("name", link, "today", new DataCell(99.5), "week", new DataCell(98.25))),
						new DataRow(Map.of("name", new DataCell("db-01"), "today", new DataCell(100), "week", new DataCell(97.0)))));

		ExcelGenerationContext context = new ExcelLayoutBuilder()
				.addSheet("Availability")
				.addDataBlock(new ReportDataBlock<>("monitors", table))
				.build();

		// Try-with-resources closes both the stream and the workbook after the write, and also
		// when rendering throws.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(args[0])) {
			Sheet sheet = context.getReportLayout().getSheets().getSheet().get(0);
			DataBlock block = sheet.getDataBlocks().getDataBlock().get(0);
			// Only the first sheet and its first block are rendered, starting at row 0, column 0
			// of a sheet named after the layout sheet.
			new TableRenderer(workbook, new StyleProvider(workbook)).render(new DataBlockRenderContext(block,
					context.getReportDataBlockMap().get(block.getPlaceholder()), workbook.createSheet(sheet.getName()), 0, 0));
			workbook.write(out);
		}
	}
}
