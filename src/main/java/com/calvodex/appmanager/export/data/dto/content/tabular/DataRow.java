package com.calvodex.appmanager.export.data.dto.content.tabular;

import java.util.Map;

/**
 * One table row: its cells keyed by the header keys of the table's header order.
 */
public class DataRow {
	private Map<String, DataCell> cells;

	public DataRow(Map<String, DataCell> cells) {
		this.cells = cells;
	}

	public DataCell getCell(String key) {
		return cells.get(key);
	}
}
