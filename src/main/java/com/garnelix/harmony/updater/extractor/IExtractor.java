package com.garnelix.harmony.updater.extractor;

/**
 * Call canBeUpdated(), then extract(), then closeFile() once extraction is finished.
 */
public interface IExtractor {

	/**
	 * @return true if 		all target files can be updated,
	 * 		   false if 	any file can't be updated
	 */
	public boolean canBeUpdated();

	/**
	 * After the files have been updated (extracted to target directory), the caller must close all files it open.
	 * @return true if update succeeded,
	 * 		   false if fail to update
	 */
	public boolean extract();
	
	/**
	 * After the files have been updated, the caller must call this function to close the source file.
	 */
	public void closeFile();
}
