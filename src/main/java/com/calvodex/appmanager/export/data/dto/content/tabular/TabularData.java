/*
 * Holds one table's name, header tree, leaf-order data keys and rows, which serve as the data of a
 * report block.
 */
package com.calvodex.appmanager.export.data.dto.content.tabular;

import java.util.List;

/**
 * A table: its header tree, the data keys in leaf order and its rows.
 */
public class TabularData {
	private String tableName;
	private List<Header> headers;
	/**
	 * This list needs one key per leaf header, from left to right. A key absent from a row's map
	 * makes getCell return null for that column.
	 */
	private List<String> headerOrder;
	private List<DataRow> dataRows;

	/**
	 * The lists are kept as given, not copied.
	 */
	public TabularData(String tableName, List<Header> headers, List<String> headerOrder, List<DataRow> dataRows) {
		this.tableName = tableName;
		this.headers = headers;
		this.headerOrder = headerOrder;
		this.dataRows = dataRows;
	}

	public String getTableName() {
		return tableName;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public List<String> getHeaderOrder() {
		return headerOrder;
	}

	public List<DataRow> getDataRows() {
		return dataRows;
	}
}
