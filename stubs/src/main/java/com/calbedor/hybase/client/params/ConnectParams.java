// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client.params;

/**
 * Connection settings; the library sets none, so the stand-in holds none.
 */
public class ConnectParams {
}
