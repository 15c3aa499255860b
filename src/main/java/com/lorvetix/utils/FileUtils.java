package com.lorvetix.utils;

import java.io.File;

public class FileUtils {

	/** Deletes a file, or a folder with everything in it. */
	public static void deleteFile(File file) {
		// Null for a plain file, so only folders recurse. Failed deletes go unreported.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
