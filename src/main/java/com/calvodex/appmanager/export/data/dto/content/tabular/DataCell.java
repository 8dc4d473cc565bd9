package com.calvodex.appmanager.export.data.dto.content.tabular;

/**
 * One table cell. A row span above 1 covers the cells below it, which are then marked skip.
 * The link type is URL, EMAIL, FILE or DOCUMENT.
 */
public class DataCell {
	private Object value;
	private int rowSpan = 1;
	private boolean skip;
	private String link;
	private String linkType;

	public DataCell(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public boolean isSkip() {
		return skip;
	}

	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

	public boolean hasLink() {
		return link != null && !link.isEmpty();
	}
}
