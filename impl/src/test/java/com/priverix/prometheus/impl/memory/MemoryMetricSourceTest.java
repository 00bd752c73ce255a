/*
 * Tests that the memory gauges carry Runtime's readings and are gone after deactivate.
 */
package com.priverix.prometheus.impl.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.prometheus.client.CollectorRegistry;

import org.junit.jupiter.api.Test;

class MemoryMetricSourceTest {

	private static Double gauge(String name) {
		return CollectorRegistry.defaultRegistry.getSampleValue(name);
	}

	@Test
	void recordsRuntimeMemoryUntilDeactivated() {
		MemoryMetricSource source = new MemoryMetricSource();
		// activate registers the three gauges, and recordValues fills them from Runtime.
		source.activate();
		try {
			source.recordValues();
			double total = gauge("priverix_total_memory_bytes");
			double free = gauge("priverix_free_memory_bytes");
			assertEquals(Runtime.getRuntime().totalMemory(), total);
			assertTrue(free > 0 && free < total);
			// Used memory is compared with a tolerance of a tenth of the total, since free memory
			// can change between the readings.
			assertEquals(total - free, gauge("priverix_used_memory_bytes"), total / 10);
		} finally {
			// Deactivating in finally removes the gauges even when an assertion fails, so later
			// tests find the default registry without them.
			source.deactivate();
		}
		// A null sample means the gauge is no longer registered.
		assertNull(gauge("priverix_total_memory_bytes"));
		assertNull(gauge("priverix_free_memory_bytes"));
		assertNull(gauge("priverix_used_memory_bytes"));
	}

}
