/*
 * Runs agent sync work on three fixed-size thread pools: an incoming pool that processes received
 * agent data, an outgoing pool that builds and sends sync data, and a cache pool that first
 * streams an upload to disk and then passes it to the incoming pool. Every run method except the
 * mail one checks a shared executor lock, so new submissions wait while updateMaxThreads shuts the
 * pools down and rebuilds them. FutureHolder objects link a job id to its request, response,
 * future and state flags. A scheduled GC task removes finished, expired holders from the static
 * jobQueue and expired agent entries from delayedQueue. getSyncWaitTime fills delayedQueue to tell
 * agents how many minutes to back off under load.
 */
package components.server.sync;

import components.agent.sync.AgentSyncData;
import components.agent.sync.MarkMailSync;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.thread.CustomThreadFactoryBuilder;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.StringUtils;
import components.common.mail.store.MailStore;
import components.common.net.ThrottledInputStream;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.StoreManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Message;
import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Process-wide singleton; every job class is an inner class, so jobs reach the pools, delayedQueue
 * and threadPriority through the outer instance.
 */
public class SyncExecutor {

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static SyncExecutor instance = null;
	/**
	 * Pool for receiving jobs; replaced by updateMaxThreads, so callers must read the field again
	 * rather than keep a reference.
	 */
	private ExecutorService syncExecutorIn = null;
	private ExecutorService syncExecutorOut = null;
	private ExecutorService syncExecutorCache = null;
	/**
	 * Maps agent id to the time at which that agent's delay entry expires; its size raises the
	 * wait computed for later agents.
	 */
	private Map<String, Calendar> delayedQueue = new ConcurrentHashMap<>();

	/**
	 * Priority 1 is Thread.MIN_PRIORITY; each job sets it on its pool thread when it starts.
	 */
	private int threadPriority = 1;

	/**
	 * Divisor that lets each delayed agent add less wait than each queued task in getSyncWaitTime.
	 */
	private int queueWaitFactor = 3;
	/**
	 * Shared by job id between this class and its callers; the GC task and the push-receive path
	 * read it here.
	 */
	public static final Map<Long, FutureHolder> jobQueue = new ConcurrentHashMap<>();

	/**
	 * Single-thread scheduler that runs cleanTask.
	 */
	private ScheduledThreadPoolExecutor cleanTimer = null;
	/**
	 * Gives the GC thread a fixed name so it can be picked out in thread dumps.
	 */
	class SchedulerThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Server SyncJob GC");
		}
	}

	/**
	 * Held for the whole pool rebuild; run methods use it only to wait until a rebuild ends.
	 */
	private final ReentrantLock executorLock = new ReentrantLock();

	/**
	 * Always returns the same final lock, so synchronizing this getter does not change which lock
	 * callers see.
	 */
	private synchronized ReentrantLock getExecutorLock() {
		return executorLock;
	}

	/**
	 * Builds the pools and the GC schedule on the first call; later calls return the same
	 * instance.
	 */
	public static SyncExecutor getInstance() {
		if (instance == null) {
			instance = new SyncExecutor();

		}
		return instance;
	}

	/**
	 * Rebuilds all three pools with the current configured thread count, and lets queued and
	 * running jobs finish first. Each awaitTermination waits up to 20 minutes, so a rebuild can
	 * block for up to an hour. New pools are created even when the old ones have not terminated.
	 */
	public void updateMaxThreads() {
		try {
			LogManager.logger.getLog().info(
					new String("Changing SyncExecutor concurrent Syncthreads to "
							+ ConfigManager.getSyncConfig().getMaxSyncThreads() + " Threads."));
			// While this lock is held, run methods that see isLocked block on lock() until the
			// rebuild finishes.
			getExecutorLock().lock();
			// shutdown rejects new submissions but lets already queued and running tasks complete.
			syncExecutorIn.shutdown();
			syncExecutorOut.shutdown();
			syncExecutorCache.shutdown();

			try {
				// An interrupt only ends that wait early; the catch swallows it and the rebuild
				// goes on.
				syncExecutorOut.awaitTermination(20, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
			}
			try {
				syncExecutorCache.awaitTermination(20, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
			}
			try {
				syncExecutorIn.awaitTermination(20, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
			}

			// Only logs the result; it does not change whether the pools are replaced.
			if (!syncExecutorOut.isTerminated() || !syncExecutorCache.isTerminated() || !syncExecutorIn.isTerminated()) {
				LogManager.logger.getLog().warning(new String("Failed to stop all current Sync jobs."));
			} else {
				LogManager.logger.getLog().info(new String("Successfully stopped all current Sync jobs."));
			}

			// The configuration is read again here, so a changed maximum thread count takes
			// effect.
			syncExecutorIn = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
					new CustomThreadFactoryBuilder("SyncExecutorIn").build());
			syncExecutorOut = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
					new CustomThreadFactoryBuilder("SyncExecutorOut").build());

			syncExecutorCache = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
					new CustomThreadFactoryBuilder("SyncCacheExecutor").build());
			LogManager.logger.getLog().info(new String("SyncExecutor newly Initialized with "
					+ ConfigManager.getSyncConfig().getMaxSyncThreads() + " concurrent Syncthreads."));
		} finally {
			// Releases the lock so submitters blocked in the run methods go on and use the new
			// pools.
			getExecutorLock().unlock();
		}
	}

	/**
	 * Private so that the only instance is created through getInstance.
	 */
	private SyncExecutor() {
		syncExecutorIn = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
				new CustomThreadFactoryBuilder("SyncExecutorIn").build());
		syncExecutorOut = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
				new CustomThreadFactoryBuilder("SyncExecutorOut").build());

		syncExecutorCache = Executors.newFixedThreadPool(ConfigManager.getSyncConfig().getMaxSyncThreads(),
				new CustomThreadFactoryBuilder("SyncCacheExecutor").build());
		LogManager.logger.getLog()
				.info(new String("SyncExecutor Initialized with " + ConfigManager.getSyncConfig().getMaxSyncThreads()
						+ " concurrent Syncthreads."));
		// The first GC run starts 600000 ms (10 minutes) after construction and then repeats every
		// 60000 ms (1 minute).
		cleanTimer = new ScheduledThreadPoolExecutor(1);
		// With this policy false, the periodic GC stops as soon as cleanTimer is shut down.
		cleanTimer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		cleanTimer.setThreadFactory(new SchedulerThreadFactory());
		cleanTimer.scheduleAtFixedRate(new cleanTask(), 600000, 60000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the GC scheduler when the singleton is collected; any error there is ignored.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			cleanTimer.shutdownNow();
			cleanTimer.purge();
		} catch (Exception e) {
		}
	}

	/**
	 * Although it extends TimerTask, the scheduled executor runs it only as a Runnable.
	 */
	private class cleanTask extends TimerTask {

		/**
		 * Per-task lock; tryLock makes any overlapping run return at once instead of waiting.
		 */
		private final ReentrantLock lock = new ReentrantLock();

		private synchronized ReentrantLock getTaskLock() {
			return lock;
		}

		@Override
		public void run() {
			try {
				if (!getTaskLock().tryLock())
					return;

				// Iterates over a snapshot array so entries can be removed from jobQueue during
				// the loop; toArray still copies every entry if the map size changed after
				// keySet().size() was read.
				for (FutureHolder job : jobQueue.values().toArray(new FutureHolder[jobQueue.keySet().size()])) {
					try {
						// Only finished holders whose two-hour validity has passed are invalid;
						// unfinished jobs are kept however old they are.
						if (!job.isJobValid()) {
							jobQueue.remove(job.jobId);
							LogManager.logger.getLogPerformance()
									.finest(new String("Runned Server SyncJob GC for jobId: " + job.jobId));
						}
					} catch (Exception e) {
						// no exception log here
					}

				}
				LogManager.logger.getLogSync()
						.finest(new String("Remaining  SyncJobs in Queue: " + jobQueue.size()));

				// ConcurrentHashMap iterators are weakly consistent, so removing entries inside
				// this loop does not throw.
				for (Map.Entry<String, Calendar> entry : delayedQueue.entrySet()) {
					try {
						// only expired delays are removed
						if (!entry.getValue().after(Calendar.getInstance())) {
							try {
								delayedQueue.remove(entry.getKey());
								LogManager.logger.getLogSync().finest(
										new String("Runned Server delayed sync GC for agentId: " + entry.getKey()));
							} catch (Exception e) {
								ErrorHandler.handleException(e);
							}

						}
					} catch (Exception e) {
						// no exception log here
					}

				}
				LogManager.logger.getLogSync()
						.finest(new String("Remaining  delayed syncs in Queue: " + delayedQueue.size()));
			} catch (Exception e) {
				ErrorHandler.handleException(e);
			} finally {
				// The check is needed because a failed tryLock returns through this finally
				// without holding the lock, and unlock would then throw.
				if (getTaskLock().isHeldByCurrentThread()) {
					getTaskLock().unlock();
				}
			}

		}
	}

	/**
	 * Returns the minutes an agent should wait before syncing again, and records or clears its
	 * delay entry. A remainingRetries value that is null or not a number leaves retries at -1,
	 * which never delays.
	 */
	public int getSyncWaitTime(String agentId, String remainingRetries) {
		int retries = -1;
		try {
			retries = Integer.parseInt(remainingRetries);
		} catch (Exception e) {
		}

		// threadpools should always be ThreadPoolExecutor, therefore typecast is
		// always possible
		ThreadPoolExecutor pool1 = (ThreadPoolExecutor) syncExecutorIn;
		// Only the incoming and cache queues count toward load; the outgoing pool is ignored.
		ThreadPoolExecutor pool2 = (ThreadPoolExecutor) syncExecutorCache;

		// Example: max waiting threads 10, queues 25, delayedQueue 35, factor 3: integer division
		// gives 25/10 = 2 and 35/30 = 1, so the wait is 3 minutes.
		int waitTime = 0;
		// Counts only tasks still waiting in the queues, not tasks already running.
		int queueSize = pool1.getQueue().size() + pool2.getQueue().size();
		// delay only when retries remain and the waiting queues are full
		if (retries > 0 && queueSize >= ConfigManager.getSyncConfig().getMaxSyncWaitingThreads()) {
			// one wait minute for every full queue
			waitTime = (int) Math.floor(queueSize / ConfigManager.getSyncConfig().getMaxSyncWaitingThreads())
					// plus delayedQueue size / (max waiting threads * factor) minutes
					+ (int) Math.floor(delayedQueue.size()
							/ (ConfigManager.getSyncConfig().getMaxSyncWaitingThreads() * queueWaitFactor));
		}
		// if wait time necessary, the agent is put into the delayed queue, otherwise removed
		if (waitTime > 0) {
			LogManager.logger.getLogSync()
					.info(new String("Agent: " + agentId + " Sync delayed due server load by " + waitTime + " minutes. ("
							+ pool1.getQueue().size() + "/" + pool2.getQueue().size() + "/"
							+ delayedQueue.size() + ")"));
			// The entry expires 5 minutes after the advertised wait, so in the example above it
			// stays for 8 minutes and keeps adding to other agents' delays.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, waitTime + 5); // +5 Minute "grace period"
			delayedQueue.put(agentId, c);
		} else if (delayedQueue.containsKey(agentId)) {
			// An agent that no longer needs to wait gives up its slot at once instead of waiting
			// for the GC.
			delayedQueue.remove(agentId);
		}
		LogManager.logger.getLogPerformance()
				.finest(new String("Remaining  delayed syncs in Queue: " + delayedQueue.size()));
		// 0 means the agent may sync now.
		return waitTime;
	}


	/**
	 * Logs queued/active/max/completed counts of the incoming pool. Job ids of 0 or less are not
	 * logged, so the mail path, which passes 0, writes nothing.
	 */
	public void logIncoming(String agentId, long jobId) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorIn;
		if (jobId > 0)
			LogManager.logger.getLogSync()
					.info("Agent: " + agentId + " JobId:" + jobId + " Added request to incoming handling queue ("
							+ pool.getQueue().size() + "/" + pool.getActiveCount() + "/" + pool.getMaximumPoolSize() + "/"
							+ pool.getCompletedTaskCount() + ")");
	}

	/**
	 * Same as logIncoming for the outgoing pool; runSync passes 0 and is therefore not logged.
	 */
	public void logOutgoing(String agentId, long jobId) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorOut;
		if (jobId > 0)
			LogManager.logger.getLogSync()
					.info("Agent: " + agentId + " JobId:" + jobId + " Added request to outgoing handling queue ("
							+ pool.getQueue().size() + "/" + pool.getActiveCount() + "/" + pool.getMaximumPoolSize() + "/"
							+ pool.getCompletedTaskCount() + ")");
	}

	/**
	 * Same as logIncoming for the cache pool.
	 */
	public void logCaching(String agentId, long jobId) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorCache;
		if (jobId > 0)
			LogManager.logger.getLogSync()
					.info("Agent: " + agentId + " JobId:" + jobId + " Added request to cache handling queue ("
							+ pool.getQueue().size() + "/" + pool.getActiveCount() + "/" + pool.getMaximumPoolSize() + "/"
							+ pool.getCompletedTaskCount() + ")");
	}

	// expected job during execution
	public Future<Boolean> runSyncReceiveRequest(String agentId, AsyncContext actx, long jobId) throws Exception {
		// If a rebuild holds the lock, lock() blocks until updateMaxThreads finishes and is
		// released at once, so the submit below goes to the new pool.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// The job completes actx itself, so the caller must not complete it.
		Future<Boolean> future = syncExecutorIn.submit(new syncRunnerReceiveRequest(actx, jobId, agentId));
		logIncoming(agentId, jobId);
		return future;
	}

	// async cache job until request was finished
    public FutureHolder runSyncCacheRequest(String agentId, HttpServletRequest req, HttpServletResponse resp,
			AsyncContext actx, long jobId) throws Exception {
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// first cache data
		AgentSyncData syncData = ServerSyncHandler.preCacheDataArchive(req, false);
		// The holder starts with no future; the real one is set under holder.lock below.
		FutureHolder holder = new FutureHolder(jobId, resp, req, null);
		// lock so the cache job only reads the future after it has been assigned
		holder.lock.lock();
		holder.resp = resp;
		holder.req = req;
		// The cache job's call() first locks holder.lock, so it blocks until the unlock below and
		// then sees this future as holder.future.
		holder.future = syncExecutorCache.submit(new syncRunnerCacheRequest(actx, req, resp, jobId, syncData, holder));
		// Until this unlock, the submitted cache job cannot start its work.
		holder.lock.unlock();
		logCaching(agentId, jobId);
		// After a successful cache, the job replaces holder.future with the follow-up receive job.
		return holder;
	}

	// blocking until chache job is finished
    public FutureHolder runSyncCacheRequest(String agentId, HttpServletRequest req, HttpServletResponse resp, long jobId)
			throws Exception {
		// Same rebuild wait as in the other run methods.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// Passes false here, while the receive path for already cached data passes true.
		AgentSyncData syncData = ServerSyncHandler.preCacheDataArchive(req, false);

		FutureHolder holder = new FutureHolder(jobId, resp, req, null);
		holder.lock.lock();
		holder.resp = resp;
		holder.req = req;
		// No AsyncContext is passed, so the job leaves the request to this caller and does not
		// complete it asynchronously.
		holder.future = syncExecutorCache.submit(new syncRunnerCacheRequest(req, resp, jobId, syncData, holder));
		holder.lock.unlock();
		logCaching(agentId, jobId);

		// blocking until complete response is received, but at most 10 minutes
		if (!holder.future.isCancelled()) {
			// holder.future is read after the unlock, so if the cache job has already swapped in
			// its receive job, this waits on that job instead. A timeout throws TimeoutException,
			// and a failed job surfaces as ExecutionException.
			holder.future.get(10, TimeUnit.MINUTES);
		}
		return holder;
	}

	// submits the receiving job for already cached data
    public FutureHolder runSyncReceiveRequest(String agentId, HttpServletRequest req, HttpServletResponse resp,
			long jobId) throws Exception {
		// Same rebuild wait as in the other run methods.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// Passes true, unlike the cache paths, which pass false.
		AgentSyncData syncData = ServerSyncHandler.preCacheDataArchive(req, true);
		Future<Boolean> future = syncExecutorIn.submit(new syncRunnerReceiveRequest(req, resp, jobId, syncData));

		// The future is known before the holder is built, so this path needs no holder lock.
		FutureHolder holder = new FutureHolder(jobId, resp, req, future);

		// Marks that the data was already on disk when the job was submitted.
		holder.cached = true;
		logIncoming(agentId, jobId);
		return holder;
	}

	// expected job during mailsync
	public Future<Boolean> runSyncReceiveMail(MailStore incomingStore, List<Message> foundMessages, String agentId,
			boolean calledByGUI, List<MarkMailSync> markList) throws Exception {

		// Goes straight to the incoming pool without the rebuild wait that the other run methods
		// do.
		Future<Boolean> future = syncExecutorIn.submit(
				new syncRunnerReceiveMail(incomingStore, foundMessages, agentId, calledByGUI, markList));
		logIncoming(agentId, 0);
		return future;
	}

	// runs a sync through the given handler
	public Future<Boolean> runSync(ServerSyncHandler syncHandler, boolean force, String agentId) throws Exception {
		// Same rebuild wait as in the other run methods.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// Outgoing syncs run on their own pool, so they do not compete with receiving jobs for
		// threads.
		Future<Boolean> future = syncExecutorOut.submit(new syncRunner(syncHandler, force));

		logOutgoing(agentId, 0);

		return future;

	}

	// expected job during incoming request
	public Future<Boolean> runSyncRequest(Agent agent, ServerSyncHandler syncHandler, AsyncContext actx, long jobId)
			throws Exception {
		// Same rebuild wait as in the other run methods.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}

		// The job completes actx and streams the archive into its response.
		Future<Boolean> future = syncExecutorOut.submit(new syncRunnerRequest(agent, syncHandler, actx, jobId));
		logOutgoing(agent.agentId, jobId);
		return future;

	}

	// internal job, tracked by the returned holder
	public FutureHolder runSyncRequest(Agent agent, ServerSyncHandler syncHandler, long jobId) throws Exception {
		// Same rebuild wait as in the other run methods.
		if (getExecutorLock().isLocked()) {
			try {
				getExecutorLock().lock();
			} finally {
				getExecutorLock().unlock();
			}
		}
		// No request or response is attached; the job reports through the holder instead.
		FutureHolder holder = new FutureHolder(jobId, null, null, null);

		// The job can start before this assignment; it writes only futureStarted, finished and
		// syncData on the holder.
		holder.future = syncExecutorOut.submit(new syncRunnerRequest(agent, syncHandler, holder, jobId));
		logOutgoing(agent.agentId, jobId);
		return holder;
	}

	/**
	 * Shared state between the submitting thread, the pool job and the GC; its fields are public
	 * and written by several threads.
	 */
	public class FutureHolder {
		public FutureHolder(long jobId, HttpServletResponse resp, HttpServletRequest req, Future<Boolean> future) {
			super();
			this.resp = resp;
			this.req = req;
			this.future = future;
			this.jobId = jobId;

			// Validity is counted from creation, not from completion.
			jobValidUntil = Calendar.getInstance();
			jobValidUntil.add(Calendar.HOUR, 2);

		}

		public int staleCount = 0;
		public int staleDisplayCount = 0;
		/**
		 * The outgoing job sets this to 2 when it starts, mirroring the request attribute used
		 * when an AsyncContext exists.
		 */
		public int futureStarted = 0;
		public HttpServletResponse resp;
		public HttpServletRequest req;
		public AgentSyncData syncData;
		/**
		 * Set when the uploaded data is on disk and handed over for receiving.
		 */
		public boolean cached = false;
		/**
		 * Set by the receive and outgoing jobs; until then the GC keeps the holder.
		 */
		public boolean finished = false;
		public long jobId;

		public Calendar jobValidUntil;
		public Future<Boolean> future;

		/**
		 * Orders the assignment of future against the cache job reading it.
		 */
		public ReentrantLock lock = new ReentrantLock();

		/**
		 * Example: a holder created at time t and finished at t+30 min stays valid until t+2 h and
		 * is removed by the first GC run after that.
		 */
		public boolean isJobValid() {
			if (!finished)
				return true;
			return jobValidUntil.after(Calendar.getInstance());
		}

	}

	/**
	 * A FutureTask that carries a started flag for subclasses to set.
	 */
	public abstract class FutureTaskWrapper<T> extends FutureTask<T> {

		public boolean started = false;

		public FutureTaskWrapper(Callable<T> c) {
			super(c);
		}


	}

	// queue job handling used during incoming request handling
	private class syncRunnerReceiveRequest implements Callable<Boolean> {

		/**
		 * Used only for logging and the jobQueue lookup.
		 */
		public long jobId = 0;
		final AsyncContext actx;
		HttpServletRequest req;
		HttpServletResponse resp;
		AgentSyncData syncData;
		String agentId = "";

		/**
		 * Request and response are taken from actx when the job runs, not when it is created.
		 */
		public syncRunnerReceiveRequest(AsyncContext actx, long jobId, String agentId) throws Exception {
			this.actx = actx;
			this.jobId = jobId;
			this.agentId = agentId;
		}

		/**
		 * syncData must not be null, because its agentId is read here.
		 */
		public syncRunnerReceiveRequest(HttpServletRequest req, HttpServletResponse resp, long jobId,
				AgentSyncData syncData) throws Exception {
			this.actx = null;
			this.req = req;
			this.resp = resp;
			this.jobId = jobId;
			this.syncData = syncData;
			this.agentId = syncData.agentId;
		}

		@Override
		public Boolean call() throws Exception {
			// A non-null actx selects the async-request path; otherwise the push path runs with
			// the request, response and cached data.
			if (actx != null) {
				try {
					// Attribute value 1 marks that the receive job has started; the outgoing job
					// uses 2.
					actx.getRequest().setAttribute("de.simpleclicks.futureStarted", 1);
					Thread.currentThread().setPriority(threadPriority);
					ServerSyncHandler.receiveFromRequest((HttpServletRequest) actx.getRequest(),
							(HttpServletResponse) actx.getResponse(), jobId);
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					// Wrapping in LoggedException makes the future fail while marking the error as
					// already logged.
					throw new LoggedException(e);
				} finally {

					// completing the async request on a separate thread
					Thread thread = new Thread("AsyncComplete") {
						@Override
						public void run() {
							try {
								// The request is completed whether the receive succeeded or
								// failed, because this thread is started from finally.
								actx.complete();
								ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorIn;
								LogManager.logger.getLogSync()
										.info("Agent: " + agentId + " JobId:" + jobId
												+ " Removed request from incoming handling queue ("
												+ pool.getQueue().size() + "/" + pool.getActiveCount() + "/"
												+ pool.getMaximumPoolSize() + "/" + pool.getCompletedTaskCount() + ")");
							} catch (Exception e) {
								ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
							}
						}
					};
					thread.start();
				}
			} else {
				try {
					// Push path: the data was already cached, so only processing remains.
					req.setAttribute("de.simpleclicks.futureStarted", 1);
					Thread.currentThread().setPriority(threadPriority);
					ServerSyncHandler.receiveFromPushRequest(syncData, req, resp, jobId);
					// Marks the tracked holder finished so the GC can drop it once its two hours
					// pass.
					FutureHolder job = jobQueue.get(jobId);
					if (job != null)
						job.finished = true;

					// Active count minus one leaves out this still running task.
					ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorIn;
					LogManager.logger.getLogSync()
							.info("Agent: " + syncData.agentId + " JobId:" + jobId
									+ " Removed request from incoming handling queue (" + pool.getQueue().size() + "/"
									+ (pool.getActiveCount() - 1) + "/" + pool.getMaximumPoolSize() + "/"
									+ pool.getCompletedTaskCount() + ")");
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
					throw new LoggedException(e);
				}

			}
			return true;
		}

	}

	// queue job handling used during incoming request handling
	private class syncRunnerCacheRequest implements Callable<Boolean> {
		public long jobId = 0;
		final AsyncContext actx;
		AgentSyncData syncData;
		FutureHolder holder;
		HttpServletRequest req;
		HttpServletResponse resp;

		public syncRunnerCacheRequest(AsyncContext actx, HttpServletRequest req, HttpServletResponse resp, long jobId,
				AgentSyncData syncData, FutureHolder holder) throws Exception {
			this.jobId = jobId;
			this.syncData = syncData;
			this.holder = holder;
			this.actx = actx;
			this.req = req;
			this.resp = resp;
		}

		public syncRunnerCacheRequest(HttpServletRequest req, HttpServletResponse resp, long jobId,
				AgentSyncData syncData, FutureHolder holder) throws Exception {
			this.jobId = jobId;
			this.syncData = syncData;
			this.holder = holder;
			this.actx = null;
			this.req = req;
			this.resp = resp;
		}

		@Override
		public Boolean call() throws Exception {
			// receives the incoming agentdata stream into the cached data archive
			holder.lock.lock();
			// Captured while holder.lock is held, so this is the cache job's own future; later
			// cancellation checks use it because holder.future is replaced below.
			Future<Boolean> firstFuture = holder.future;
			try {
				Thread.currentThread().setPriority(threadPriority);
				req.setAttribute("de.simpleclicks.futureStarted", 1);
				String speedLimit = "";
				long bytesreceived = 0;
				// Used only for logging; -1 when the length is unknown.
				long contentLength = req.getContentLengthLong();
				// Only logged; the read below runs either way.
				if (req.getInputStream().isReady()) {
					LogManager.logger.getLogSync()
							.info("Agent: " + syncData.agentId + " JobId:" + jobId + " Input stream is ready for receive");
				}
				LogManager.logger.getLogSync()
						.info("Agent: " + syncData.agentId + " JobId:" + jobId
								+ " Start receiving incoming agentdata stream of: " + contentLength / 1024 + "Kb");
				// An absent or unparseable SpeedLimit header leaves speed at 0, which means no
				// throttling.
				speedLimit = req.getHeader("SpeedLimit");
				int speed = 0;
				if (!StringUtils.isNullOrEmpty(speedLimit)) {
					try {
						speed = Integer.parseInt(speedLimit);
					} catch (Exception e) {
					}
				}
				if (!firstFuture.isCancelled()) {
					if (speed == 0) {
						bytesreceived = FileUtils.rewriteSleep(req.getInputStream(),
								syncData.dataPath + "/" + syncData.dataArchive, 50, LogManager.logger.getLogSync(),
								syncData.agentId, jobId);
					} else {
						// The header value is multiplied by 1024, so SpeedLimit 256 passes 262144
						// to the throttled stream.
						ThrottledInputStream in = new ThrottledInputStream(req.getInputStream(), speed * 1024);
						bytesreceived = FileUtils.rewriteSleep(in, syncData.dataPath + "/" + syncData.dataArchive, 0,
								LogManager.logger.getLogSync(), syncData.agentId, jobId);
						in.close();
					}
				}
				// bytesreceived/1024 uses integer division, so the logged Kb count is rounded
				// down.
				LogManager.logger.getLogSync()
						.info("Agent: " + syncData.agentId + " JobId:" + jobId
								+ " Finished receiving incoming agentdata stream. Received: " + bytesreceived / 1024
								+ "Kb");

				// hand the cached data over to the receiving job unless this job was cancelled
				if (!firstFuture.isCancelled()) {
					// Each step below checks cancellation again, so a cancel during the upload
					// stops the handover.
					holder.cached = true;
				}
				// From here on the holder tracks the receive job instead of this cache job.
				if (!firstFuture.isCancelled())
					holder.future = syncExecutorIn
							.submit(new syncRunnerReceiveRequest(req, resp, jobId, syncData));
				// 206 tells the agent the upload was accepted and processing continues.
				if (!firstFuture.isCancelled())
					resp.setStatus(206);

				// With an AsyncContext, the completion thread writes this log line instead.
				if (actx == null) {
					ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorCache;
					LogManager.logger.getLogSync()
							.info("Agent: " + syncData.agentId + " JobId:" + jobId
									+ " Removed request from caching handling queue (" + pool.getQueue().size() + "/"
									+ pool.getActiveCount() + "/" + pool.getMaximumPoolSize() + "/"
									+ pool.getCompletedTaskCount() + ")");
				}
				if (!firstFuture.isCancelled()) {
					logIncoming(syncData.agentId, jobId);
				}
				if (!firstFuture.isCancelled()) {
					// Mirrors the status in a request attribute that other code can read.
					req.setAttribute("resultcode", 206);
				}

			} catch (Exception e) {
				ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
				try {
					// Removes the partly written upload folder recursively; an error during the
					// delete is ignored so the original error is still thrown.
					PathUtils.delete(syncData.dataPath, true);
				} catch (Exception e1) {
				}
				throw new LoggedException(e);
			} finally {

				// completing the async request on a separate thread
				if (actx != null && !firstFuture.isCancelled()) {
					// A cancelled job does not complete the request, so whoever cancelled it is
					// left to finish it.
					Thread thread = new Thread("AsyncComplete") {
						@Override
						public void run() {
							try {
								// Skips complete() when async processing is no longer active on
								// the request.
								if (actx.getRequest().isAsyncStarted())
									actx.complete();
								ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorCache;
								LogManager.logger.getLogSync()
										.info("Agent: " + syncData.agentId + " JobId:" + jobId
												+ " Removed request from caching handling queue ("
												+ pool.getQueue().size() + "/" + pool.getActiveCount() + "/"
												+ pool.getMaximumPoolSize() + "/" + pool.getCompletedTaskCount() + ")");

							} catch (Exception e) {
								ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
							}
						}
					};
					thread.start();
				}

			}
			// Returns true on success; failures reach the caller only as exceptions.
			return true;
		}

	}

	// handler for mail found during sync
	private class syncRunnerReceiveMail implements Callable<Boolean> {

		/**
		 * Passed through unchanged to ServerSyncHandler.handleFoundMessages.
		 */
		MailStore incomingStore;
		List<Message> foundMessages;
		String agentId;
		boolean calledByGUI;
		List<MarkMailSync> markList;

		public syncRunnerReceiveMail(MailStore incomingStore, List<Message> foundMessages, String agentId,
				boolean calledByGUI, List<MarkMailSync> markList) throws Exception {
			this.incomingStore = incomingStore;
			this.foundMessages = foundMessages;
			this.agentId = agentId;
			this.calledByGUI = calledByGUI;
			this.markList = markList;
		}

		@Override
		public Boolean call() throws Exception {
			Thread.currentThread().setPriority(threadPriority);
			// The future's result is whatever the handler returns.
			return ServerSyncHandler.handleFoundMessages(incomingStore, foundMessages, agentId, calledByGUI,
					markList);
		}

	}

	// handler running a sync through the sync handler
	private class syncRunner implements Callable<Boolean> {

		boolean force;
		ServerSyncHandler syncHandler;

		public syncRunner(ServerSyncHandler syncHandler, boolean force) throws Exception {
			this.force = force;
			this.syncHandler = syncHandler;
		}

		@Override
		public Boolean call() throws Exception {
			Thread.currentThread().setPriority(threadPriority);
			// Always true when runSync returns normally; errors surface through the future.
			syncHandler.runSync(force);
			return true;
		}

	}

	// handler for downstream sync requests
	private class syncRunnerRequest implements Callable<Boolean> {

		/**
		 * With actx set the archive is streamed to the client; otherwise results are left on
		 * holder.
		 */
		Agent agent;
		ServerSyncHandler syncHandler;
		AsyncContext actx;
		long jobId;
		FutureHolder holder;

		/**
		 * Used for request-bound syncs; holder stays null.
		 */
		public syncRunnerRequest(Agent agent, ServerSyncHandler syncHandler, AsyncContext actx, long jobId)
				throws Exception {
			this.agent = agent;
			this.syncHandler = syncHandler;
			this.actx = actx;
			this.jobId = jobId;
		}

		/**
		 * Used for internal syncs; actx is null, so results go to the holder.
		 */
		public syncRunnerRequest(Agent agent, ServerSyncHandler syncHandler, FutureHolder holder, long jobId)
				throws Exception {
			this.agent = agent;
			this.syncHandler = syncHandler;
			this.actx = null;
			this.holder = holder;
			this.jobId = jobId;
		}

		@Override
		public Boolean call() throws Exception {
			// 2 marks that the outgoing job has started, as against 1 for the receive jobs.
			try {
                if (actx != null)
					actx.getRequest().setAttribute("de.simpleclicks.futureStarted", 2);
				else
					holder.futureStarted = 2;
				Thread.currentThread().setPriority(threadPriority);
				LogManager.logger.getLogSync()
						.info("Agent: " + agent.agentId + " JobId:" + jobId
								+ " Starting Downstream Agent synchronisation.");
				// The agent store is opened before building the data and closed in finally on
				// every exit.
				syncHandler.openAgentStore();
				syncHandler.buildAgentSyncData(false, jobId);
                // finished is set as soon as the data is built, before any sending, so the GC's
                // two-hour limit applies.
                if (holder != null)
					holder.finished = true;
				// Hands the generated sync data to the caller that holds the holder.
				if (actx == null)
                    holder.syncData = syncHandler.getSyncData();

				LogManager.logger.getLogSync()
						.info("Agent: " + agent.agentId + " JobId:" + jobId + " Agent Syncdata successfully generated.");
				if (actx != null) {
					((HttpServletResponse) actx.getResponse()).setHeader("ArchiveName",
							FileUtils.getFileName(syncHandler.getSyncData().dataArchive));
					((HttpServletResponse) actx.getResponse()).setHeader("AgentId", agent.agentId);
					((HttpServletResponse) actx.getResponse()).setHeader("CryptArchive",
							Boolean.toString(syncHandler.getSyncData().dataArchive.contains("agentdata_3_")));

					// The archive is copied at SyncPostSpeedLimit times 1024, then the output is
					// flushed and closed.
					InputStream stream = new FileInputStream(syncHandler.getSyncData().dataArchive);
					FileUtils.rewriteLimited(stream, actx.getResponse().getOutputStream(),
							ConfigManager.getSyncConfig().getSyncPostSpeedLimit() * 1024);
					stream.close();
					actx.getResponse().getOutputStream().flush();
					actx.getResponse().getOutputStream().close();

					LogManager.logger.getLogSync()
							.info("Agent: " + agent.agentId + " JobId:" + jobId + " Agent Syncdata successfully send.");
					// Timestamps are saved only after the archive has been sent.
					agent.updateTimestamp();
					agent.updateDownSyncTimestamp(syncHandler.getSyncData().syncTimestamp);
					StoreManager.getInstance().persistAgent(agent);

					// Deletes the sent archive and then its folder, each only if it still exists.
					if (FileUtils.exists(syncHandler.getSyncData().dataArchive))
						FileUtils.delete(syncHandler.getSyncData().dataArchive);
					if (FileUtils.exists(PathUtils.getPath(syncHandler.getSyncData().dataArchive)))
						FileUtils.delete(PathUtils.getPath(syncHandler.getSyncData().dataArchive));
					// Picks the log text by which of the last sync times are known; if both are
					// null, nothing is logged.
					if (syncHandler.getSyncData().lastUpSync != null
							&& syncHandler.getSyncData().lastDownSync != null)
						LogManager.logger.getLogSync()
								.info("Agent: " + agent.agentId + " JobId:" + jobId
										+ " Finished Downstream Agent synchronisation. (ST:"
										+ syncHandler.getSyncData().syncTimestamp + "/LU:"
										+ syncHandler.getSyncData().lastUpSync + "/LD:"
										+ syncHandler.getSyncData().lastDownSync + ")");
					else if (syncHandler.getSyncData().lastUpSync != null)
						LogManager.logger.getLogSync()
								.info("Agent: " + agent.agentId + " JobId:" + jobId
										+ " Finished Downstream Agent synchronisation. (ST:"
										+ syncHandler.getSyncData().syncTimestamp + "/LU:"
										+ syncHandler.getSyncData().lastUpSync + "/LD:)");
					else if (syncHandler.getSyncData().lastDownSync != null)
						LogManager.logger.getLogSync()
								.info("Agent: " + agent.agentId + " JobId:" + jobId
										+ " Finished Downstream Agent synchronisation. (ST:"
										+ syncHandler.getSyncData().syncTimestamp + "/LU:/LD:"
										+ syncHandler.getSyncData().lastDownSync + ")");


				}
			} finally {
				// always close the agent store and complete the async request
				try {
					// Errors while closing are logged but not rethrown, so they do not hide the
					// job's own exception.
					syncHandler.closeAgentStore();
				} catch (Exception e) {
					ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
				}
				if (actx != null) {
					// As in the other jobs, the request is completed on a separate thread.
					Thread thread = new Thread("AsyncComplete") {
						@Override
						public void run() {
							try {
								actx.complete();
							} catch (Exception e) {
							}
						}
					};
					thread.start();
				}
			}
			// Reached only on success; an exception leaves through finally without this log line.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) syncExecutorOut;
			LogManager.logger.getLogSync()
					.info("Agent: " + agent.agentId + " JobId:" + jobId
							+ " Removed request from outgoing handling queue (" + pool.getQueue().size() + "/"
							+ (pool.getActiveCount() - 1) + "/" + pool.getMaximumPoolSize() + "/"
							+ pool.getCompletedTaskCount() + ")");
			return true;
		}

	}

}
