/*
 * Turns an error report into a JSON message holding a short text line and one card, then sends it
 * by HTTP POST to the given hook URL. sendErrorCardServer builds the tree with the shared mapper,
 * escape keeps error and stack text from acting as card markup, and post writes the bytes and
 * checks the status. Nothing is returned and every failure ends as a warning in the server log, so
 * the caller never learns whether the message arrived.
 */
package components.base.google;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import components.base.log.LogManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts messages to a chat webhook (a space's incoming-webhook URL) as JSON cards.
 */
public class ChatHook {

	/**
	 * Shared by every call, both for building the tree and for writing it as bytes.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Sends an error card: title, client and server in the header, the error and its stack as
	 * text. Failures are logged, never thrown.
	 */
	public void sendErrorCardServer(String title, String error, String stack, String client, String serverId, String hookUrl) {
		ObjectNode card = mapper.createObjectNode();
		ObjectNode header = card.putObject("header");
		header.put("title", title);
		header.put("subtitle", client + " / Server: " + serverId);
		ArrayNode widgets = card.putArray("sections").addObject().putArray("widgets");
		// Escaping happens before the bold tags go around the error, so a '<' in the message stays
		// text instead of opening a tag.
		widgets.addObject().putObject("textParagraph").put("text", "<b>" + escape(error) + "</b>");
		if (stack != null && !stack.isEmpty())
			widgets.addObject().putObject("textParagraph").put("text", escape(stack.length() > 3000 ? stack.substring(0, 3000) + " ..." : stack));
		ObjectNode message = mapper.createObjectNode();
		// This top-level text is not escaped, unlike the card texts.
		message.put("text", title + ": " + client);
		ObjectNode entry = message.putArray("cardsV2").addObject();
		entry.put("cardId", "error");
		entry.set("card", card);
		post(hookUrl, message);
	}

	private static String escape(String s) {
		// Null becomes "". The '&' goes first so the entities added for '<' and '>' are not
		// escaped again: "a<b" becomes "a&lt;b".
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void post(String hookUrl, ObjectNode message) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(hookUrl).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(mapper.writeValueAsBytes(message));
			}
			// Reading the status sends the request and waits for the answer; anything outside 2xx,
			// e.g. 404 (404 / 100 = 4), is only logged.
			int status = con.getResponseCode();
			if (status / 100 != 2)
				LogManager.logger.getLog().warning("Chat hook answered HTTP " + status);
			con.disconnect();
		} catch (IOException | RuntimeException e) {
			// Runtime errors land here too, so the method never throws.
			LogManager.logger.getLog().warning("Chat hook failed: " + e.getMessage());
		}
	}
}
