/*
 * Carries a report layout, the data blocks keyed by placeholder name, and the report's meta
 * properties. A caller takes a DataBlock from the layout and looks up its data in the map by the
 * block's placeholder.
 */
package com.calvodex.appmanager.export.excel.core;

import com.calvodex.appmanager.export.data.dto.ReportDataBlock;
import com.calvodex.appmanager.export.data.dto.content.metainfo.ReportMetaProperty;
import com.calvodex.appmanager.export.excel.sheet.ReportLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything a workbook is generated from: the layout, the data blocks by placeholder name and
 * the report's meta properties.
 */
public class ExcelGenerationContext {
	private ReportLayout reportLayout;
	private Map<String, ReportDataBlock<?>> reportDataBlockMap;
	/**
	 * Starts empty; each addMetaProperties call appends to it, and duplicates are kept.
	 */
	private List<ReportMetaProperty> metaProperties = new ArrayList<>();

	/**
	 * The map is stored as given, so later changes the caller makes to it show through
	 * getReportDataBlockMap.
	 */
	public ExcelGenerationContext(ReportLayout reportLayout, Map<String, ReportDataBlock<?>> reportDataBlockMap) {
		this.reportLayout = reportLayout;
		this.reportDataBlockMap = reportDataBlockMap;
	}

	public void addMetaProperties(List<ReportMetaProperty> metaProperties) {
		this.metaProperties.addAll(metaProperties);
	}

	public ReportLayout getReportLayout() {
		return reportLayout;
	}

	public Map<String, ReportDataBlock<?>> getReportDataBlockMap() {
		return reportDataBlockMap;
	}

	public List<ReportMetaProperty> getMetaProperties() {
		return metaProperties;
	}
}
