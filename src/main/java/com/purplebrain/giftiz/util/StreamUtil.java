/*
 * Two stream helpers. copyStream copies bytes in 1 KB chunks and returns the total copied, leaving
 * both streams open. readStream reads a whole UTF-8 stream into one string and closes it.
 */
package com.purplebrain.giftiz.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtil {
	public static int copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int count = 0;
		int n = 0;

		// read returns -1 at end of stream. Each chunk writes only the n bytes actually read.
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}

		return count;
	}

	public static String readStream(InputStream inputStream) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String l;
			while ((l = br.readLine()) != null) {
				// readLine strips line terminators, so "a\nb" is returned as "ab".
				sb.append(l);
			}
			return sb.toString();
		} catch (IOException e) {
			GLog.e("Exception readStream", e);
			// On a read error, the error is logged and "" is returned, discarding any text already
			// read.
			return "";
		} finally {
			if (br != null) {
				try {
					// Closing the BufferedReader also closes the wrapped InputStream.
					br.close();
				} catch (IOException e) {
					GLog.e("exception read stream", e);
				}
			}
		}
	}

}
