package com.calvodex.appmanager.export.data.dto;

/**
 * One block of report data, named by the placeholder the layout refers to.
 */
public class ReportDataBlock<T> {
	private String placeholderName;
	private T data;

	public ReportDataBlock(String placeholderName, T data) {
		this.placeholderName = placeholderName;
		this.data = data;
	}

	public String getPlaceholderName() {
		return placeholderName;
	}

	public T getData() {
		return data;
	}
}
