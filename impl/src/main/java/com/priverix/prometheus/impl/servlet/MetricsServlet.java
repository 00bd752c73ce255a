/*
 * Serves Prometheus metrics over HTTP in text format 0.0.4. MetricSource services are bound and
 * unbound at runtime into a set. On each request, every bound source is first asked to record
 * fresh values. The samples of the default CollectorRegistry are then written out, optionally
 * narrowed to the names passed as repeated name[] parameters. POST is answered exactly like GET.
 */
package com.priverix.prometheus.impl.servlet;

import com.priverix.prometheus.api.MetricSource;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name="priverix.prometheus.servlet",
	service = Servlet.class,
	enabled = true,
	property={
		"alias=/metrics",
		"servlet-name=prometheus"	
	},
	configurationPolicy=ConfigurationPolicy.IGNORE
)
public class MetricsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(MetricsServlet.class);
	
	// Filled by addDataSource and emptied by removeDataSource. Because it is a Set, a source that
	// compares equal to one already held is kept only once. Copy-on-write, so that a source bound or
	// unbound while a request iterates the set does not fail that request.
	private final Set<MetricSource> sources = new CopyOnWriteArraySet<>();

	@Activate
	public void activate() {
		logger.info("Prometheus metrics servlet started");
	}

	@Deactivate
	public void deactivate() {
		logger.info("Prometheus metrics servlet stopped");
	}

	@Override
	@SuppressWarnings("resource")
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Delegating lets scrapers that send POST receive the same output as GET.
        doGet(request, response);
    }

    @Override
	@SuppressWarnings("resource")
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// Sources are refreshed before the registry is read, so the response carries current
    	// values rather than those left from the previous scrape.
    	sources.forEach(source -> source.recordValues());

    	response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(TextFormat.CONTENT_TYPE_004);
    	
        // Closing this wrapper also closes the response writer. The finally block makes that
        // happen even when writing fails.
        Writer writer = new BufferedWriter(response.getWriter());
        
        try {
        	// When parse returns an empty set, the registry applies no name filter and every
        	// metric family is written.
        	Enumeration<Collector.MetricFamilySamples> samples = CollectorRegistry.defaultRegistry.filteredMetricFamilySamples(parse(request));
        
            TextFormat.write004(writer, samples);
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private Set<String> parse(HttpServletRequest req) {
        // A query such as ?name[]=a&name[]=b&name[]=a yields {"a","b"}. The repeated value
        // collapses in the set.
        String[] includedParam = req.getParameterValues("name[]");
        if (includedParam == null) {
            return Collections.emptySet();
        } else {
            return new HashSet<String>(Arrays.asList(includedParam));
        }
    }

    @Reference(
    	cardinality=ReferenceCardinality.MULTIPLE,
    	unbind="removeDataSource",
    	policy=ReferencePolicy.DYNAMIC
    )
    public void addDataSource(MetricSource source) {
    	sources.add(source);
    }

    public void removeDataSource(MetricSource source) {
    	sources.remove(source);
    }

}
