package de.ralvito.klaros.util;

import java.net.URI;

public final class URLUtil {

	private URLUtil() {
	}

	/**
	 * @return The path of the URI with repeated slashes collapsed and without a trailing slash, so
	 *         that a path starting with a slash can be appended ("" for a URI without a path).
	 */
	public static String removeUnnecessarySlashes(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/{2,}", "/");
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
