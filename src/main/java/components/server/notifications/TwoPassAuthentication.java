/*
 * Builds a two-pass authentication mail. build renders the TwoPassAuthentication template, filled
 * from the UserLogin, into memory and uses the result directly as the body rather than a body
 * file. The mail goes to the address passed as recipient. setSend does nothing.
 */
package components.server.notifications;

import components.common.backend.login.UserLogin;
import components.common.tplRenderer.HTMLDoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 *
 * send a notification for two pass authentication
 *
 */
public class TwoPassAuthentication extends ServerNotificationBase {	
	/**
	 * template names used by this class
	 */
	private final String bodyTemplate = "TwoPassAuthentication";

	/**
	 * constructor
	 * 
	 * @param agentId
	 */
	public TwoPassAuthentication(String agentId) {
		super(agentId);
		this.prefix = "TwoPassAuthentication_";
	}

	@Override
	public void build(Object recipient, Object objects) throws SQLException, IOException, Exception {
		UserLogin userLogin = (UserLogin)objects;
		
        // load notification template
	    HTMLDoc bodyFile = loadDocTemplate(this.bodyTemplate, "");
	    // Rendering into a memory buffer means no file is written.
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    bodyFile.open(output);
	    
		bodyFile.fillFieldValues(userLogin, null);
		
		this.subject = bodyFile.parseTemplate(this.subjectTpl);

		bodyFile.setHtmlLinefeedsTpl();
		bodyFile.render();
	    bodyFile.close();
	    
		// define the recipients
		this.recipientGroupId = "0";
		
		// recipient must be a String address, otherwise the cast throws.
		this.recipients = (String)recipient;
		
		// The output is read only after close, so the rendered text is complete; it is decoded as
		// UTF-8.
		this.body = output.toString("UTF-8");
	}

	@Override
	public void setSend(Object objects, String id) throws SQLException, IOException, Exception {
	}	
}
