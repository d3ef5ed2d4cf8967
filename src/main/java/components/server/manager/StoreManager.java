/*
 * Wraps one ServerStore database as a lazily created singleton and exposes notification, agent,
 * contact, supply part and SOAP handled-entry operations. Most methods delegate to the store and,
 * on failure, log through ErrorHandler and rethrow wrapped in LoggedException. getInstance refuses
 * access while LockManager reports the shutdown lock, unless force is passed and an instance
 * already exists. initInstance may compact the database before opening it, and shutdown and close
 * swallow SQL errors from compacting and closing.
 */
package components.server.manager;

import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.locking.ReadWriteLockList;
import components.common.Globals;
import components.common.backend.login.UserLogin;
import components.common.configuration.DatabaseConfig;
import components.common.contacts.Contact;
import components.common.events.AgentEvent;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.core.contacts.Client;
import components.core.device.SupplyPart;
import components.core.device.list.SupplyPartList;
import components.server.agentdata.Agent;
import components.server.agentdata.AgentList;
import components.server.backend.soap.SoapHandled;
import components.server.notifications.ServerNotificationBase;
import components.server.store.ServerStore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class StoreManager {
   private ServerStore store;

   private static StoreManager instance = null;

   /**
    * Filled from ConfigManager in initInstance and read there to decide on compacting.
    */
   public DatabaseConfig databaseConfig;

	public ServerStore getStore ()
	{
	   return store;
	}

	public static StoreManager getInstance() throws Exception{
		return getInstance(false);
	}
/**
 *
 * @param force - force to get DB access when system is shutting down
 */
	public static StoreManager getInstance(boolean force) throws Exception{
		// force only skips this check; if no instance exists yet, initInstance checks the lock
		// again and throws even with force.
		if (LockManager.getInstance().isShutDownLock()  && !force) {
			throw new Exception("System is shutting down. Database access is locked");
		}
		if (instance == null){
			initInstance();
		}
		return instance;
	}

	public static void initInstance() throws Exception{
		if (LockManager.getInstance().isShutDownLock()) {
			throw new Exception("System is shutting down. Database access is locked");
		}
	    // The field is assigned before the store is opened, so if compacting or opening throws, it
	    // still holds a manager whose store may not be open.
	    instance = new StoreManager();
		instance.store = new ServerStore ();
		instance.databaseConfig = ConfigManager.getDatabaseConfig();
		// Compaction runs when configured for start or when the store reports it is needed, and
		// only while Globals.isCompacted is false; the database is opened first if there is no
		// connection yet.
		if ((instance.databaseConfig.isCompactOnStart() || instance.store.dbNeedsCompact ()) && (Globals.isCompacted == false)) {
		   if (instance.store.getDataStore().connection == null) {
				instance.store.openDatabase ();
			}
			instance.store.compactDatabase ();
		}
		// openDatabase is called here in every case, also after compacting.
		instance.store.openDatabase ();
	}

   public synchronized void setAutoCommit (boolean value) throws Exception
   {
      store.setAutoCommit(value);
   }

   public synchronized boolean isAutoCommit () throws Exception
   {
      return store.isAutoCommit();
   }

	public void shutdown() throws Exception{
		try {
			// Only SQLException is swallowed; other exceptions from compacting propagate.
			store.compactDatabase();
		}
		catch (SQLException e)
		{}
	}

	public void close() throws Exception{
		try
		{
			// As in shutdown, SQL errors on close are ignored.
			store.closeDatabase();
		}
		catch (SQLException e)
		{}
	}

	public void commitTransaction() throws Exception{
		store.commitTransaction();
	}

	public void rollbackTransaction() throws Exception{
		store.rollbackTransaction();
	}

	public synchronized Statement getStatement(boolean writeable) throws Exception{
		return store.getStatement(writeable);
	}

	public synchronized ResultSet getResultSet(String sql, boolean writeable) throws Exception{
		return store.getResultSet(sql, writeable);
	}

	public synchronized void refreshStoreIds() throws Exception{
		store.refreshStoreIds();
	}

	public List<ServerNotificationBase> getSendNotifications() throws Exception{
		// Selects rows whose isSend column equals the store's own true literal, ordered by
		// notificationId.
		String filter = new String(String.format("isSend = " + store.getDataStore().trueString));
		return store.getNotifications(filter, "notificationId", 0, 0);
	}

	public static void copyStore(ServerStore source, ServerStore target) throws Exception{
		//copy all tables of ServerStore
		source.copyTableToStore("agents", target);
		source.copyTableToStore("contacts", target);
		source.copyTableToStore("userlogins", target);
		source.copyTableToStore("usergroups", target);
		source.copyTableToStore("notifications", target);
		source.copyTableToStore("parts", target);
		source.copyTableToStore("soaphandled", target);
	}

	public void loadNotificationQueue (NotificationQueue notifications) throws Exception {
		try {
			// Entries are added to the given queue; clearing it beforehand is left to the caller,
			// and QueueManager clears it.
			store.loadNotificationQueue(notifications, null, null, 0, 0);
		}
		catch (Exception e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

   public void persistNotificationQueue (NotificationQueue notifications) throws Exception {
      // Persists one by one; the first failure stops the loop and entries persisted before it stay
      // stored.
      for (NotificationBase notification :notifications) {
         persistNotification (notification);
      }
   }

   public void persistNotification (NotificationBase notification) throws Exception {
      try
      {
         store.persistNotification(notification);
      }
	  catch (Exception e) {
		  ErrorHandler.handleException(e);
		  throw new LoggedException(e);
	  }
   }

	public void deleteNotification (NotificationBase notification) throws Exception {
		try
		{
			store.deleteNotification(notification);
		}
		catch (Exception e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	public void deletePreviousNotifications (NotificationBase notification) throws Exception {
		try
		{
			store.deletePreviousNotifications(notification);
		}
		catch (Exception e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	public void loadAgents (AgentList agents) throws Exception {
		try
		{
			store.loadAgents (agents, null, null, 0, 0);
		}
		catch (SQLException e) {
		   // This and the agent, client, contact, login, event and SOAP wrappers below catch only
		   // SQLException; other exceptions pass through without the ErrorHandler call or
		   // wrapping.
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void persistAgent (Agent agent) throws Exception {
		try
		{
			store.persistAgent(agent);
		}
		catch (SQLException e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	public void persistGlobalSupplyPartList(SupplyPartList parts) throws Exception {
		try
		{
			store.persistGlobalSupplyPartList(parts);
		}
		catch (Exception e) {
		   // The supply part wrappers catch every Exception, like the notification wrappers.
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void deleteGlobalSupplyPartList() throws Exception {
		try
		{
			store.deleteGlobalSupplyPartList();
		}
		catch (Exception e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void persistGlobalSupplyPart(SupplyPart part) throws Exception {
		try
		{
			store.persistGlobalSupplyPart(part);
		}
		catch (Exception e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void deleteGlobalSupplyPart(SupplyPart part) throws Exception {
		try
		{
			store.deleteGlobalSupplyPart(part);
		}
		catch (Exception e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public SupplyPartList loadGlobalSupplyParts() throws Exception {
		try
		{
			// A fresh list is filled and returned on each call.
			SupplyPartList list = new SupplyPartList ();
			store.loadGlobalSupplyParts (list, null, null, 0, 0);
			return list;
		}
		catch (Exception e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

   public void loadClient (Client client) throws Exception {
      try
      {
         store.loadClient (client, null, null, 0, 0);
      }
      catch (SQLException e) {
         ErrorHandler.handleException(e);
         throw new LoggedException(e);
      }
   }

   public void deleteAgent (Agent agent) throws Exception {
      try
      {
          store.deleteAgent(agent);
      }
      catch (SQLException e) {
         ErrorHandler.handleException(e);
         throw new LoggedException(e);
      }
   }

	public void deleteContact (Contact contact) throws Exception {
		try
		{
			store.deleteContact(contact);
		}
		catch (SQLException e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void deleteLogin( UserLogin login ) throws Exception {
		try
		{
			store.deleteLogin( login );
		}
		catch (SQLException e) {
		   ErrorHandler.handleException(e);
		   throw new LoggedException(e);
		}
	}

	public void persistContacts ( ReadWriteLockList<? extends Contact> contacts) throws Exception {
		// The read lock is held for the whole loop and released in finally, also when one contact
		// fails and ends the loop at that contact.
		contacts.getReadLock();
		try {
			for (Contact contact : contacts) {
				persistContact(contact);
			}
		} finally {
			contacts.releaseReadLock();
		}
	}

	public void persistContact(Contact contact) throws Exception {
		try {
			// The contact row goes first, then its logins; if the logins call throws, the contact
			// call has already been issued.
			store.persistContact(contact);
			store.persistContactLogins(contact);
		}
		catch (SQLException e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}

	/**
	 * persist Event
	 *
	 * @param event
	 * @param force
	 */
	public void persistEvent(AgentEvent event, boolean force) throws Exception {
		try {
			// force is passed to the store unchanged.
			store.persistEvent(event, force);
		}
		catch (SQLException e) {
			ErrorHandler.handleException(e);
			throw new LoggedException(e);
		}
	}
	public void persistSoapHandled (SoapHandled handledEntry) throws Exception {
	      try
	      {
	         store.persistSoapHandled(handledEntry);
	      }
	      catch (SQLException e) {
	         ErrorHandler.handleException(e);
	         throw new LoggedException(e);
	      }
	   }
	public boolean deleteSoapHandledEntry (String agentId, int type, String id) throws Exception {
	      try
	      {
	         // Returns the store's boolean result directly; only an SQLException is logged and
	         // wrapped.
	         return store.deleteSoapHandledEntry(agentId, type, id);
	      }
	      catch (SQLException e) {
	         ErrorHandler.handleException(e);
	         throw new LoggedException(e);
	      }
	   }

	public boolean isSoapHandled (String agentId, int type, String id) throws Exception {
	      try
	      {
	         return store.isSoapHandled(agentId, type, id);
	      }
	      catch (SQLException e) {
	         ErrorHandler.handleException(e);
	         throw new LoggedException(e);
	      }
	   }

}
