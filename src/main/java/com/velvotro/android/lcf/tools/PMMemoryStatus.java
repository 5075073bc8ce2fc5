package com.velvotro.android.lcf.tools;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space of the device's internal storage, for the debug screen.
 */
public class PMMemoryStatus {

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Cast to long before multiplying, so the product does not overflow int for volumes over 2
		// GB.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * @return the size in bytes, KB or MB, such as "12MB"
	 */
	public static String formatSize(long size) {
		String suffix = "B";
		if (size >= 1024) {
			suffix = "KB";
			// Integer division truncates: 1536 gives "1KB" and 1048575 gives "1023KB". Nothing
			// goes past MB, so 5 GB is "5120MB".
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		return size + suffix;
	}
}
