// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import com.calbedor.hybase.client.params.SearchParams;

/**
 * Exports the records of a database or sub-database to a listener.
 */
public class TRSExport {
	public interface IRecordListener {
		void onBegin() throws Exception;

		/** Returns false to stop the export. */
		boolean onRecord(TRSRecord record) throws Exception;

		void onEnd() throws Exception;
	}

	private final TRSConnection conn;
	private final IRecordListener listener;

	public TRSExport(TRSConnection conn, IRecordListener listener) {
		this.conn = conn;
		this.listener = listener;
	}

	/**
	 * Calls onBegin, onRecord for each record (see TRSConnection.search for which), then onEnd.
	 * A failure is raised as TRSException and onEnd is then not called.
	 */
	public void export(String db, String query, long start, long num, SearchParams params) throws TRSException {
		try {
			listener.onBegin();
			conn.search(db, query, start, num, params, listener);
			listener.onEnd();
		} catch (TRSException e) {
			throw e;
		} catch (Exception e) {
			throw new TRSException(e);
		}
	}
}
