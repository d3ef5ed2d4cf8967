/*
 * Runs the HTTP endpoint through which remote agents synchronize with the server. GET handles time
 * queries, rescue-export downloads, polling for job results and the start of download syncs. POST
 * handles notification, ticket and widget-data uploads, agent failure reports and the start of
 * upload syncs. Long sync work goes to SyncExecutor and is tracked in one of two ways. In pull or
 * push mode the job sits in the static jobQueue under an ID returned in the syncJobId header,
 * which the agent polls. Otherwise the request switches to servlet async mode, and a
 * SyncAsyncListener kept as a request attribute is re-attached on each ASYNC redispatch.
 */
package components.server.backend.sync;

import static components.server.sync.SyncExecutor.jobQueue;

import components.agent.notifications.Notification;
import components.agent.sync.SyncException;
import components.agent.sync.TicketSyncData;
import components.base.error.ErrorHandler;
import components.base.log.LogManager;
import components.base.mapper.DateTimeAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.objects.IntValue;
import components.common.rabbitmq.AmqServiceWidgetData;
import components.common.rabbitmq.AmqSupplyWidgetData;
import components.common.rabbitmq.AmqWidgetData;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.ExtensionManager;
import components.server.manager.LicenseManager;
import components.server.manager.LockManager;
import components.server.manager.QueueManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.sync.ServerSyncHandler;
import components.server.sync.SyncAsyncListener;
import components.server.sync.SyncExecutor;
import components.server.sync.SyncExecutor.FutureHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Async support is required because the download and upload branches call req.startAsync, which
 * the servlet API rejects with IllegalStateException on a servlet without it.
 */
@WebServlet(asyncSupported=true)
public class Sync extends HttpServlet {

	// Stale parameter
	private final int staleTimeoutPull = 3 * 60;
	/**
	 * These values turn into async timeouts as staleTimeout*1000*minutes. With syncCycleMinutes 10
	 * that gives 60*10000 = 600000 ms (ten minutes), and with pullSyncCacheMinutes 5 it gives
	 * 300000 ms. The pull value above, 180, divided by pullSyncCycleMinutes 1 is the number of
	 * timed-out one-minute polls a queued job survives before it may be dropped.
	 */
	private final int staleTimeout = 1 * 60;
	/**
	 * Used only for push uploads, divided by pullSyncCacheMinutes: (20/5)-1 = 3 for both stale
	 * counters.
	 */
	private final int staleTimeoutCache = 1 * 20;
	/**
	 * Divided by syncCycleMinutes with integer division, 20/10 = 2. That gives a start-stale count
	 * of 1 for downloads (after the -1) and 2 for plain uploads.
	 */
	private final int startStaleTimeout = 1 * 20;
	private final int pullSyncCycleMinutes = 1; // in minutes
	private final int pullSyncCacheMinutes = 5; // in minutes
	private final int syncCycleMinutes = 10; // in minutes

	/**
	 * Shared by every request and changed only inside the synchronized getNewJobId, so IDs are
	 * unique for the lifetime of the class. Because it starts at 0 and is pre-incremented, the
	 * first ID is 1 and no job ever has ID 0.
	 */
	private static long syncJobCount=0;
	public static synchronized long getNewJobId() {
		syncJobCount++;
		return syncJobCount;
	}

	/**
	 * Guards every startAsync call; while true, download, upload and push requests all run under
	 * an AsyncContext.
	 */
	private final boolean useACTXMode=true;
	private final boolean useCONTMode=false;
	
	/**
	 * Routes on substrings of the path info, so the first matching check wins: /getTime,
	 * /getDBRescuePackage, /getUpSyncResult, /getDownSyncResult, and then everything else is a
	 * download-sync start. Within the download path the dispatcher type separates first entry,
	 * ASYNC redispatch and ERROR dispatch.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path=req.getPathInfo();
		// Checked before any routing, so no job is queued or polled while the server stops; the
		// agent gets 500 plus the reason in ServerErrorMessage.
		if (LockManager.getInstance().isShutDownLock()) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.addHeader("ServerErrorMessage", "System is shutting down. Sync access is locked");
			LogManager.logger.getLogSync().warning("System is shutting down. Sync access is locked");
			return;
		}
		
		if (path.contains("/getTime")) {			
			try {
				// The serverTime header carries the current server time in DateTimeAdapter's text
				// form; the fixed body line is what the agent reads back.
				resp.addHeader("serverTime",new DateTimeAdapter().marshal(new Date()));
				resp.getOutputStream().write("TimeSync\r\n".getBytes());
				resp.getOutputStream().flush();
				resp.setStatus(HttpServletResponse.SC_OK);
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}

		if (path.contains("/getDBRescuePackage")) {
			try {
				// Checks run in the order registered agent, active flag, then credentials; each
				// failure ends with 406, 406 or 403 before anything is exported.
				String agentId= req.getHeader("AgentId");
				if (!ServerManager.getInstance().validateAgent(agentId,false)) {
					LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to get DB Rescuepackage."));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}
				if (!ServerManager.getInstance().isAgentActive(agentId)) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Skipping Sync !!!"));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}
				LogManager.logger.getLogMail().info(new String("Agent: "+agentId+" Incoming DB Rescuepackage request."));

				if (!checkSyncAuth(req)) {
					LogManager.logger.getLogMail().warning(new String("Agent: "+agentId+" Authentication Error on DB Rescuepackage request."));
					resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}

				// Writes the export straight into the response; any failure in export or streaming
				// reaches the catch below as 500.
				getDBRescuePackage(agentId,req,resp);
				return;
			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
		
		if (path.contains("/getUpSyncResult")) {
			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+req.getHeader("AgentId")+" Authentication Error on upload result request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The ID is the one handed out in the syncJobId header when the push upload was
			// queued; a missing or empty header gives 404.
			String ji= req.getHeader("syncJobId");
			if (!StringUtils.isNullOrEmpty(ji)) {
				FutureHolder job=jobQueue.get(Long.parseLong(ji));
				if (job!=null) {
					try {
						// While the worker has not yet finished caching the upload, the agent gets
						// 206 without blocking on the future, and is expected to poll again.
						if (!job.cached) {
							resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
						} else {
							// A cancelled future is not waited on, because get would throw
							// CancellationException; the job is still removed and its stored
							// status returned.
							if (!job.future.isCancelled()) {
								// Waits at most one minute per poll; a timeout falls into the
								// stale handling below, so one poll never holds the agent longer
								// than that.
								job.future.get(1,TimeUnit.MINUTES);
							}
							// Removed before replying, so a repeated poll with the same ID no
							// longer finds the job.
							jobQueue.remove(Long.valueOf(job.jobId));
							// The outcome lives on the worker's own response object; its status
							// and error header are copied onto this poll's response.
							resp.setStatus(job.resp.getStatus());
							resp.addHeader("ServerErrorMessage",job.resp.getHeader("ServerErrorMessage"));
							LogManager.logger.getLogSync().info(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+" Sending processing result to Agent for incoming worker thread."));
						}
					} catch (TimeoutException e) {
						// Each timed-out poll uses up one stale round (180 for queued jobs) and
						// moves the warning counter one step on.
						job.staleCount--;
						job.staleDisplayCount++;
						// The start state comes from the original request's attribute, which is
						// set to 0 when the job is queued; if the attribute is missing, 0 is
						// assumed.
						Object started= job.req.getAttribute("de.simpleclicks.futureStarted");
						int startedState=0;
						if (started!=null) startedState=(int) started;
						// Both conditions must hold before dropping. For example, after 180
						// timed-out polls with start state 0, the future is cancelled with
						// interrupt, the job is removed and 408 is returned. With a start state
						// above 1, the job is never dropped here and keeps answering 206.
						if (job.staleCount<=0 && startedState<=1) {
							LogManager.logger.getLogSync().severe(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+": dropping staled incoming worker thread."));
							job.future.cancel(true);
							jobQueue.remove(Long.valueOf(job.jobId));
							resp.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
						} else {
							// Warns once per 180 timed-out polls, then resets the counter, so a
							// long-running job logs periodically instead of on every poll.
							if (job.staleDisplayCount>=staleTimeoutPull) {
								LogManager.logger.getLogSync().warning(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+": possible staled incoming worker thread."));
								job.staleDisplayCount=0;
							}
							resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
						}
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
						// The header carries ErrorHandler.lastMessage, read right after
						// handleException has processed this exception.
						resp.addHeader("ServerErrorMessage",ErrorHandler.lastMessage);
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			} else {
				resp.addHeader("ServerErrorMessage",ErrorHandler.lastMessage);
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		
		if (path.contains("/getDownSyncResult")) {
			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+req.getHeader("AgentId")+" Authentication Error on download result request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String ji= req.getHeader("syncJobId");
			if (!StringUtils.isNullOrEmpty(ji)) {
				FutureHolder job=jobQueue.get(Long.parseLong(ji));
				if (job!=null) {
					try {
						// Uses the same wait pattern as the upload poll: a cancelled future is
						// skipped, otherwise the poll waits up to one minute.
						if (!job.future.isCancelled()) {
							job.future.get(1,TimeUnit.MINUTES);
						}
						jobQueue.remove(Long.valueOf(job.jobId));
						// The archive path is taken from the job's syncData; its byte length
						// becomes Content-Length for the transfer.
						long fileSize= new File(job.syncData.dataArchive).length();
						resp.setHeader("ArchiveName", FileUtils.getFileName(job.syncData.dataArchive));
						resp.setHeader("AgentId", req.getHeader("AgentId"));
						// CryptArchive is true only when the archive path contains "agentdata_3_".
						resp.setHeader("CryptArchive",Boolean.toString(job.syncData.dataArchive.contains("agentdata_3_")));
						resp.setHeader("Content-Length", String.valueOf(fileSize));
						resp.setHeader("Content-Type","application/octet-stream");
						InputStream stream= new FileInputStream(job.syncData.dataArchive);
						OutputStream out= resp.getOutputStream();
						LogManager.logger.getLogSync().info(new String("Agent: "+job.syncData.agentId+" JobId:"+job.jobId+" start sending Agent Syncdata."));
						FileUtils.rewrite(stream,out);
						stream.close();
						LogManager.logger.getLogSync().info(new String("Agent: "+job.syncData.agentId+" JobId:"+job.jobId+" Agent Syncdata successfully send."));
						// Timestamps are updated and persisted only after the archive has been
						// written completely. A failure while streaming jumps to the catch, so the
						// agent's down-sync time stays unchanged.
						Agent agent= (Agent) ServerManager.getInstance().getAgent(job.syncData.agentId);
						// Update timestamps

						agent.updateTimestamp();
						// Records the job's syncTimestamp as the agent's down-sync time, next to
						// the general timestamp refresh.
						agent.updateDownSyncTimestamp(job.syncData.syncTimestamp);
						StoreManager.getInstance().persistAgent(agent);

						// remove work files
						if (FileUtils.exists(job.syncData.dataArchive)) FileUtils.delete(job.syncData.dataArchive);
						if (FileUtils.exists(PathUtils.getPath(job.syncData.dataArchive))) FileUtils.delete(PathUtils.getPath(job.syncData.dataArchive));

						// The three branches differ only in which of the last up-sync and
						// down-sync values are present. When both are null, no finish line is
						// logged.
						if (job.syncData.lastUpSync!=null && job.syncData.lastDownSync!=null) {
							LogManager.logger.getLogSync().info(new String("Agent: "+agent.agentId+" JobId:"+ job.jobId+" Finished Downstream Agent synchronisation. "
									+ "(ST:"+job.syncData.syncTimestamp+"/LU:"+job.syncData.lastUpSync+ "/LD:"+ job.syncData.lastDownSync+")"));										
						} else if (job.syncData.lastUpSync!=null) {
							LogManager.logger.getLogSync().info(new String("Agent: "+agent.agentId+" JobId:"+ job.jobId+" Finished Downstream Agent synchronisation. "
									+ "(ST:"+job.syncData.syncTimestamp+"/LU:"+job.syncData.lastUpSync+ "/LD:)"));														
						} else if (job.syncData.lastDownSync!=null) {
							LogManager.logger.getLogSync().info(new String("Agent: "+agent.agentId+" JobId:"+ job.jobId+" Finished Downstream Agent synchronisation. "
									+ "(ST:"+job.syncData.syncTimestamp+"/LU:/LD:"+job.syncData.lastDownSync+")"));										
						}
						LogManager.logger.getLogSync().info(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+" Sending processing result to Agent for outgoing worker thread."));
					} catch (TimeoutException e) {
						job.staleCount--;
						job.staleDisplayCount++;
						// Unlike the upload poll, the start state here is the FutureHolder's own
						// futureStarted field rather than a request attribute. The 180-round drop
						// rule and the 408 reply are the same.
						if (job.staleCount<=0 && job.futureStarted<=1 ){
							LogManager.logger.getLogSync().severe(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+": dropping staled outgoing worker thread."));
							job.future.cancel(true);
							jobQueue.remove(Long.valueOf(job.jobId));
							resp.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
						} else {
							if (job.staleDisplayCount>=staleTimeoutPull) {
								LogManager.logger.getLogSync().warning(new String("Agent: "+req.getHeader("AgentId")+" JobId:"+ji+": possible staled outgoing worker thread."));
								job.staleDisplayCount=0;
							}
							resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
						}																								
					} catch (Exception e) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
						resp.addHeader("ServerErrorMessage",ErrorHandler.lastMessage);
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			} else {
				resp.addHeader("ServerErrorMessage",ErrorHandler.lastMessage);
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}

				
		// Any GET not matched above starts a download sync, in pull mode when the path contains
		// /requestSync.
		String agentId= req.getHeader("AgentId");
		// An ERROR dispatch of a download request answers 408 and does no further work.
		if (req.getDispatcherType()==DispatcherType.ERROR) {
			resp.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
			return;					
		} else if (req.getDispatcherType()!=DispatcherType.ASYNC) {
			// Dumps the request to stdout only when the dev GUI runtime flag is set.
			if (RuntimeUtils.getInstance().useDevGUI) System.out.println(req.toString());			

			// A missing AgentId is rejected before credentials are looked at.
			if (StringUtils.isNullOrEmpty(agentId)) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" Authentication Error on download request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			if (path.contains("/requestSync")) LogManager.logger.getLogSync().info(new String("Agent: "+agentId+" Incoming AgentData pull download request."));
			else LogManager.logger.getLogSync().info(new String("Agent: "+req.getHeader("AgentId")+" Incoming AgentData download request."));
			try {
				// Calls outside the inner try can throw InterruptedException; the outer catch
				// answers those with 500.
				if (!ServerManager.getInstance().validateAgent(agentId)) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not allowed to sync with this server!!!"));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}
				if (!ServerManager.getInstance().isAgentActive(agentId)) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Skipping Sync !!!"));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}


				// A new handler is made per request and handed to the executor along with the
				// agent and the job ID.
				ServerSyncHandler syncHandler=ServerSyncHandler.getNewInstance(agentId);
				try {
					// License keys are checked before the agent's hasLicense flag is read.
					LicenseManager.getInstance().checkKeys();
					Agent agent=ServerManager.getInstance().getAgent(agentId);

					// An unlicensed agent gets no sync job; only a warning is logged.
					if (!agent.hasLicense) {
						LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" Skipped Syncdata processing. Agent has no valid License."));
						return;
					}			

					try {
						// The ID is drawn before the mode is chosen, so pull jobs and async jobs
						// share one counter.
						long jobId=getNewJobId();
						// Pull mode: the job runs in the background and is kept in jobQueue. The
						// agent gets 206 with syncJobId and fetches the archive through
						// /getDownSyncResult.
						if (path.contains("/requestSync")) {
							req.setAttribute("de.simpleclicks.futureStarted",0);
							FutureHolder job=SyncExecutor.getInstance().runSyncRequest(agent,syncHandler,jobId);
							// 180/1 gives 180 timed-out polls before the job may be dropped.
							job.staleCount=staleTimeoutPull/pullSyncCycleMinutes;
							jobQueue.put(jobId, job);
							resp.addHeader("syncJobId", String.valueOf(jobId));
							resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
							return;
						}

						// Non-pull mode keeps this response open under an AsyncContext, which is
						// passed to the executor with the job ID.
						AsyncContext actx=null;
						if (useACTXMode) {
							actx= req.startAsync(req,resp);
							// 60*(1000*10) = 600000 ms, a ten-minute timeout; staleTimeout is cast
							// to long before the multiplication.
							actx.setTimeout((long) staleTimeout*(1000*syncCycleMinutes));
							// Stale rounds (60/10)-1 = 5 and start-stale (20/10)-1 = 1. Kept as
							// request attributes so they survive the async redispatches of this
							// same request.
							req.setAttribute("de.simpleclicks.staleCount", (staleTimeout/syncCycleMinutes)-1);
							req.setAttribute("de.simpleclicks.startStaleCount", (startStaleTimeout/syncCycleMinutes)-1);
							req.setAttribute("de.simpleclicks.jobId", jobId);
							req.setAttribute("de.simpleclicks.futureStarted",0);
							Future<Boolean> job=SyncExecutor.getInstance().runSyncRequest(agent,syncHandler,actx,jobId);
							// The listener is stored on the request before it is registered, so a
							// later ASYNC redispatch can fetch it and register it on the new async
							// cycle.
							req.setAttribute("de.simpleclicks.asyncFuture",new SyncAsyncListener(job,agentId,"outgoing",jobId));																														
							actx.addListener((AsyncListener) req.getAttribute("de.simpleclicks.asyncFuture"));					
						}
						// Returns with the response still open; completion is left to the async
						// cycle.
						return;
					} catch( Exception e ) {
						ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}						
			} catch (InterruptedException e) {				
				ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}						
		} else {
			// Each startAsync begins a new async cycle, and a listener gets no events from it
			// unless it is added again. The stored listener is therefore re-registered, with a
			// fresh ten-minute timeout.
			AsyncContext actx=null;
			if (useACTXMode) {
				actx = req.startAsync(req,resp);
				actx.setTimeout((long) staleTimeout*(1000*syncCycleMinutes));
				actx.addListener((AsyncListener) req.getAttribute("de.simpleclicks.asyncFuture"));
			}					
		}
	}

	/**
	 * The four push and report endpoints are routed first, whatever the dispatcher type. Only
	 * after them does the dispatcher-type logic that starts upload syncs run.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Read once up front; archiveName is required only when an upload sync starts.
		String agentId= req.getHeader("AgentId");
		String archiveName= req.getHeader("ArchiveName");
		String path=req.getPathInfo();

		if (LockManager.getInstance().isShutDownLock()) {
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.addHeader("ServerErrorMessage", "System is shutting down. Sync access is locked");
			LogManager.logger.getLogSync().warning("System is shutting down. Sync access is locked");
			return;
		}
		
		if (path.contains("/pushNotification")) {
			notificationPush(req,resp);
			return;
		} 
		if (path.contains("/pushTicket")) {
			ticketPush(req,resp);
			return;
		}
		if (path.contains("/pushAmq")) {
			amqPush(req,resp);
			return;
		}		
		if (path.contains("/syncException")) {
			SyncException ex=null;
			try {
				// The agent reports a failed downstream sync as an XML SyncException. Parse or
				// lookup errors are only logged.
				ex=(SyncException) XMLMapper.fromXMLStream(req.getInputStream(),SyncException.class);
				if (ex!=null) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" Failed to Handle last Downstream Sync\n"+ex.message+ " -> "+ex.trace));
					// The agent is looked up by the ID inside the report, not by the AgentId
					// header.
					Agent agent= (Agent) ServerManager.getInstance().getAgent(ex.agentId);
					// Stores the reported down-sync timestamp and refreshes the general timestamp
					// before persisting, mirroring the success path in getDownSyncResult.
					agent.updateDownSyncTimestamp(ex.downSyncTimestamp);
					agent.updateTimestamp();
					StoreManager.getInstance().persistAgent(agent);
				}
			} catch( Exception e ) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
			}
			return;
		}
		
		if (req.getDispatcherType()==DispatcherType.ERROR) {
			// On an ERROR dispatch the outcome comes from the resultcode attribute; if it is
			// absent, the reply is 500.
			Object status= req.getAttribute("resultcode");
			if (status==null)  {
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				resp.setStatus((int) status);			
				// Only for 202 is the job cleaned up: its data path, if set, is deleted and the
				// job leaves jobQueue. Any other code leaves both in place.
				if ((int) status==HttpServletResponse.SC_ACCEPTED) {
					Long jobId= (Long) req.getAttribute("de.simpleclicks.jobId");
					// The attribute is the Long job ID set at start; since IDs begin at 1, a value
					// above 0 marks a real job.
					if (jobId>0) {										
						FutureHolder job=jobQueue.get(jobId);
						if (job!=null) {
							if (job.syncData!=null && !StringUtils.isNullOrEmpty(job.syncData.dataPath)) {
								PathUtils.delete(job.syncData.dataPath, true);
							}
							jobQueue.remove(Long.valueOf(job.jobId));
						}
					}
				}
			}
			return;					
		}
		else if (req.getDispatcherType()!=DispatcherType.ASYNC) {
			if (RuntimeUtils.getInstance().useDevGUI) System.out.println(req.toString());

			if (StringUtils.isNullOrEmpty(agentId)) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// Uploads need both the AgentId and the ArchiveName header; if either is missing, the
			// reply is 400.
			if (StringUtils.isNullOrEmpty(archiveName)) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" Authentication Error on upload request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			if (path.contains("/pushSync")) LogManager.logger.getLogSync().info(new String("Agent: "+agentId+" Incoming AgentData push upload request."));
			else LogManager.logger.getLogSync().info(new String("Agent: "+agentId+" Incoming AgentData upload request."));

			try {
				if (!ServerManager.getInstance().validateAgent(agentId)) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not allowed to sync with this server!!!"));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}
				if (!ServerManager.getInstance().isAgentActive(agentId)) {
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Aborting Sync !!!"));
					resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
					return;
				}
				// The executor decides from the agent and its RemainingRetries header whether the
				// upload may start now. Zero or less means start now; a positive value means come
				// back later.
				int waitTime= SyncExecutor.getInstance().getSyncWaitTime(agentId,req.getHeader("RemainingRetries"));
				if (waitTime<=0) {
					long jobId=getNewJobId();
					// Push mode: the executor caches the body under the async context and the job
					// also goes into jobQueue. The agent polls /getUpSyncResult with the returned
					// syncJobId.
					if (path.contains("/pushSync")) {
						try {
							AsyncContext actx=null;
							if (useACTXMode) {
								actx = req.startAsync(req,resp);
								// 60*(1000*5) = 300000 ms, a five-minute timeout.
								actx.setTimeout((long) staleTimeout*(1000*pullSyncCacheMinutes));
								// Both counters are (20/5)-1 = 3 rounds.
								req.setAttribute("de.simpleclicks.staleCount", (staleTimeoutCache/pullSyncCacheMinutes)-1);
								req.setAttribute("de.simpleclicks.startStaleCount", (staleTimeoutCache/pullSyncCacheMinutes)-1);
								req.setAttribute("de.simpleclicks.jobId", jobId);
								req.setAttribute("de.simpleclicks.futureStarted",0);
								// Marks the request as a push, so an ASYNC redispatch picks the
								// five-minute timeout again.
								req.setAttribute("de.simpleclicks.pushRequest",1);
								FutureHolder job=SyncExecutor.getInstance().runSyncCacheRequest(agentId,req,resp,actx,jobId);
								// Wraps the job's future, not the holder, in the listener; the
								// holder itself goes into jobQueue below.
								req.setAttribute("de.simpleclicks.asyncFuture",new SyncAsyncListener(job.future,agentId,"caching",jobId));							
								actx.addListener((AsyncListener) req.getAttribute("de.simpleclicks.asyncFuture"));					
								// 180/1 gives 180 timed-out polls before the job may be dropped,
								// the same as for pull downloads.
								job.staleCount= staleTimeoutPull/pullSyncCycleMinutes;
								jobQueue.put(jobId,job);
								resp.addHeader("syncJobId", String.valueOf(jobId));
							}
							return;
						} catch( Exception e ) {
							ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
							resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							return;
						}
					} else {
						// Plain upload: the executor receives the archive under the async context,
						// and nothing is put into jobQueue.
						try {
							AsyncContext actx=null;
							if (useACTXMode) {
								actx = req.startAsync(req,resp);
								actx.setTimeout((long) staleTimeout*(1000*syncCycleMinutes));
								// There is no -1 here, unlike downloads: stale 60/10 = 6 and
								// start-stale 20/10 = 2.
								req.setAttribute("de.simpleclicks.staleCount", staleTimeout/syncCycleMinutes);
								req.setAttribute("de.simpleclicks.startStaleCount", startStaleTimeout/syncCycleMinutes);
								req.setAttribute("de.simpleclicks.jobId", jobId);
								req.setAttribute("de.simpleclicks.futureStarted",0);
								Future<Boolean> job=SyncExecutor.getInstance().runSyncReceiveRequest(agentId,actx,jobId);
								req.setAttribute("de.simpleclicks.asyncFuture",new SyncAsyncListener(job,agentId,"incoming",jobId));																														
								actx.addListener((AsyncListener) req.getAttribute("de.simpleclicks.asyncFuture"));					
							}
							return;
						} catch( Exception e ) {
							ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
							resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
							return;
						}
					}
				} else {
					// Defers the agent with 202 and the wait value in RetryWait; no job ID is
					// drawn in this case.
					resp.setIntHeader("RetryWait",waitTime);
					resp.setStatus(HttpServletResponse.SC_ACCEPTED);
					return;
				}
			} catch (InterruptedException e) {				
				ErrorHandler.handleException(LogManager.logger.getLogSync(),e);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}									
		} else {		
			// ASYNC redispatch of an upload. A pushRequest value of 1 selects the five-minute
			// timeout, anything else the ten-minute one, and the stored listener is re-added as in
			// doGet.
			int isPush=0;
			Object push= req.getAttribute("de.simpleclicks.pushRequest");
			if (push!=null) isPush=(int) push;
			AsyncContext actx=null;
			if (useACTXMode) {
				actx = req.startAsync(req,resp);
				if (isPush==1) actx.setTimeout((long) staleTimeout*(1000*pullSyncCacheMinutes));
				else actx.setTimeout((long) staleTimeout*(1000*syncCycleMinutes));
				actx.addListener((AsyncListener) req.getAttribute("de.simpleclicks.asyncFuture"));					
			}
		}
	}
		
	/**
	 * Compares the SyncUser and syncPwd headers, URL-decoded as UTF-8, against the configured sync
	 * login. Each comparison applies only when its configured value is non-empty, so empty
	 * configuration accepts any header. For example, with user "sync" and no password configured,
	 * SyncUser "sync" passes whatever syncPwd holds, while a missing SyncUser fails.
	 */
	private boolean checkSyncAuth(HttpServletRequest req) {
		String syncUser="";
		try {
			// Decoding throws on a null header or a malformed escape; the raw header, possibly
			// null, is then compared instead.
			syncUser= URLDecoder.decode( req.getHeader("SyncUser"), "UTF-8" );
		} catch (Exception e) {
			syncUser=req.getHeader("SyncUser");
		}
		String syncPwd="";
		try {
			syncPwd= URLDecoder.decode( req.getHeader("syncPwd"), "UTF-8" );
		} catch (Exception e) {
			syncPwd=req.getHeader("syncPwd");
		}
		String user= ConfigManager.getSyncConfig().getSyncServerLoginName();
		String pwd= ConfigManager.getSyncConfig().getSyncServerLoginPasswd();
		// String.equals makes both comparisons exact and case-sensitive.
		if (!StringUtils.isNullOrEmpty(user)) {
			if (StringUtils.isNullOrEmpty(syncUser)) { 
				return false;
			} else if (!user.equals(syncUser)) {
				return false;
			}
		}
		if (!StringUtils.isNullOrEmpty(pwd)) {
			if (StringUtils.isNullOrEmpty(syncPwd)) { 
				return false;
			} else if (!pwd.equals(syncPwd)) {
				return false;
			}
		}
		return true;
	}

	void notificationPush(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
		String agentId= req.getHeader("AgentId");
		// Temp files for parts go to java.io.tmpdir. The config is set as the container's
		// multipart attribute only for multipart bodies, so that req.getPart can parse them.
		MultipartConfigElement MULTI_PART_CONFIG= new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
		}			

		try {
			// The order here is registered agent, active flag, then credentials; if the agent
			// lookup later returns null, that is only logged.
			if (!ServerManager.getInstance().validateAgent(agentId)) {
				LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to upload mails."));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			if (!ServerManager.getInstance().isAgentActive(agentId)) {
				LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Skipping mail upload !!!"));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			LogManager.logger.getLogMail().info(new String("Agent: "+agentId+" Incoming mail upload request."));
			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogMail().warning(new String("Agent: "+agentId+" Authentication Error on mail upload request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			Agent agent= (Agent) ServerManager.getInstance().getAgent(agentId);
			if (agent==null) {
				LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to send mails."));
			}
			Part notificationPart= req.getPart("notification");
			// The notification metadata is XML in the "notification" part; if parsing yields null,
			// the reply is 400.
			Notification notification = (Notification) XMLMapper.fromXMLStream(notificationPart.getInputStream(),Notification.class);
			if (notification!=null) {
				// The try count is reset and agentId is taken from the header, so the stored copy
				// starts at zero tries and belongs to the caller.
				notification.tryCount=0;
				notification.agentId=agentId;
				// Each referenced file is written into a per-agent folder, named by
				// FileUtils.getFileName of the agent's value. The field is rewritten to that
				// server path, so later processing reads the server copy; for agent "A7" the body
				// goes under the notification path plus "/A7/".
				if (!StringUtils.isNullOrEmpty(notification.bodyFile)) {
					Part bodyPart= req.getPart("bodyFile");
					String attachementPath= ConfigManager.getSystemConfig().getNotificationPath()+"/"+agentId;
					PathUtils.createDirectory(attachementPath);
					attachementPath+="/"+FileUtils.getFileName(notification.bodyFile);
					notification.bodyFile=attachementPath;
					FileUtils.rewrite(bodyPart.getInputStream(),notification.bodyFile);
				}
				if (!StringUtils.isNullOrEmpty(notification.attachment1)) {
					// The part names are "attachement1" to "attachement3", spelled differently
					// from the attachment fields; the agent must send parts under exactly these
					// names.
					Part attachementPart= req.getPart("attachement1");
					String attachementPath= ConfigManager.getSystemConfig().getAttachmentPath()+"/"+agentId;
					PathUtils.createDirectory(attachementPath);
					attachementPath+="/"+FileUtils.getFileName(notification.attachment1);
					notification.attachment1=attachementPath;
					FileUtils.rewrite(attachementPart.getInputStream(),notification.attachment1);
				}
				if (!StringUtils.isNullOrEmpty(notification.attachment2)) {
					Part attachementPart= req.getPart("attachement2");
					String attachementPath= ConfigManager.getSystemConfig().getAttachmentPath()+"/"+agentId;
					PathUtils.createDirectory(attachementPath);
					attachementPath+="/"+FileUtils.getFileName(notification.attachment2);
					notification.attachment2=attachementPath;
					FileUtils.rewrite(attachementPart.getInputStream(),notification.attachment2);
				}
				if (!StringUtils.isNullOrEmpty(notification.attachment3)) {
					Part attachementPart= req.getPart("attachement3");
					String attachementPath= ConfigManager.getSystemConfig().getAttachmentPath()+"/"+agentId;
					PathUtils.createDirectory(attachementPath);
					attachementPath+="/"+FileUtils.getFileName(notification.attachment3);
					notification.attachment3=attachementPath;
					FileUtils.rewrite(attachementPart.getInputStream(),notification.attachment3);
				}
				// Persisted before being queued, and 200 is set only after both steps succeed.
				QueueManager.getInstance().saveNotification(notification);
				QueueManager.getInstance().queueAdd(notification);
				resp.setStatus(HttpServletResponse.SC_OK);
			} else resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
			resp.setHeader("ServerErrorMessage",e.toString());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	void ticketPush(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
		String agentId= req.getHeader("AgentId");
		MultipartConfigElement MULTI_PART_CONFIG= new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
		}			

		try {
			if (!ServerManager.getInstance().validateAgent(agentId)) {
				LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to sync tickets."));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			if (!ServerManager.getInstance().isAgentActive(agentId)) {
				LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Skipping tickets upload !!!"));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			LogManager.logger.getLogMail().info(new String("Agent: "+agentId+" Incoming ticket sync request."));
			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogMail().warning(new String("Agent: "+agentId+" Authentication Error on tickets upload request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			Agent agent= (Agent) ServerManager.getInstance().getAgent(agentId);
			if (agent==null) {
				LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to sync tickets."));
			}
			Part dataPart= req.getPart("ticketData");
			IntValue res;
			ServerSyncHandler syncHandler;
			// The ticket data is XML in the "ticketData" part; if parsing yields null, the reply
			// is 400.
			TicketSyncData data = (TicketSyncData) XMLMapper.fromXMLStream(dataPart.getInputStream(),TicketSyncData.class);
			if (data!=null) {
				// The ticket file goes into the agent's own configured ticket path, under the name
				// FileUtils.getFileName returns.
				if (!StringUtils.isNullOrEmpty(data.ticket.ticketFile)) {
					Part bodyPart= req.getPart("ticketFile");
					String attachementPath= agent.getAgentHandler().getConfigHandler().getSystemConfig().getTicketPath();
					PathUtils.createDirectory(attachementPath);
					attachementPath+="/"+FileUtils.getFileName(data.ticket.ticketFile);
					FileUtils.rewrite(bodyPart.getInputStream(),attachementPath);
				}
				syncHandler= ServerSyncHandler.getNewInstance(agentId);					
				// A result value of 0 means success (200); any other value gives 500 with
				// displayValue in ServerErrorMessage.
				res= syncHandler.syncTicket(data);
				if (res.value==0) resp.setStatus(HttpServletResponse.SC_OK);
				else {
					resp.addHeader("ServerErrorMessage", res.displayValue);
					LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" Failed to handle ticket data !!!"));
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				syncHandler=null;								
			} else resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
			resp.setHeader("ServerErrorMessage",e.toString());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	void amqPush(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
		String agentId= req.getHeader("AgentId");
		// Holds the fully qualified class name used for deserializing; an unknown name makes
		// Class.forName throw, which gives 500.
		String widgetDataClass= req.getHeader("widgetClass");

		MultipartConfigElement MULTI_PART_CONFIG= new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
			req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
		}			

		try {
			if (!ServerManager.getInstance().validateAgent(agentId)) {
				LogManager.logger.getLogMail().severe(new String("Agent: "+agentId+" Agent not allowed to sync amq messages."));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			if (!ServerManager.getInstance().isAgentActive(agentId)) {
				LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" is not flagged as active. Skipping amq messages upload !!!"));
				resp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}
			// If service 1 is not enabled for the agent, the data is skipped and the reply is
			// still 200.
			if (!ServerManager.getInstance().isServiceEnabled(agentId,1)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" is not allowed to use the Widgetdata Service"));
				resp.setStatus(HttpServletResponse.SC_OK);
				return;				
			}

			LogManager.logger.getLogSync().info(new String("Agent: "+agentId+" Incoming amq message sync request."));
			if (!checkSyncAuth(req)) {
				LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" Authentication Error on amq message upload request."));
				resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			Agent agent= (Agent) ServerManager.getInstance().getAgent(agentId);
			if (agent==null) {
				LogManager.logger.getLogSync().severe(new String("Agent: "+agentId+" Agent not allowed to sync amq message requests."));
			}
			Part dataPart= req.getPart("widgetData");
			AmqWidgetData widgetData=null;
			
			Class messageType= Class.forName(widgetDataClass);
			widgetData= (AmqWidgetData) XMLMapper.fromXMLStream(dataPart.getInputStream(),messageType);
			
			if (widgetData==null) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// The configured server ID is stamped onto the data before anything is stored or
			// forwarded.
			widgetData.serverId= ConfigManager.getServerConfig().getServerId();
			NetworkDevice device=null;									
			// Work is chosen by the simple class name; any other type is parsed and stamped but
			// not stored or forwarded.
			switch (messageType.getSimpleName()) {
			default:
				break;
			case "AmqServiceWidgetData":
				AmqServiceWidgetData wd= (AmqServiceWidgetData) widgetData;
				// A device ID unknown to the agent's device handler gives 410 Gone with the
				// message in ServerErrorMessage.
				device= agent.getAgentHandler().getDeviceHandler().getDeviceById(wd.deviceId);
				if (device==null) {
					LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" unknown deviceId: "+wd.deviceId+" in amq message sync request."));
					resp.setHeader("ServerErrorMessage",new String("Agent: "+agentId+" unknown deviceId: "+wd.deviceId+" in amq message sync request."));
					resp.setStatus(HttpServletResponse.SC_GONE);
					return;
				}
				// Copies the three service fields, refreshes the device timestamp, persists
				// through the agent's store handler, then forwards the widget data to
				// ExtensionManager.
				device.serviceInfo=wd.serviceStatusMessageLong;
				device.serviceInfoShort=wd.serviceStatusMessageShort;
				device.serviceInfoStatus=wd.serviceStatusValue;
				device.updateTimestamp();
				agent.getAgentHandler().getStoreHandler().persistDevice(device);
				ExtensionManager.getInstance().sendAgentWidgetData(wd);
				break;
			case "AmqSupplyWidgetData":
				AmqSupplyWidgetData wd2= (AmqSupplyWidgetData) widgetData;
				device= agent.getAgentHandler().getDeviceHandler().getDeviceById(wd2.deviceId);
				if (device==null) {
					LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" unknown deviceId: "+wd2.deviceId+" in amq message sync request."));
					resp.setHeader("ServerErrorMessage",new String("Agent: "+agentId+" unknown deviceId: "+wd2.deviceId+" in amq message sync request."));
					resp.setStatus(HttpServletResponse.SC_GONE);
					return;
				}
				// The toner is looked up by tonerId in the device's print-device toner list; a
				// missing one also gives 410.
				Toner toner= device.printDevice.toners.getById(wd2.tonerId);
				if (toner==null) {
					LogManager.logger.getLogSync().warning(new String("Agent: "+agentId+" unknown tonerId: "+wd2.tonerId+" for device: "+wd2.deviceId+" in amq message sync request."));
					resp.setHeader("ServerErrorMessage",new String("Agent: "+agentId+" unknown tonerId: "+wd2.tonerId+" for device: "+wd2.deviceId+" in amq message sync request."));
					resp.setStatus(HttpServletResponse.SC_GONE);
					return;					
				}
				// Copies the three toner status fields, refreshes the toner timestamp, persists it
				// with its device, then forwards the widget data.
				toner.statusMessageLong= wd2.tonerStatusMessageLong;
				toner.statusMessageShort= wd2.tonerStatusMessageShort;
				toner.statusMessageValue= wd2.tonerStatusValue;
				toner.updateTimestamp();
				agent.getAgentHandler().getStoreHandler().persistToner(device,toner);
				ExtensionManager.getInstance().sendAgentWidgetData(wd2);
				break;
			}
		} catch (Exception e) {
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
			resp.setHeader("ServerErrorMessage",e.toString());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	void getDBRescuePackage(String agentId,HttpServletRequest req,HttpServletResponse resp) throws Exception {
		// Each call gets a new temp directory under the configured temp path, prefixed
		// "dataExport", so parallel exports do not collide.
		String sessionTemp=Files.createTempDirectory(Paths.get(ConfigManager.getSystemConfig().getTempPath()), "dataExport").toAbsolutePath().toString();
		// The returned archive value is joined onto sessionTemp below to build the file to read.
		String archive= ServerManager.getInstance().exportAgent(agentId,sessionTemp,false,true,LogManager.logger.getLogSync());
		resp.setHeader("ArchiveName",FileUtils.getFileName(archive));
		InputStream stream= new FileInputStream(sessionTemp+"/"+archive);
		FileUtils.rewrite(stream,resp.getOutputStream());
		stream.close();
		// The output is flushed and closed here, so the caller must not write anything afterwards;
		// doGet returns right after this call.
		resp.getOutputStream().flush();
		resp.getOutputStream().close();
		FileUtils.delete(archive);
		LogManager.logger.getLogSync().info(new String("Agent: "+req.getHeader("AgentId")+" Agent Rescuedata successfully send."));
	}
}
