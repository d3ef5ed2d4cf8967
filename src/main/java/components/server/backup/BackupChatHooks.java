/*
 * Sends chat notification cards when a server backup or the cleanup of old backups fails. Both
 * methods pass a fixed title, the error text, the stack trace, a "contactNo - company" label and
 * the server id to sendErrorCardServer, along with the class's webhook URL.
 */
package components.server.backup;

import components.base.google.ChatHook;
import components.core.contacts.Client;

public class BackupChatHooks extends ChatHook {
	
	private static final boolean backupChatHookUrlEnabled = true;
	private static final String backupChatHookUrl = new String("https://chat.googleapis.com/v1/spaces/SPACE_ID/messages?key=API_KEY&token=WEBHOOK_TOKEN");

	public void sendBackupFailed(String serverId, Client client, String error, String stack) {
		// The client must not be null, because its fields are read directly to build the label.
		sendErrorCardServer("Serverbackup fehlgeschlagen", error, stack, client.contactNo + " - " + client.company, serverId, backupChatHookUrl);
	}
	
	public void sendBackupCleanFailed(String serverId, Client client, String error, String stack) {
		sendErrorCardServer("Serverbackupbereinigung fehlgeschlagen", error, stack, client.contactNo + " - " + client.company, serverId, backupChatHookUrl);
	}
	
}
