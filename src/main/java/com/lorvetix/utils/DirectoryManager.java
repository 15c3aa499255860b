package com.lorvetix.utils;

import java.io.File;
import java.io.IOException;

/**
 * The app's working folder on external storage, for scaled images waiting to be uploaded and for
 * voice recordings; its content is a cache, deleted at start-up.
 */
public class DirectoryManager {

	/**
	 * The folder's path; Android makes the folder again when it is missing.
	 *
	 * @throws IOException when external storage is not available
	 */
	public static String getExternalRootDirectory() throws IOException {
		// Null when external storage is missing or unmounted. That is turned into an IOException
		// the caller must handle.
		File dir = AppController.getInstance().getExternalFilesDir(null);
		if (dir == null) {
			throw new IOException("external storage is not available");
		}
		return dir.getAbsolutePath();
	}
}
