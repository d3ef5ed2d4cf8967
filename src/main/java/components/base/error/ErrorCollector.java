package components.base.error;

import components.base.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the errors of one request so that they can be returned with its result.
 */
public class ErrorCollector {

	private final LogManager logManager;
	private final List<ErrorInfo> errors = new ArrayList<>();
	public ErrorInfo lastError;
	public String lastMessage;

	public ErrorCollector(LogManager logManager) {
		this.logManager = logManager;
	}

	public void handleException(Exception e) {
		handleException(e, true);
	}

	/** Records the error; doLog=false keeps expected errors (bad input) out of the log. */
	public void handleException(Exception e, boolean doLog) {
		ErrorInfo ei = new ErrorInfo(e);
		synchronized (errors) {
			errors.add(ei);
			lastError = ei;
			lastMessage = ei.getMessage() != null ? ei.getMessage() : ei.getNestedMessage();
		}
		ErrorHandler.handleException(logManager.getLog(), e, doLog);
	}

	public boolean hasError() {
		synchronized (errors) {
			return !errors.isEmpty();
		}
	}

	public List<ErrorInfo> getErrors() {
		synchronized (errors) {
			return new ArrayList<>(errors);
		}
	}
}
