/*
 * Encodes ints as four little-endian bytes and strings as an int byte length followed by the
 * bytes; NotifyItem builds its records from these.
 */
package com.solletor.cloud.xianyuan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
	public static Boolean writeInt(OutputStream output, int value)
			throws IOException {
		if (output == null) {
			return false;
		} else {
			// For 258 this gives 02 01 00 00.
			byte[] data = new byte[] { (byte) (value >> 0 & 255),
					(byte) (value >> 8 & 255), (byte) (value >> 16 & 255),
					(byte) (value >> 24 & 255) };
			output.write(data);
			return true;
		}
	}

	public static Boolean writeString(OutputStream output, String value)
			throws IOException {
		if (output == null) {
			return null;
		} else {
			byte[] data = ((value == null) ? "" : value).getBytes();
			writeInt(output, data.length);
			output.write(data);
			return true;
		}
	}

	/**
	 * Returns null for a null stream, a length of 0 or less, or fewer bytes available than the
	 * length, so an empty string comes back as null.
	 */
	public static String readString(InputStream input) throws IOException {
		if (input == null) {
			return null;
		} else {
			int len = readInt(input);
			if (len > 0 && input.available() >= len) {
				// read all data.
				byte[] data = new byte[len];
				if (input.read(data) == len) {
					return new String(data, "UTF-8");
				}
			}

			return null;
		}
	}

	public static int readInt(InputStream input) throws IOException {
		if (input == null) {
			return 0;
		} else {
			// With fewer than 4 bytes available it returns 0 and consumes nothing.
			if (input.available() >= 4) {
				byte[] data = new byte[4];
				input.read(data);

				if (data.length >= 4) {
					return ((data[3] & 255) << 24)
							| ((data[2] & 255) << 16) | ((data[1] & 255) << 8)
							| ((data[0] & 255) << 0);
				}
			}

			return 0;
		}
	}

}
