package com.calvodex.appmanager.export.excel.utils;

import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.metainfo.ReportMetaProperty;
import com.calvodex.appmanager.export.excel.core.ExcelGenerationContext;
import com.calvodex.appmanager.export.excel.sheet.ColumnWidth;
import com.calvodex.appmanager.export.excel.sheet.DataBlock;
import com.calvodex.appmanager.export.excel.sheet.DataBlocks;
import com.calvodex.appmanager.export.excel.sheet.ReportLayout;
import com.calvodex.appmanager.export.excel.sheet.Sheet;
import com.calvodex.appmanager.export.excel.sheet.Sheets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder class for creating ExcelGenerationContext with a fluent API.
 * Provides configuration of sheets, data blocks, placements,
 * column widths and meta properties.
 *
 * @see ExcelGenerationContext
 */
public class ExcelLayoutBuilder {

    /**
     * Blocks reference their data only by placeholder name. The map resolves that name to the
     * ReportDataBlock.
     */
    private ReportLayout reportLayout;
    /**
     * Keyed by placeholder name. Adding a second block with the same name replaces the earlier map
     * entry, so both layout entries then resolve to the last one added.
     */
    private Map<String, ReportDataBlock<?>> reportDataBlockMap;
    private List<ReportMetaProperty> metaProperties;

    // Current sheet being configured
    private Sheet currentSheet;
    /**
     * Starts at 1 and grows by one per addSheet call, so sheet order follows call order.
     */
    private int sheetOrderCounter;

    /**
     * Creates a new ExcelLayoutBuilder instance.
     */
    public ExcelLayoutBuilder() {
        this.reportLayout = new ReportLayout();
        this.reportDataBlockMap = new HashMap<>();
        this.metaProperties = new ArrayList<>();
        this.reportLayout.setSheets(new Sheets());
        this.sheetOrderCounter = 1;
    }

    /**
     * Adds a new sheet with default type (DEFAULT).
     *
     * @param sheetName The name of the sheet
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addSheet(String sheetName) {
        return addSheet(sheetName, "DEFAULT");
    }

    /**
     * Adds a new sheet with specified type.
     *
     * @param sheetName The name of the sheet
     * @param sheetType The type of sheet (e.g., "DEFAULT")
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addSheet(String sheetName, String sheetType) {
        // The new sheet becomes the target of all later block and column-width calls. There is no
        // way to go back to an earlier sheet.
        currentSheet = new Sheet();
        currentSheet.setName(sheetName);
        currentSheet.setOrder(sheetOrderCounter++);
        currentSheet.setSheetType(sheetType);
        currentSheet.setDataBlocks(new DataBlocks());

        this.reportLayout.getSheets().addSheet(currentSheet);
        return this;
    }

    /**
     * Adds a data block to the current sheet with default position (NEXT).
     *
     * @param reportDataBlock The data block to add
     * @param type The type of data block (e.g., TABLE)
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addDataBlock(
            ReportDataBlock<?> reportDataBlock,
            String type) {
        // Data blocks and column widths need a current sheet, so addSheet must come first.
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before adding data blocks.");
        }

        DataBlock dataBlock = new DataBlock();
        // The placeholder name serves as both the lookup key and the label.
        dataBlock.setPlaceholder(reportDataBlock.getPlaceholderName());
        dataBlock.setType(type);
        // Spacing is not set here, so it stays at DataBlock's default.
        dataBlock.setPosition("NEXT");
        dataBlock.setLabel(reportDataBlock.getPlaceholderName());

        currentSheet.getDataBlocks().addDataBlock(dataBlock);
        reportDataBlockMap.put(reportDataBlock.getPlaceholderName(), reportDataBlock);

        return this;
    }

    /**
     * Adds a data block of type TABLE to the current sheet with default position (NEXT).
     *
     * @param reportDataBlock The data block to add
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addDataBlock(ReportDataBlock<?> reportDataBlock) {
        return addDataBlock(reportDataBlock, "TABLE");
    }

    /**
     * Adds a data block to the current sheet with specified configuration.
     *
     * @param reportDataBlock The data block to add
     * @param type The type of data block (e.g., TABLE)
     * @param position The position placement (e.g., NEXT)
     * @param label The label to display
     * @param spacing The spacing from the previous block
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addDataBlock(
            ReportDataBlock<?> reportDataBlock,
            String type,
            String position,
            String label,
            int spacing) {
        // Same as the six-argument form with linkFromHomeSheet false.
        return addDataBlock(reportDataBlock, type, position, label, spacing, false);
    }

    /**
     * Adds a data block to the current sheet with {@link DataBlock#isLinkFromHomeSheet} set as given.
     *
     * @param reportDataBlock The data block to add
     * @param type            The type of data block (e.g., TABLE)
     * @param linkFromHomeSheet Whether the data block is linked from the home sheet
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addDataBlock(
            ReportDataBlock<?> reportDataBlock,
            String type,
            boolean linkFromHomeSheet) {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before adding data blocks.");
        }

        DataBlock dataBlock = new DataBlock();
        dataBlock.setPlaceholder(reportDataBlock.getPlaceholderName());
        dataBlock.setType(type);
        // Spacing stays at DataBlock's default. Only position, label and the link flag differ from
        // the two-argument form.
        dataBlock.setPosition("NEXT");
        dataBlock.setLabel(reportDataBlock.getPlaceholderName());
        dataBlock.setLinkFromHomeSheet(linkFromHomeSheet);

        currentSheet.getDataBlocks().addDataBlock(dataBlock);
        reportDataBlockMap.put(reportDataBlock.getPlaceholderName(), reportDataBlock);

        return this;
    }

    /**
     * Adds a data block to the current sheet with specified configuration.
     *
     * @param reportDataBlock The data block to add
     * @param type The type of data block (e.g., TABLE)
     * @param position The position placement (e.g., NEXT)
     * @param label The label to display
     * @param spacing The spacing from the previous block
     * @param linkFromHomeSheet Whether the data block is linked from the home sheet
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addDataBlock(
            ReportDataBlock<?> reportDataBlock,
            String type,
            String position,
            String label,
            int spacing,
            boolean linkFromHomeSheet) {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before adding data blocks.");
        }

        DataBlock dataBlock = new DataBlock();
        dataBlock.setPlaceholder(reportDataBlock.getPlaceholderName());
        dataBlock.setType(type);
        dataBlock.setPosition(position);
        dataBlock.setLabel(label);
        dataBlock.setSpacing(spacing);
        dataBlock.setLinkFromHomeSheet(linkFromHomeSheet);

        currentSheet.getDataBlocks().addDataBlock(dataBlock);
        reportDataBlockMap.put(reportDataBlock.getPlaceholderName(), reportDataBlock);

        return this;
    }

    /**
     * Adds meta properties to the report.
     *
     * @param metaProperties List of meta properties
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addMetaProperties(List<ReportMetaProperty> metaProperties) {
        // A null or empty list is ignored. Entries are appended, and duplicates are kept.
        if (metaProperties != null && !metaProperties.isEmpty()) {
            this.metaProperties.addAll(metaProperties);
        }
        return this;
    }

    /**
     * Adds a single meta property to the report.
     *
     * @param metaProperty The meta property to add
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addMetaProperty(ReportMetaProperty metaProperty) {
        if (metaProperty != null) {
            this.metaProperties.add(metaProperty);
        }
        return this;
    }

    /**
     * Adds a meta property with name and value.
     *
     * @param name The meta property name
     * @param value The meta property value
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder addMetaProperty(String name, String value) {
        // A pair with a null name or value is silently dropped.
        if (name != null && value != null) {
            this.metaProperties.add(new ReportMetaProperty(name, value));
        }
        return this;
    }

    /**
     * Sets the width for a specific column in the current sheet.
     *
     * @param columnIndex The column index (0-based)
     * @param width The column width
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder setColumnWidth(int columnIndex, int width) {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before setting column widths.");
        }

        // The entry is appended to the current sheet's column-width list.
        currentSheet.addColumnWidth(ColumnWidth.forColumn(columnIndex, width));
        return this;
    }

    /**
     * Configures a column to auto-size based on content.
     *
     * @param columnIndex The column index (0-based)
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder autoSizeColumn(int columnIndex) {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before setting column widths.");
        }

        currentSheet.addColumnWidth(ColumnWidth.autoSize(columnIndex));
        return this;
    }

    /**
     * Configures all columns in the current sheet to auto-size based on content.
     *
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder autoSizeAllColumns() {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before setting column widths.");
        }

        currentSheet.addColumnWidth(ColumnWidth.autoSizeAll());
        return this;
    }

    /**
     * Sets the default column width for the current sheet.
     *
     * @param width The default width for all columns
     * @return This builder for chaining
     */
    public ExcelLayoutBuilder setDefaultColumnWidth(int width) {
        if (currentSheet == null) {
            throw new IllegalStateException("No sheet has been added. Call addSheet() before setting column widths.");
        }

        currentSheet.addColumnWidth(ColumnWidth.defaultWidth(width));
        return this;
    }

    /**
     * Builds and returns the ExcelGenerationContext.
     *
     * @return A new ExcelGenerationContext instance
     */
    public ExcelGenerationContext build() {
        // Only sheet count is checked, so sheets without data blocks are allowed.
        if (reportLayout.getSheets().getSheet().isEmpty()) {
            throw new IllegalStateException("At least one sheet must be added before building the context.");
        }

        // Each build() call hands over the same layout and map instances this builder holds.
        ExcelGenerationContext context = new ExcelGenerationContext(reportLayout, reportDataBlockMap);

        // Meta properties are passed only when at least one was added.
        if (!metaProperties.isEmpty()) {
            context.addMetaProperties(metaProperties);
        }

        return context;
    }

    /**
     * Creates a new builder instance.
     *
     * @return A new ExcelLayoutBuilder instance
     */
    public static ExcelLayoutBuilder builder() {
        return new ExcelLayoutBuilder();
    }

    /**
     * Gets the current report layout.
     *
     * @return The current ReportLayout
     */
    public ReportLayout getReportLayout() {
        // Returns the builder's own instance, so changes made through it show up in later build()
        // calls.
        return reportLayout;
    }

    /**
     * Gets the current data block map.
     *
     * @return The current data block map
     */
    public Map<String, ReportDataBlock<?>> getDataBlockMap() {
        // Returns the builder's own map, not a copy.
        return reportDataBlockMap;
    }
}
