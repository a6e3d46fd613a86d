/*
 * Reports a folder's number of top-level entries and its total size in human-readable form, or
 * holds both values set directly.
 */
package de.jaldavo.ioespa.data;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.io.FileUtils;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FolderInfo {

	private int numberOfFiles;
	private String sizeInMb;
	
	public FolderInfo(File dir) 
	{
		File[] files = dir.listFiles();
		sizeInMb = FileInfo.humanReadableByteCountBin(FileUtils.sizeOfDirectory(dir));
		// listFiles returns null when dir is not a directory or cannot be read, which gives 0
		// here. Subfolders count as single entries, while the size is summed recursively.
		numberOfFiles = (files != null) ? files.length : 0;
	}
}
