/*
 * Stand-in for the host's API: the Priverix server that normally provides this service is not
 * available. It holds only the member that the bundles call.
 */
package com.priverix.server.mgmt.api;

public interface ServerHealthProvider {

	boolean isOk();

}
