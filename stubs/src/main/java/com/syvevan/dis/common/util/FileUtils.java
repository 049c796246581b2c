/* Stand-in for the analysis host: path helpers. */
package com.syvevan.dis.common.util;

import java.io.File;
import java.nio.file.Path;

public class FileUtils {

	public static String toSlashPath(Path path) {
		return path.toString().replace(File.separatorChar, '/');
	}
}
