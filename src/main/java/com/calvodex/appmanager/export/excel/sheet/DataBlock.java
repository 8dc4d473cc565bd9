package com.calvodex.appmanager.export.excel.sheet;

/**
 * A block's place in a sheet: the placeholder naming its data, its type (e.g. TABLE), position
 * (e.g. NEXT), label, spacing from the previous block and whether the home sheet links to it.
 */
public class DataBlock {
	private String placeholder;
	private String type;
	private String position;
	private String label;
	private int spacing;
	private boolean linkFromHomeSheet;

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public boolean isLinkFromHomeSheet() {
		return linkFromHomeSheet;
	}

	public void setLinkFromHomeSheet(boolean linkFromHomeSheet) {
		this.linkFromHomeSheet = linkFromHomeSheet;
	}
}
