/*
 * Tests the MetricSource helpers against CollectorRegistry.defaultRegistry. Every collector a test
 * registers is unregistered again, so the registry is left as it was found.
 */
package com.priverix.prometheus.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.Summary;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MetricSourceTest {

	private final List<Collector> registered = new ArrayList<>();

	private <T extends Collector> T keep(T collector) {
		registered.add(collector);
		return collector;
	}

	@AfterEach
	void unregister() {
		// Runs even when a test fails, so each name is free again in the shared default registry
		// for the next test.
		registered.forEach(MetricSource::unregisterCollector);
	}

	/**
	 * getSampleValue returns null when the registry holds no such sample, which the tests use to
	 * show that a collector is gone.
	 */
	private static Double sample(String name, String[] labelNames, String[] labelValues) {
		return CollectorRegistry.defaultRegistry.getSampleValue(name, labelNames, labelValues);
	}

	@Test
	void registersEachKindInTheDefaultRegistry() {
		// The sample is read back as t_requests_total because the client library adds the _total
		// suffix to counter samples.
		Counter counter = keep(MetricSource.registerCounter("t_requests", "Requests", "path"));
		counter.labels("/a").inc(3);
		// The gauge is not passed to keep because the test unregisters it itself at the end.
		Gauge gauge = MetricSource.registerGauge("t_level", "Level");
		gauge.set(7);
		Histogram histogram = keep(MetricSource.registerHistogram("t_latency", "Latency", new double[] {1, 5}));
		histogram.observe(2);
		Summary summary = keep(MetricSource.registerSummary("t_size", "Size", new double[][] {{0.5, 0.01}}, "kind"));
		summary.labels("x").observe(4);

		assertEquals(3.0, sample("t_requests_total", new String[] {"path"}, new String[] {"/a"}));
		assertEquals(7.0, sample("t_level", new String[0], new String[0]));
		// Buckets are cumulative: the observation 2 is above the bound 1 but within 5, so le=1.0
		// counts 0 and le=5.0 counts 1.
		assertEquals(0.0, sample("t_latency_bucket", new String[] {"le"}, new String[] {"1.0"}));
		assertEquals(1.0, sample("t_latency_bucket", new String[] {"le"}, new String[] {"5.0"}));
		// With the single observation 4, the 0.5 quantile is 4, and the quantile label comes after
		// the user label kind.
		assertEquals(4.0, sample("t_size", new String[] {"kind", "quantile"}, new String[] {"x", "0.5"}));

		MetricSource.unregisterCollector(gauge);
		assertNull(sample("t_level", new String[0], new String[0]));
	}

	@Test
	void aNameRegisteredTwiceThrows() {
		keep(MetricSource.registerGauge("t_twice", "Twice"));
		// Only the first gauge is registered and kept for cleanup; the second call fails, so it
		// leaves nothing to remove.
		assertThrows(IllegalArgumentException.class, () -> MetricSource.registerGauge("t_twice", "Twice"));
	}

	@Test
	void labelledHistogramWithoutBucketsKeepsTheDefaults() {
		String[] le = {"path", "le"};
		// The cast types the null as the bucket array, and path is the one label name.
		keep(MetricSource.registerHistogram("t_null", "Null", (double[]) null, "path")).labels("/").observe(1);
		keep(MetricSource.registerHistogram("t_empty", "Empty", new double[0], "path")).labels("/").observe(1);

		// 0.005 is the lowest of the library's default buckets
		assertEquals(0.0, sample("t_null_bucket", le, new String[] {"/", "0.005"}));
		// An empty array yields the same default buckets as null, so here too the lowest bucket
		// holds no share of the observation 1.
		assertEquals(0.0, sample("t_empty_bucket", le, new String[] {"/", "0.005"}));
	}

}
