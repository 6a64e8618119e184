/*
 * Turns the filepath, path and filename entities of an OVAL file object into one find command, and
 * turns the command's output into a single search result. generateFindCmd gives a filepath
 * priority over path and filename. Only the equals and pattern match operations are supported. A
 * pattern is widened to a search root by getSearchRoot, and the command always lists regular files
 * only.
 */
package com.belbeno.assessment.policy.plugin.oval.common;

import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.plugin.oval.common.IOvalFileSearchResult;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

/**
 * Unix file system access service of the OVAL file objects: finds regular files with GNU find
 * (one path a line) and reads them with cat. Equal values name the file or the directory to look
 * in; a pattern is searched from the directory its literal start names, and the caller keeps the
 * files that match its entities.
 */
public class OVALUnixFileSystemAccessService extends UnixFileSystemAccessService {

	/**
	 * A file found by a search.
	 */
	public static class FileSearchResult implements IOvalFileSearchResult {

		/**
		 * Only parseCommandOutput builds these here, from a single output line, splitting it with
		 * the inherited resolvePath and resolveFilename.
		 */
		public FileSearchResult(final String filepath, final String path, final String filename) {
			m_filepath = filepath;
			m_path = path;
			m_filename = filename;
		}

		public String getFilepath() {
			return m_filepath;
		}

		public String getPath() {
			return m_path;
		}

		public String getFilename() {
			return m_filename;
		}

		private final String m_filepath;
		private final String m_path;
		private final String m_filename;
	}

	public OVALUnixFileSystemAccessService(final IRemoteExecutionService service, final ILogSink logSink) {
		super(service, logSink);
	}

	/**
	 * Only the equals and pattern match operations are supported; the search depth and recursion
	 * arguments are not used.
	 *
	 * @throws IllegalArgumentException for any other operation.
	 */
	@Override
	protected String generateFindCmd(String filepathString, OvalOperationEnumeration filepathOp,
			String pathString, OvalOperationEnumeration pathOp, String filenameString,
			OvalOperationEnumeration filenameOp, int maxDepth, String recurse,
			String recurse_direction, String recurse_file_system) {
		// When a filepath is given, path and filename are not looked at. For example, filepath
		// "/etc/passwd" with equals gives the find command on '/etc/passwd' with -maxdepth 0 -type
		// f, which lists the file itself when it exists.
		if (filepathString != null) {
			if (isEquals(filepathOp))
				return getFindCmd(filepathString, "-maxdepth 0");
			return getFindCmd(getSearchRoot(filepathString), "");
		}
		// A path pattern searches the whole subtree under its root. The filename entity is not
		// used to narrow the command; matching is left to the caller.
		if (!isEquals(pathOp))
			return getFindCmd(getSearchRoot(pathString), "");
		// With both path and filename equal, the two are joined with one delimiter. A null
		// filename operation throws here through isEquals.
		if (isEquals(filenameOp))
			return getFindCmd(pathString.endsWith(DELIMITER) ? pathString + filenameString
					: pathString + DELIMITER + filenameString, "-maxdepth 0");
		// An equal path with a filename pattern lists only the direct children of that directory:
		// depth 0, which is the directory itself, is excluded, and so is anything deeper.
		return getFindCmd(pathString, "-mindepth 1 -maxdepth 1");
	}

	@Override
	protected IOvalFileSearchResult parseCommandOutput(boolean noFilters, String... outputLines) {
		// No output means nothing was found. Only the first line is used even when find printed
		// several paths, and noFilters is not read.
		if (outputLines.length == 0)
			return null;
		final String filepath = outputLines[0];
		return new FileSearchResult(filepath, resolvePath(filepath), resolveFilename(filepath));
	}

	private static boolean isEquals(final OvalOperationEnumeration operation) {
		if (operation == OvalOperationEnumeration.EQUALS)
			return true;
		if (operation == OvalOperationEnumeration.PATTERN_MATCH)
			return false;
		// A null operation is rejected too, and the message then shows "null".
		throw new IllegalArgumentException("OVAL operation not supported for a file search: "
				+ (operation == null ? null : operation.getValue()));
	}

	private static String getFindCmd(final String start, final String depth) {
		// Each single quote is closed, escaped and reopened, so "it's" becomes 'it'\''s', and the
		// shell receives the start path as one literal word.
		final String quotedStart = "'" + start.replace("'", "'\\''") + "'";
		// An empty depth adds no extra space. "-type f" always comes last, so directories and
		// other special files are never listed.
		return FIND_CMD + " " + quotedStart + (depth.isEmpty() ? "" : " " + depth) + " -type f";
	}

	/**
	 * The directory every path matching a pattern lies in: the directory part of the pattern's
	 * literal start when the pattern is anchored with '^' and has no alternatives, else the root.
	 * For example "^/etc/ssh/.*\.conf$" gives "/etc/ssh".
	 */
	private static String getSearchRoot(final String pattern) {
		// Without a '^' anchor the match may start anywhere, and with a '|' any alternative may
		// apply, so no literal prefix is certain and the whole tree is searched.
		if (!pattern.startsWith("^") || pattern.indexOf('|') >= 0)
			return DELIMITER;
		final StringBuilder literal = new StringBuilder();
		for (int index = 1; index < pattern.length(); ++index) {
			final char c = pattern.charAt(index);
			// A backslash before a non-alphanumeric character stands for that character itself, so
			// "\." adds ".". A backslash before a letter or digit, such as "\d", stops the scan
			// through the metacharacter branch, since '\' is listed there.
			if (c == '\\' && index + 1 < pattern.length()
					&& !Character.isLetterOrDigit(pattern.charAt(index + 1))) {
				literal.append(pattern.charAt(++index));
			} else if (REGEX_METACHARACTERS.indexOf(c) >= 0) {
				// A quantifier that allows zero makes the character before it optional.
				if ("*?{".indexOf(c) >= 0 && literal.length() > 0)
					literal.setLength(literal.length() - 1);
				// For example, "^/var/logs?/" collects "/var/logs", and the '?' removes the
				// optional "s", leaving "/var/log". '+' requires at least one occurrence, so the
				// character before it is kept.
				break;
			} else {
				literal.append(c);
			}
		}
		final int end = literal.lastIndexOf(DELIMITER);
		// The last delimiter ends the certain directory, so "/var/log" gives "/var". An end of 0
		// or -1, as with "/etc", leaves only the root.
		return end <= 0 ? DELIMITER : literal.substring(0, end);
	}

	/**
	 * '|' is absent because a pattern containing it never reaches the scan.
	 */
	private static final String REGEX_METACHARACTERS = ".[]()*+?{}^$\\";
}
