/*
 * Serves a JSON backend for agents over GET, POST, PUT and DELETE. Each verb handler takes the
 * request path info, parses parameters with RequestParams and dispatches on the exact path string
 * to a manager or extension handler. Exceptions from any step are caught and recorded in a
 * per-request ErrorCollector instead of escaping. After the switch, each handler checks that
 * collector: on error it streams a fresh JSONResult holding the collected errors; otherwise it
 * fills in the case's own result (with a default "success" message where none applies) and streams
 * it through stream2Json. The only instance state is the login provider used to resolve the
 * calling user.
 */
package components.server.backend.rest;

import components.agent.manager.AgentManager;
import components.base.error.ErrorCollector;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.services.AgentService;
import components.base.services.ServiceMatchResult;
import components.base.utils.FileUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.UserLogin;
import components.common.mapper.JSONMapper;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.netscan.ScanResult;
import components.core.sync.SyncModes;
import components.server.agentdata.Agent;
import components.server.agentdata.AgentList;
import components.server.backend.ServerLocalization;
import components.server.interfaces.InterfaceContract;
import components.server.interfaces.InterfaceResult;
import components.server.locale.ThreadLocalizer;
import components.server.manager.ExtensionManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.sync.ServerSyncHandler;
import components.server.sync.SyncExecutor;
import components.server.update.UpdateUtil;

import extensions.epson.ers.ERSHandler;
import extensions.hp.sds.SDSHandler;
import extensions.hp.sds.objects.CredentialStatus;
import extensions.hp.sds.objects.Customer;
import extensions.hp.sds.objects.EventLog;
import extensions.hp.sds.objects.FirmwareInfoFrame;
import extensions.hp.sds.objects.OperationStatus;
import extensions.hp.sds.objects.SupportedFeatures;
import extensions.kyocera.kfs.KFSHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * All per-request data (collector, result, params, request body) is held in local variables, so
 * requests handled at the same time share only the backendLogin field.
 */
public class AgentsJSON extends HttpServlet {

	/**
	 * Resolves the UserLogin of a request; used to limit the paged agent list and the exports to
	 * the caller and to pass the caller to imports, add, delete and template loading.
	 */
	public IBackendLogin backendLogin;
	
    /**
     * The login provider is fixed at construction; no handler here replaces it.
     */
    public AgentsJSON(IBackendLogin login) {
        backendLogin = login;
    }
    
    /**
     * Read-only queries, exports, sync triggers and extension operations are all dispatched from
     * GET; the response is always written at the end, either as an error result or as the case's
     * result.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { // NOSONAR - cognitive complexity
	    // Set priority to normal
	    try {
	        // A failure to change the priority, such as a SecurityException, is swallowed so it
	        // cannot abort the request.
	        Thread.currentThread().setPriority(Thread.NORM_PRIORITY); 
	    } catch (Exception e) {
	        // ignore
	    }

        // The part of the URL after the servlet mapping, e.g. "/agentsPaging"; the switch below
        // compares it with each case string exactly.
        String path = req.getPathInfo();
        // Folder name kept in the session; the export cases write their files under it.
        String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
        // Set before any ThreadLocalizer text is read, so that messages such as invalidRestCall
        // come out in the request's locale.
        ServerLocalization.setupLocale(req);

        // Collects every exception of this request; hasError() after the switch chooses between
        // the error response and the normal response.
        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        // Stays null when parameter parsing fails or the path is unknown; the error branch then
        // takes its messages from the collector alone.
        JSONResult<?> result = null;
		if (RuntimeUtils.getInstance().useDevGUI)
	        System.out.println(req.toString());
		RequestParams params = null;
		// A parse failure is recorded and leaves params null, which skips the whole switch and
		// produces an error response.
		try {
			params = new RequestParams(req);
			if (RuntimeUtils.getInstance().useDevGUI)
				System.out.println(params.toString());
		} catch (Exception ex) {
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {
			// Returns one page of the caller's agents. The total is taken after filtering but
			// before slicing, so the client sees the filtered count. Example: start 20, limit 10,
			// 25 filtered agents gives end 30, clipped to 25, so items 20 to 24 are returned with
			// total 25.
			case "/agentsPaging":
				try {		
				    result = new JSONResult( req, resp );
				    AgentList resList = null;
				    UserLogin login = backendLogin.getLogin(req);
				    int end = 0;
			        // getByUser restricts the list to the agents visible to this login before any
			        // filter is applied.
			        resList = ServerManager.getInstance().getAgents().getByUser(login);
				    if (params.filters.size() > 0)
				        resList = resList.getFiltered( params.filters );
				    end = params.start + params.limit;
				    result.total = resList.size();
				    if (end > result.total)
				        end = result.total;
					// Sorting happens before subList, so the page is cut from the sorted order
					// rather than the stored order.
					if (params.sorts.size() > 0)
				        resList.sortBy(params.sorts);
				    result.data = resList.subList(params.start, end);
				    // result.total should be the filtered list length
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Exports the filtered agent list to a file in the session temp folder; the format
			// parameter "excel" selects xlsx, and any other value keeps csv.
			case "/exportAgents":
				try {
					result = new JSONResult( req, resp );
					String suffix = ".csv";
					RenderType renderType = RenderType.csv;
					if (params.getParameter("format").equals("excel")) {
						renderType = RenderType.excel;
						suffix = ".xlsx";
					}
	                // Example name: sessionTemp + "/AgentList_" + short timestamp + ".xlsx"; the
	                // name is stored in result.fileName, which travels in the JSON result.
	                result.fileName = sessionTemp+"/AgentList_"+StringUtils.FormatDateTimeShort( new Date())+suffix;
	                OutputStream out = new FileOutputStream(result.fileName);
					// The exporter receives the file name without its extension along with the
					// caller's login, so the export is scoped to that user.
					ServerManager.getInstance().exportAgentList(out, params.filters, FileUtils.getFileNameWithoutExtension(result.fileName), renderType, backendLogin.getLogin(req));
	                // The stream is closed only after the exporter returns; success is set only
	                // when both steps finished without an exception.
	                out.close();
	                result.success = true;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same flow as the agent export, producing a RecipientsList_ file through
			// exportRecipientsList.
			case "/exportRecipients":
				try {
					result = new JSONResult( req, resp );
					String suffix = ".csv";
					RenderType renderType = RenderType.csv;
					if (params.getParameter("format").equals("excel")) {
						renderType = RenderType.excel;
						suffix = ".xlsx";
					}
	                result.fileName = sessionTemp+"/RecipientsList_"+StringUtils.FormatDateTimeShort( new Date())+suffix;
	                OutputStream out = new FileOutputStream(result.fileName);
					ServerManager.getInstance().exportRecipientsList(out, params.filters, FileUtils.getFileNameWithoutExtension(result.fileName), renderType, backendLogin.getLogin(req));
	                out.close();
	                result.success = true;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same flow again for recipient groups, producing a RecipientGroupList_ file.
			case "/exportRecipientGroups":
				try {
					result = new JSONResult( req, resp );
					String suffix = ".csv";
					RenderType renderType = RenderType.csv;
					if (params.getParameter("format").equals("excel")) {
						renderType = RenderType.excel;
						suffix = ".xlsx";
					}
	                result.fileName = sessionTemp+"/RecipientGroupList_"+StringUtils.FormatDateTimeShort( new Date())+suffix;
	                OutputStream out = new FileOutputStream(result.fileName);
					ServerManager.getInstance().exportRecipientGroupList(out, params.filters, FileUtils.getFileNameWithoutExtension(result.fileName), renderType, backendLogin.getLogin(req));
	                out.close();
	                result.success = true;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// With checkAgentId, checks that one agent's mail and reports the returned count in
			// total; without it, triggers the check for all agents and returns no count.
			case "/checkNewAgentData":
				try {
					result = new JSONResult( req, resp );
					if (params.hasParameter("checkAgentId")) {
						result.total = ServerSyncHandler.checkForAgentMail(params.getParameter("checkAgentId"), true);
						// A return of -9 is turned into the localized "check already running"
						// message; the call still ends on the success branch because nothing was
						// thrown.
						if (result.total == -9)
							result.message = ThreadLocalizer.getRestLocalizer().mailCheckCurrentlyRunning;
					}
					else
						ServerSyncHandler.checkForAgentsMail(true);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Runs a sync through SyncExecutor and blocks on the Future, so the response is sent
			// only after the sync ends; an exception inside the sync reaches the collector through
			// get().
			case "/syncAgentData":
				try {
					result = new JSONResult( req, resp );
					if (params.hasParameter("checkAgentId")) {
						ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(params.getParameter("checkAgentId"));
						Future<Boolean> res = SyncExecutor.getInstance().runSync(syncHandler, false, params.getParameter("checkAgentId"));
						res.get();
					}
					else {
						// Without checkAgentId, only agents whose sync config has bidirectional
						// sync enabled and whose sync mode equals SyncModes.eMail are synced, one
						// after another, each awaited before the next one starts.
						for (Agent agent : ServerManager.getInstance().getAgents() )
							if (AgentManager.getInstance().getConfigHandler(agent.agentId).getSyncConfig().isSyncBidiEnabled())
								if (AgentManager.getInstance().getConfigHandler(agent.agentId).getSyncConfig().getSyncMode() == SyncModes.eMail.getValue()) {
									ServerSyncHandler syncHandler = ServerSyncHandler.getNewInstance(agent.agentId);
									Future<Boolean> res = SyncExecutor.getInstance().runSync(syncHandler, false, agent.agentId);
									res.get();
								}
					}
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// With syncAgentId, pushes one agent's device data and returns the InterfaceResult;
			// without it, pushes for all agents and returns no data.
			case "/syncInterface":
				try {
					result = new JSONResult( req, resp );
					if (params.hasParameter("syncAgentId")) {
						Agent agent = ServerManager.getInstance().getAgents().getByAgentId(params.getParameter("syncAgentId"));
						InterfaceContract contract = new InterfaceContract();
						InterfaceResult iresult = contract.pushDeviceData(agent, null);
						result.data.add(iresult);
					}
					else {
						InterfaceContract contract = new InterfaceContract();
						contract.pushDeviceData();
					}
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// A missing agentId is turned into a LoggedException so it reaches the collector like
			// any other failure.
			case "/getAgent":
				try {
				    result = new JSONResult( req, resp );
					if (params.hasParameter("agentId")) {
						result.data.add(ServerManager.getInstance().getAgent(params.getParameter("agentId")));
					}
					else
						throw new LoggedException("Required Parameters: agentId");
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// The three parameters are checked in order and the first missing one is reported.
			// bookingType 1 yields the "booked" message; any other value yields the "unbooked"
			// message.
			case "/serviceBooking":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("serviceType")) {
						throw new LoggedException("Required Parameters: serviceType");
					}
					if (!params.hasParameter("bookingType")) {
						throw new LoggedException("Required Parameters: bookingType");
					}
					UpdateUtil.bookAgentsServices(params.getParameter("agentId"), params.getParameterAsInt("serviceType"), params.getParameterAsInt("bookingType"));
					if (params.getParameterAsInt("bookingType") == 1)
						result.message = ThreadLocalizer.getRestLocalizer().serviceBooked;
					else
						result.message = ThreadLocalizer.getRestLocalizer().serviceUnBooked;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns the service list of one agent unchanged as the result data.
			case "/agentServices":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					String agentId = params.getParameter("agentId");
					List<AgentService> resList = ServerManager.getInstance().getAgentServices(agentId);
				    result.data = resList;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Passes the agent and service type to the extension manager and returns the match
			// result as data.
			case "/matchServiceDevices":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("serviceType")) {
						throw new LoggedException("Required Parameters: serviceType");
					}
					String agentId = params.getParameter("agentId");
					int serviceType = params.getParameterAsInt("serviceType");
					ServiceMatchResult match = ExtensionManager.getInstance().matchServiceDevices(agentId, serviceType, true);
					result.setData(match);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Pages the device event log the same way as /agentsPaging, using start, limit and
			// sorts; periodStart is passed on as the start date of the log.
			case "/sdsEvents":
				try {
				    result = new JSONResult( req, resp );
				    int end = 0;
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					Date startDate = params.getParameterAsDate("periodStart");
					EventLog resList = SDSHandler.getInstance().getDeviceEventLog(agentId, deviceId, startDate);
					// When the handler returns null, no data is set and the request still ends on
					// the success branch.
					if (resList != null) {
						end = params.start + params.limit;
					    result.total = resList.EventCodes.size();
					    if (end > result.total)
					        end = result.total;
						if (params.sorts.size() > 0)
					        resList.sortBy(params.sorts);
					    // Sorting is applied to the EventLog object before its EventCodes list is
					    // sliced.
					    result.data = resList.EventCodes.subList(params.start, end);
					}
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Sets customer-wide credentials. The handler's raw result string is converted to an
			// OperationStatus; anything other than a case-insensitive "success" sets failed and a
			// message of the form "Operation<br>Result".
			case "/sdsSetGlobalAdminCredentials":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("userName")) {
						throw new LoggedException("Required Parameters: userName");
					}
					if (!params.hasParameter("password")) {
						throw new LoggedException("Required Parameters: password");
					}
					String agentId = params.getParameter("agentId");
					String userName = params.getParameter("userName");
					String password = params.getParameter("password");
					String resultString = SDSHandler.getInstance().setCustomerDeviceCredentials(agentId, userName, password);
					OperationStatus status = SDSHandler.getInstance().getStatusResult(agentId, resultString, true);
					// A failed status does not go through the collector: the request ends on the
					// normal branch, where success becomes !failed, so the client gets
					// success=false with this message and the status as data.
					if (!status.Result.equalsIgnoreCase("success")) {
						result.message = status.Operation+"<br>"+status.Result;
						result.failed = true;
					}
					result.setData(status);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same status handling as the global credential case, but applied to one device, so
			// deviceId is also required.
			case "/sdsSetDeviceAdminCredentials":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					if (!params.hasParameter("userName")) {
						throw new LoggedException("Required Parameters: userName");
					}
					if (!params.hasParameter("password")) {
						throw new LoggedException("Required Parameters: password");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String userName = params.getParameter("userName");
					String password = params.getParameter("password");
					String resultString = SDSHandler.getInstance().setDeviceCredentials(agentId, deviceId, userName, password);
					OperationStatus status = SDSHandler.getInstance().getStatusResult(agentId, resultString, true);
					if (!status.Result.equalsIgnoreCase("success")) {
						result.message = status.Operation+"<br>"+status.Result;
						result.failed = true;
					}
					result.setData(status);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns the stored customer-wide credential status for the agent as data.
			case "/sdsGetGlobalAdminCredentials":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					String agentId = params.getParameter("agentId");
					CredentialStatus credentialStatus = SDSHandler.getInstance().getCustomerDeviceCredentials(agentId);
					result.setData(credentialStatus);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns one device's credential status as data.
			case "/sdsGetDeviceAdminCredentials":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					CredentialStatus credentialStatus = SDSHandler.getInstance().getDeviceCredentials(agentId, deviceId);
					result.setData(credentialStatus);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Pages FirmwareImageInfo the same way as the event log: end is clipped to the list
			// size, and sorting runs before subList.
			case "/sdsFirmwareInfo":
				try {
				    result = new JSONResult( req, resp );
				    int end = 0;
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					FirmwareInfoFrame resList = SDSHandler.getInstance().getDeviceFirmwareInfo(agentId, deviceId);
					if (resList != null) {
						end = params.start + params.limit;
					    result.total = resList.FirmwareImageInfo.size();
					    if (end > result.total)
					        end = result.total;
						if (params.sorts.size() > 0)
					        resList.sortBy(params.sorts);
					    result.data = resList.FirmwareImageInfo.subList(params.start, end);
					}
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns the Customer object as data; the PUT handler accepts the same path to update
			// it.
			case "/sdsGetCustomer":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					String agentId = params.getParameter("agentId");
					Customer features = SDSHandler.getInstance().getCustomer(agentId);
					result.setData(features);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns the device's SupportedFeatures object as data.
			case "/sdsDeviceFeatures":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					SupportedFeatures features = SDSHandler.getInstance().getDeviceSupportedFeatures(agentId, deviceId);
					result.setData(features);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Power-cycles the device; a non-success status is reported through failed and
			// message, as in the credential cases.
			case "/sdsPowerCycleDevice":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String resultString = SDSHandler.getInstance().powerCycleDevice(agentId, deviceId);
					OperationStatus status = SDSHandler.getInstance().getStatusResult(agentId, resultString, true);
					if (!status.Result.equalsIgnoreCase("success")) {
						result.message = status.Operation+"<br>"+status.Result;
						result.failed = true;
					}
					result.setData(status);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Installs the firmware version named by the client; the status is handled like the
			// other SDS operations.
			case "/sdsInstallDeviceFirmware":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					if (!params.hasParameter("firmwareVersion")) {
						throw new LoggedException("Required Parameters: firmwareVersion");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String firmwareVersion = params.getParameter("firmwareVersion");
					String resultString = SDSHandler.getInstance().intallDeviceFirmware(agentId, deviceId, firmwareVersion);
					OperationStatus status = SDSHandler.getInstance().getStatusResult(agentId, resultString, true);
					if (!status.Result.equalsIgnoreCase("success")) {
						result.message = status.Operation+"<br>"+status.Result;
						result.failed = true;
					}
					result.setData(status);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Starts device discovery for the agent; only agentId is required.
			case "/sdsDeviceDiscovery":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					String agentId = params.getParameter("agentId");
					String resultString = SDSHandler.getInstance().autoDiscoverDevices(agentId);
					OperationStatus status = SDSHandler.getInstance().getStatusResult(agentId, resultString, true);
					if (!status.Result.equalsIgnoreCase("success")) {
						result.message = status.Operation+"<br>"+status.Result;
						result.failed = true;
					}
					result.setData(status);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns the URL string produced by the handler as the only data item.
			case "/sdsRemoteEws":
				try {
				    result = new JSONResult( req, resp );
				    if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String resultString = SDSHandler.getInstance().getRemoteEWSUrl(agentId, deviceId);
					result.setData(resultString);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Requests a connector key from the extension manager for each service of the agent
			// whose type equals 2 and stores it on that service; every matching service triggers a
			// separate request, and the whole list is returned.
			case "/sdsConnectorKey":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");  // NOSONAR
					}
					String agentId = params.getParameter("agentId");
					List<AgentService> resList = ServerManager.getInstance().getAgentServices(params.getParameter("agentId"));
					for (AgentService service : resList) {
						if (service.getServiceType() == 2) {
							String key = ExtensionManager.getInstance().requestConnectorKey(agentId);  
							service.setConnectorId(key);
						}
					}
				    result.data = resList;
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns a deep-link URL from KFSHandler for one device.
			case "/kfsDeepLink":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String resultString = KFSHandler.getInstance().getDeepLinkUrl(agentId, deviceId);
					result.setData(resultString);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Returns a device link URL from ERSHandler for one device.
			case "/ersDeepLink":
				try {
				    result = new JSONResult( req, resp );
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("deviceId")) {
						throw new LoggedException("Required Parameters: deviceId");
					}
					String agentId = params.getParameter("agentId");
					String deviceId = params.getParameter("deviceId");
					String resultString = ERSHandler.getInstance().GetDeviceLinkURL(agentId, deviceId);
					result.setData(resultString);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// The result is created before the try here, so even a missing parameter leaves a
			// non-null result, whose message then takes priority in the error branch.
			case "/setOrderRunERPUnhandled":
				result = new JSONResult( req, resp );
				try {
					if (!params.hasParameter("agentId")) {
						throw new LoggedException("Required Parameters: agentId");
					}
					if (!params.hasParameter("orderRunId")) {
						throw new LoggedException("Required Parameters: orderRunId");
					}
					String agentId = params.getParameter("agentId");
					String orderRunId = params.getParameter("orderRunId");
					// Deletes the handled entry for this order run, passing 1 as the second
					// argument; the action is then logged with agent and order run ids.
					StoreManager.getInstance().deleteSoapHandledEntry(agentId, 1, orderRunId);
					result.success = true;
					result.message = "OrderRunId: "+ orderRunId +" marked as ERP Unhandled";
					LogManager.logger.getLog().info("Agent: "+ agentId +" OrderRunId: "+ orderRunId +" manually marked as ERP Unhandled");
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Unknown paths are recorded with the localized invalidRestCall text; the extra false
			// argument is passed to handleException only in the default cases.
			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception ex) {
					errorCollector.handleException(ex, false);
				}
				break;
			}
		}
	    // Error response: a message already set on result takes priority over the collector's last
	    // message, and the nested message is chosen the same way.
	    if (errorCollector.hasError()) {
	        JSONResult<ErrorInfo> errResult = new JSONResult( req, resp );
	        errResult.success = false;
	        if (result != null) {
	            if (StringUtils.isNullOrEmpty(result.message))
	                errResult.message = errorCollector.lastMessage;
                else
                    errResult.message = result.message;
                if (StringUtils.isNullOrEmpty(result.nestedMessage))
                    errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
                else
                    errResult.nestedMessage = result.nestedMessage;
	        }
            else {
                errResult.message = errorCollector.lastMessage;
                errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            }
            // The data of the error response is the full list of collected errors, not only the
            // last one.
            errResult.setData( errorCollector.getErrors() );
            // If even the error JSON cannot be written, the response falls back to an HTTP 500
            // carrying the last message.
            try {
                errResult.stream2Json();
            } catch (Exception ex) {
                errorCollector.handleException( ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
        else {
            try {
                // success follows the failed flag, so SDS operations that returned a non-success
                // status report false here; "success" is filled in only when no message was set.
                result.success = !result.failed;
                if (StringUtils.isNullOrEmpty(result.message))
                    result.message = "success";
                result.stream2Json();
            } catch (Exception ex) {
                errorCollector.handleException( ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
            }
        }
    }

    /**
     * Handles uploads and agent creation; the error and success branches below never keep a
     * message set by a case.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { // NOSONAR - cognitive complexity
      String path = req.getPathInfo();
      String sessionTemp = req.getSession().getAttribute("sessionTemp").toString();
      // Fixed values written into every successful POST response, overwriting any message a case
      // might have set.
      String message = "success";
      String nestedMessage = "";
      // The multipart config points at the JVM temp directory and is attached only to
      // multipart/form-data requests, before any case calls req.getPart.
      final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement( System.getProperty("java.io.tmpdir"));
      if(req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
          req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
      }
      
      ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
      JSONResult<?> result = null;
      RequestParams params = null;
		if (RuntimeUtils.getInstance().useDevGUI)
	        System.out.println(req.toString());
      // The parse failure is recorded as in GET, and the switch is then skipped.
      try {
			params = new RequestParams(req);
		} catch (Exception ex) {
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {
			// Imports recipients from the uploaded part "fileUpload"; the response is sent as
			// text/html.
			case "/importRecipients":
				result = new JSONResult( req, resp );		
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					// getFileName() keeps only the last element of the submitted name, e.g.
					// "dir/list.csv" becomes "list.csv".
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					ScanResult res = null;
					UserLogin login = backendLogin.getLogin(req);
					// The upload stream is passed straight to the import along with the caller's
					// login; the returned ScanResult is the only data item.
					res = ServerManager.getInstance().importRecipientsList(part.getInputStream(), result.fileName, login);
					result.data.add(res);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same upload flow as the recipient import, sent to importRecipientGroupList.
			case "/importRecipientGroups":
				result = new JSONResult( req, resp );		
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					ScanResult res = null;
					UserLogin login = backendLogin.getLogin(req);
					res = ServerManager.getInstance().importRecipientGroupList(part.getInputStream(), result.fileName, login);
					result.data.add(res);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same upload flow, sent to importAgentList.
			case "/importAgents":
				result = new JSONResult( req, resp );		
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					ScanResult res = null;
					UserLogin login = backendLogin.getLogin(req);
					res = ServerManager.getInstance().importAgentList(part.getInputStream(), result.fileName, login);
					result.data.add(res);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Same upload flow, sent to importDeviceList.
			case "/importDeviceList":	
				result = new JSONResult( req, resp );
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					ScanResult res = null;
					UserLogin login = backendLogin.getLogin(req);
					res = ServerManager.getInstance().importDeviceList(part.getInputStream(), result.fileName, login); 
					result.data.add(res);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Adds the agent named by addAgentId under the caller's user name; the result code is
			// wrapped in a ScanResult together with the localized agentExists text.
			case "/addAgent":
				result = new JSONResult( req, resp );
				try {
					result.contentType = "text/html";
					if (params.hasParameter("addAgentId")) {
				        UserLogin login = backendLogin.getLogin(req);
					    int resCode = ServerManager.getInstance().addAgent(params.getParameter("addAgentId"), login.userLogin);
						ScanResult res = new ScanResult(0,0,resCode, ThreadLocalizer.getRestLocalizer().agentExists);
						result.data.add(res);
					} else 
						throw new Exception("Missing Parameter addAgentId");  
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Saves the upload under the session temp folder, imports it as a model file through
			// the definition handler of the first agent in the list, then deletes the saved copy.
			case "/uploadModelFile":
				result = new JSONResult( req, resp );		
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					FileUtils.rewrite(part.getInputStream(), sessionTemp+"/"+result.fileName);
					// Only the agent at index 0 is used; when get returns null, the import is
					// skipped but the temp file is still deleted.
					Agent agent = ServerManager.getInstance().getAgents().get(0);
					if (agent != null) 
						AgentManager.getInstance().getDefinitionHandler(agent.agentId).importModelFile(result.fileName, sessionTemp, false);
					FileUtils.delete(sessionTemp+"/"+result.fileName);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Passes the part to ServerSyncHandler first and only then also writes its stream to
			// the session temp folder.
			case "/uploadSyncFile":
				result = new JSONResult( req, resp );
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					ServerSyncHandler.receiveFromUpload(part);
					FileUtils.rewrite(part.getInputStream(), sessionTemp+"/"+result.fileName);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// The file is written to the session temp folder before loadTemplates is called,
			// because that method receives the saved path together with the temp folder.
			case "/loadTemplates":
				result = new JSONResult( req, resp );
				try {
					result.contentType = "text/html";
					Part part = req.getPart("fileUpload");
					Path uploadPath = Paths.get(part.getSubmittedFileName());
					result.fileName = uploadPath.getFileName().toString();
					FileUtils.rewrite(part.getInputStream(), sessionTemp+"/"+result.fileName);
				    ServerManager.getInstance().loadTemplates( backendLogin.getLogin(req), sessionTemp, sessionTemp+"/"+result.fileName );
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Unknown POST paths are reported the same way as in GET.
			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path)); 
				} catch (Exception ex) {
					errorCollector.handleException(ex, false);
				}
				break;
			}
		}
	    // The error response always uses the collector's messages; the uploaded file name is
	    // copied over when a result exists, so the client can tell which upload failed.
	    if (errorCollector.hasError()) {
	        JSONResult<ErrorInfo> errResult = new JSONResult( req, resp );
	        errResult.success = false;
	        errResult.message = errorCollector.lastMessage;
	        errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
	        if (result != null)
	            errResult.fileName = result.fileName;
	        errResult.setData( errorCollector.getErrors() );
	        try {
	            errResult.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }
	    else {
	        // Reached only when no error was collected; success, message and nestedMessage are
	        // always overwritten here.
	        try {
	            result.success = true;
	            result.message = message;
	            result.nestedMessage = nestedMessage;
	            result.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }		
    }

    /**
     * Only "/agentsPaging" is supported; the request body lists the agents to delete.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();
      
        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult<?> result = null;
		RequestParams params = null;
		if (RuntimeUtils.getInstance().useDevGUI)
	        System.out.println(req.toString());
		// The raw body is read before RequestParams is built, and it is kept for the JSON mapping
		// below.
		String inString = "";
		try {
            inString = StreamUtils.getStringFromRequest( req);
    		if (RuntimeUtils.getInstance().useDevGUI)
    	        System.out.println(inString);
            params = new RequestParams(req);
		} catch (Exception ex) {
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {
			case "/agentsPaging":
				try {
				    // The parsed body itself becomes the response result once req and resp are
				    // attached, so a successful response echoes the agents that were sent.
				    result = JSONMapper.fromJSON(inString, JSONResult.class, Agent.class);
				    result.setReq(req);
				    result.setResp(resp);
				    UserLogin login = backendLogin.getLogin(req);
				    // Agents are deleted one at a time under the caller's user name; an exception
				    // stops the loop, and agents deleted before it stay deleted.
				    for (Agent agent : (List<Agent>) result.data) {
				        ServerManager.getInstance().deleteAgent( agent.agentId, login.userLogin );
				    }
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path));
				} catch (Exception ex) {
					errorCollector.handleException(ex, false);
				}
				break;
			}
		}
	    // DELETE always takes its error messages from the collector, because no case sets a
	    // message.
	    if (errorCollector.hasError()) {
	        JSONResult<ErrorInfo> errResult = new JSONResult( req, resp );
	        errResult.success = false;
	        errResult.message = errorCollector.lastMessage;
	        errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
	        errResult.setData( errorCollector.getErrors() );
	        try {
	            errResult.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }
	    else {
	        // Success always reports the fixed message "success".
	        try {
	            result.success = true;
	            result.message = "success";
	            result.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }		
    }

    /**
     * Updates stored agents from a JSON body, or updates the customer; both the agent and the
     * server locale are set up.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { // NOSONAR - cognitive complexity
        String path = req.getPathInfo();
        AgentLocalization.setupLocale(req);
        ServerLocalization.setupLocale(req);

        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult<?> result = null;
		if (RuntimeUtils.getInstance().useDevGUI)
	        System.out.println(req.toString());
		RequestParams params = null;
		// The body is read first and kept in inString, because both PUT cases map it as JSON.
		String inString = "";
		try {
            inString = StreamUtils.getStringFromRequest( req);
			if (RuntimeUtils.getInstance().useDevGUI)
		        System.out.println(inString);
			params = new RequestParams(req);
			if (RuntimeUtils.getInstance().useDevGUI)
				System.out.println(params.toString());
		} catch (Exception ex) {
			errorCollector.handleException(ex);
		}
		if (params != null) {
			switch (path) {
			// For each agent in the body, the stored agent is loaded, its editable fields are
			// copied over, the timestamp is refreshed and the record is persisted; the response
			// lists the stored objects, not the incoming ones.
			case "/agentsPaging":
				result = new JSONResult( req, resp );
				try {
				    JSONResult<Agent> inList = JSONMapper.fromJSON(inString, JSONResult.class, Agent.class);
				    for (Agent agent : (List<Agent>) inList.data) {
				        Agent old = ServerManager.getInstance().getAgent( agent.agentId );
				        // True only when useGlobalParts changes from false to true: stored false
				        // and incoming true triggers the parts import, while true in both keeps it
				        // off.
				        boolean updateGlobalParts = false;
				        if (!old.useGlobalParts && agent.useGlobalParts)
				            updateGlobalParts = true;
				        old.contractNo = agent.contractNo;
				        old.contractUntil = agent.contractUntil;
				        old.supplyContract =  agent.supplyContract;
				        old.clickContract = agent.clickContract;
				        old.agentComment = agent.agentComment;
				        old.warningsRecipient = agent.warningsRecipient;
				        old.agentInactive = agent.agentInactive;
				        old.useGlobalParts = agent.useGlobalParts;
				        old.ersCustomerId = agent.ersCustomerId;
						old.updateTimestamp();
						StoreManager.getInstance().persistAgent(old);
						// The global supply parts are imported only on that change and only when
						// the incoming agent's dbFail flag is false, and this happens after the
						// agent has been persisted.
						if (!agent.dbFail && agent.useGlobalParts && updateGlobalParts)
							agent.getAgentHandler().getDeviceHandler().importNeededSupplyParts(ServerManager.getInstance().getGlobalParts(), true, null);
						result.addData(old);
				    }
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// The body is mapped straight to a Customer, passed to updateCustomer and echoed back
			// as data.
			case "/sdsGetCustomer":
				try {
				    result = new JSONResult( req, resp );
				    Customer customer = JSONMapper.fromJSON(inString, Customer.class);
					SDSHandler.getInstance().updateCustomer(customer);
				    result.addData(customer);
				} catch (Exception ex) {
					errorCollector.handleException(ex);
				}
				break;
			// Unknown PUT paths are reported the same way as for the other verbs.
			default:
				try {
					throw new Exception(String.format(ThreadLocalizer.getRestLocalizer().invalidRestCall, path)); 
				} catch (Exception ex) {
					errorCollector.handleException(ex, false);
				}
				break;
			}			
		}
	    // The message priority is the same as in GET: a message set on the result wins over the
	    // collector's.
	    if (errorCollector.hasError()) {
	        JSONResult<ErrorInfo> errResult = new JSONResult( req, resp );
	        errResult.success = false;
	        if (result != null) {
	            if (StringUtils.isNullOrEmpty(result.message))
	                errResult.message = errorCollector.lastMessage;
	            else
	                errResult.message = result.message;
	            if (StringUtils.isNullOrEmpty(result.nestedMessage))
	                errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
	            else
	                errResult.nestedMessage = result.nestedMessage;
	        }
	        else {
	            errResult.message = errorCollector.lastMessage;
	            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
	        }
	        errResult.setData( errorCollector.getErrors() );
	        try {
	            errResult.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }
	    else {
	        // success is always true here, because the PUT cases do not use the failed flag; an
	        // existing message is kept, otherwise "success" is used.
	        try {
	            result.success = true;
	            if (StringUtils.isNullOrEmpty(result.message))
                    result.message = "success";
	            result.stream2Json();
	        } catch (Exception ex) {
	            errorCollector.handleException( ex);
	            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage);
	        }
	    }		
    }
    
}
