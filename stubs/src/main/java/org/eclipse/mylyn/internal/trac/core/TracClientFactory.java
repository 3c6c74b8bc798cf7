// Stand-in for the unserved Mylyn Trac connector API: builds the client for a repository location.
package org.eclipse.mylyn.internal.trac.core;

import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.internal.trac.core.client.ITracClient;
import org.eclipse.mylyn.internal.trac.core.client.TracJsonRpcClient;

public final class TracClientFactory {

	private TracClientFactory() {
	}

	public static ITracClient createClient(AbstractWebLocation location, ITracClient.Version version) {
		if (version != ITracClient.Version.XML_RPC) {
			throw new IllegalArgumentException("Unsupported Trac repository version: " + version);
		}
		return new TracJsonRpcClient(location);
	}
}
