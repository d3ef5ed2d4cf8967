package components.server.backend;

import components.base.utils.StringUtils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Forwards the agents' update requests under /update/* to the update server: init parameter
 * "proxyTo" is the target, "prefix" the part of the path that is cut off. Goes through the HTTP
 * proxy of the network config when one is set there.
 */
public class UpdateProxy extends ProxyServlet.Transparent {
	private static final long serialVersionUID = 1L;

	@Override
	protected HttpClient newHttpClient() {
		// the update server speaks HTTPS; without a factory the client refuses https targets
		HttpClient client = new HttpClient(new SslContextFactory());
		NetworkConfig nc = ConfigManager.getNetworkConfig();
		if (!nc.isProxyUseDefault() && !StringUtils.isNullOrEmpty(nc.getProxyServer())) {
			client.getProxyConfiguration().getProxies().add(new HttpProxy(nc.getProxyServer(), nc.getProxyPort()));
		}
		return client;
	}
}
