/*
 * Runs one shell command in a child process and hands back its exit code, stdout and stderr as one
 * CommandResult. SH.runWaitFor starts the shell and writes the command and an exit into its stdin.
 * It reads stderr on a helper thread while the calling thread reads stdout, then joins the helper
 * and waits for the exit code. Any IOException or interruption is logged and becomes a result of
 * -1 with empty texts, so callers can rely on success() alone.
 */
package com.valdaza.animation.changer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs one command at a time as root: each call starts its own su, as Helpers.getSuperuser does,
 * and waits for it.
 * @category core
 */
public class ShellCommand {
	private static final String TAG = "ShellCommand ";

	/**
	 * Shared by every caller, but it keeps no state besides the shell name, so calls do not affect
	 * one another.
	 */
	public final SH su = new SH("su");

	public static class CommandResult {
		public final int exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(int exit_value, String stdout, String stderr) {
			this.exit_value = exit_value;
			this.stdout = stdout;
			this.stderr = stderr;
		}

		public boolean success() {
			return exit_value == 0;
		}
	}

	public static class SH {
		private final String shell;

		SH(String shell) {
			this.shell = shell;
		}

		/**
		 * Writes cmd to the shell's standard input and waits for it to exit. Where the shell can't
		 * be started, as on an unrooted phone, the result is a failed one.
		 */
		public CommandResult runWaitFor(String cmd) {
			try {
				Process process = Runtime.getRuntime().exec(shell);
				DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
				// The trailing exit makes the shell quit once cmd is done, so process.waitFor
				// below can return.
				stdin.writeBytes(cmd + "\nexit\n");
				stdin.flush();
				stdin.close();
				final StringBuilder stderr = new StringBuilder();
				final InputStream errorStream = process.getErrorStream();
				// Stderr is drained on its own thread, so a shell that fills the error pipe cannot
				// stall while this thread is blocked on stdout.
				Thread errorReader = new Thread() {
					public void run() {
						stderr.append(read(errorStream));
					}
				};
				errorReader.start();
				String stdout = read(process.getInputStream());
				// Joining before stderr.toString guarantees every error line has been appended.
				errorReader.join();
				return new CommandResult(process.waitFor(), stdout, stderr.toString());
			} catch (IOException e) {
				Log.e(TAG + "runWaitFor(" + cmd + ") ", e);
			} catch (InterruptedException e) {
				Log.e(TAG + "runWaitFor(" + cmd + ") ", e);
			}
			// -1 is never 0, so success() is false whenever su could not be started or was
			// interrupted.
			return new CommandResult(-1, "", "");
		}

		private static String read(InputStream in) {
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					text.append(line).append('\n');
				}
				reader.close();
				// Drops the newline added after the last line: lines "a" and "b" give "a\nb", and
				// no output gives "".
				if (text.length() > 0) {
					text.setLength(text.length() - 1);
				}
			} catch (IOException e) {
				Log.e(TAG + "read ", e);
			}
			return text.toString();
		}
	}
}
