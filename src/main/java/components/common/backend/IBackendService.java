package components.common.backend;

/**
 * The web backend of a product (server or agent): its HTTP server and servlets.
 */
public interface IBackendService {
	void initServer();

	void startServer() throws Exception;

	void stopServer() throws Exception;

	void restartServer() throws Exception;

	void joinServer() throws InterruptedException;

	boolean isStarted();
}
