/**
 * Gives this API package the OSGi version that importing bundles resolve against.
 */
@Version("3.1.0")
package com.priverix.prometheus.api;

import org.osgi.annotation.versioning.Version;
