// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

/**
 * Raised by the client stand-in; the cause tells what failed.
 */
public class TRSException extends Exception {
	private static final long serialVersionUID = 1L;

	public TRSException(Throwable cause) {
		super(cause);
	}
}
