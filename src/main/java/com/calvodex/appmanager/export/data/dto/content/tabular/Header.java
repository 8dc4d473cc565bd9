package com.calvodex.appmanager.export.data.dto.content.tabular;

import java.util.List;

/**
 * A column header; a header with sub-headers spans the columns of its leaves.
 */
public class Header {
	private String label;
	private List<Header> subHeaders;

	public Header(String label) {
		this(label, null);
	}

	public Header(String label, List<Header> subHeaders) {
		this.label = label;
		this.subHeaders = subHeaders;
	}

	public String getLabel() {
		return label;
	}

	public List<Header> getSubHeaders() {
		return subHeaders;
	}
}
