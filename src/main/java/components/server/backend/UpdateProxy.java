package components.server.backend;

import components.base.utils.StringUtils;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Forwards the agents' update requests under /update/* to the update server, the folder of
 * UpdateConfig's server update URL (init parameter "proxyTo" names the default). Goes through the HTTP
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

	/** The target follows the update config (so a setting can point it elsewhere): /update/x goes to x beside the server update URL. */
	@Override
	protected String rewriteTarget(HttpServletRequest request) {
		String base = ConfigManager.getUpdateConfig().getServerUpdateUrl();
		base = (base.contains("://") ? "" : "https://") + base.substring(0, base.lastIndexOf('/') + 1);
		String rest = request.getRequestURI().substring(request.getContextPath().length()).replaceFirst("^/", ""), query = request.getQueryString();
		return base + rest + (query == null ? "" : "?" + query);
	}
}
