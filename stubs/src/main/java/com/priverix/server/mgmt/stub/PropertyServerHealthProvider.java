/*
 * Stand-in for the host's API: provides ServerHealthProvider in place of the Priverix server. It
 * answers from the system property priverix.server.ok, read on each call, ok unless set to false.
 */
package com.priverix.server.mgmt.stub;

import com.priverix.server.mgmt.api.ServerHealthProvider;

import org.osgi.service.component.annotations.Component;

@Component(name="priverix.server.health.stub")
public class PropertyServerHealthProvider implements ServerHealthProvider {

	@Override
	public boolean isOk() {
		return Boolean.parseBoolean(System.getProperty("priverix.server.ok", "true"));
	}

}
