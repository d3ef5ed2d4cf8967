/*
 * Manages the server's RabbitMQ exchange, per-agent queues and publishing over one main connection
 * and channel, and consumes the server queue over a second connection. Callers must connect and
 * then openChannel before any exchange, queue or publish call, because those use the channel field
 * directly. Each agent queue is named from the exchange name, kind and agent id, and is bound with
 * a matching routing-key pattern. As a result, a publish to "widget.A1.X" reaches only agent A1's
 * widget queue.
 */
package components.common.rabbitmq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * The server's broker side: one topic exchange per server ("srv.&lt;dealerNo&gt;.&lt;serverId&gt;")
 * and per agent a widget, a ticket and an RPC queue bound to it by routing key
 * ("widget.&lt;agentId&gt;.#" ...). Widget messages go out as JSON. startMessageQueue keeps a
 * connection of its own that consumes the server's queue ("server.#").
 */
public class AmqServerQueue {
	private final String dealerNo;
	private final String serverId;
	private final Logger log;
	/**
	 * Holds system-property defaults until connect replaces it; newFactory always reads the
	 * current value.
	 */
	private AmqConfig config = new AmqConfig();
	private Connection connection;
	private Channel channel;
	/**
	 * Tracks only declarations made through this object; the broker is never asked.
	 */
	private boolean exchangeInitialized = false;
	/**
	 * Kept separate from connection, so disconnect leaves the consumer running.
	 */
	private Connection consumerConnection;

	public AmqServerQueue(String dealerNo, String serverId, Logger log) {
		this.dealerNo = dealerNo;
		this.serverId = serverId;
		this.log = log;
	}

	public AmqConfig getConfig() {
		return config;
	}

	/** Connects to the broker; the client properties name server, dealer and version. */
	public void connect(AmqConfig config, String serverId, String connectionName, String dealerNo, String version)
			throws IOException, TimeoutException, GeneralSecurityException {
		// Stored before the factory is built, so a later startMessageQueue connects with the same
		// broker settings.
		this.config = config;
		Map<String, Object> props = new HashMap<>();
		props.put("serverId", serverId);
		props.put("dealerNo", dealerNo);
		props.put("version", version);
		connection = newFactory(props).newConnection(connectionName + "-" + serverId);
	}

	private ConnectionFactory newFactory(Map<String, Object> clientProperties) throws GeneralSecurityException {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(config.getHostName());
		factory.setPort(config.getPort());
		factory.setUsername(config.getUserName());
		factory.setPassword(config.getPassword());
		factory.setVirtualHost(config.getVirtualHost());
		factory.setConnectionTimeout(30000);
		if (config.isSsl()) {
			factory.useSslProtocol();
		}
		if (clientProperties != null) {
			// Starts from the library's default client properties so the custom entries are added
			// rather than replacing them; on a key clash the custom value wins.
			Map<String, Object> props = new HashMap<>(factory.getClientProperties());
			props.putAll(clientProperties);
			factory.setClientProperties(props);
		}
		return factory;
	}

	public boolean isConnected() {
		return connection != null && connection.isOpen();
	}

	public void disconnect() throws IOException {
		if (connection != null && connection.isOpen()) {
			connection.close();
		}
		// Nulled even when the connection was already closed, so isConnected then reports false.
		connection = null;
	}

	public void openChannel() throws IOException {
		channel = connection.createChannel();
	}

	public boolean isChannelOpen() {
		return channel != null && channel.isOpen();
	}

	public void closeChannel() throws IOException, TimeoutException {
		if (channel != null && channel.isOpen()) {
			channel.close();
		}
		channel = null;
	}

	public boolean isExchangeInitialized() {
		return exchangeInitialized;
	}

	private String getExchangeName() {
		return "srv." + dealerNo + "." + serverId;
	}

	private String getQueueName(String kind, String agentId) {
		return getExchangeName() + "." + kind + "." + agentId;
	}

	public void setupServerExchangeAmq() throws IOException {
		// Declares a durable topic exchange; redeclaring with identical settings is accepted by
		// the broker.
		channel.exchangeDeclare(getExchangeName(), BuiltinExchangeType.TOPIC, true);
		exchangeInitialized = true;
	}

	public void removeServerExchangeAmq() throws IOException {
		channel.exchangeDelete(getExchangeName());
		exchangeInitialized = false;
	}

	/**
	 * Declares a durable, non-exclusive, non-auto-delete queue. For example, kind "rpc", agent
	 * "A1" and exchange "srv.D.S" give queue "srv.D.S.rpc.A1", bound with "rpc.A1.#". That pattern
	 * matches "rpc.A1" and any longer key under it.
	 */
	private void setupAgentQueue(String kind, String agentId) throws IOException {
		String queue = getQueueName(kind, agentId);
		channel.queueDeclare(queue, true, false, false, null);
		channel.queueBind(queue, getExchangeName(), kind + "." + agentId + ".#");
	}

	public void setupAgentWidgetAmq(String agentId) throws IOException {
		setupAgentQueue("widget", agentId);
	}

	public void setupAgentTicketAmq(String agentId) throws IOException {
		setupAgentQueue("ticket", agentId);
	}

	public void setupAgentRPCAmq(String agentId) throws IOException {
		setupAgentQueue("rpc", agentId);
	}

	public void removeAgentWidgetAmq(String agentId) throws IOException {
		// Deleting the queue also drops its binding and any messages still waiting in it.
		channel.queueDelete(getQueueName("widget", agentId));
	}

	public void removeAgentTicketAmq(String agentId) throws IOException {
		channel.queueDelete(getQueueName("ticket", agentId));
	}

	public void removeAgentRPCAmq(String agentId) throws IOException {
		channel.queueDelete(getQueueName("rpc", agentId));
	}

	/** Publishes the data as JSON with routing key "widget.&lt;agentId&gt;.&lt;data class&gt;". */
	public void sendWidgetMessage(AmqWidgetData data) throws IOException {
		// Declares the exchange on first use, since publishing to an exchange that does not exist
		// is a channel error.
		if (!exchangeInitialized) {
			setupServerExchangeAmq();
		}
		String type = data.getClass().getSimpleName();
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().contentType("application/json").contentEncoding("UTF-8")
				.type(type).deliveryMode(2).timestamp(data.timestamp).build();
		byte[] body = new ObjectMapper().writeValueAsBytes(data);
		// The routing key, e.g. "widget.A1.AmqSupplyWidgetData", matches agent A1's widget binding
		// "widget.A1.#".
		channel.basicPublish(getExchangeName(), "widget." + data.agentId + "." + type, props, body);
	}

	/** Starts consuming the server's queue on a connection of its own (once). */
	public synchronized void startMessageQueue() {
		// synchronized together with this open check makes repeated calls no-ops while the
		// consumer connection is alive.
		if (consumerConnection != null && consumerConnection.isOpen()) {
			return;
		}
		try {
			ConnectionFactory factory = newFactory(null);
			// Turns on automatic recovery for this long-lived consumer connection.
			factory.setAutomaticRecoveryEnabled(true);
			consumerConnection = factory.newConnection("Queue-" + serverId);
			Channel ch = consumerConnection.createChannel();
			// Declares the exchange on this channel as well, since the main channel may never have
			// declared it.
			ch.exchangeDeclare(getExchangeName(), BuiltinExchangeType.TOPIC, true);
			String queue = getExchangeName() + ".server";
			ch.queueDeclare(queue, true, false, false, null);
			ch.queueBind(queue, getExchangeName(), "server.#");
			DeliverCallback onMessage = (tag, delivery) -> {
				log.info("AMQ message received: " + delivery.getEnvelope().getRoutingKey() + " "
						+ new String(delivery.getBody(), StandardCharsets.UTF_8));
				ch.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
			};
			// Uses manual acknowledgement: each message is acked in the callback only after it has
			// been logged.
			ch.basicConsume(queue, false, onMessage, tag -> log.warning("AMQ server queue consumer cancelled"));
		} catch (IOException | TimeoutException | GeneralSecurityException e) {
			// Failures are only logged, so the caller gets no exception.
			log.warning("Unable to start AMQ message queue on " + config.getHostName() + ": " + e.getMessage());
		}
	}
}
