/*
 * Sets up a java.util.logging logger named after the interface, at the level given by the system
 * configuration, writing in append mode to size-limited rotating files in the configured log
 * directory. getLog flushes the file handler before handing out the logger, and finalize detaches
 * and closes it.
 */
package components.server.interfaces;

import components.base.error.ErrorHandler;
import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class InterfaceLog {

	protected LogManager logManager;
	
	protected ISystemConfig config;
	
	protected Handler mainHandler;
	
	protected Logger log;

	public InterfaceLog(ISystemConfig config,String interfaceName) {
		this.config = config;
        logManager = LogManager.getLogManager();
        log = Logger.getLogger(interfaceName);
        // Level.parse throws for an unknown level name, and this runs outside the try, so such a
        // setting makes the constructor fail.
        log.setLevel(Level.parse(config.getLogLevel()));
        try {
            PathUtils.createDirectory(config.getLogFilesPath());
			mainHandler = new FileHandler(	                    		
					config.getLogFilesPath()
					+ "/" + interfaceName,
                    config.getMaxLogfileSize(),
                    config.getMaxLogfiles(),
                    true);
        	mainHandler.setFormatter(new SimpleFormatter());
            log.addHandler(mainHandler);
		} catch (IOException | SecurityException e) {
			// On failure the logger still works, but without a file handler, and mainHandler stays
			// null.
			ErrorHandler.handleException(e);
		}
	}

    @Override
	protected void finalize() {
		if (log != null && mainHandler != null) {
			log.removeHandler(mainHandler);
			mainHandler.flush();
			mainHandler.close();
		}
	}

	public Logger getLog() {
		if (mainHandler != null) mainHandler.flush();
		return log;
	}
	
	
}
