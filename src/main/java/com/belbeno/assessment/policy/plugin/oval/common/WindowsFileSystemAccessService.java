package com.belbeno.assessment.policy.plugin.oval.common;

/**
 * The Windows file system access service implementation handles the file system related queries against a Windows
 * endpoint.
 * 
 */
public abstract class WindowsFileSystemAccessService extends OvalFileSystemAccessService {

	protected static final String DELIMITER_BACK_SLASH = "\\";
	protected static final String DELIMITER_FORWARD_SLASH = "/";
	// Four backslash characters, an escaped form of a double backslash
	protected static final String DELIMITER_STRING = "\\\\\\\\";
	protected static final String DRIVE_SEPARATOR = ":";

	@Override
	public String getDelimiter() {
		// Only the backslash is a delimiter. So "C:/dir/file" resolves to path "" and file name
		// "C:/dir/file".
		return DELIMITER_BACK_SLASH;
	}
}
