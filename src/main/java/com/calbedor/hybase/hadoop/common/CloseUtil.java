package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSConnection;

import java.io.Closeable;
import java.io.IOException;

/**
 * Quiet, null-safe closing for finally blocks: nulls are skipped and failures ignored.
 */
class CloseUtil {
	static void close(TRSConnection conn) {
		if (conn != null) {
			conn.close();
		}
	}

	static void close(Closeable... items) {
		for (Closeable item : items) {
			try {
				if (item != null) {
					item.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
