/*
 * Activates and maintains external services for agents and their devices, keyed by numeric service
 * type: 1 and 3 declare per-agent AMQ queues, 2 sets up SDS customers, 4 and 6 flag server-level
 * KFS and ERS services, and 5 flags thin agents. initBookedService dispatches by type, and the
 * match methods compare local devices against each remote device list by serial number, then MAC
 * (and IP for SDS). They mark extServiceTypes, persist devices and agents, and record id mappings
 * in the ConfigManager configs. The AMQ methods share one amqHandler and close only a connection
 * they opened themselves. Most errors are logged and are rethrown as LoggedException only when
 * byGUI is true.
 */
package components.server.manager;

import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.services.ServiceMatchResult;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.enums.TonerColors;
import components.common.rabbitmq.AmqConfig;
import components.common.rabbitmq.AmqServerQueue;
import components.common.rabbitmq.AmqWidgetData;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.server.agentdata.Agent;

import extensions.epson.ers.ERSDeviceNotFound;
import extensions.epson.ers.ERSHandler;
import extensions.hp.sds.SDSHandler;
import extensions.hp.sds.objects.Connector;
import extensions.hp.sds.objects.Customer;
import extensions.hp.sds.objects.Device;
import extensions.hp.sds.objects.DeviceList;
import extensions.hp.sds.objects.RegistrationKey;
import extensions.kyocera.kfs.KFSHandler;
import extensions.kyocera.kfs.objects.DeviceResponse;
import extensions.kyocera.kfs.objects.GroupResponse;
import extensions.kyocera.kfs.objects.KFSDevice;
import extensions.kyocera.kfs.objects.KFSGroup;
import extensions.kyocera.kfs.objects.LoginResponse;
import extensions.kyocera.kfs.objects.SHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager class for Server based extensions/service functions 
 * like AMQ, HP SDS, Kyocera KFS and Epson ERS.<br>
 * <ul>
 * <li>Class initialization</li>
 * <li>AMQ functions to send agent specific data to webgui</li>
 * <li>HP SDS Connector Setups</li>
 * <li>Epson ERS device matching</li>
 * <li>Kyocera KFS device matching</li>
 * </ul>
 * @category Server components
 * @see ServerManager
 *
 */
public class ExtensionManager {
	/**
	 * Single shared instance, created lazily by getInstance; the handler fields below are built at
	 * that moment.
	 */
	private static ExtensionManager instance = null;
	
	/**
	 * Creates the instance on the first call, and its field initialisers then read ContactManager
	 * and ConfigManager, so those must be loaded before this is first called.
	 */
	public static ExtensionManager getInstance() {
		if (instance == null) {
			instance = new ExtensionManager();
		}
		
		return instance;
	}
	
	/** AMQ Setups
	 * 
	 */
	public void initBookedService(String agentId, int serviceType, boolean byGUI) throws Exception {
		// Service type 0 means all types: it recurses once per concrete type in the order 1, 2, 4,
		// 5, 6. Type 3 has no case of its own and is handled inside type 1 through cleanAgentsAmq
		// and setupAgentsAmq. Any other value matches no case and does nothing.
		switch (serviceType) {
		case 0:
			// With skipAMQ set, type 1 is left out of the all-services run, and a direct type 1
			// call does nothing either.
			if (!RuntimeUtils.getInstance().skipAMQ) {
				this.initBookedService(agentId, 1, byGUI);
			}
			this.initBookedService(agentId, 2, byGUI);
			this.initBookedService(agentId, 4, byGUI);
			this.initBookedService(agentId, 5, byGUI);
			this.initBookedService(agentId, 6, byGUI);
			break;
		case 1:
			if (!RuntimeUtils.getInstance().skipAMQ) {
				this.cleanAgentsAmq(); //always clean removed agents
				// Cleanup has already run even when no agent needs type 1, so the queues of agents
				// that lost the service get removed; setup, which also covers type 3, follows only
				// when type 1 is needed.
				if (ServerManager.getInstance().isServiceNeeded(1)) {
					this.setupAgentsAmq(byGUI);
				}
			}
			break;
		case 2:
			AgentService service;
			Agent agent;
			
			// Nothing happens for SDS unless some agent needs service type 2.
			if (ServerManager.getInstance().isServiceNeeded(2)) {
				try {
					//if Dealer has no ProviderId for SDS yet
					if (ConfigManager.getSDSConfig().getDealerProviderId()<=0) {
						ExtensionManager.this.sdsHandler.initDealerSDS(ContactManager.getInstance().getClient().contactNo,
							ConfigManager.getServerConfig().getServerId());
					}
        			// Re-read after the registration attempt above: a provider id still <= 0 means
        			// the dealer could not be registered, and the else branch only logs it without
        			// touching any agent.
        			if (ConfigManager.getSDSConfig().getDealerProviderId()>0) {
        				// A null or empty agentId processes every agent that has a type 2 service
        				// entry; otherwise only the given agent is processed.
        				if (StringUtils.isNullOrEmpty(agentId)) {
        					for(AgentService agentService : ServerManager.getInstance().getAgentsServices(2)) {
        						// Each agent has its own try, so one failure is logged and the
        						// loop moves on, unless byGUI turns it into a thrown
        						// LoggedException that ends the loop.
        						try {
            						// agentId is reassigned on each iteration so the log messages
            						// and the catch below name the current agent.
            						agentId = agentService.getAgentId();
            						if (StringUtils.isNullOrEmpty(agentId)) {
            							LogManager.logger.getLogExtension().warning("HP SDS Service skipped for Agent with unknown AgentId");
            							continue;
                					}
                					agent = ServerManager.getInstance().getAgent(agentService.getAgentId());
                					// Running is cleared first and set again only once a customer
                					// id > 0 is known, so any skip or failure leaves the service
                					// shown as not running.
                					agentService.setServiceRunning(false);
                					if (agentService.isServiceEnabled()) {
                						if (agent==null) {
                							LogManager.logger.getLogExtension().warning("HP SDS Service skipped for unknown Agent: "+agentId);
                							continue;
                						}
                						if (agent.dbFail) {
                							LogManager.logger.getLogExtension().warning("HP SDS Service skipped because of DBError for Agent: "+agentId);
                							continue;
                						}
                						
                						if (agent != null) {
                							agent.sdsBooked = true;
                						}
                						int customerId = ConfigManager.getSDSConfig().getSDSCustomerId(agentId);
                
                							// A stored customer id <= 0 means no customer exists
                							// yet; setupAgentSDS creates one without matching
                							// devices, since matching follows below once a
                							// connector is known.
                							if (customerId<=0) {
                    							Customer customer = this.setupAgentSDS(agentService.getAgentId(),false);
                    							if (customer!=null) {
                    								customerId = customer.Id;
                    							}
                							}
                							if (customerId>0) {
                    							agentService.setServiceRunning(true);
                    							// Connector state is 0 when the customer has no
                    							// connector, 1 when the first connector's Status
                    							// equals ok ignoring case, and 2 otherwise, with the
                    							// Status text kept. Only the first connector in the
                    							// list is looked at.
                    							List<Connector> conList = ExtensionManager.this.sdsHandler.getConnectors(customerId);
                    							if (conList.size()==0) {
                    								agentService.setConnectorState(0);
                    							} else {
                    								Connector con = conList.get(0);
                    								if (con.Status.equalsIgnoreCase("ok")) {
                    									agentService.setConnectorState(1);
                    								} else {
                    									agentService.setConnectorState(2);
                    									agentService.setConnectorStateText(con.Status);
                    								}
                    								
                    								// Device matching runs only when at least one
                    								// connector exists and the update config is not in
                    								// test mode.
                    								if (!ConfigManager.getUpdateConfig().isTestMode()) {
                    									this.matchSDSDevices(agentId, customerId,true,byGUI);
                    								}
                    							}
                    							LogManager.logger.getLogExtension().info("HP SDS Service activated for Agent: "+agentId);
                							} else {
                								LogManager.logger.getLogExtension().warning("Failed to setup HP SDS customer for Agent: "+agentId);
                							}
                					} else {
                						// A disabled service clears the booked flag; agent can be
                						// null here only on this disabled path, because the
                						// enabled path skips null agents.
                						if (agent != null) {
                							agent.sdsBooked = false;
                						}
                					}
                				} catch (Exception e) {
        							LogManager.logger.getLogExtension().severe("Failed to setup HP SDS Service for Agent: "+agentId);
        							ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
        							if (byGUI) {
        								throw new LoggedException(e);
        							}		
        						}
        					}
        				} else {
        					// Single-agent path: the same steps as the loop, but a missing or
        					// dbFail agent makes the method return silently with no log entry.
        					try {
							agent = ServerManager.getInstance().getAgent(agentId);
							service = ServerManager.getInstance().getAgentsServices().getAgentService(agentId,2);
							service.setServiceRunning(false);
							if (service.isServiceEnabled()) {
								if (agent==null) return;
								if (agent.dbFail) return;
								
								if (agent != null) {
									agent.sdsBooked = true;
								}
								int customerId = ConfigManager.getSDSConfig().getSDSCustomerId(service.getAgentId());

								if (customerId<=0) {
	    							// Here the customer setup matches devices at once
	    							// (matchDevices true), and matching runs again below if a
	    							// connector exists; this path has no test-mode check.
	    							Customer customer = this.setupAgentSDS(service.getAgentId(),true);
	    							if (customer!=null) {
	    								customerId = customer.Id;
	    							}
								}
								if (customerId>0) {
	    							service.setServiceRunning(true);
	    							List<Connector> conList = ExtensionManager.this.sdsHandler.getConnectors(customerId);
	    							if (conList.size()==0) {
	    								service.setConnectorState(0);
	    							} else {
	    								Connector con = conList.get(0);
	    								if (con.Status.equalsIgnoreCase("ok")) {
	    									service.setConnectorState(1);
	    								} else {
	    									service.setConnectorState(2);
	    									service.setConnectorStateText(con.Status);
	    								}
	    								this.matchSDSDevices(agentId, customerId, true,byGUI);
	    							}
								}
								LogManager.logger.getLogExtension().info("HP SDS Service activated for Agent: "+agentId);
							} else {
								if (agent != null) {
									agent.sdsBooked = false;
								}
							}
        					} catch (Exception e) {
							LogManager.logger.getLogExtension().severe("Failed to setup HP SDS Service for Agent: "+agentId);
							ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
							if (byGUI) {
								throw new LoggedException(e);
							}		
        					}
        				}
        			} else {
            			LogManager.logger.getLogExtension().severe("Failed to setup HP SDS ServiceProvider");
        			}
				} catch (Exception e) {
					// Failures of the dealer registration or provider check end up here; they are
					// logged and rethrown only for byGUI calls.
					LogManager.logger.getLogExtension().severe("Error during setup of HP SDS ServiceProvider");
					ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
					if (byGUI) {
						throw new LoggedException(e);
					}					
				}
			}
			break;
		case 5:
			// Type 5 has no isServiceNeeded check: with no agentId every known agent is visited.
			// Inactive agents keep whatever thinAgentBooked value they had, and that value is
			// still logged when true.
			if (StringUtils.isNullOrEmpty(agentId)) {
				for (Agent xagent : ServerManager.getInstance().getAgents()) {
					if (!xagent.agentInactive) {
						xagent.thinAgentBooked = ServerManager.getInstance().isServiceEnabled(xagent.agentId, 5);
					}
					if (xagent.thinAgentBooked) {
						LogManager.logger.getLogExtension().info("ThinAgent Service activated for Agent: "+xagent.agentId);
					}
				}
			} else if (ServerManager.getInstance().getAgent(agentId)!=null) {
					// Same rule for a single agent; an unknown agentId does nothing.
					if (!ServerManager.getInstance().getAgent(agentId).agentInactive) {
						ServerManager.getInstance().getAgent(agentId).thinAgentBooked = ServerManager.getInstance().isServiceEnabled(agentId, 5);
					}
					if (ServerManager.getInstance().getAgent(agentId).thinAgentBooked) {
						LogManager.logger.getLogExtension().info("ThinAgent Service activated for Agent: "+agentId);
					}
			}
			break;
		case 4:
			// Types 4 and 6 are server-wide: the first server service entry of the type decides,
			// and running simply mirrors its enabled flag. No devices are matched here.
			if (ServerManager.getInstance().isServiceNeeded(4)) {
				service = ServerManager.getInstance().getServerServices(4).get(0);
				service.setServiceRunning(false);
				if (service.isServiceEnabled()) {
					service.setServiceRunning(true);
					LogManager.logger.getLogExtension().info("Kyocera KFS Service activated for Server: "+ConfigManager.getServerConfig().getServerId());
				}
			}
			break;
		case 6:
			if (ServerManager.getInstance().isServiceNeeded(6)) {
				service = ServerManager.getInstance().getServerServices(6).get(0);
				service.setServiceRunning(false);
				if (service.isServiceEnabled()) {
					service.setServiceRunning(true);
					LogManager.logger.getLogExtension().info("Epson ERS Service activated for Server: "+ConfigManager.getServerConfig().getServerId());
				}
			}
			break;
		}
	}

	/**
	 * Dispatches a manual match request; types other than 2, 4 and 6 return null. For type 2, the
	 * customer id 0 makes matchSDSDevices look up the agent's stored customer id.
	 */
	public ServiceMatchResult matchServiceDevices(String agentId, int serviceType, boolean byGUI) throws Exception {
		ServiceMatchResult result = null;
		
		switch (serviceType) {
		case 2:
			result = this.matchSDSDevices(agentId,0, true,byGUI);
			break;
		case 4:
			result = this.matchKFSDevices(agentId, "", true, byGUI);
			break;
		case 6:
			result = this.matchERSDevices(agentId,"", true,byGUI);
			break;
		}
		
		return result;
	}
	
	/**
	 * Shared by all AMQ methods; built when the singleton is created, from the contact number and
	 * server id known at that moment.
	 */
	private AmqServerQueue amqHandler = new AmqServerQueue(ContactManager.getInstance().getClient().contactNo,ConfigManager.getServerConfig().getServerId(), LogManager.logger.getLogExtension());
	/** AMQ Functions
	 * 
	 */
	public void cleanAgentsAmq() throws Exception {
		// True only when this call opened the connection; the close step at the end uses it so
		// that an already open connection stays open.
		boolean connected = false;
		
		// An empty contact number, logged as DealerNo, skips all AMQ work.
		if (!StringUtils.isNullOrEmpty(ContactManager.getInstance().getClient().contactNo)) {
			try {
				if (!this.amqHandler.isConnected()) {
					this.amqHandler.connect(new AmqConfig(), ConfigManager.getServerConfig().getServerId(), "Manager",ContactManager.getInstance().getClient().contactNo,
							RuntimeUtils.getInstance().getPackage("server.service").implementationVersion + " Build: "+ RuntimeUtils.getInstance().getPackage("server.service").specificationVendor);
					connected = true;
				}
				if (!this.amqHandler.isChannelOpen()) {	
					this.amqHandler.openChannel();
				}
			} catch (Exception ex) {
				// Connection errors are only logged here; the check below then finds no open
				// channel and skips the cleanup.
				LogManager.logger.getLogExtension().warning("Unable to Connect to RabbitMQ Server: "+this.amqHandler.getConfig().getHostName());
			}
			if ((this.amqHandler.isConnected()) && (this.amqHandler.isChannelOpen())) {
				for(Agent agent: ServerManager.getInstance().getAgents()) {
					// Agents without service type 1 lose their widget and ticket queues, and
					// agents without type 3 lose their RPC queue; one agent may fall into both
					// branches.
					if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 1)) {
						this.amqHandler.removeAgentWidgetAmq(agent.agentId);
						this.amqHandler.removeAgentTicketAmq(agent.agentId);
						// amqInitialized is recomputed rather than cleared, so an agent that still
						// needs another AMQ service stays initialised.
						agent.amqInitialized = ServerManager.getInstance().isAmqServiceNeeded(agent.agentId);
						agent.widgetBooked = false;
						AgentService service = ServerManager.getInstance().getAgentsServices().getAgentService(agent.agentId, 1);
						if (service!=null) {
							if (service.isServiceRunning()) {
								LogManager.logger.getLogExtension().info("AMQ Widget Service deactivated for Agent: "+agent.agentId);		
							}
							service.setServiceRunning(false);
						}
					}

					if (!ServerManager.getInstance().isServiceEnabled(agent.agentId, 3)) {
						this.amqHandler.removeAgentRPCAmq(agent.agentId);
						agent.amqInitialized = ServerManager.getInstance().isAmqServiceNeeded(agent.agentId);
						AgentService service = ServerManager.getInstance().getAgentsServices().getAgentService(agent.agentId, 3);
						if (service!=null) {
							if (service.isServiceRunning()) {
								LogManager.logger.getLogExtension().info("AMQ RPC Service deactivated for Agent: "+agent.agentId);		
							}
							service.setServiceRunning(false);
						}
					}
				}
				if (!ServerManager.getInstance().isServiceNeeded(1) && !ServerManager.getInstance().isServiceNeeded(3)) {
					//AMQ Service has been removed for all devices. remove some old exchanges
					this.amqHandler.removeServerExchangeAmq();
				}
			}
			try {
				// Channel and connection are closed only when opened here, and close errors are
				// swallowed so they never replace the cleanup outcome.
				if (connected) {
					this.amqHandler.closeChannel();
					this.amqHandler.disconnect();
				}
			} catch (Exception e) {
				//errors on close are ignored
			}
		} else {
			LogManager.logger.getLogExtension().warning("DealerNo not set. Skipping Rabbit MQ Setup.");
		}
		
	}
	
	/**
	 * Returns the shared handler without connecting it; callers must check isConnected and
	 * isChannelOpen themselves.
	 */
	public synchronized AmqServerQueue getAmqHandler() {
		return this.amqHandler;
	}
	
	/**
	 * Declares queues for every agent with type 1 (widget and ticket) and then type 3 (RPC), then
	 * starts the message queue if any agent uses AMQ. With byGUI, a connection failure or a
	 * missing contact number is thrown instead of only logged.
	 */
	public void setupAgentsAmq(boolean byGUI) throws Exception {
		AgentService service;
		Agent agent;
		boolean connected = false;
		// Set when at least one agent ends up AMQ-initialised; it decides whether
		// startMessageQueue runs at the end.
		boolean amqUsed = false;
		if (!StringUtils.isNullOrEmpty(ContactManager.getInstance().getClient().contactNo)) {
			try {
				if (!this.amqHandler.isConnected()) {
					this.amqHandler.connect(new AmqConfig(), ConfigManager.getServerConfig().getServerId(), "Manager",ContactManager.getInstance().getClient().contactNo,
							RuntimeUtils.getInstance().getPackage("server.service").implementationVersion + " Build: "+ RuntimeUtils.getInstance().getPackage("server.service").specificationVendor);
					connected = true;
				}
				if (!this.amqHandler.isChannelOpen()) {

					this.amqHandler.openChannel();
				}
			} catch (Exception ex) {
				LogManager.logger.getLogExtension().warning("Unable to Connect to RabbitMQ Server: "+this.amqHandler.getConfig().getHostName());
				if (byGUI) {
					throw new LoggedException("Unable to Connect to RabbitMQ Server: "+this.amqHandler.getConfig().getHostName());
				}		

			}
			if ((this.amqHandler.isConnected()) && (this.amqHandler.isChannelOpen())) {
				//setup Widget Agent Service first
				for(AgentService agentService : ServerManager.getInstance().getAgentsServices(1)) {
					// Service entries whose agent is unknown are only logged.
					agent = ServerManager.getInstance().getAgent(agentService.getAgentId());
					if (agent != null) {
						service = agentService;
						if (service!=null) {
							service.setServiceRunning(false);
						}
						// Inactive agents and agents whose service is disabled get no queues, but
						// they may still count as running below if an earlier run initialised
						// them.
						if (ServerManager.getInstance().isServiceEnabled(agent.agentId, 1) && !agent.agentInactive) {
							agent.widgetBooked = true;
							// agent.amqInitialized is set on the next line whatever setupAgentAmq
							// returns.
							if (this.setupAgentAmq(agent, !this.amqHandler.isExchangeInitialized(), byGUI,1)) {//first Call will setup Exchange
								amqUsed = true;
							} 
							agent.amqInitialized = true;
							connected = false; //no more reconnects, connection already established within setupAgentAmq
							LogManager.logger.getLogExtension().info("AMQ Widget Service activated for Agent: "+agent.agentId);
						}
						// Covers agents initialised now or by an earlier run; for the type 3 loop
						// this includes agents just initialised by the type 1 loop.
						if (agent.amqInitialized) {
							if (service!=null) {
								service.setServiceRunning(true);
							}
							amqUsed = true;
						}
					} else {
						try {
							LogManager.logger.getLogExtension().warning("AMQ Widget Service activated for unknown Agent: "+agentService.getAgentId());
						} catch (Exception e) {
							//not a big thing at all
						}
					}
				}
				//setup RPC Service
				for(AgentService agentService : ServerManager.getInstance().getAgentsServices(3)) {
					agent = ServerManager.getInstance().getAgent(agentService.getAgentId());
					if (agent != null) {
						service = agentService;
						if (service!=null) {
							service.setServiceRunning(false);
						}
						if (ServerManager.getInstance().isServiceEnabled(agent.agentId, 3) && !agent.agentInactive) {
							agent.widgetBooked = true;
							if (this.setupAgentAmq(agent, !this.amqHandler.isExchangeInitialized(), byGUI,3)) {//first Call will setup Exchange
								amqUsed = true;
							} 
							agent.amqInitialized = true;
							connected = false; //no more reconnects, connection already established within setupAgentAmq
							LogManager.logger.getLogExtension().info("AMQ RPC Service activated for Agent: "+agent.agentId);
						}
						if (agent.amqInitialized) {
							if (service!=null) {
								service.setServiceRunning(true);
							}
							amqUsed = true;
						}
					} else {
						try {
							LogManager.logger.getLogExtension().warning("AMQ RPC Service activated for unknown Agent: "+agentService.getAgentId());
						} catch (Exception e) {
							//not a big thing at all
						}
					}
				}
			}
			try {
				// Once any agent was set up, connected is false and the connection stays open; it
				// is closed here only when this call opened it and no agent needed setup.
				if (connected) {
					this.amqHandler.closeChannel();
					this.amqHandler.disconnect();
				}
			} catch (Exception e) {
				//errors on close are ignored
			}
			// Consuming starts only when at least one agent is initialised; for example, when
			// every agent is inactive and was never initialised, amqUsed stays false.
			if (amqUsed) {
				this.amqHandler.startMessageQueue();
			}
		} else {
			LogManager.logger.getLogExtension().warning("DealerNo not set. Skipping Rabbit MQ Setup.");
			if (byGUI) {
				throw new LoggedException("DealerNo not set. Skipping Rabbit MQ Setup.");
			}
		}
	}
	
	/**
	 * Declares the queues of one agent for one service type: type 1 gets widget and ticket queues,
	 * and type 3 gets an RPC queue. setupExchange also declares the server exchange first. Returns
	 * true only when a channel was open and no declaration threw.
	 */
	private boolean setupAgentAmq(Agent agent, boolean setupExchange, boolean byGUI, int serviceType) throws Exception {
		boolean connected = false;
		boolean result = false;
		
		//empty DealerNo is handled at this point!
		if (!StringUtils.isNullOrEmpty(ContactManager.getInstance().getClient().contactNo)) {
			try {
				// The inner try separates connection failures from queue declaration failures;
				// with byGUI a connection failure is thrown as its own LoggedException.
				try {
					if (!this.amqHandler.isConnected()) {
						this.amqHandler.connect(new AmqConfig(), ConfigManager.getServerConfig().getServerId(), "Manager",ContactManager.getInstance().getClient().contactNo,
								RuntimeUtils.getInstance().getPackage("server.service").implementationVersion + " Build: "+ RuntimeUtils.getInstance().getPackage("server.service").specificationVendor);
						connected = true;
					}
					if (!this.amqHandler.isChannelOpen()) {
						this.amqHandler.openChannel();
					}
				} catch (Exception ex) {
					LogManager.logger.getLogExtension().warning("Unable to Connect to RabbitMQ Server: "+this.amqHandler.getConfig().getHostName());
					if (byGUI) {
						throw new LoggedException("Unable to Connect to RabbitMQ Server: "+this.amqHandler.getConfig().getHostName());
					}		
				}
				if ((this.amqHandler.isConnected()) && (this.amqHandler.isChannelOpen())) {
					if (setupExchange) {
						this.amqHandler.setupServerExchangeAmq();
					}
					// Any other serviceType declares no queue but still returns true.
					if (serviceType == 1) {
					//Setup Queues
					this.amqHandler.setupAgentWidgetAmq(agent.agentId);
					this.amqHandler.setupAgentTicketAmq(agent.agentId);
					}
					if (serviceType == 3) {
						//Setup Queue for RPC
						this.amqHandler.setupAgentRPCAmq(agent.agentId);
					}	
					
					result = true;
				}
			} catch (Exception ex) {
				LogManager.logger.getLogExtension().warning("Failed to Setup Widget Queue for Agent: "+agent.agentId+" Exception:"+ ex.getMessage());
				if (byGUI) {
					throw new LoggedException("Failed to Setup Widget Queue for Agent: "+agent.agentId+" Exception:"+ ex.getMessage());
				}		
			}
			try {
				// The connection is closed again only if this call opened it, so calls made from
				// setupAgentsAmq on an open connection keep it open.
				if (connected) {
					this.amqHandler.closeChannel();
					this.amqHandler.disconnect();
				}
			} catch (Exception e) {
				//errors on close are ignored
			}
		} else {
			LogManager.logger.getLogExtension().warning("DealerNo not set. Skipping Rabbit MQ Setup.");
			if (byGUI) {
				throw new LoggedException("DealerNo not set. Skipping Rabbit MQ Setup.");
			}
		}
		
		return result;
	}
	
	/**
	 * Sends one widget message, connecting on demand. The connection opened here is not closed, so
	 * later sends reuse it. Failures are logged and never thrown, whatever the caller.
	 */
	public void sendAgentWidgetData(AmqWidgetData widgetData) throws Exception {
		if (!StringUtils.isNullOrEmpty(ContactManager.getInstance().getClient().contactNo)) {
			try {
				try {
					if (!this.amqHandler.isConnected()) {
						this.amqHandler.connect(new AmqConfig(), ConfigManager.getServerConfig().getServerId(), "Manager",ContactManager.getInstance().getClient().contactNo,
								RuntimeUtils.getInstance().getPackage("server.service").implementationVersion + " Build: "+ RuntimeUtils.getInstance().getPackage("server.service").specificationVendor);
					}
					if (!this.amqHandler.isChannelOpen()) {
						this.amqHandler.openChannel();
					}
				} catch (Exception ex) {
					// Connect errors go to the general log rather than the extension log; the send
					// below is then skipped.
					LogManager.logger.getLog().warning("Unable to Connect to Rabbit MQ Server: "+this.amqHandler.getConfig().getHostName());
				}
				
				if ((this.amqHandler.isConnected()) && (this.amqHandler.isChannelOpen())) {
					this.amqHandler.sendWidgetMessage(widgetData);
				}
			} catch (Exception ex) {
				LogManager.logger.getLogExtension().warning("Failed to send Widgetdata for Agent: "+widgetData.agentId+" Device: "+widgetData.deviceSerial);
			}
		} else {
			LogManager.logger.getLogExtension().warning("DealerNo not set. Unable to send Widgetdata for Agent: "+widgetData.agentId+" Device: "+widgetData.deviceSerial);
		}
	}
	
	/** HP SDS Functions
	 * 
	 */
	private SDSHandler sdsHandler = SDSHandler.getInstance(ConfigManager.getSDSConfig());

	/**
	 * Creates or fetches the SDS customer for the agent through initCustomerSDS and optionally
	 * matches its devices, which never throws because byGUI is passed as false. It then saves the
	 * SDS config even when no customer came back, and returns the customer or null.
	 */
	public Customer setupAgentSDS(String agentId, boolean matchDevices) throws Exception {
		Customer customer =   this.sdsHandler.initCustomerSDS(agentId);
		if ((customer!=null) && matchDevices) {
			this.matchSDSDevices(agentId, customer.Id, true, false);
		}
		
		ConfigManager.getSDSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,true);
		
		return customer;
	}
	
	/**
	 * Rebuilds the device-id mapping of one SDS customer from scratch and marks matching local
	 * devices with type 2. totalDevices is the count of filtered local devices, and matched plus
	 * unMatched equals it: for example, 5 local devices of which 3 are found remotely give 3
	 * matched and 2 unmatched.
	 */
	public ServiceMatchResult  matchSDSDevices(String agentId, int customerId, boolean save, boolean byGUI) throws Exception {
		ServiceMatchResult result = new ServiceMatchResult();
		
		try {
		// Only exactly 0 triggers the lookup of the stored customer id; if that also yields 0, the
		// exception is caught below, so non-GUI callers get an empty result.
		if (customerId ==0) customerId = this.sdsHandler.getSdsConfig().getSDSCustomerId(agentId);
		if (customerId == 0) throw new Exception("Unknown customer, request can not be handled.");
		
		LogManager.logger.getLogExtension().info("Matching HP SDS devicesfor Agent: "+ agentId);
		Agent agent = ServerManager.getInstance().getAgent(agentId);
		DeviceList sdsDevices = this.sdsHandler.getDevices(customerId);
		Device sdsDevice;
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("manufacturer", "HP");
		// Only local devices passing the manufacturer filter are considered; remote devices with
		// no local counterpart are not counted anywhere.
		components.core.device.list.DeviceList devices = ServerManager.getInstance().getAgent(agentId).getDevices(true, true, filters, null);
		result.totalDevices = devices.size();
		// The customer's old mappings are cleared and the agent's count is reset before the loop,
		// so both reflect only this run.
		ConfigManager.getSDSConfig().cleanSDSDeviceIds(customerId);
		agent.sdsDevices=0;
		for (NetworkDevice device : devices) {
			sdsDevice = null;
			// Lookup order is serial number, then MAC, then IP; each later key is tried only when
			// the earlier ones are empty or found nothing.
			if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
				sdsDevice=sdsDevices.getBySerialNo(device.printDevice.serialNo);
			}
			if ((sdsDevice==null) && !StringUtils.isNullOrEmpty(device.macAddress)) {
				sdsDevice=sdsDevices.getByMac(device.macAddress);
			}
			if ((sdsDevice==null) && !StringUtils.isNullOrEmpty(device.ipAddress)) {
				sdsDevice=sdsDevices.getByIp(device.ipAddress);
			}
			if (sdsDevice != null) {
				// Logged only for devices not marked before, so repeated runs stay quiet about
				// known matches.
				if (device.extServiceTypes <= 0) {
					LogManager.logger.getLogExtension().info("Matched local Device: "+device.deviceId+" with SDS Device: "+sdsDevice.Id);
				}
				device.extServiceTypes =  2;
				device.updateTimestamp();
				AgentManager.getInstance().getStoreHandler(agentId).persistDevice(device);
				ConfigManager.getSDSConfig().addSDSDeviceId(customerId,device.deviceId,sdsDevice.Id);
				result.matchedDevices++;
				agent.sdsDevices++;
				agent.updateTimestamp();
			} else {
				// A device with any positive mark, whichever service set it, is reset to 0 when
				// SDS finds no match.
				if (device.extServiceTypes > 0) {
					device.extServiceTypes = 0;
					device.updateTimestamp();
					LogManager.logger.getLogExtension().warning("Local Device: "+device.deviceId+" no matching SDS Device found.");
				}
				result.unMatchedDevices++;
			}
		}
		// With save false the SDS config is not written here; the agent is persisted either way.
		if (save) {
			ConfigManager.getSDSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,true);
		}
		StoreManager.getInstance().persistAgent(agent);
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
			if (byGUI) {
				throw new LoggedException(e);
			}					
		}
		
		return result;
	}
	
	
    /**
     * Asks SDS for a connector registration key. The SDS config is saved only when a key comes
     * back, and then its Value is returned; otherwise null is returned.
     */
    public String  requestConnectorKey(String agentId) throws Exception {
    	RegistrationKey key = this.sdsHandler.getConnectorKey(agentId);
    	if (key != null) {
        	ConfigManager.getSDSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,true);
        	return key.Value;
    	} else {
    		return null;
    	}
    }
    
    /**
     * Refreshes the connector state from the first connector with the same 0, 1 or 2 rule as
     * initBookedService; a customer id <= 0 leaves the service unchanged.
     */
    public void setConnectorState(AgentService service) throws Exception {
    	int customerId = ConfigManager.getSDSConfig().getSDSCustomerId(service.getAgentId());

		if (customerId>0) {
				List<Connector> conList = this.sdsHandler.getConnectors(customerId);
				if (conList.size()==0) {
					service.setConnectorState(0);
				} else {
					Connector con = conList.get(0);
					if (con.Status.equalsIgnoreCase("ok")) {
						service.setConnectorState(1);
					} else {
						service.setConnectorState(2);
						service.setConnectorStateText(con.Status);
					}
				}
			}
    }
    
	private KFSHandler kfsHandler = KFSHandler.getInstance(ConfigManager.getKFSConfig());

	/**
	 * Refreshes toner serials of already mapped devices without re-matching them. It logs in once,
	 * walks the stored agent-to-group and group-to-device mappings, and fetches each remote device
	 * by its KFS id. Always returns true; an error outside the per-device try is logged and thrown
	 * only when byGUI.
	 */
	public  boolean updateKFSSerials(boolean byGUI) throws Exception {
		try {
			LoginResponse login = this.kfsHandler.doApiLogin();
			KFSDevice kfsDevice;
			DeviceResponse kfsDevices = null;
			NetworkDevice device;
			Agent agent;

			for(Map.Entry<String,SHashtable> groups : KFSHandler.getInstance().getKfsConfig().getKFSGroupIds().entrySet()) {
			agent = null;
			if (!StringUtils.isNullOrEmpty(groups.getKey()))
				agent =(Agent) ServerManager.getInstance().getAgent(groups.getKey());
			// Agents that are unknown or have dbFail are skipped, together with all their groups.
			if ((agent != null) && (!agent.dbFail)) {
				SHashtable g = groups.getValue();
			if (g!=null)	{
					// Each entry value is a group id, used to look up that group's mapping of
					// local device id (key) to KFS device id (value), as written by addKFSGroupId
					// and addKFSDeviceId during matching.
					for (Map.Entry<String, String> x : g.subHash.entrySet()) {
					SHashtable h = (SHashtable) KFSHandler.getInstance().getKfsConfig().getKFSDeviceIds().get(x.getValue());
				if (h!=null) {
						for (Map.Entry<String, String> v : h.subHash.entrySet()) {
						device = agent.getAgentHandler().getDeviceHandler().getDeviceById(v.getKey());
					if ((device != null) && (device.printDevice != null)) {
					try {
						// Per-device try: one failing fetch is logged and the remaining devices
						// still run.
						kfsDevices = KFSHandler.getInstance().getDevice(login, v.getValue());
					if (kfsDevices!=null) {
					// Only status code 200 updates serials, using the first device in the
					// response; other codes leave the toners unchanged.
					if (kfsDevices.status.code == 200) {
						kfsDevice = kfsDevices.devices.get(0);
						this.updateKFSSerials(kfsDevice, device, AgentManager.getInstance().getStoreHandler(agent.agentId));
					}
					} 
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
					}
					}
					}
					}
					}
					}
				}
			}
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
				if (byGUI) {
					throw new LoggedException(e);
				}
			}
		return true;
	}

	/**
	 * Aligns the serial number of each of the four toner colours with the remote device; each
	 * changed toner gets a new timestamp and is persisted at once. A null kfsDevice clears all
	 * four serials. Exceptions are logged and never thrown, so a device can end up partly updated.
	 */
	private void updateKFSSerials(KFSDevice kfsDevice, NetworkDevice device, IStoreHandler store) {
		Toner toner;
		
		if ((device != null) && (device.printDevice != null)) {
		try {
		if (kfsDevice != null) {
			toner = device.printDevice.toners.getByColor(TonerColors.black.getValue());
			if (toner != null) {
				// Per colour: a remote empty value with a local serial set clears the local
				// serial; an empty local serial copies the remote value; otherwise the remote
				// value replaces the local one only if they differ ignoring case. For example,
				// local abc and remote ABC stays abc, while local A1 and remote B2 becomes B2.
				if (StringUtils.isNullOrEmpty(kfsDevice.attributes.blackTonerSerialNumber) &&!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
						toner.tonerSerialNo = ""; //reset Serial if null returned from KFS
						toner.updateTimestamp();
						store.persistToner(device, toner);
				} else if (StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = kfsDevice.attributes.blackTonerSerialNumber;
					toner.updateTimestamp();
					store.persistToner(device, toner);
				} else {
					if (!toner.tonerSerialNo.equalsIgnoreCase(kfsDevice.attributes.blackTonerSerialNumber)) {
						toner.tonerSerialNo = kfsDevice.attributes.blackTonerSerialNumber;
						toner.updateTimestamp();
						store.persistToner(device, toner);
					}
				}
			}
			// Yellow, magenta and cyan follow the same three-way rule as black.
			toner = device.printDevice.toners.getByColor(TonerColors.yellow.getValue());
			if (toner != null) {
				if (StringUtils.isNullOrEmpty(kfsDevice.attributes.yellowTonerSerialNumber) &&!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = ""; //reset Serial if null returned from KFS
					toner.updateTimestamp();
					store.persistToner(device, toner);
		     	} else if (StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = kfsDevice.attributes.yellowTonerSerialNumber;
					toner.updateTimestamp();
					store.persistToner(device, toner);
				} else {
					if (!toner.tonerSerialNo.equalsIgnoreCase(kfsDevice.attributes.yellowTonerSerialNumber)) {
						toner.tonerSerialNo = kfsDevice.attributes.yellowTonerSerialNumber;
						toner.updateTimestamp();
						store.persistToner(device, toner);
					}
				}
			}
			toner = device.printDevice.toners.getByColor(TonerColors.magenta.getValue());
			if (toner != null) {
				if (StringUtils.isNullOrEmpty(kfsDevice.attributes.magentaTonerSerialNumber) &&!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = ""; //reset Serial if null returned from KFS
					toner.updateTimestamp();
					store.persistToner(device, toner);
		     	} else if (StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = kfsDevice.attributes.magentaTonerSerialNumber;
					toner.updateTimestamp();
					store.persistToner(device, toner);
				} else {
					if (!toner.tonerSerialNo.equalsIgnoreCase(kfsDevice.attributes.magentaTonerSerialNumber)) {
						toner.tonerSerialNo = kfsDevice.attributes.magentaTonerSerialNumber;
						toner.updateTimestamp();
						store.persistToner(device, toner);
					}
				}
			}
			toner = device.printDevice.toners.getByColor(TonerColors.cyan.getValue());
			if (toner != null) {
				if (StringUtils.isNullOrEmpty(kfsDevice.attributes.cyanTonerSerialNumber) &&!StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = ""; //reset Serial if null returned from KFS
					toner.updateTimestamp();
					store.persistToner(device, toner);
		     	} else if (StringUtils.isNullOrEmpty(toner.tonerSerialNo)) {
					toner.tonerSerialNo = kfsDevice.attributes.cyanTonerSerialNumber;
					toner.updateTimestamp();
					store.persistToner(device, toner);
				} else {
					if (!toner.tonerSerialNo.equalsIgnoreCase(kfsDevice.attributes.cyanTonerSerialNumber)) {
						toner.tonerSerialNo = kfsDevice.attributes.cyanTonerSerialNumber;
						toner.updateTimestamp();
						store.persistToner(device, toner);
					}
				}
			}
		} else {
			// With no remote device, every existing toner of the four colours is cleared and
			// persisted, even when its serial was already empty.
			toner = device.printDevice.toners.getByColor(TonerColors.black.getValue());
			if (toner != null) {
				toner.tonerSerialNo = ""; //reset Serial if no KFS device given
				toner.updateTimestamp();
				store.persistToner(device, toner);
			}
			toner = device.printDevice.toners.getByColor(TonerColors.yellow.getValue());
			if (toner != null) {
				toner.tonerSerialNo = ""; //reset Serial if no KFS device given
				toner.updateTimestamp();
				store.persistToner(device, toner);
			}
			toner = device.printDevice.toners.getByColor(TonerColors.magenta.getValue());
			if (toner != null) {
				toner.tonerSerialNo = ""; //reset Serial if no KFS device given
				toner.updateTimestamp();
				store.persistToner(device, toner);
			}
			toner = device.printDevice.toners.getByColor(TonerColors.cyan.getValue());
			if (toner != null) {
				toner.tonerSerialNo = ""; //reset Serial if no KFS device given
				toner.updateTimestamp();
				store.persistToner(device, toner);
			}
		}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
		}
		}
	}
	
	
	/**
	 * Group-by-group matching: it first resets earlier type 4 marks on all agents, then fetches
	 * each group's device list and matches every agent's managed devices against it.
	 * unMatchedDevices is derived as remote devices minus matches.
	 */
	public ServiceMatchResult  matchKFSDevices_old(String agentId, String groupId, boolean save, boolean byGUI) throws Exception {
		ServiceMatchResult result = new ServiceMatchResult();
		
		try {
		LogManager.logger.getLogExtension().info("Matching Kyocera KFS devices");
		LoginResponse login = this.kfsHandler.doApiLogin();
		GroupResponse groupList = this.kfsHandler.getGroupList(login);
		KFSDevice kfsDevice;
		DeviceResponse kfsDevices;

		if (groupList==null) {
			groupList = this.kfsHandler.getGroupList(login); //may need 2nd call to retrieve list
		}
		
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("manufacturer", "KYOCERA");
		
		//cleanup previous from all Agents	
		for(Agent agent: ServerManager.getInstance().getAgents()) {
			if (agent.dbFail) continue;
			
			components.core.device.list.DeviceList devices = ServerManager.getInstance().getAgent(agent.agentId).getDevices(true, true,filters, null);
			for (NetworkDevice devicep : devices) {
				// Only devices currently marked 4 are reset; a mark of 5 or any other value is
				// kept.
				if ((devicep.extServiceTypes == 5) ||
					(devicep.extServiceTypes != 4)) {
					continue;
				}
				
				devicep.extServiceTypes = 0; //if we have not definitely found a match!
				devicep.updateTimestamp();
			}
			// The agent count is reset here and rebuilt by the group loop below.
			agent.kfsDevices = 0;
			agent.updateTimestamp();
		}

		result= new ServiceMatchResult();
		LogManager.logger.getLogExtension().info("Found: "+groupList.groups.size()+" KFS Groups ");
		for	(KFSGroup group: groupList.groups) {
			// cleanup mapping for group
			ConfigManager.getKFSConfig().cleanKFSDeviceIds(group.groupId);
			// A group with no devices keeps its mapping cleared but adds nothing to
			// serviceDevices.
			if (group.attributes.totalDeviceCount==0) continue; //ignore grouplevel with no Devices
			
			if (StringUtils.isNullOrEmpty(group.attributes.groupName)) group.attributes.groupName="unknown";
			if (StringUtils.isNullOrEmpty(group.attributes.customerName)) group.attributes.customerName="unknown";
			if (StringUtils.isNullOrEmpty(group.attributes.customerId)) group.attributes.customerId="unknown";

			LogManager.logger.getLogExtension().info("Matching devices for KFS Group: "+group.attributes.groupName+" Customer Id: "+group.attributes.customerId+" Customer Name: "+ group.attributes.customerName);
			kfsDevices = this.kfsHandler.getDeviceList(login, group.groupId, 2);
			// serviceDevices sums the remote devices over all groups: groups with 4 and 6 devices
			// give 10, and with 7 matches unMatchedDevices becomes 10 - 7 = 3.
			result.serviceDevices = result.serviceDevices +kfsDevices.devices.size();
			for(Agent agent: ServerManager.getInstance().getAgents()) {
				if (agent.dbFail) continue;
				
				components.core.device.list.DeviceList devices = ServerManager.getInstance().getAgent(agent.agentId).getDevices(true, false,filters, null);
				for (NetworkDevice devicep : devices) {
					if (!devicep.managed) continue;
					
					kfsDevice = null;
					if (!StringUtils.isNullOrEmpty(devicep.printDevice.serialNo)) {
						kfsDevice=kfsDevices.getBySerialNo(devicep.printDevice.serialNo);
					}
					if ((kfsDevice==null) && !StringUtils.isNullOrEmpty(devicep.macAddress)) {
						kfsDevice=kfsDevices.getByMac(devicep.macAddress);
					}
					if (kfsDevice != null) {
					// Only unmarked devices are matched. The cleanup above reset type 4 marks to
					// 0, so earlier KFS matches qualify again, while devices marked by another
					// service keep their mark and are not counted as matched.
					if (devicep.extServiceTypes <= 0) {
					LogManager.logger.getLogExtension().info("Matched local Device: "+devicep.deviceId+" with KFS Device: "+kfsDevice.deviceId+" group id:"+group.groupId+" agent id:"+agent.agentId);
						ConfigManager.getKFSConfig().addKFSGroupId(agent.agentId,group.groupId);
					devicep.extServiceTypes = 4;
					devicep.updateTimestamp();
					AgentManager.getInstance().getStoreHandler(agent.agentId).persistDevice(devicep);
					ConfigManager.getKFSConfig().addKFSDeviceId(group.groupId,devicep.deviceId,kfsDevice.deviceId);
					result.matchedDevices++;
					agent.kfsDevices++;
					agent.updateTimestamp();
					this.updateKFSSerials(kfsDevice, devicep, AgentManager.getInstance().getStoreHandler(agent.agentId));
					}
					}
					StoreManager.getInstance().persistAgent(agent);
				}
			}
		}
		
		//recalculate unmatched
		result.unMatchedDevices = result.serviceDevices - result.matchedDevices;

		if (save) {
			ConfigManager.getKFSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,true);
		}
		LogManager.logger.getLogExtension().info("Finished matching Kyocera KFS devices");
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
			if (byGUI) {
				throw new LoggedException(e);
			}
		}
		return result;
	}
	
	/**
	 * Collects the device lists of all usable groups into one combined list, then matches every
	 * agent's managed devices against it. Each match is marked 4 and mapped under the group id
	 * carried by the matched remote device.
	 */
	public ServiceMatchResult  matchKFSDevices(String agentId, String groupId, boolean save, boolean byGUI) throws Exception {
		ServiceMatchResult result = new ServiceMatchResult();
		
		try {
			KFSGroup group;
		LogManager.logger.getLogExtension().info("Matching Kyocera KFS devices");
		LoginResponse login = this.kfsHandler.doApiLogin();
		GroupResponse groupList = this.kfsHandler.getGroupList(login);
		KFSDevice kfsDevice;
		DeviceResponse kfsDevices;
		DeviceResponse agentKFSDevices;

		if (groupList==null) {
			groupList = this.kfsHandler.getGroupList(login); //may need 2nd call to retrieve list
		}
		
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("manufacturer", "KYOCERA");
		
		result= new ServiceMatchResult();
				
		LogManager.logger.getLogExtension().info("KFS group Tree: "+groupList.renderTree());
		kfsDevices = new DeviceResponse();
		kfsDevices.devices = new ArrayList<KFSDevice>();
		// All KFS mappings are cleared in memory and rebuilt only from this run's matches; the
		// copy on disk changes only at the save step.
		ConfigManager.getKFSConfig().clear();
		for	(int i=0;i<groupList.groups.size();i++) {
			group = groupList.groups.get(i);
			if (StringUtils.isNullOrEmpty(group.attributes.groupName)) group.attributes.groupName="unknown";
			if (StringUtils.isNullOrEmpty(group.attributes.customerName)) group.attributes.customerName="unknown";
			if (StringUtils.isNullOrEmpty(group.attributes.customerId)) group.attributes.customerId="unknown";

		// Groups without managed devices and expired groups are skipped, so their devices never
		// enter the combined list and cannot match.
		if (group.attributes.managedDeviceCount==0) {
			LogManager.logger.getLogExtension().warning("KFS group with id: "+ group.groupId+" - "+group.attributes.groupName+ " has no managed devices");
			continue; //ignore grouplevel with no Devices
		} else
			if (group.attributes.expired) {
			LogManager.logger.getLogExtension().warning("KFS group with id: "+ group.groupId+" - "+group.attributes.groupName+ " is expired.");
			continue; //ignore expired licences
		} else {
			LogManager.logger.getLogExtension().info("Fetching KFS devices for KFS group "+group.groupId +" - "+group.attributes.groupName+ " Customer Id: "+group.attributes.customerId+" Customer Name: "+ group.attributes.customerName);
			// Devices of every kept group are appended to kfsDevices, so the lookups below search
			// all groups at once.
			agentKFSDevices = this.kfsHandler.getDeviceList(login, group.groupId, 1);
			kfsDevices.devices.addAll(agentKFSDevices.devices);
			LogManager.logger.getLogExtension().info("Fetched "+agentKFSDevices.devices.size() +" KFS devices for KFS group "+group.groupId +" - "+group.attributes.groupName);
		} //else
		} //for loop 
			// serviceDevices is the size of the combined list: 10 remote devices with 7 matches
			// give unMatchedDevices 3 at the end.
			result.serviceDevices += kfsDevices.devices.size();
			for(Agent agent: ServerManager.getInstance().getAgents()) {
				if (agent.dbFail) continue;
                    // The per-agent count restarts at 0 on every run.
                    agent.kfsDevices=0;
                    agent.updateTimestamp();
                    
					components.core.device.list.DeviceList devices = ServerManager.getInstance().getAgent(agent.agentId).getDevices(true, false,filters, null);
					for (NetworkDevice deviceg : devices) {
						// Devices marked 5 and unmanaged devices are skipped and keep their
						// current mark.
						if (deviceg.extServiceTypes == 5) continue;
						if (!deviceg.managed) continue;
						
						kfsDevice = null;
						// Lookup by serial number first, then by MAC; unlike SDS matching, there
						// is no IP fallback.
						if (!StringUtils.isNullOrEmpty(deviceg.printDevice.serialNo)) {
							kfsDevice=kfsDevices.getBySerialNo(deviceg.printDevice.serialNo);
						}
						if ((kfsDevice==null) && !StringUtils.isNullOrEmpty(deviceg.macAddress)) {
							kfsDevice=kfsDevices.getByMac(deviceg.macAddress);
						}
						if (kfsDevice != null) {
							LogManager.logger.getLogExtension().info("Matched local Device: "+deviceg.deviceId+" with KFS Device: "+kfsDevice.deviceId+" group id:"+kfsDevice.groupId+" agent id:"+agent.agentId);
							// Every match is re-marked, persisted and has its serials refreshed,
							// even when the device was already marked 4.
							deviceg.extServiceTypes = 4;
							deviceg.updateTimestamp();
							AgentManager.getInstance().getStoreHandler(agent.agentId).persistDevice(deviceg);
							ConfigManager.getKFSConfig().addKFSGroupId(agent.agentId,kfsDevice.groupId);
							ConfigManager.getKFSConfig().addKFSDeviceId(kfsDevice.groupId,deviceg.deviceId,kfsDevice.deviceId);
							result.matchedDevices++;
							agent.kfsDevices++;
							agent.updateTimestamp();
							this.updateKFSSerials(kfsDevice, deviceg, AgentManager.getInstance().getStoreHandler(agent.agentId));
							
						} else  {
								// Only a device that was marked 4 loses its mark, and passing the
								// null kfsDevice makes updateKFSSerials clear its toner serials;
								// devices marked by another service are not touched.
								if (deviceg.extServiceTypes == 4) {
									deviceg.extServiceTypes = 0; //if we have not definitely found a match!
									deviceg.updateTimestamp();
									AgentManager.getInstance().getStoreHandler(agent.agentId).persistDevice(deviceg);
									this.updateKFSSerials(kfsDevice, deviceg, AgentManager.getInstance().getStoreHandler(agent.agentId));
								}
						}
					} //for agent devices
				StoreManager.getInstance().persistAgent(agent);
			}
			
		//recalculate unmatched
		result.unMatchedDevices = result.serviceDevices - result.matchedDevices;

		if (save) {
			ConfigManager.getKFSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,true);
		}
		LogManager.logger.getLogExtension().info("Finished matching Kyocera KFS devices");
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
			if (byGUI) {
				throw new LoggedException(e);
			}
		}
		return result;
	}


	private ERSHandler ersHandler = ERSHandler.getInstance(ConfigManager.getERSConfig());

	/**
	 * Matches the devices of every agent that has an ERS customer id by asking ERS for each
	 * device's status page URL. A non-empty URL marks the device with 6 and stores the link in the
	 * ERS config.
	 */
	public ServiceMatchResult  matchERSDevices(String agentId, String groupId, boolean save, boolean byGUI) throws Exception {
		ServiceMatchResult result = new ServiceMatchResult();
		
		try {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("manufacturer", "EPSON");
			
		LogManager.logger.getLogExtension().info("Matching Epson ERS devices");

		//match devices of all Agents with an ERS customer
		for(Agent agent: ServerManager.getInstance().getAgents()) {
			// Agents with dbFail or no ERS customer id are skipped entirely and keep their
			// previous ersDevices count.
			if (agent.dbFail || StringUtils.isNullOrEmpty(agent.ersCustomerId)) continue;
			
			agent.ersDevices = 0;
			agent.updateTimestamp();
			
			components.core.device.list.DeviceList devices = ServerManager.getInstance().getAgent(agent.agentId).getDevices(true, false,filters, null);
			for (NetworkDevice device : devices) {
				// Devices marked 5 and unmanaged devices are neither matched nor counted.
				if (device.extServiceTypes == 5) continue;
				if (!device.managed) continue;
				
				if (!StringUtils.isNullOrEmpty(device.printDevice.serialNo)) {
					try {
						// One remote call per device, keyed by serial number only.
						String page = this.ersHandler.GetDeviceStatusPageURL(agent.ersCustomerId, device.printDevice.serialNo);
						// An empty URL returned without an exception counts as neither matched nor
						// unmatched.
						if (!StringUtils.isNullOrEmpty(page)) {
								LogManager.logger.getLogExtension().info("Matched local Device: " + device.deviceId + " with ERS Device: " + device.printDevice.serialNo+" agent id:"+agent.agentId);
								device.extServiceTypes = 6;
								device.updateTimestamp();
								AgentManager.getInstance().getStoreHandler(agent.agentId).persistDevice(device);
								result.matchedDevices++;
								agent.ersDevices++;
								agent.updateTimestamp();
								ConfigManager.getERSConfig().addERSDeviceLink(agent.agentId, device.deviceId, page);
						}
					} catch (ERSDeviceNotFound ex) {
						// Only ERSDeviceNotFound is handled per device; any other exception leaves
						// the loop for the outer catch and ends the run for all remaining agents.
						result.unMatchedDevices++;
						LogManager.logger.getLogExtension().warning("You don\u2019t have a permission to access the specified device or or ERS doesn\u2019t have the device. Device SerialNo: " + device.printDevice.serialNo+" agent id:"+agent.agentId);
					}
				} else {
					// Devices without a serial number cannot be looked up and count as unmatched.
					result.unMatchedDevices++;
				}
			}
			// Config and agent are saved after each agent, so links found for earlier agents stay
			// on disk even if a later agent fails.
			ConfigManager.getERSConfig().save(ConfigManager.getSystemConfig().getConfigPath(),true,false);
			StoreManager.getInstance().persistAgent(agent);
			LogManager.logger.getLogExtension().info("Finished matching Epson ERS devices");
		}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogExtension(), e);
			if (byGUI) {
				throw new LoggedException(e);
			}
		}
		return result;
	}
}
