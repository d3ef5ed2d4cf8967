package components.core.handler;

import components.base.log.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The agent-side loggers that sit beside a LogManager's; they are children of its main log, so
 * they write to its file.
 */
public class LogHandler {
	private static final Map<LogManager, LogHandler> handlers = new HashMap<>();

	/** Network scans and device imports. */
	public final Logger logScan;

	private LogHandler(LogManager manager) {
		Logger parent = manager.getLog();
		logScan = Logger.getLogger(parent.getName() + ".scan");
	}

	public static synchronized LogHandler getHandler(LogManager manager) {
		return handlers.computeIfAbsent(manager, LogHandler::new);
	}
}
