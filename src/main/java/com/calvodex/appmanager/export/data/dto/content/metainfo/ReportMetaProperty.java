package com.calvodex.appmanager.export.data.dto.content.metainfo;

/**
 * A name and value describing the report as a whole.
 */
public class ReportMetaProperty {
	private String name;
	private String value;

	public ReportMetaProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
