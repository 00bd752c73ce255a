/*
 * Publishes the JVM's memory figures from Runtime as three Prometheus gauges. activate creates the
 * gauges through MetricSource.registerGauge. recordValues overwrites them with the current
 * readings each time it is called. deactivate hands them to MetricSource.unregisterCollector.
 * recordValues relies on activate having run, because the gauge fields stay null until then.
 */
package com.priverix.prometheus.impl.memory;

import com.priverix.prometheus.api.MetricSource;

import io.prometheus.client.Gauge;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple metric source which gathers JVM memory usage. 
 */
@Component(name="priverix.prometheus.memory",
	service=MetricSource.class,
	configurationPolicy=ConfigurationPolicy.IGNORE
)
public class MemoryMetricSource implements MetricSource {

	private static final Logger logger = LoggerFactory.getLogger(MemoryMetricSource.class);
    
	private Gauge jvmMemoryTotal;
	private Gauge jvmMemoryFree;
	private Gauge jvmMemoryUsed;
	
	@Activate
	public void activate() {		
		logger.info("Prometheus memory data source started");

		jvmMemoryTotal = MetricSource.registerGauge(
			"priverix_total_memory_bytes",
			"Total Memory in JVM");
		jvmMemoryFree = MetricSource.registerGauge(
			"priverix_free_memory_bytes",
			"Free Memory in JVM");
		jvmMemoryUsed = MetricSource.registerGauge(
			"priverix_used_memory_bytes",
			"Used Memory in JVM");
	}
	
	@Deactivate
	public void deactivate() {
		logger.info("Prometheus memory data source stopped");

        MetricSource.unregisterCollector(jvmMemoryTotal);
        MetricSource.unregisterCollector(jvmMemoryFree);
        MetricSource.unregisterCollector(jvmMemoryUsed);
	}

	@Override
	public void recordValues() {
		Runtime runtime = Runtime.getRuntime();
      
		// Each call replaces the gauge value, so only the reading from the latest recordValues
		// call is kept.
		jvmMemoryTotal.set(runtime.totalMemory());
		jvmMemoryFree.set(runtime.freeMemory());
		// Used memory is derived rather than read, for example 512 MiB total minus 200 MiB free
		// gives 312 MiB. totalMemory and freeMemory are called again here, so this figure can
		// differ slightly from the two gauges set just above.
		jvmMemoryUsed.set(runtime.totalMemory() - runtime.freeMemory());
	}

}
