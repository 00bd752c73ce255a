/*
 * Exposes whether the server reports healthy as a Prometheus gauge. The gauge is registered on
 * activation and unregistered on deactivation. Each call to recordValues sets it from
 * ServerHealthProvider.isOk, with 1 for healthy and 0 otherwise.
 */
package com.priverix.prometheus.impl.status;

import com.priverix.prometheus.api.MetricSource;
import com.priverix.server.mgmt.api.ServerHealthProvider;

import io.prometheus.client.Gauge;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name="priverix.prometheus.serverstatus",
	service=MetricSource.class,
	configurationPolicy=ConfigurationPolicy.IGNORE
)
public class StatusMetricSource implements MetricSource {

	private static final Logger logger = LoggerFactory.getLogger(StatusMetricSource.class);

	/**
	 * Uses the default static, mandatory Declarative Services field reference. The component
	 * therefore activates only once a provider is available, so it is present whenever
	 * recordValues runs.
	 */
	@Reference
	private ServerHealthProvider serverHealthProvider;
	
	private Gauge priverixServerStatus;

	@Activate
	public void activate(Map<String, Object> settings) {
		logger.info("Prometheus server status metric source started");

		priverixServerStatus = MetricSource.registerGauge(
			"priverix_server_status",
			"Is in normal operation status (yes = 1, no = 0)");
	}

	@Deactivate
	public void deactivate() {
		logger.info("Prometheus server status metric source stopped");

		MetricSource.unregisterCollector(priverixServerStatus);
	}
	
	@Override
	public void recordValues() {
		// A scrape taken while isOk returns false reports 0. The gauge holds whichever value was
		// set by the most recent call.
		if (serverHealthProvider.isOk()) {
			priverixServerStatus.set(1);
		} else {
			priverixServerStatus.set(0);			
		}
	}

}
