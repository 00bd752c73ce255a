package com.priverix.prometheus.api;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;
import io.prometheus.client.Summary;

public interface MetricSource {

    /**
     * The only abstract method, so implementations may be lambdas. Adding another would break them
     * all.
     */
    void recordValues();

    /* Utility functions */

    /**
     * Register a counter with the default registry
     */
    static Counter registerCounter(String name, String doc) {
        // Registers in CollectorRegistry.defaultRegistry. Registering a second collector under a
        // name already there throws IllegalArgumentException, so each name can be registered once
        // unless it is unregistered first.
        return Counter.build()
                .name(name)
                .help(doc)
                .register();
    }

    /**
     * Register a counter with the default registry
     */
    static Counter registerCounter(String name, String doc, String... labelNames) {
        return Counter.build()
                .name(name)
                .labelNames(labelNames)
                .help(doc)
                .register();
    }

    /**
     * Register a gauge with the default registry
     */
    static Gauge registerGauge(String name, String doc) {
        return Gauge.build()
                .name(name)
                .help(doc)
                .register();
    }

    /**
     * Register a gauge with the default registry
     */
    static Gauge registerGauge(String name, String doc, String... labelNames) {
        return Gauge.build()
                .name(name)
                .help(doc)
                .labelNames(labelNames)
                .register();
    }

    /**
     * Register a histogram with the default registry
     */
    static Histogram registerHistogram(String name, String doc) {
        return Histogram.build()
                .name(name)
                .help(doc)
                .register();
    }

    /**
     * Register a histogram with the default registry
     */
    static Histogram registerHistogram(String name, String doc, double[] buckets) {
        // Bounds must be strictly increasing. The +Inf bucket is added automatically.
        return Histogram.build()
                .name(name)
                .help(doc)
                .buckets(buckets)
                .register();
    }

    /**
     * Register a histogram with the default registry
     */
    static Histogram registerHistogram(String name, String doc, String... labelNames) {
        // Histograms reject "le" as a label name, since it is reserved for bucket bounds.
        return Histogram.build()
                .name(name)
                .help(doc)
                .labelNames(labelNames)
                .register();
    }


    /**
     * Register a histogram with the default registry
     */
    static Histogram registerHistogram(String name, String doc, double[] buckets, String... labelNames) {
        Histogram.Builder builder = Histogram.build()
                .name(name)
                .help(doc)
                .labelNames(labelNames);
        // Without buckets the default buckets are kept
        if (buckets != null && buckets.length > 0) {
            builder.buckets(buckets);
        }
        return builder.register();
    }

    /**
     * Register a summary with the default registry
     */
    static Summary registerSummary(String name, String doc) {
        return Summary.build()
                .name(name)
                .help(doc)
                .register();
    }

    /**
     * Register a summary with the default registry
     */
    static Summary registerSummary(String name, String doc, double[][] quantiles) {
        Summary.Builder builder = Summary.build()
                .name(name)
                .help(doc);
        // Each inner array is {quantile, allowed error}. For example, {0.99, 0.001} tracks the
        // 99th percentile within 0.1%. Both values must lie in 0..1, an inner array shorter than
        // two throws, and a null outer array throws NullPointerException.
        for (double[] quantile :quantiles) {
            builder.quantile(quantile[0], quantile[1]);
        }
       return builder.register();
    }

    /**
     * Register a summary with the default registry
     */
    static Summary registerSummary(String name, String doc, String... labelNames) {
        return Summary.build()
                .name(name)
                .help(doc)
                .labelNames(labelNames)
                .register();
    }

    /**
     * Register a summary with the default registry
     */
    static Summary registerSummary(String name, String doc, double[][] quantiles, String... labelNames) {
        Summary.Builder builder = Summary.build()
                .name(name)
                .help(doc)
                .labelNames(labelNames);
        // Same {quantile, error} pairs as above. "quantile" cannot be used as a label name here.
        for (double[] quantile :quantiles) {
            builder.quantile(quantile[0], quantile[1]);
        }
        return builder.register();
    }

    /**
     * Unregister a collector from the default registry
     */
    static void unregisterCollector(Collector collector) {
        // Frees the collector's names so the same name can be registered again.
        CollectorRegistry.defaultRegistry.unregister(collector);
    }

}
