package com.belbeno.assessment.policy.plugin.oval.common;

import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.plugin.oval.common.IOvalFileSearchCallback;
import com.belbeno.plugin.oval.common.IOvalFileSearchResult;
import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Unix File System Access Service class. This is the base class of OVALUnixFileSystemAccessService
 * and OfflineOVALUnixFileSystemAccessService.
 * 
 */
public abstract class UnixFileSystemAccessService extends OvalFileSystemAccessService {

	protected static final int FILE_PERMISSION_FIELD_LENGTH = 10;
	protected static final String DELIMITER = "/";
	protected static final String COMMAND_LIMIT_FILE_SIZE = "head -c ";
	// The remote execution service is just used to communicate with the endpoint
	protected IRemoteExecutionService m_service;
	// Used as an OVAL plugin diagnostic sink
	protected ILogSink m_logSink;
	// Standard Unix commands that would be needed to profile the target host
	protected static final String FIND_CMD = "find";

	/**
	 * Constructor of this class.
	 * 
	 * @param service A remote execution service.
	 * @param logSink A log sink, or <code>null</code> for no logging.
	 */
	public UnixFileSystemAccessService(final IRemoteExecutionService service, final ILogSink logSink) {
		// The service is required, but the log sink may be null and is checked before each use.
		if (null == service)
			throw new IllegalArgumentException("Remote execution service cannot be null"); //$NON-NLS-1$

		m_service = service;
		m_logSink = logSink;
	}

	/**
	 * Closes the remote execution service.
	 * 
	 * @throws Throwable if there is a problem closing the service.
	 */
	@Override
	public void close() throws Throwable {
		m_service.close();
	}

	/**
	 * Searches for files in a unix endpoint.
	 * 
	 * @param filepathString the filepath string
	 * @param filepathOp the operation for operating against filepath string
	 * @param pathString the path string
	 * @param pathOp operation applied against the pathString
	 * @param filenameString the filename string
	 * @param filenameOp operation used against the filename
	 * @param max_depth the depth of the search
	 * @param recurse the recurse behavior
	 * @param recurse_direction the recurse direction
	 * @param recurse_file_system the file systems to recurse into
	 * @param windows_view the windows view
	 * @param callback the class responsible for returning the information collected from the search
	 * @throws IOException if the service is having issues
	 */
	@Override
	public void findFiles(String filepathString, OvalOperationEnumeration filepathOp,
			String pathString, OvalOperationEnumeration pathOp, String filenameString,
			OvalOperationEnumeration filenameOp, int max_depth, String recurse,
			String recurse_direction, String recurse_file_system, String windows_view, IOvalFileSearchCallback callback)
			throws IOException {

		// Instantiate the command
		String cmd =
				generateFindCmd(filepathString, filepathOp, pathString, pathOp, filenameString,
						filenameOp, max_depth, recurse, recurse_direction, recurse_file_system);

		// Create the standard output reader according to the command that was selected
		BufferedReader standardOutputBufferedReader;
		// Only a failure whose message passes isFileNotFoundException ends the search quietly with
		// no callbacks. Any other IOException propagates.
		InputStream fileInputStream = null;
		try {
			fileInputStream = getFileInputStream(cmd);
		} catch (IOException e) {
			// Return without files if it is a file not found exception.
			if (isFileNotFoundException(e.getLocalizedMessage())) {
				return;
			}
			// Throw error again if it is not a file not found exception and let the upper layer handle it.
			else
				throw e;
		}
		// If find returns no error or output, no files were found
		if (fileInputStream == null)
			return;

		// From here each output line is one search entry.
		Reader standardOutputReader;
		standardOutputReader = new InputStreamReader(fileInputStream);
		standardOutputBufferedReader = new BufferedReader(standardOutputReader);

		// Read the command output entry by entry
		for (;;) {

			// Read the command output for the file to be searched
			ArrayList<String> output = new ArrayList<String>();
			// A blank line still returns true, so parseCommandOutput is called with an empty array
			// for it.
			final boolean isSuccess = readCommandOutputEntry(standardOutputBufferedReader, output);
			if (!isSuccess) {
				// The end of the command output was reached
				break;
			}
			// If no filter is applied to both file name and path name the object only contains path information
			boolean isCompletePathInfo = (filenameString == null) && (filepathString == null);

			IOvalFileSearchResult fileSearch;
			// A line whose numbers fail to parse is skipped rather than ending the search.
			try {
				fileSearch = parseCommandOutput(isCompletePathInfo, output.toArray(new String[output.size()]));
			} catch (NumberFormatException e) {
				continue;
			}

			// A null result is skipped as well, so the callback only sees parsed entries.
			if (fileSearch == null) {
				continue;
			}
			// Pass the file information to the calling class
			callback.handle(fileSearch);
		}
		standardOutputBufferedReader.close();
		return;
	}

	/**
	 * Gets the file content from the endpoint.
	 * 
	 * @param filepath Absolute path name of the file.
	 * @param maxSize Max file size to return.
	 * @return Returns the file content as text.
	 * @throws IOException if there is a problem with the file stream.
	 */
	@Override
	public String getFileContent(final String filepath, final int maxSize) throws IOException {
		// Get the file content line.
		final String command = getFileContentCommand(filepath, maxSize);
		// On failure, the IOException message is built from the first stderr line when there is
		// one, else from the return code.
		final IRemoteExecutionResult remoteExecutionResult = m_service.executeCommand(command, -1);
		if (!remoteExecutionResult.isSuccessful()) {
			final String err;
			if (remoteExecutionResult.hasStdError()) {
				final InputStream standardError = remoteExecutionResult.getStdError();
				final Reader standardErrorReader = new InputStreamReader(standardError);
				final BufferedReader standardErrorBufferedReader =
						new BufferedReader(standardErrorReader);

				String completeLine = standardErrorBufferedReader.readLine();

				// The reason follows the last ':' character of the error line
				String reason;
				// Only the text after the last ':' is kept. "head: cannot open '/x' for
				// reading: Permission denied" gives "Permission denied". With no ':' the index is 0
				// and the whole line is used.
				int startOfReason = completeLine.lastIndexOf(":") + 1;
				if (startOfReason > 0 && startOfReason <= completeLine.length())
					reason = completeLine.substring(startOfReason).trim();
				else
					reason = completeLine.trim();

				if (reason.isEmpty())
					err =
							"The command run was not successful and no reason was given."; //$NON-NLS-1$
				else
					err =
							"The command run was not successful because: " + reason + "(" +
									remoteExecutionResult.getReturnCode() + ")"; //$NON-NLS-1$
			} else if (!remoteExecutionResult.hasReturnCode())
				err =
						"The command run was not successful and no return code was given."; //$NON-NLS-1$
			else
				err =
						"The command run was not successful with a return code of " +
								remoteExecutionResult.getReturnCode() + "."; //$NON-NLS-1$
			// The error is logged only when a sink was given, and it is thrown either way.
			if (null != m_logSink)
				m_logSink.log(131072L, err);
			throw new IOException(err);
		}

		// A null stdout yields an empty string, never null.
		final InputStream inputStream = remoteExecutionResult.getStdOutput();
		final StringBuilder stringBuilder = new StringBuilder();
		// Make sure we at least return an empty string
		if (inputStream == null)
			return stringBuilder.toString();
		// There is no charset argument, so the bytes are decoded with the platform default
		// charset.
		final Reader reader = new InputStreamReader(inputStream);
		try {
			for (int input = reader.read(); input != -1; input = reader.read()) {
				stringBuilder.append((char)input);
			}
		} finally {
			reader.close();
		}
		return stringBuilder.toString();
	}

	/**
	 * Get the file system delimiter for this operating system.
	 * 
	 * @return A string.
	 */
	@Override
	public String getDelimiter() {
		return DELIMITER;
	}

	/**
	 * Tells us if the read file exception was because the file was not found.
	 * 
	 * @param exceptionMessage the message from the exception
	 * @return true if problem is caused by file not being found and false otherwise.
	 */
	protected boolean isFileNotFoundException(String exceptionMessage) {
		// This relies on the message format built in getFileInputStream. stderr "find: '/x': No
		// such file or directory" with return code 1 gives "...because: No such file or
		// directory(1)", which matches. Changing that format breaks this check.
		return exceptionMessage.matches(".*: No such file or directory\\(1\\)$");
	}

	/**
	 * Gets the command used to read the file content.
	 * 
	 * @param filepath Absolute path name of the file.
	 * @param maxSize Max number of bytes to read.
	 * @return The command.
	 */
	protected String getFileContentCommand(String filepath, int maxSize) {

		// Quote the path so that the shell does not interpret it
		String quotedFilepath = "'" + filepath.replace("'", "'\\''") + "'";
		// Each single quote becomes '\''. So "/a/O'B" with maxSize 1024 gives "head -c 1024
		// '/a/O'\''B'". The file is read by head itself so that its exit status reports a read failure.
		return String.format("%s%d %s", COMMAND_LIMIT_FILE_SIZE, maxSize, quotedFilepath);
	}

	/**
	 * Gets the awk command.
	 * 
	 * @return The awk command.
	 */
	public String getAwkCommand() {
		return "awk --posix";
	}

	/**
	 * Gets the command used to find the file metadata and performs the search for the file.
	 * 
	 * @param filepathString the filepath string
	 * @param filepathOp the operation for operating against filepath string
	 * @param pathString the path string
	 * @param pathOp operation applied against the pathString
	 * @param filenameString the filename string
	 * @param filenameOp operation used against the filename
	 * @param maxDepth the depth of the search
	 * @param recurse the recurse behavior
	 * @param recurse_direction the recurse direction
	 * @param recurse_file_system the file systems to recurse into
	 * @return The find command.
	 */
	protected abstract String generateFindCmd(String filepathString,
			OvalOperationEnumeration filepathOp, String pathString, OvalOperationEnumeration pathOp,
			String filenameString, OvalOperationEnumeration filenameOp, int maxDepth,
			String recurse, String recurse_direction, String recurse_file_system);

	/**
	 * Gets the standard output of a command.
	 * 
	 * @param cmd the command to run
	 * @return The standard output stream returned when the command is run.
	 * @throws IOException if the command was not successful.
	 */
	protected InputStream getFileInputStream(String cmd) throws IOException {

		// Run the command
		final IRemoteExecutionResult remoteExecutionResult = m_service.executeCommand(cmd, -1);
		// The message includes the command and ends in "reason(code)", which
		// isFileNotFoundException depends on.
		if (!remoteExecutionResult.isSuccessful()) {
			final String err;

			final String cmdError = "The command \"" + cmd + "\" ";
			if (remoteExecutionResult.hasStdError()) {
				final InputStream standardError = remoteExecutionResult.getStdError();
				final Reader standardErrorReader = new InputStreamReader(standardError);
				final BufferedReader standardErrorBufferedReader =
						new BufferedReader(standardErrorReader);

				String completeLine = standardErrorBufferedReader.readLine();

				// Normally, find returns a complete line with ':' character in output
				String reason;
				// The text after the last ':' is the reason. A line without ':' is used whole.
				int startOfReason = completeLine.lastIndexOf(":") + 1;
				if (startOfReason > 0 && startOfReason <= completeLine.length())
					reason = completeLine.substring(startOfReason).trim();
				else
					reason = completeLine.trim();

				if (reason.isEmpty())
					err =
							cmdError + "run was not successful and no reason was given.";
				else
					err =
							cmdError + "run was not successful because: " + reason + "(" +
									remoteExecutionResult.getReturnCode() + ")"; //$NON-NLS-1$
			} else if (!remoteExecutionResult.hasReturnCode())
				err =
						cmdError + "run was not successful and no return code was given.";
			else
				err =
						cmdError + "run was not successful with a return code of " +
								remoteExecutionResult.getReturnCode() + "."; //$NON-NLS-1$

			throw new IOException(err);
		}

		final InputStream standardOutput = remoteExecutionResult.getStdOutput();

		return standardOutput;
	}

	/**
	 * Extract the parent path of a path.
	 * 
	 * @param path A path.
	 * @return The parent path, or the original path string
	 */
	protected String resolveParentPath(final String path) {
		// The root has no parent
		if (path.equals(DELIMITER))
			return path;

		// s is a String such as /path/to/string or /root or
		// string

		int ptr = path.lastIndexOf(DELIMITER);
		// No delimeter: assume it's just a name
		if (ptr == -1)
			return path;
		// Path directly under the root: "/root" -> "/"
		if (ptr == 0)
			return path.substring(0, 1);

		// "/path/to/string" gives "/path/to", and a trailing delimiter is treated as the last one,
		// so "/etc/" gives "/etc".
		return path.substring(0, ptr);
	}

	/**
	 * Fetches the file permissions of a file from its unix permission string.
	 * 
	 * @param filePermission the nine unix permission characters, without the file type character
	 * @return an array of booleans where the position reflects special and standard file permissions and whether or
	 *         not they are set
	 */
	protected ArrayList<Boolean> getFilePermissions(String filePermission) {
		// This needs at least nine characters or charAt throws. The twelve flags are read, write,
		// execute and special for owner, group and others in turn. "rwsr-xr-T" gives owner
		// r,w,x,suid all true; group r,x true and w,sgid false; others r and sticky true, w and x
		// false.
		ArrayList<Boolean> filePermissions = new ArrayList<Boolean>(filePermission.length());

		// Normal users
		filePermissions.add(filePermission.charAt(0) == 'r'); // Read
		filePermissions.add(filePermission.charAt(1) == 'w'); // Write
		filePermissions
				.add(filePermission.charAt(2) == 'x' || filePermission.charAt(2) == 's'); // Execute (setuid enabled + execute or just execute)
		filePermissions
				.add(filePermission.charAt(2) == 's' || filePermission.charAt(2) == 'S'); // SUID Enabled
		// Users in the same group
		filePermissions.add(filePermission.charAt(3) == 'r'); // Read
		filePermissions.add(filePermission.charAt(4) == 'w'); // Write
		filePermissions
				.add(filePermission.charAt(5) == 'x' || filePermission.charAt(5) == 's'); // Execute (setgid enabled + execute or just execute)
		filePermissions
				.add(filePermission.charAt(5) == 's' || filePermission.charAt(5) == 'S'); // SGID Enabled
		// All other users
		filePermissions.add(filePermission.charAt(6) == 'r'); // Read
		filePermissions.add(filePermission.charAt(7) == 'w'); // Write
		filePermissions
				.add(filePermission.charAt(8) == 'x' || filePermission.charAt(8) == 't'); // Execute (sticky bit enabled + execute or just execute)
		filePermissions
				.add(filePermission.charAt(8) == 't' || filePermission.charAt(8) == 'T'); // Sticky Bit Enabled

		return filePermissions;
	}

	/**
	 * Reads one line of the command output and adds it to the output list if it is not empty.
	 * 
	 * @param outputBuffer buffer for the first command output
	 * @param output buffer where the entry to be read is added to
	 * @return false if the end of the output was reached, otherwise true
	 * @throws IOException if the reading fails
	 */
	protected boolean readCommandOutputEntry(final BufferedReader outputBuffer,
			ArrayList<String> output) throws IOException {
		// Only null ends the output; an empty line is skipped but reading continues.
		final String fileLine = outputBuffer.readLine();
		if (fileLine == null)
			return false;
		else {
			if (!fileLine.isEmpty())
				output.add(fileLine);
		}
		return true;
	}

	/**
	 * Parses the result of the command used to find the file metadata.
	 * 
	 * @param noFilters Tells us if the search was performed with any filters.
	 * @param outputLines The line parts of the output from the command.
	 * @return The data collected from the file search.
	 */
	protected abstract IOvalFileSearchResult parseCommandOutput(boolean noFilters,
			String... outputLines);

}
