package components.common.rabbitmq;

/**
 * Address and login of the message broker. Settings (system properties): amq.host (localhost),
 * amq.port (5672), amq.user, amq.password (guest), amq.vhost (/), amq.ssl (false).
 */
public class AmqConfig {
	private final String hostName = System.getProperty("amq.host", "localhost");
	private final int port = Integer.getInteger("amq.port", 5672);
	private final String userName = System.getProperty("amq.user", "guest");
	private final String password = System.getProperty("amq.password", "guest");
	private final String virtualHost = System.getProperty("amq.vhost", "/");
	private final boolean ssl = Boolean.getBoolean("amq.ssl");

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public boolean isSsl() {
		return ssl;
	}
}
