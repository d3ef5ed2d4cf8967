package components.common.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most bytesPerSecond from the wrapped stream, sleeping when it gets ahead.
 */
public class ThrottledInputStream extends FilterInputStream {
	private final long bytesPerSecond;
	private final long start = System.nanoTime();
	private long bytesRead = 0;

	public ThrottledInputStream(InputStream in, long bytesPerSecond) {
		super(in);
		this.bytesPerSecond = Math.max(1, bytesPerSecond);
	}

	@Override
	public int read() throws IOException {
		throttle();
		int b = super.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		throttle();
		// no more than a tenth of a second's worth at once
		int n = super.read(b, off, (int) Math.max(1, Math.min(len, bytesPerSecond / 10)));
		if (n > 0) {
			bytesRead += n;
		}
		return n;
	}

	private void throttle() throws IOException {
		long due = bytesRead * 1000 / bytesPerSecond - (System.nanoTime() - start) / 1000000;
		if (due > 0) {
			try {
				Thread.sleep(due);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted", e);
			}
		}
	}
}
