// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import java.util.List;

/**
 * The records a select returned, walked with moveNext and get, and how many matched in all.
 */
public class TRSResultSet {
	private final long numFound;
	private final List<TRSRecord> records;
	private int index = -1;

	TRSResultSet(long numFound, List<TRSRecord> records) {
		this.numFound = numFound;
		this.records = records;
	}

	public long getNumFound() {
		return numFound;
	}

	public boolean moveNext() {
		if (index + 1 >= records.size()) {
			return false;
		}
		index++;
		return true;
	}

	/** The current record, or null before the first moveNext. */
	public TRSRecord get() {
		return index < 0 ? null : records.get(index);
	}

	public void close() {
		records.clear();
		index = -1;
	}
}
