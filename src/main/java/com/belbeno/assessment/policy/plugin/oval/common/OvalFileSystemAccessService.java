package com.belbeno.assessment.policy.plugin.oval.common;

import com.belbeno.plugin.oval.common.IOvalFileSystemAccessService;

/**
 * Base file system access service that resolves paths and file names using the delimiter of the
 * target operating system.
 * 
 */
public abstract class OvalFileSystemAccessService implements IOvalFileSystemAccessService {

	@Override
	public long getServiceType() {
		return 4194304L;
	}

	/**
	 * Resolves the path part of a file path.
	 * 
	 * @param filepath A file path.
	 * @return The part before the last delimiter, the delimiter itself for a file in the root, or
	 *         an empty string if there is no delimiter.
	 */
	@Override
	public String resolvePath(String filepath) {
		// With "/", "/etc/passwd" gives "/etc", "/passwd" gives "/", and "passwd" gives "".
		int lastIndex = filepath.lastIndexOf(getDelimiter());
		if (lastIndex == -1)
			return "";
		if (lastIndex == 0)
			return getDelimiter();
		return filepath.substring(0, lastIndex);
	}

	/**
	 * Resolves the file name part of a file path.
	 * 
	 * @param filepath A file path.
	 * @return The part after the last delimiter, or the whole file path if there is no delimiter.
	 */
	@Override
	public String resolveFilename(String filepath) {
		// With "/", "/etc/passwd" gives "passwd", "/etc/" gives "", and "passwd" is returned
		// whole.
		int lastIndex = filepath.lastIndexOf(getDelimiter());
		if (lastIndex == -1)
			return filepath;
		if (lastIndex + 1 == filepath.length())
			return "";
		return filepath.substring(lastIndex + 1);
	}

}
