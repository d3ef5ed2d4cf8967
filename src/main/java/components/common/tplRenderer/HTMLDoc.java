package components.common.tplRenderer;

import components.common.templates.FieldRenderer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.stream.XMLStreamException;

/**
 * An HTML document from a body template with ${...} placeholders (notification mails). Values are
 * HTML escaped when rendered.
 */
public class HTMLDoc extends FieldRenderer {
	private String bodyTpl = "";
	private Writer out;
	private boolean htmlLinefeeds = false;

	public static HTMLDoc loadDefinition(String path) throws XMLStreamException, IOException {
		HTMLDoc doc = new HTMLDoc();
		doc.readDefinition(path);
		return doc;
	}

	/** Reads the HTML body template (UTF-8). */
	public void loadTemplateBody(String path) throws IOException {
		bodyTpl = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		addPlaceholders(bodyTpl);
	}

	/** Renders into a file. */
	public void open(String fileName) throws IOException {
		open(new FileOutputStream(fileName));
	}

	public void open(OutputStream stream) {
		out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
	}

	/** Line breaks in values become &lt;br&gt;. */
	public void setHtmlLinefeedsTpl() {
		htmlLinefeeds = true;
	}

	public void render() throws IOException {
		out.write(replacePlaceholders(bodyTpl, true));
	}

	@Override
	protected String toHtml(String v) {
		String h = super.toHtml(v);
		return htmlLinefeeds ? h.replace("\r\n", "<br>").replace("\n", "<br>") : h;
	}

	/** Flushes and closes the output. */
	public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
