/*
 * Builds, starts, stops and restarts an embedded Jetty server that serves the web GUI, the JSON
 * REST servlets, a sync servlet, an update proxy and, when configured, SOAP endpoints, all from
 * one process-wide instance. The required call order is initServer, which creates the Jetty Server
 * and calls initHandlers, and then startServer, which attaches the handler list, binds connectors
 * and starts Jetty. Connector names ("unsecured", "secured", "sync") set in the port-level
 * startServer must match the "@" virtual hosts that initHandlers assigns to each context, which is
 * how a context is limited to certain ports. If the configured ports fail on first run, two
 * fallback port pairs are tried, and the port that succeeds is saved back to the network
 * configuration. Stopping takes the shutdown lock from LockManager, and the next startServer
 * releases it.
 */
package components.server.backend;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;

import components.agent.backend.rest.DefinitionsJSON;
import components.agent.backend.rest.DevicesJSON;
import components.agent.backend.rest.MasterJSON;
import components.agent.backend.rest.NetworkJSON;
import components.agent.backend.rest.NotificationsJSON;
import components.agent.backend.rest.StatisticsJSON;
import components.agent.backend.rest.SystemJSON;
import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.IBackendService;
import components.common.backend.SessionTracker;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.core.backend.rest.BackendJSON;
import components.core.contacts.Client;
import components.core.helpers.CertGenerator;
import components.server.backend.rest.AgentsDataJSON;
import components.server.backend.rest.AgentsJSON;
import components.server.backend.rest.ServerJSON;
import components.server.backend.soap.Internal;
import components.server.backend.sync.Sync;
import components.server.configuration.NetworkConfig;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.LockManager;
import components.server.manager.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.nio.file.Paths;

import javax.xml.ws.Endpoint;

import org.eclipse.jetty.http.spi.JettyHttpServer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.preventers.AppContextLeakPreventer;
import org.eclipse.jetty.util.preventers.DOMLeakPreventer;
import org.eclipse.jetty.util.preventers.DriverManagerLeakPreventer;
import org.eclipse.jetty.util.preventers.GCThreadLeakPreventer;
import org.eclipse.jetty.util.preventers.Java2DLeakPreventer;
import org.eclipse.jetty.util.preventers.LoginConfigurationLeakPreventer;
import org.eclipse.jetty.util.preventers.SecurityProviderLeakPreventer;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ServerBackendService implements IBackendService {
	/**
	 * Shared with every JSON servlet and the login service, so that all of them check credentials
	 * against the same login object and HMAC digest.
	 */
	public IBackendLogin backendLogin = new ServerLogin();
	/**
	 * Created by initServer and reused across restarts; restartServer rebuilds only the handlers,
	 * not this Server.
	 */
	public Server backendServer;
	/**
	 * Lazily created by getInstance; the public constructor can still create other, independent
	 * instances.
	 */
	private static ServerBackendService instance = null;

	/**
	 * Built by getSecurityHandler in initHandlers and attached only to the root GUI context;
	 * startServer links it to backendServer before Jetty starts.
	 */
	public SecurityHandler securityHandler = null;
	public ServletHandler contentHandler = null;
	public ServletHandler syncHandler = null;
	public ServletHandler updateHandler = null;
	public ServletContextHandler contextHandler = null;
	public ServletContextHandler syncContextHandler = null;
	public ServletContextHandler updateContextHandler = null;
	/**
	 * Rebuilt on every initHandlers call and installed on backendServer by startServer, so a
	 * restart serves a fresh handler tree.
	 */
	public HandlerList handlers = null;
	/**
	 * Set by startSoapService only when the SOAP interface is enabled; otherwise it stays null and
	 * stopServerServices skips it.
	 */
	public Endpoint soapEndpointInternal = null;
	public Endpoint soapEndpointSuccess = null;
	public Endpoint soapEndpointXMLClient = null;

	/**
	 * Set only after Jetty has started in startServer and cleared by the public stopServer.
	 */
	public boolean isRunning = false;
	public boolean restartService = false;
	/**
	 * Holds the path passed to the four-argument stopServer; the value "restartservice", matched
	 * without regard to case, also sets restartService.
	 */
	public String runUpdate = "";
	public String updateVersion = "";
	public String updateBuild = "";
	public String updateType = "";

	/**
	 * Multiplied by 3600 in initHandlers, so the default of 5 gives a session idle limit of 18000
	 * seconds on the root and sync contexts.
	 */
	public int sessionTimeout = 5; // hours

	/**
	 * Uses an unsynchronised null check, so the first caller creates the instance and later
	 * callers get the same object.
	 */
	public static ServerBackendService getInstance() {
		if (instance == null) {
			instance = new ServerBackendService();
		}
		return instance;
	}

	/**
	 * Sets the Jetty logging system properties here so they are in place before initServer creates
	 * the first Jetty Server.
	 */
	public ServerBackendService() {
		// Turn off Jetty logging to reduce the amount of useless messages
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.JavaUtilLog");
		System.setProperty("org.eclipse.jetty.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.http.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.https.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.proxy.LEVEL", "OFF");
		System.setProperty("org.eclipse.jetty.proxy.ProxyServlet.LEVEL", "OFF");
		// Reduce log amount for secured socket handling
		System.setProperty("org.eclipse.jetty.io.ChanelEndPoint.LEVEL", "OFF");
	}

	public void initServer() {
		// Any new Server created here starts with no connectors; startServer(boolean, int,
		// boolean, int) adds them on each start attempt.
		backendServer = new Server();
		// to register bean, which calls a check for memory and file leakage
		backendServer.addBean(new AppContextLeakPreventer());
		backendServer.addBean(new GCThreadLeakPreventer());
		backendServer.addBean(new DriverManagerLeakPreventer());
		backendServer.addBean(new SecurityProviderLeakPreventer());
		backendServer.addBean(new Java2DLeakPreventer());
		backendServer.addBean(new DOMLeakPreventer());
		backendServer.addBean(new LoginConfigurationLeakPreventer());

		// Must run after backendServer exists, because the port-level startServer and
		// getSecurityHandler need the handlers built here.
		initHandlers();
	}

	protected void initHandlers() {
// Security Handler
		securityHandler = getSecurityHandler();
//Context Handler
		contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		syncContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		updateContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);

		// Folders where the GUI content is located
		if (RuntimeUtils.getInstance().useDevGUI == true) {
			// Dev mode serves files from the source tree; ResourceCollection resolves a path
			// against each folder in the order listed, so an earlier folder wins on a clash.
			ResourceCollection resources = new ResourceCollection(
					new String[] { "../Gui/", "../Gui/desktop/", "../Gui/login/", "../../Agent/Gui/" });
			contextHandler.setBaseResource(resources);
		} else {
			ResourceCollection resources = new ResourceCollection(
					new String[] { "./gui/", "./gui/desktop/", "./gui/login/", "./gui/agent/" });
			contextHandler.setBaseResource(resources);
		}
		contextHandler.setContextPath("/"); // the identifier of the context
		// A separate cookie name from the sync context's SYNCSESSIONID keeps the GUI session and
		// the sync session apart in the same browser.
		contextHandler.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", "SERVERSESSIONID");
		// Setting the path parameter name to "none" tells Jetty not to carry session ids in URLs,
		// so sessions travel only by cookie.
		contextHandler.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
		contextHandler.getServletContext().getSessionCookieConfig()
				.setHttpOnly(ConfigManager.getNetworkConfig().isHttpOnlyCookies());
		contextHandler.getServletContext().getSessionCookieConfig().setComment("SameSite=none");

		// A request for a folder such as "/" or "/login/" is answered with that folder's
		// index.html; directory listing is disabled further down.
		contextHandler.setWelcomeFiles(new String[] { "index.html" });

		syncContextHandler.setContextPath("/sync"); 
		syncContextHandler.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", "SYNCSESSIONID");
		syncContextHandler.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
		syncContextHandler.getServletContext().getSessionCookieConfig()
				.setHttpOnly(ConfigManager.getNetworkConfig().isHttpOnlyCookies());	
		syncContextHandler.setWelcomeFiles(new String[] { "index.html" });

		// Has no security handler or session settings; all requests under /update go to the proxy
		// servlet mapped below.
		updateContextHandler.setContextPath("/update"); // the identifier of the context

		ContextHandler redirectHandler = null;
		// Applies when both ports are on and secure redirect is enabled: the plain port reaches
		// only the redirect handler and /sync, and SecuredRedirectHandler uses the securePort and
		// secureScheme set on httpConf in startServer to build the https URL.
		if (ConfigManager.getNetworkConfig().isServerPortEnabled() && ConfigManager.getNetworkConfig().isSecureServerPortEnabled() && ConfigManager.getNetworkConfig().isSecureRedirectEnabled()) {
            // Create a context handler
			redirectHandler = new ContextHandler();
			redirectHandler.setContextPath("/");
			redirectHandler.setHandler(new SecuredRedirectHandler());	
			redirectHandler.setVirtualHosts(new String[] { "@unsecured" });
			// contexts
			contextHandler.setVirtualHosts(new String[] { "@secured" });
			syncContextHandler.setVirtualHosts(new String[] { "@unsecured", "@secured" });
		} else if (ConfigManager.getNetworkConfig().isServerPortEnabled() && ConfigManager.getNetworkConfig().isSecureServerPortEnabled()) {
			contextHandler.setVirtualHosts(new String[] { "@unsecured", "@secured" });
			syncContextHandler.setVirtualHosts(new String[] { "@unsecured", "@secured" });
		} else if (ConfigManager.getNetworkConfig().isSecureServerPortEnabled()) {
			contextHandler.setVirtualHosts(new String[] { "@secured" });
			syncContextHandler.setVirtualHosts(new String[] { "@sync", "@secured" });
		} else if (ConfigManager.getNetworkConfig().isServerPortEnabled()) {
			contextHandler.setVirtualHosts(new String[] { "@unsecured" });
			syncContextHandler.setVirtualHosts(new String[] { "@unsecured", "@sync" });
		}
		
		// Set Basic Security
		contextHandler.setSecurityHandler(securityHandler);

		// Session Tracker
		SessionTracker track = new ServerSessionTracker(ConfigManager.getSystemConfig().getTempPath());
		// Registered on the context and on its session handler, so the tracker gets both context
		// and session lifecycle events.
		contextHandler.addEventListener(track);
		contextHandler.getSessionHandler().addEventListener(track);
		// The idle timeout runs from the last request and is set on the GUI and sync sessions
		// only; the update context keeps Jetty's default.
		contextHandler.getSessionHandler().getSessionManager().setMaxInactiveInterval(3600 * sessionTimeout); // time in seconds
		// from last request
		syncContextHandler.getSessionHandler().getSessionManager().setMaxInactiveInterval(3600 * sessionTimeout); // time in seconds

// Servlet Handler
		contentHandler = contextHandler.getServletHandler();
		syncHandler = syncContextHandler.getServletHandler();
		// Every path under /sync, including its root, is handled by a single Sync servlet.
		syncHandler.addServletWithMapping(new ServletHolder(new Sync()), "/*");

		updateContextHandler.setVirtualHosts(new String[] { "@sync", "@secured" });
		updateHandler = updateContextHandler.getServletHandler();
		// Created by class, so Jetty makes the UpdateProxy instance and passes it the proxyTo and
		// prefix init parameters set next.
		ServletHolder proxyServlet = new ServletHolder(UpdateProxy.class);
		proxyServlet.setInitParameter("proxyTo", "https://update.vendor.example/update/");
		proxyServlet.setInitParameter("prefix", "/");
		// Forward all update requests to the update server
		updateHandler.addServletWithMapping(proxyServlet, "/*");
		
		
		// Default-Servlet
		// Servlet-Holder
		ServletHolder staticHolder = new ServletHolder(new DefaultServlet());
		// false == no DIR-Browsing is allowed !!!!
		staticHolder.setInitParameter("dirAllowed", "false");
		staticHolder.getInitParameterNames();
		contentHandler.addServletWithMapping(staticHolder, "/*");

		// JSON-Servet
		contentHandler.addServletWithMapping(new ServletHolder(new ServerJSON(backendLogin)), "/json/server/*");
		contentHandler.addServletWithMapping(new ServletHolder(new AgentsJSON(backendLogin)), "/json/agents/*");
		contentHandler.addServletWithMapping(new ServletHolder(new DevicesJSON(backendLogin)), "/json/devices/*");
		contentHandler.addServletWithMapping(new ServletHolder(new AgentsDataJSON(backendLogin)), "/json/agentsData/*");
		contentHandler.addServletWithMapping(new ServletHolder(new NetworkJSON(backendLogin)), "/json/network/*");
		contentHandler.addServletWithMapping(new ServletHolder(new SystemJSON(backendLogin)), "/json/system/*");
		contentHandler.addServletWithMapping(new ServletHolder(new MasterJSON(backendLogin)), "/json/master/*");
		contentHandler.addServletWithMapping(new ServletHolder(new DefinitionsJSON(backendLogin)), "/json/definition/*");
		contentHandler.addServletWithMapping(new ServletHolder(new StatisticsJSON(backendLogin)), "/json/statistics/*");
		contentHandler.addServletWithMapping(new ServletHolder(new NotificationsJSON(backendLogin)), "/json/notifications/*");
		// BackendJSON also gets this service, so requests under /json/backend can reach the start,
		// stop and restart methods here.
		contentHandler.addServletWithMapping(new ServletHolder(new BackendJSON(backendLogin, this)), "/json/backend/*");

// add all Handlers to the Handlers-List
// the order defines in which order the requests are checked for the target Handler
		handlers = new HandlerList();

		// The collection stays empty, so it handles no request and the list moves on to the next
		// handler.
		ContextHandlerCollection collection = new ContextHandlerCollection();
		handlers.addHandler(collection);
		// HandlerList tries handlers in order until one handles the request; /sync and /update
		// come before the root "/" context, which would otherwise match every path.
		handlers.addHandler(syncContextHandler);
		handlers.addHandler(updateContextHandler);
		// The redirect handler must come before contextHandler so that requests on the "unsecured"
		// connector are redirected instead of being served.
		if (redirectHandler != null) {
			handlers.addHandler(redirectHandler);
		}
		handlers.addHandler(contextHandler);
	}

	/**
	 * Starts Jetty on the configured ports. If that fails and ports were never detected, it tries
	 * the pairs 5000/5443 and then 8000/8443, and it throws if Jetty is still not running after
	 * that.
	 */
	public void startServer() throws Exception {
		// Releases the lock taken by stopServerServices, so a restart or a fresh start frees a
		// waiting shutdown path.
		LockManager.getInstance().releaseShutDownLock();
		// With neither port enabled nothing is started, no exception is thrown and isRunning stays
		// false.
		if (ConfigManager.getNetworkConfig().isServerPortEnabled() || ConfigManager.getNetworkConfig().isSecureServerPortEnabled()) {
			// Keeps the session id unchanged on login, so the session the GUI already holds stays
			// valid after it authenticates.
			securityHandler.setSessionRenewedOnAuthentication(false);
			securityHandler.setServer(backendServer);
			backendServer.setHandler(handlers);
			// Graceful stop waits at most 1000 ms; setStopAtShutdown also registers Jetty to stop
			// on JVM shutdown.
			backendServer.setStopTimeout(1000l);
			backendServer.setStopAtShutdown(true);
			// Becomes true once a fallback pair has been tried; together with a successful start
			// it triggers writing the .url shortcut.
			boolean PortDetected = false;
			if (startServer(ConfigManager.getNetworkConfig().isServerPortEnabled(), ConfigManager.getNetworkConfig().getServerPort(),
					ConfigManager.getNetworkConfig().isSecureServerPortEnabled(), ConfigManager.getNetworkConfig().getSecureServerPort()) == false) {
				// Fallback ports are tried only before the first successful start; after that a
				// failure on the saved ports is thrown and no other ports are tried.
				if (ConfigManager.getNetworkConfig().isPortDetected() == false) {
					// The loop runs for i = 1 and i = 2 only, and each pair is written into the
					// live network configuration before the attempt, so the last pair tried stays
					// there even if it fails.
					for (int i = 1; i < 3; i++) {
						PortDetected = true;
						switch (i) {
						case 1:
							ConfigManager.getNetworkConfig().setServerPort(5000);
							ConfigManager.getNetworkConfig().setSecureServerPort(5443);
							break;
						case 2:
							ConfigManager.getNetworkConfig().setServerPort(8000);
							ConfigManager.getNetworkConfig().setSecureServerPort(8443);
							break;
						case 3:
							ConfigManager.getNetworkConfig().setServerPort(9000);
							ConfigManager.getNetworkConfig().setSecureServerPort(9443);
							break;
						default:
							break;
						}
						if (startServer(ConfigManager.getNetworkConfig().isServerPortEnabled(), ConfigManager.getNetworkConfig().getServerPort(),
								ConfigManager.getNetworkConfig().isSecureServerPortEnabled(), ConfigManager.getNetworkConfig().getSecureServerPort()) == true) {
							break;
						}
					}
				}
			}
			// Checking Jetty's own state covers every path, including the case where all fallback
			// attempts returned false.
			if (backendServer.isStarted() == false) {
				throw (new Exception("Failed to start " + Branding.serverName + " GUI and Data Services"));
			} else {
				// Only the first successful start saves the ports: the flag is set and the config
				// is written, so later starts skip the fallback search.
				if (ConfigManager.getNetworkConfig().isPortDetected() == false) {
					ConfigManager.getNetworkConfig().setPortDetected(true);
					ConfigManager.getNetworkConfig().save(ConfigManager.getSystemConfig().getConfigPath(), true, false);
					// The shortcut is written only when a fallback pair succeeded, because only
					// then did the port differ from the configured one.
					if (PortDetected) {
						genUrlFile();
					}
				}
				isRunning = true;
				backendServer.setAttribute("Server", "ExampleVendor");
			}
		}
	}

	/**
	 * Returns before Jetty has fully stopped, because the stop runs on a background thread.
	 */
	public void stopServer() throws Exception {
		stopServerServices(true);
		isRunning = false;
	}

	/**
	 * Stops the SOAP endpoints first and then Jetty. With byThread true the stop runs on a new
	 * thread and its exceptions are dropped; with false it blocks until Jetty stops, and failures
	 * are passed to the caller.
	 */
	private void stopServerServices(boolean byThread) throws Exception {
		LogManager.logger.getLog().info("Stopping " + Branding.agentShortName + " GUI and Data Services");
		if (backendServer != null) {
			// hold the shutdown lock while the services are stopped
			LockManager.getInstance().getShutDownLock();
			// Stop soap endpoint
			if (soapEndpointInternal != null) {
				LogManager.logger.getLog().info("Stopping SOAP Internal Endpoints");
				soapEndpointInternal.stop();
			}
			if (soapEndpointSuccess != null) {
				LogManager.logger.getLog().info("Stopping SOAP Success Endpoints");
				soapEndpointSuccess.stop();
			}
			if (backendServer.isStarted()) {
				// Stop main server
				LogManager.logger.getLog().info("Stopping GUI Endpoints");
				// The background thread captures this instance through ServerBackendService.this,
				// so it stops the same Server even if backendServer is later replaced.
				if (byThread) {
					Thread thread = new Thread() {@Override public void run() {try {ServerBackendService.this.backendServer.stop();} catch (Exception e) {}}};
					thread.start();
				} else {
					backendServer.stop();
				}
			}
		}
		LogManager.logger.getLog().info(Branding.agentShortName + " GUI and Data Services stopped");
	}

	/**
	 * Uses a blocking stop so Jetty is fully stopped before initHandlers builds new contexts and
	 * startServer binds the ports again.
	 */
	public void restartServer() throws Exception {
		stopServerServices(false);
		initHandlers();
		startServer();
	}

	/**
	 * Saves the update request in public fields before stopping; isRunning is then cleared by the
	 * public stopServer.
	 */
	public void stopServer(String updatePath, String updateVersion, String updateBuild, String updateType) throws Exception {
		runUpdate = updatePath;
		if (runUpdate.equalsIgnoreCase("restartservice")) {
			restartService = true;
		}
		this.updateVersion = updateVersion;
		this.updateBuild = updateBuild;
		this.updateType = updateType;
		stopServer();
	}

	/**
	 * Blocks the calling thread until the Jetty server thread pool ends, usually after stopServer.
	 */
	public void joinServer() throws InterruptedException {
		backendServer.join();
	}

	public boolean isStarted() {
		if (backendServer != null) {
			return backendServer.isStarted();
		}
		return (false);
	}

	/**
	 * Writes a Windows Internet Shortcut file named after the lowercased agent short name into the
	 * working directory, pointing to the plain HTTP port on localhost; port 80 needs no shortcut,
	 * so none is written for it.
	 */
	protected void genUrlFile() throws IOException {
		int port = ConfigManager.getNetworkConfig().getServerPort();
		if (port != 80) {
			// write a url-File
			String fileName = Paths.get("").toAbsolutePath().toString() + "/" + Branding.agentShortName.toLowerCase() + ".url";
			File file = new File(fileName);
			// An existing file is deleted first, so the new shortcut replaces the old one instead
			// of being added to it.
			if (file.exists()) {
				file.delete();
			}
			OutputStream urlStream = new FileOutputStream(fileName);
			OutputStreamWriter writer = new OutputStreamWriter(urlStream);
			writer.write("[InternetShortcut]\r\n");
			writer.write("url=http://localhost:" + port + "/\r\n");
			writer.write("IDList=\r\n");
			writer.write("HotKey=0\r\n");
			writer.flush();
			writer.close();
			urlStream.close();
		}
	}

	/**
	 * Makes one attempt to bind and start Jetty on the given port pair and returns false on a bind
	 * or other start failure so the caller can try other ports. A port whose GUI flag is off still
	 * gets a connector named "sync", so the sync service stays reachable there.
	 */
	protected boolean startServer(boolean EnableHTTP, int Port, boolean EnableHTTPS, int SecurePort) {
		NetworkConfig nc = ConfigManager.getNetworkConfig();
		ServerConnector httpConnector = null;
		ServerConnector httpSyncConnector = null;
		ServerConnector sslConnector = null;
		ServerConnector sslSyncConnector = null;

		// Cleared only when keystore or TLS setup throws; then no TLS connector of any kind is
		// created for this attempt.
		boolean enableSsl = true;

		// HTTP(s) configuration
		HttpConfiguration httpConf = new HttpConfiguration();
		// The secure port and scheme set on the plain-HTTP configuration are what
		// SecuredRedirectHandler uses to build its https redirect target.
		httpConf.setSecurePort(SecurePort);
		httpConf.setSecureScheme("https");
		httpConf.setSendServerVersion(false);

		// HTTPS configuration
		HttpConfiguration httpsConf = new HttpConfiguration();
		// SecureRequestCustomizer marks requests on TLS connectors as secure and adds TLS details
		// to them.
		httpsConf.addCustomizer(new SecureRequestCustomizer());
		httpsConf.setSendXPoweredBy(false);
		httpsConf.setSendServerVersion(false);

		// SSL Context Factory for HTTPS
		SslContextFactory sslContextFactory = new SslContextFactory();
		String keyStorePath = ConfigManager.getSystemConfig().getCertPath() + "/server.jks";
		sslContextFactory.setKeyStorePath(keyStorePath);
		try {
			// Generate cert if not exists
			File certFile = new File(keyStorePath);
			// The keystore is generated only when the file is missing, using the host's IPv4
			// networks; an existing keystore is reused as it is.
			if (certFile.isFile() == false) {
				CertGenerator.generateCert(keyStorePath, "KEYSTORE_PASSWORD", ConfigManager.getSystemConfig().getCertPath() + "/serverCA.p12", NetworkManager.getInstance().getIPV4Networks(), null, null);
			}
			sslContextFactory.setKeyStorePassword("KEYSTORE_PASSWORD");
			sslContextFactory.setKeyManagerPassword("KEYSTORE_PASSWORD");
			sslContextFactory.setCertAlias(CertGenerator.ALIAS);

			// if System Property or NetworkConfig is set to a not empty String,
			// the values overwrite the default cipher suites and protocols
			if (StringUtils.isNullOrEmpty(System.getProperty("https.cipherSuites")) == false) {
				sslContextFactory.setIncludeCipherSuites(System.getProperty("https.cipherSuites").split(","));
			} else {
				if (StringUtils.isNullOrEmpty(ConfigManager.getNetworkConfig().getAllowedSSLCiphers()) == false) {
					sslContextFactory.setIncludeCipherSuites(ConfigManager.getNetworkConfig().getAllowedSSLCiphers().split(","));
				}
			}
			// Protocols follow the same rule: the jdk.tls.server.protocols property first, then
			// the configured list, otherwise Jetty's defaults.
			if (StringUtils.isNullOrEmpty(System.getProperty("jdk.tls.server.protocols")) == false) {
				sslContextFactory.setIncludeProtocols(System.getProperty("jdk.tls.server.protocols").split(","));
			} else {
				if (StringUtils.isNullOrEmpty(ConfigManager.getNetworkConfig().getAllowedSSLProtocols()) == false) {
					sslContextFactory.setIncludeProtocols(ConfigManager.getNetworkConfig().getAllowedSSLProtocols().split(","));
				}
			}

			// SSL, SSLv2 and SSLv3 are excluded whatever the include list says, because Jetty
			// applies exclusions after inclusions.
			String[] excludedProtocols = new String[] { "SSL", "SSLv2", "SSLv3" };
			sslContextFactory.setExcludeProtocols(excludedProtocols);
		} catch (Exception ex) {
			ErrorHandler.handleException(ex);
			LogManager.logger.getLog().severe("Failed to generate Server SSL Certificate");
			LogManager.logger.getLog().severe("Failed to start " + Branding.serverShortName + " GUI and Data Services on secured port: " + SecurePort);
			EnableHTTPS = false;
			enableSsl = false;
		}

		// The HTTP server on the configured port
		if (EnableHTTP) {
			LogManager.logger.getLog().info("Trying to start " + Branding.serverShortName + " GUI and Data Services on port: " + Port);
			httpConnector = new ServerConnector(backendServer, nc.getAcceptors(), nc.getSelectors(), new HttpConnectionFactory(httpConf));
			httpConnector.setName("unsecured");
			httpConnector.setPort(Port);
			httpConnector.setReuseAddress(true);
			// A positive acceptor priority delta runs the acceptor threads at a lower priority
			// than the default.
			httpConnector.setAcceptorPriorityDelta(6);
		} else {
			LogManager.logger.getLog().info("Trying to start " + Branding.serverShortName + " Sync Services on port: " + Port);
			httpSyncConnector = new ServerConnector(backendServer, nc.getAcceptors(), nc.getSelectors(), new HttpConnectionFactory(httpConf));
			httpSyncConnector.setName("sync");
			httpSyncConnector.setPort(Port);
			httpSyncConnector.setReuseAddress(true);
			httpSyncConnector.setAcceptorPriorityDelta(6);
		}

		// The Secured HTTPS server on the configured secure port
		if (EnableHTTPS) {
			LogManager.logger.getLog().info("Trying to start " + Branding.serverShortName + " GUI and Data Services on secured port: " + SecurePort);
			sslConnector = new ServerConnector(backendServer, nc.getAcceptors(), nc.getSelectors(), new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(httpsConf));
			sslConnector.setName("secured");
			sslConnector.setPort(SecurePort);
			sslConnector.setReuseAddress(true);
			sslConnector.setAcceptorPriorityDelta(6);
		} else {
			// Without GUI over HTTPS, the secure port still gets a "sync" connector, but only if
			// the keystore setup above succeeded.
			if (enableSsl) {
				LogManager.logger.getLog().info("Trying to start " + Branding.serverShortName + " Sync Services on secured port: " + SecurePort);
				sslSyncConnector = new ServerConnector(backendServer, nc.getAcceptors(), nc.getSelectors(), new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(httpsConf));
				sslSyncConnector.setName("sync");
				sslSyncConnector.setPort(SecurePort);
				sslSyncConnector.setReuseAddress(true);
				sslSyncConnector.setAcceptorPriorityDelta(6);
			}
		}

		// add both connectors to jetty server
		if (httpConnector != null & sslConnector != null) {
			backendServer.setConnectors(new Connector[] { httpConnector, sslConnector });
		} else {
			if (httpConnector != null) {
				backendServer.setConnectors(new Connector[] { httpConnector, sslSyncConnector });
			} else {
				if (sslConnector != null) {
					backendServer.setConnectors(new Connector[] { httpSyncConnector, sslConnector });
				}
			}
		}
		try {
			// Start SoapService
			startSoapService();

			// Start protocols
			backendServer.start();

			// Output status
			if (httpConnector != null) {
				LogManager.logger.getLog().info(Branding.serverShortName + " GUI and Data Services started on port: " + Port);
			}
			if (sslConnector != null) {
				LogManager.logger.getLog().info(Branding.serverShortName + " GUI and Data Services started on secured port: " + SecurePort);
			}
			if (httpSyncConnector != null) {
				LogManager.logger.getLog().info(Branding.serverShortName + " Sync Services started on port: " + Port);
			}
			if (sslSyncConnector != null) {
				LogManager.logger.getLog().info(Branding.serverShortName + " Sync Services started on secured port: " + SecurePort);
			}
			return (true);
		} catch (MultiException e) {
			if (e.getCause() instanceof BindException) {
				if (httpConnector != null) {
					LogManager.logger.getLog().warning(Branding.serverShortName + " GUI and Data Services not started on port: " + Port + ". Port allready in use!");
				}
				if (sslConnector != null) {
					LogManager.logger.getLog().warning(Branding.serverShortName + " GUI and Data Services not started on secured port: " + SecurePort + ". Port allready in use!");
				}
			} else {
				ErrorHandler.handleException(e);
			}
			return (false);
		} catch (BindException e) {
			if (httpConnector != null) {
				LogManager.logger.getLog().warning(Branding.serverShortName + " GUI and Data Services not started on port: " + Port + ". Port allready in use!");
			}
			if (sslConnector != null) {
				LogManager.logger.getLog().warning(Branding.serverShortName + " GUI and Data Services not started on secured port: " + SecurePort + ". Port allready in use!");
			}
			return (false);
		} catch (Exception e) {
			ErrorHandler.handleException(e);
			return (false);
		}
	}

	/**
	 * Publishes the two JAX-WS services on the same Jetty server and guards them with HTTP Basic
	 * auth; it does nothing unless the SOAP interface is enabled in the configuration.
	 */
	private void startSoapService() throws InterruptedException {
		if (ConfigManager.getSoapInterfaceConfig().isStartInterface() == false) {
			return;
		}
		// JettyHttpServer adapts backendServer to the JDK HttpServer API that Endpoint.publish
		// needs, so SOAP shares the same connectors and ports.
		JettyHttpServer jettyServer = new JettyHttpServer(backendServer, true);

        //Set UP JAX-WS end point
		Internal internal = new Internal();
		components.server.backend.soap.Success success = new components.server.backend.soap.Success();

		soapEndpointInternal = Endpoint.create(internal);
		soapEndpointSuccess = Endpoint.create(success);

		HttpContext contextInternal = jettyServer.createContext("/soap/internal");
		HttpContext contextSuccess = jettyServer.createContext("/soap/success");
		
		BasicAuthenticator soapBasicAuth = new BasicAuthenticator("soapInterface") {
		    @SuppressWarnings("restriction")
			@Override
			public com.sun.net.httpserver.Authenticator.Result authenticate(HttpExchange exch) {
		    	// Adds the header on every authentication attempt, before Basic auth has decided,
		    	// so both rejected and accepted responses carry it.
		    	exch.getResponseHeaders().add("Server", Branding.serverShortName);
		    	return (super.authenticate(exch));
			}
			
			@Override
			public boolean checkCredentials(String username, String password) {
				Client client = ContactManager.getInstance().getClient();
				UserLogin userLogin = null;
				try {
					userLogin = client.logins.getByLogin(username);
				} catch (InterruptedException e) {
					ErrorHandler.handleException(e);
				}
				if (userLogin != null && userLogin.useSoapService == true) {
					return (username.equals(userLogin.userLogin) && password.equals(userLogin.userPassword));
				} else {
					return (false);
				}
			}
		};

		// One authenticator instance serves both contexts, so the same credential rules apply to
		// /soap/internal and /soap/success.
		contextInternal.setAuthenticator(soapBasicAuth);
		contextSuccess.setAuthenticator(soapBasicAuth);
		
		soapEndpointInternal.publish(contextInternal);
		soapEndpointSuccess.publish(contextSuccess);
	}
	
	/**
	 * Builds the form-style security handler for the root GUI context: the constraint requires an
	 * authenticated user with the role "user" or "admin", and ServerAuthenticator uses "/login/"
	 * as both its login page and its error page.
	 */
	protected SecurityHandler getSecurityHandler() {
		Constraint constraint = new Constraint("JSON", "user");
		// Enable Authentication
		constraint.setAuthenticate(true);
		constraint.setRoles(new String[] { "user", "admin" });
		// Apply authentication settings to a specific path (href)
		ConstraintMapping cm = new ConstraintMapping();
		cm.setConstraint(constraint);
		cm.setPathSpec("/json/*");
		cm.setPathSpec("/*");
		ConstraintSecurityHandler csh = new ServerSecurityHandler();
		csh.setRealmName(Branding.serverShortName);
		csh.addConstraintMapping(cm);
		csh.setAuthenticator(new ServerAuthenticator("/login/", "/login/", false));

		// Setup the login service.
		csh.setLoginService(getLoginService());
		
		return csh;
	}

	/**
	 * Adds a per-agent access check in front of Jetty's normal constraint check for GUI requests.
	 */
	protected class ServerSecurityHandler extends ConstraintSecurityHandler {
		@Override
		protected boolean checkWebResourcePermissions(String pathInContext, Request baseRequest, Response base_response, Object constraintInfo, UserIdentity userIdentity) throws IOException {
			// users with assigned agents may only access those agents
			if (pathInContext.startsWith("/agent/") && baseRequest.getParameterMap().containsKey("agentId") == true) {
				String agentId = baseRequest.getParameter("agentId");
				if (StringUtils.isNullOrEmpty(agentId) == false) {
					UserLogin user = ((ServerLoginService.KnownUser)userIdentity.getUserPrincipal()).getUser();
					// An assignedAgents value of exactly "[]" means no restriction; any other
					// value must contain agentId, or access is refused before the role check runs.
					if (user.assignedAgents.equals("[]") == false && isAgentAssigned(((ServerLoginService.KnownUser)userIdentity.getUserPrincipal()).getUser().assignedAgents, agentId) == false) {
						return (false);
					}
				}
			}
			return (super.checkWebResourcePermissions(pathInContext, baseRequest, base_response, constraintInfo, userIdentity));
		}
	}

	/**
	 * The login service is named after the server short name, the same name used as the realm name
	 * in getSecurityHandler.
	 */
	protected ServerLoginService getLoginService() {
		return new ServerLoginService(Branding.serverShortName, backendLogin.getHMACDigest());
	}

	/**
	 * Parses a JSON-like string array by hand. For example, ["a1", "b2"] with agentId b2: the
	 * brackets are removed, the rest is split on commas, the entry is trimmed to "b2", its quotes
	 * are removed to b2, and it matches, so the result is true.
	 */
	private static boolean isAgentAssigned(String assignedAgents, String agentId) {
		if (assignedAgents == null) {
			return (false);
		}
		String list = assignedAgents.trim();
		// Brackets are removed only when both are present; otherwise the whole trimmed string is
		// split as it is.
		if (list.startsWith("[") && list.endsWith("]")) {
			list = list.substring(1, list.length() - 1);
		}
		for (String entry : list.split(",")) {
			String id = entry.trim();
			// Quotes are removed only from entries of two or more characters that start and end
			// with a quote, so a bare id such as a1 is compared as it is.
			if (id.length() >= 2 && id.startsWith("\"") && id.endsWith("\"")) {
				id = id.substring(1, id.length() - 1);
			}
			if (id.equals(agentId)) {
				return (true);
			}
		}
		return (false);
	}
}
