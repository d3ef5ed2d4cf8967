/*
 * Servlet async listener bound to one sync job's Future, which turns the job's outcome into the
 * HTTP status sent back to the agent. onComplete waits briefly on the future and applies any
 * "resultcode" request attribute. onTimeout uses retry counters kept as request attributes to
 * redispatch a stalled request a limited number of times before cancelling the job. onError
 * cancels the job.
 */
package components.server.sync;

import components.base.error.ErrorHandler;
import components.base.log.LogManager;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncAsyncListener implements AsyncListener {
	Future<Boolean> future;
	String agentId;
	String direction;
	long jobId;
	/**
	 * Cached from the first callback that supplies a response, so later callbacks reuse it.
	 */
	HttpServletResponse resp;
	
	public SyncAsyncListener(Future<Boolean> future,String agentId, String direction,long jobId)
	{
		this.future = future;
		this.agentId = agentId;
		this.direction = direction;
		this.jobId = jobId;
	}
	
	@Override
	public void onComplete(AsyncEvent event) throws IOException {
		try {
			if (resp == null)
				resp = (HttpServletResponse) event.getSuppliedResponse();
			if (future != null)
			{
				if (!future.isCancelled())
				{
					// Waits at most 500 ms; a job that has not finished by then throws a
					// TimeoutException into the catch, which sets status 500.
					future.get(500,TimeUnit.MILLISECONDS);
					if (event.getAsyncContext().getRequest().getAttribute("resultcode") != null)
						resp.setStatus((int)event.getAsyncContext().getRequest().getAttribute("resultcode"));
					if (!direction.equalsIgnoreCase("caching"))
						LogManager.logger.getLogSync().info("Agent: " + agentId + " JobId:" +  jobId + " Sending processing result to Agent for " + direction + " worker thread.");
				}
				else
				{
					// For a cancelled job, a code stored when onTimeout dropped it (408 or 202) is
					// kept; with no stored code, 408 is sent.
					if (event.getAsyncContext().getRequest().getAttribute("resultcode") != null)
						resp.setStatus((int)event.getAsyncContext().getRequest().getAttribute("resultcode"));
					else
					{
						LogManager.logger.getLogSync().severe("Agent: " + agentId + " JobId:" +  jobId + ": timeout during processing " + direction + " worker thread.");
						resp.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
					}
				}
			}
		}catch (Exception e){
			LogManager.logger.getLogSync().severe("Agent: " + agentId + " JobId:" +  jobId + ": error during processing " + direction + " worker thread.");
			ErrorHandler.handleException(LogManager.logger.getLogSync(), e);
			// Every failure in this method, including a failed or timed-out wait, ends as status
			// 500 and is logged to the sync log.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}finally{
			((HttpServletRequest)event.getSuppliedRequest()).setAttribute("de.simpleclicks.asyncFuture", null);
		}
	}
	
	@Override
	public void onError(AsyncEvent event) throws IOException {
		if (resp == null)
			resp = (HttpServletResponse) event.getSuppliedResponse();
		LogManager.logger.getLogSync().severe("Agent: " + agentId + " JobId:" +  jobId + ": error during " + direction + " worker thread.");
		if (future != null)
		{
			// cancel(true) also interrupts the worker thread if the job is already running.
			if (!future.isCancelled())
				future.cancel(true);
		}
		HttpServletRequest r = (HttpServletRequest) event.getSuppliedRequest();
		r.setAttribute("de.simpleclicks.asyncFuture", null);
	}
	
	@Override
	public void onStartAsync(AsyncEvent event) throws IOException {
		LogManager.logger.getLogSync().info("Agent: " + agentId + " JobId:" +  jobId + ": Asyncstarted " + direction + " worker thread redispatched.");
	}
	
	@Override
	public void onTimeout(AsyncEvent event) throws IOException {
		if (resp == null)
			resp = (HttpServletResponse) event.getSuppliedResponse();
		HttpServletRequest req = (HttpServletRequest)event.getSuppliedRequest();
		// The three counters are unboxed straight to int, so each attribute must be set on the
		// request before any timeout fires.
		int startedState = (int) req.getAttribute("de.simpleclicks.futureStarted");
		int stalecount =  (int)req.getAttribute("de.simpleclicks.staleCount");
		int startstalecount =  (int)req.getAttribute("de.simpleclicks.startStaleCount");

		// The job has not started yet, so one start retry is used and the request is redispatched.
		// With startStaleCount 2, two timeouts redispatch, and a third one drops the job if it
		// still has not started.
		if (startedState == 0 && startstalecount > 0)
		{
			startstalecount--;
			req.setAttribute("de.simpleclicks.startStaleCount", startstalecount);
			event.getAsyncContext().dispatch();
		}
		else if (startedState > 0 && stalecount > 0)
		{
			LogManager.logger.getLogSync().warning("Agent: " + agentId + " JobId:" +  jobId + ": possible staled " + direction + " worker thread.");
			stalecount--;
			req.setAttribute("de.simpleclicks.staleCount", stalecount);
			req.setAttribute("resultcode", HttpServletResponse.SC_CREATED);
			event.getAsyncContext().dispatch();
		}
		else
		{
			// Retries are used up, so the job is cancelled with interrupt. The "caching" direction
			// is answered 202, and any other direction gets 408.
			LogManager.logger.getLogSync().severe("Agent: " + agentId + " JobId:" +  jobId + ": dropping staled " + direction + " worker thread.");
			req.setAttribute("de.simpleclicks.asyncFuture", null);
			future.cancel(true);
			if (!direction.equalsIgnoreCase("caching"))
			{
				resp.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
				req.setAttribute("resultcode", HttpServletResponse.SC_REQUEST_TIMEOUT);
			}
			else
			{
				resp.setStatus(HttpServletResponse.SC_ACCEPTED);
				req.setAttribute("resultcode", HttpServletResponse.SC_ACCEPTED);
			}
		}
	}
}
