/*
 * Builds the warning mail for an agent that has stopped syncing. build renders the SyncWarning
 * template, filled with the agent's and its customer's fields, into an HTML file under the
 * notification path. It takes the subject from the filled subject template, chooses the
 * recipients, and stores the file path in the bodyFile field. getSMTPMail then reads that file as
 * the body. setSend flags the agent's warning as sent and persists the agent.
 */
package components.server.notifications;

import components.base.utils.StringUtils;
import components.common.tplRenderer.HTMLDoc;
import components.server.agentdata.Agent;
import components.server.manager.ConfigManager;
import components.server.manager.StoreManager;

import java.io.IOException;
import java.sql.SQLException;

/**
 *
 * warn agent not syncing
 *
 */
public class SyncWarning extends ServerNotificationBase {	
	/**
	 * template names used by this class
	 */
	private final String bodyTemplate = "SyncWarning";

	/**
	 * constructor
	 * 
	 * @param agentId
	 */
	public SyncWarning(String agentId) {
		super(agentId);
		this.prefix = "SyncWarning_";
	}

	@Override
	public void build(Object recipient, Object objects) throws SQLException, IOException, Exception {
		Agent agent = (Agent)objects;
		String bodyName = "";
		boolean sendBoth = false;
		
		// When true, the configured recipient is added to the agent's own warnings recipient.
		sendBoth = ConfigManager.getSyncConfig().isWarnAgentNotSyncingRecipientForce();
				
        // The output file is named after the customer number when one exists, otherwise after the
        // agent id.
        if (StringUtils.isNullOrEmpty(agent.getCustomerNo())){
        	bodyName = ConfigManager.getSystemConfig().getNotificationPath() + "/" + getExportName(agent.agentId) + ".html";
        } else {
        	bodyName = ConfigManager.getSystemConfig().getNotificationPath() + "/" + getExportName(agent.getCustomerNo()) + ".html";
        }
        
        // load notification template
	    HTMLDoc bodyFile = loadDocTemplate(this.bodyTemplate, "");
	    bodyFile.open(bodyName);
	    
	    // fill values from agent and customer	    
		bodyFile.fillFieldValues(agent, null);		
		bodyFile.fillFieldValues(agent.customer, null);
		
		// subjectTpl was prepared by loadDocTemplate, and it is parsed after the fields are filled
		// so that its placeholders resolve.
		this.subject = bodyFile.parseTemplate(this.subjectTpl);

		bodyFile.setHtmlLinefeedsTpl();
		bodyFile.render();
	    // The file must be closed here so that getSMTPMail can read the finished HTML.
	    bodyFile.close();
	    
		// define the recipients
		this.recipientGroupId = "0";
		
		if (StringUtils.isNullOrEmpty(agent.warningsRecipient) == false) {			
			// from sync data
			this.recipients = agent.warningsRecipient;
			
			// Example: warningsRecipient "a@x", sendBoth true and recipient "ops@y" give
			// "a@x;ops@y".
			if ((sendBoth == true) && (StringUtils.isNullOrEmpty(this.recipients) == false)) {
				// plus from system config
				this.recipients = this.recipients + ";" + (String)recipient;
			}
		} else {
			// only system config
			this.recipients = (String)recipient;
		}
		
		// This sets the String field bodyFile, not the local HTMLDoc of the same name.
		this.bodyFile = bodyName;    
	}

	@Override
	public void setSend(Object objects, String id) throws SQLException, IOException, Exception {
		Agent agent = (Agent)objects;

		// mark sync warning as sent
		agent.syncWarningSend = true;
		// The timestamp is updated before persisting so that the stored agent records the change.
		agent.updateTimestamp();
		StoreManager.getInstance().persistAgent(agent);
	}	
}
