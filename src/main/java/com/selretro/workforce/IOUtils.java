package com.selretro.workforce;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Whole-file reads and writes of the app's private files (Context.openFileInput/openFileOutput),
 * by file name, as the approval screens pass a signature between them.
 */
public class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads the whole private file; a missing file throws FileNotFoundException.
	 */
	public static byte[] readStream(Context context, String name) throws IOException {
		FileInputStream in = context.openFileInput(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Chunks of 2048 bytes; read returns -1 only at the end of the file.
			byte[] buffer = new byte[2048];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			// The file is closed even when a read fails.
			in.close();
		}
	}

	/**
	 * Replaces the private file with the bytes given.
	 */
	public static void writeStream(Context context, byte[] bytes, String name) throws IOException {
		// MODE_PRIVATE truncates an existing file, so its contents are replaced, not appended to.
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
