/*
 * The host's part on exit: when the JVM shuts down (Ctrl-C), stops the OSGi framework and waits
 * for it, so that the components deactivate and log their stop. The launcher does not.
 */
package com.priverix.prometheus.app;

import org.osgi.annotation.bundle.Header;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

@Header(name=Constants.BUNDLE_ACTIVATOR, value="${@class}")
public class FrameworkShutdown implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		Framework framework = (Framework) context.getBundle(Constants.SYSTEM_BUNDLE_ID);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "framework shutdown"));
	}

	@Override
	public void stop(BundleContext context) {
	}

}
