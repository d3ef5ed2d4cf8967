package components.common.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Request body helpers.
 */
public class StreamUtils {
	/**
	 * The body of the request as a string, in the request's encoding (UTF-8 if none).
	 */
	public static String getStringFromRequest(HttpServletRequest req) throws IOException {
		String enc = req.getCharacterEncoding();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = req.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString(enc == null ? "UTF-8" : enc);
	}
}
