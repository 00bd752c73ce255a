/*
 * Tests the server status gauge with the provider injected into its reference field, as the
 * Declarative Services runtime does.
 */
package com.priverix.prometheus.impl.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.priverix.server.mgmt.api.ServerHealthProvider;

import io.prometheus.client.CollectorRegistry;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

public class StatusMetricSourceTest {

	/**
	 * Activates a StatusMetricSource bound to the given provider; the caller deactivates it.
	 */
	public static StatusMetricSource activated(ServerHealthProvider provider) throws ReflectiveOperationException {
		StatusMetricSource source = new StatusMetricSource();
		Field field = StatusMetricSource.class.getDeclaredField("serverHealthProvider");
		field.setAccessible(true);
		field.set(source, provider);
		source.activate(Map.of());
		return source;
	}

	private static Double status() {
		return CollectorRegistry.defaultRegistry.getSampleValue("priverix_server_status");
	}

	@Test
	void reportsTheProvidersAnswerUntilDeactivated() throws ReflectiveOperationException {
		AtomicBoolean ok = new AtomicBoolean(true);
		StatusMetricSource source = activated(ok::get);
		try {
			source.recordValues();
			assertEquals(1.0, status());
			ok.set(false);
			source.recordValues();
			assertEquals(0.0, status());
		} finally {
			source.deactivate();
		}
		assertNull(status());
	}

}
