package com.gardebex.android;

/**
 * Build-time values; Constants re-exports each of them, so the rest of the app reads them through
 * Constants. The build writes the REST protocol and domain from its settings rest.protocol and
 * rest.domain (pom.xml).
 */
public class BuildValues {
	public static final String APP_VERSION = "1a6";
	public static final String APP_VERSION_CODE = "6";
	public static final String APP_VERSION_NAME = "1.0.5";
	public static final String REST_SERVICE_PROTOCOL = "${rest.protocol}";
	public static final String REST_SERVICE_DOMAIN = "${rest.domain}";
	public static final String ANALYTICS_KEY = "YOUR_ANALYTICS_KEY";
	public static final boolean IS_DEBUG = false;

}
