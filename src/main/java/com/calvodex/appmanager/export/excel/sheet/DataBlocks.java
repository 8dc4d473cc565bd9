package com.calvodex.appmanager.export.excel.sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data blocks of a sheet, in the order they were added.
 */
public class DataBlocks {
	private List<DataBlock> dataBlock = new ArrayList<>();

	public void addDataBlock(DataBlock dataBlock) {
		this.dataBlock.add(dataBlock);
	}

	public List<DataBlock> getDataBlock() {
		return dataBlock;
	}
}
