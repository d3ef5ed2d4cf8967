package components.base.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a ThreadFactory whose threads are named "<prefix>-<n>" (to find them in logs and
 * thread dumps); uncaught errors are logged.
 */
public class CustomThreadFactoryBuilder {

	private final String namePrefix;

	public CustomThreadFactoryBuilder(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public ThreadFactory build() {
		AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, namePrefix + "-" + count.incrementAndGet());
			t.setDaemon(false);
			t.setUncaughtExceptionHandler((th, e) -> components.base.log.LogManager.logger.getLog()
					.severe("Uncaught error in thread " + th.getName() + ": " + e));
			return t;
		};
	}
}
