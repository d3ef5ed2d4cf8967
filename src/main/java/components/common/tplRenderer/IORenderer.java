package components.common.tplRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Line based output and input of a template file (one object per line).
 */
public interface IORenderer {

	/** Starts the output and writes the header line. */
	void openOut(OutputStream out) throws IOException;

	/** Writes the current field values as one line. */
	void renderLine() throws IOException;

	/** As renderLine, in a text colour ("RED", "DARK GREEN" ...) where the format has colours. */
	void renderLine(String color) throws IOException;

	/** Finishes the output (the stream stays open). */
	void closeOut() throws IOException;

	void openIn(InputStream in) throws IOException;

	void readHeader() throws IOException;

	/** Reads the next line into the field values; false at the end. */
	boolean readLine() throws IOException;

	/** Number of the line read last (the header is line 1). */
	int getLine();

	void closeIn() throws IOException;
}
