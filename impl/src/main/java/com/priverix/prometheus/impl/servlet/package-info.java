/**
 * Declares version 1.0.0 for this package under OSGi semantic versioning.
 */
@Version("1.0.0")
package com.priverix.prometheus.impl.servlet;

import org.osgi.annotation.versioning.Version;
