package components.server.store;

import components.base.branding.Branding;
import components.base.cipher.Utils;
import components.base.error.ErrorHandler;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;
import components.common.contacts.Contact;
import components.common.contacts.ContactTypes;
import components.common.events.AgentEvent;
import components.common.mapper.StoreMapper;
import components.common.notifications.NotificationBase;
import components.common.notifications.NotificationQueue;
import components.common.store.DataStore;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.core.contacts.Client;
import components.core.contacts.Customer;
import components.core.contacts.Recipient;
import components.core.contacts.RecipientList;
import components.core.contacts.UserGroup;
import components.core.device.SupplyPart;
import components.core.device.list.SupplyPartList;
import components.server.agentdata.Agent;
import components.server.agentdata.AgentList;
import components.server.backend.soap.SoapHandled;
import components.server.manager.ConfigManager;
import components.server.notifications.Notification;
import components.server.notifications.ServerNotificationBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

/**
 * The Class ServerStore.
 */
public class ServerStore {
	
	/** The data store. */
	private DataStore dataStore;
	
	/** The db req version. */
	private final int dbReqVersion = 26;

	/** The thread name. */
	private String threadName;
	
	/** The force update. */
	public boolean forceUpdate = false;
	
	/**
	 * Instantiates a new server store.
	 *
	 * @throws SQLException the SQL exception
	 */
	public ServerStore() throws SQLException {
		this.threadName = Thread.currentThread().getName();
		System.setProperty("derby.stream.error.file", ConfigManager.getSystemConfig().getLogFilesPath() + "/database.log");
		dataStore = DataStore.getNewInstance( ConfigManager.getDatabaseConfig().getStoreConfig());
	}

	/**
	 * Instantiates a new server store.
	 *
	 * @param config the config
	 * @throws SQLException the SQL exception
	 */
	public ServerStore(DataStoreConfig config) throws SQLException {
		this.threadName = Thread.currentThread().getName();
		System.setProperty("derby.stream.error.file", ConfigManager.getSystemConfig().getLogFilesPath() + "/database.log");
		dataStore = DataStore.getNewInstance( config );
	}
	
	/**
	 * Open database.
	 *
	 * @throws Exception the exception
	 * @throws InterruptedException the interrupted exception
	 */
	public synchronized void openDatabase() throws Exception, InterruptedException {	
		dataStore.initDriver();
		if( dataStore.checkDb() == false ) {
			createDatabase();
		}
		if( dataStore.checkSchema() == false ) {
			createSchema();
		}
		openConnection();
		getVersion();
		getFixLevel();
		this.dataStore.setupDb();

		if( dataStore.dbVersion < 26 ) {
			updateSchema();
		}
		loadStoreIds();
	}
	
	
	public boolean runScript( String script ) throws Exception {
		File f = new File( script );
		if( f.exists() ) {
			execInjectedScript( f );
			return true;
		}
		return false;
	}
	
	
	/**
	 * Exec injected script.
	 *
	 * @param f the f
	 * @throws Exception the exception
	 */
	private void execInjectedScript( File f ) throws Exception {
		String[] s1 = {""};

		try {
			InputStream is = new FileInputStream( f );
			StringBuilder sb = new StringBuilder();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			for (String st = r.readLine(); st != null; st = r.readLine()) {
				if( !st.trim().startsWith("//") ) {
					sb.append( st.trim() );
				}
			}
			r.close();
			s1 = sb.toString().split("\\;");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if( !s1[0].equals("") ) {
			this.dataStore.connection.setAutoCommit(false);
			Statement stmt = this.dataStore.connection.createStatement();
			for ( String s : s1 ) {
				try {
					LogManager.logger.getLog().info("Executing injected Script: " + s);
					stmt.execute(s.replace("${schemaname}", this.dataStore.storeConfig.catalog));
				} catch (Exception e) {
					boolean stopRun = true;
					if( e instanceof SQLException) {
						if (((SQLException)e).getSQLState().equals("42504")) {
							stopRun = false;
						}
						if (((SQLException)e).getSQLState().equals("42501")) {
							stopRun = false;
						}
					}

					ErrorHandler.handleException(e);
					if( stopRun ) {
						try {
							this.dataStore.connection.rollback();
						} catch (Exception e1) {
							ErrorHandler.handleException(e1);
						}
						this.dataStore.connection.setAutoCommit(true);
						throw new LoggedException(e);
					}
				}
			}
			this.dataStore.connection.commit();
			this.dataStore.connection.setAutoCommit(true);
		}	
	}
	
	/**
	 * Gets the id manager.
	 *
	 * @return the id manager
	 */
	public synchronized ServerStoreIdManager getIdManager(){
		return (ServerStoreIdManager) dataStore.getIdManager();
	}
	
	/**
	 * Sets the id manager.
	 *
	 * @param idManager the new id manager
	 */
	public synchronized void setIdManager(ServerStoreIdManager idManager){
		dataStore.setIdManager(idManager);
	}

	/**
	 * Commit transaction.
	 *
	 * @throws SQLException the SQL exception
	 */
	public void commitTransaction() throws SQLException {
		this.dataStore.connection.commit();
	}

	/**
	 * Rollback transaction.
	 *
	 * @throws SQLException the SQL exception
	 */
	public void rollbackTransaction() throws SQLException {
		this.dataStore.connection.rollback();
	}
	
	/**
	 * Copy table to store.
	 *
	 * @param tableName the table name
	 * @param targetStore the target store
	 * @throws SQLException the SQL exception
	 */
	public void copyTableToStore( String tableName, ServerStore targetStore ) throws SQLException {
		LogManager.logger.getLog().info("Copying Datatable: " + tableName );
		targetStore.dataStore.connection.setAutoCommit(false);
		targetStore.execStatement("delete from " + tableName);
		String sql = "select * from " + tableName;
		ResultSet source = getResultSet(sql, false);
		ResultSet target = targetStore.getResultSet(sql, true);
		ResultSetMetaData sMetaData = source.getMetaData();
		int numberOfColumns = sMetaData.getColumnCount();
		while( source.next() ) {
			target.moveToInsertRow();
			for(int i=1;i<=numberOfColumns;i++) {
				String columnName = sMetaData.getColumnName(i);
				target.updateObject(columnName, source.getObject(i));
			}
			target.insertRow();
		}
		targetStore.dataStore.connection.commit();
		source.close();
		target.close();
		LogManager.logger.getLog().info("Datatable: " + tableName + " copied.");
	}
	
	/**
	 * Open connection.
	 *
	 * @throws SQLException the SQL exception
	 */
	public synchronized void openConnection() throws SQLException {
		if( dataStore.connection != null ) {
			closeDatabase();
		}
		dataStore.initDriver();
		dataStore.getConnection();
		dataStore.connection.setAutoCommit(true);
		dataStore.SetDefaultSchema();
		LogManager.logger.getLog().info("Connected to Server Database for Thread: " + this.threadName + ". DbType: " + dataStore.dbEngineType.getDisplayName() );

	}

	/**
	 * Load store ids.
	 *
	 * @throws SQLException the SQL exception
	 * @throws InterruptedException the interrupted exception
	 */
	public synchronized void loadStoreIds() throws SQLException, InterruptedException {		
		if( getIdManager() == null ) {
			setIdManager(new ServerStoreIdManager());
		}
		getIdManager().loadStoreIds(this);
	}
	
	/**
	 * Refresh store ids.
	 *
	 * @throws SQLException the SQL exception
	 * @throws InterruptedException the interrupted exception
	 */
	public synchronized void refreshStoreIds() throws SQLException, InterruptedException {		
		getIdManager().loadStoreIds(this);
	}
	
	/**
	 * Checks if is db opened.
	 *
	 * @return true, if is db opened
	 */
	public synchronized boolean isDbOpened() {
		if( dataStore.connection == null ) {
			return false;
		}
		try {
			if( dataStore.connection.isClosed() == false ) {
				return true;
			}
			else {
				return false;
			}
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Close database.
	 *
	 * @throws SQLException the SQL exception
	 */
	public void closeDatabase() throws SQLException {
		dataStore.closeConnection();
		LogManager.logger.getLog().info("Disconnected from Server Database for Thread: " + this.threadName );
	}

	/**
	 * Compact database.
	 *
	 * @throws Exception the exception
	 */
	public synchronized void compactDatabase() throws Exception {
		if( dataStore.connection != null & dataStore.supportsCompact ) {
			LogManager.logger.getLog().info("Compacting Server Database. DbType: " + dataStore.dbEngineType.getDisplayName());
			dataStore.lastDbCompact = new Date();
			dataStore.storeConfig.updateLastDbCompact(dataStore.lastDbCompact);
			dataStore.compactDb();
			if( isDbOpened() ) {
				closeDatabase();
			}
		}
	}

	/**
	 * Creates the database.
	 *
	 * @throws SQLException the SQL exception
	 */
	public synchronized void createDatabase() throws SQLException {
		dataStore.initDriver();
		dataStore.createDatabase();
	}

	/**
	 * Gets the version.
	 *
	 * @return the version
	 * @throws SQLException the SQL exception
	 */
	public synchronized int getVersion() throws SQLException {
		String sql = "SELECT version FROM version";
		Statement stmt = dataStore.connection.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if( rs != null ) {
			if( rs.next() ) {
				dataStore.dbVersion = rs.getInt("version");
			}
			rs.close();
		}
		return dataStore.dbVersion;
	}

	/**
	 * Gets the fix level.
	 *
	 * @return the fix level
	 * @throws SQLException the SQL exception
	 */
	public synchronized int getFixLevel() throws SQLException {
		String sql = "SELECT fixLevel FROM version";
		Statement stmt = dataStore.connection.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if( rs != null ) {
			if( rs.next() ) {
				dataStore.dbFixLevel = rs.getInt("fixLevel");
			}
			rs.close();
		}
		return dataStore.dbFixLevel;
	}

	/**
	 * Creates the schema.
	 *
	 * @throws SQLException the SQL exception
	 */
	public synchronized void createSchema() throws SQLException {
		String[] s1 = {""};
		s1 = dataStore.getDDLStatements();

		if( !s1.equals("") ) {
			Statement stmt = dataStore.connection.createStatement();
			LogManager.logger.getLog().info("Generating " + Branding.agentShortName + " Database Schema");
			for ( String s : s1 ) {
				try {
					stmt.execute( s.replace("${schemaname}", this.dataStore.storeConfig.catalog) );
				}
				catch (SQLException e) {
					LogManager.logger.getLog().severe("Creating of " + Branding.agentShortName + " Database Schema failed.\nStatement:" + s );
					ErrorHandler.handleException( e );
					throw e;
				}
			}

			stmt.close();
			LogManager.logger.getLog().info(Branding.agentShortName + " Database Schema created");
		}
	}

	/**
	 * Creates the temp schema.
	 *
	 * @param stmt the stmt
	 * @throws SQLException the SQL exception
	 */
	public synchronized void createTempSchema( Statement stmt ) throws SQLException {
		String[] s1 = {""};
		s1 = dataStore.getDDLStatements();

		if( !s1.equals("") ) {
			LogManager.logger.getLog().info("Generating " + Branding.agentShortName + " Temporary Database Schema");
			for ( String s : s1 ) {
				try {
					stmt.execute( s.replace("${schemaname}", "sctemp") );
				}
				catch (SQLException e) {
					LogManager.logger.getLog().severe("Creating of " + Branding.agentShortName + " Temporary Database Schema failed.\nStatement:" + s );
					ErrorHandler.handleException( e );
					throw e;
				}
			}

			LogManager.logger.getLog().info(Branding.agentShortName + " Temporary Database Schema created");
		}
	}
	
	/**
	 * Creates the sc schema.
	 *
	 * @param stmt the stmt
	 * @throws SQLException the SQL exception
	 */
	public synchronized void createScSchema( Statement stmt ) throws SQLException {
		String[] s1 = {""};
		s1 = dataStore.getDDLStatements();

		if( !s1.equals("") ) {
			LogManager.logger.getLog().info("Generating " + Branding.agentShortName + " Database Schema");
			for ( String s : s1 ) {
				try {
					stmt.execute( s.replace("${schemaname}", this.dataStore.storeConfig.catalog) );
				}
				catch (SQLException e) {
					LogManager.logger.getLog().severe("Creating of " + Branding.agentShortName + " Database Schema failed.\nStatement:" + s );
					ErrorHandler.handleException( e );
					throw e;
				}
			}

			LogManager.logger.getLog().info(Branding.agentShortName + " Temporary Database Schema created");
		}
	}

	/**
	 * Update schema.
	 *
	 * @throws Exception the exception
	 */
	public synchronized void updateSchema() throws Exception {
		String[] s1 = {""};
		s1 = dataStore.getUpdateDDLStatements();

		if( !s1[0].equals("") ) {
			this.dataStore.connection.setAutoCommit(false);
			Statement stmt = this.dataStore.connection.createStatement();
			LogManager.logger.getLog().info("Updating " + Branding.agentShortName + " Database Schema to Version: " + this.dbReqVersion );
			for ( String s : s1 ) {
				try {
					if( s.equals("#BUILDTEMPSCHEMA") ) {
						createTempSchema(stmt);
					}
					else if( s.equals("#BUILDSCSCHEMA") ) {
						createScSchema(stmt);
					}
					else {
						stmt.execute(s.replace("${schemaname}", this.dataStore.storeConfig.catalog));
					}
				} catch (SQLException e) {
					boolean stopRun = true;
					if (e instanceof SQLException) {
						if (((SQLException)e).getSQLState().equals("42504")) {
							stopRun = false;
						}
						if (((SQLException)e).getSQLState().equals("42501")) {
							stopRun = false;
						}
					}

					ErrorHandler.handleException( e );
					if( stopRun ) {
						LogManager.logger.getLog().severe("Updating of " + Branding.agentShortName + " Database Schema failed.\nStatement:" + s );
						this.dataStore.connection.rollback();
						this.dataStore.connection.setAutoCommit(true);
						throw new LoggedException(e);
					}
				}
			}
			this.dataStore.connection.commit();
			this.dataStore.connection.setAutoCommit(true);
			LogManager.logger.getLog().info(Branding.agentShortName + " Database Schema updated");
		}	
	}
	
	/**
	 * Update fix level.
	 *
	 * @param level the level
	 * @throws SQLException the SQL exception
	 */
	public synchronized void updateFixLevel( int level ) throws SQLException {
		String sql = "UPDATE version set fixLevel = " + level;
		this.dataStore.connection.setAutoCommit(false);
		Statement stmt = this.dataStore.connection.createStatement();
		try {
			stmt.execute( sql.replace("${schemaname}", this.dataStore.storeConfig.catalog));
			getDataStore().dbFixLevel = level;
		} catch (SQLException e) {
			LogManager.logger.getLog().severe("Updating of " + Branding.agentShortName + " Database Fixlevel failed.");
			ErrorHandler.handleException( e );
			this.dataStore.connection.rollback();
			this.dataStore.connection.setAutoCommit(true);
			throw e;
		}
		this.dataStore.connection.commit();
		this.dataStore.connection.setAutoCommit(true);
	}
	
	/**
	 * Db needs compact.
	 *
	 * @return true, if successful
	 */
	public boolean dbNeedsCompact(){
		boolean result = false;
		if( dataStore.lastDbCompact == null ) {
			result = true;
		}
		else{
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR,-dataStore.compactDbAfterDays);
			if( cal.getTime().after(dataStore.lastDbCompact) ) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Exec statement.
	 *
	 * @param sql the sql
	 * @throws SQLException the SQL exception
	 */
	public synchronized void execStatement( String sql ) throws SQLException {
		if( this.dataStore.connection.isClosed() == true ) {
			this.openConnection();
		}
		Statement stmt = this.dataStore.connection.createStatement();
		LogManager.logger.getLog().finest("Statement timeout is:" + stmt.getQueryTimeout() );
		try {
			stmt.execute( sql.replace("${schemaname}", this.dataStore.storeConfig.catalog));
		} catch (SQLException e) {
			ErrorHandler.handleException(e);
			throw e;
		}
		this.dataStore.connection.commit();
	}
	
	/**
	 * Gets the statement.
	 *
	 * @param writeable the writeable
	 * @return the statement
	 * @throws SQLException the SQL exception
	 */
	public synchronized Statement getStatement( boolean writeable ) throws SQLException {
		if( this.dataStore.connection.isClosed() == true ) {
			this.openConnection();
		}
		Statement stmt = null;
		if( writeable == true ) {
			stmt = this.dataStore.connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		}
		else {
			stmt = this.dataStore.connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
		}
		LogManager.logger.getLog().finest("Statement timeout is:" + stmt.getQueryTimeout() );
		return stmt;
	}

	/**
	 * Gets the result set.
	 *
	 * @param sql the sql
	 * @param writeable the writeable
	 * @return the result set
	 * @throws SQLException the SQL exception
	 */
	public synchronized ResultSet getResultSet( String sql, boolean writeable ) throws SQLException {
		Statement stmt = this.getStatement(writeable);
		stmt.setQueryTimeout(300000);
		LogManager.logger.getLog().finest("Statement timeout is:" + stmt.getQueryTimeout() );
		return stmt.executeQuery(sql);
	}
	
	/**
	 * Sets the auto commit.
	 *
	 * @param value the new auto commit
	 * @throws SQLException the SQL exception
	 */
	public synchronized void setAutoCommit( boolean value ) throws SQLException {
		if( this.dataStore.connection.isClosed() == true ) {
			this.openConnection();
		}
		this.dataStore.connection.setAutoCommit(value);
		this.dataStore.connection.getAutoCommit();
	}

	/**
	 * Checks if is auto commit.
	 *
	 * @return true, if is auto commit
	 * @throws SQLException the SQL exception
	 */
	public synchronized boolean isAutoCommit() throws SQLException {
		if( this.dataStore.connection.isClosed() == true ) {
			this.openConnection();
		}
		return this.dataStore.connection.getAutoCommit();
	}

	/**
	 * Persist notification.
	 *
	 * @param notification the notification
	 * @throws Exception the exception
	 */
	public void persistNotification( NotificationBase notification ) throws Exception {
		notification.getWriteLock();
		try {
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistNotifications_Select" ), notification.notificationId));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if (insertFlag) {
				notification.recordTimestamp = new Timestamp(new java.util.Date().getTime());
				if( StringUtils.isNullOrEmpty0( notification.notificationId) == true ) {
					notification.updateNotificationId( this.getIdManager().getNotificationId() );
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, notification);
				rs.insertRow();
			}
			else {
				if( notification.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() ) {
					StoreMapper.mapToResultSet(rs, notification);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			notification.releaseWriteLock();
		}
	}

	/**
	 * Persist global supply part list.
	 *
	 * @param parts the parts
	 * @throws Exception the exception
	 */
	public void persistGlobalSupplyPartList( SupplyPartList parts ) throws Exception{
		String sql = "delete from parts";
		Statement stmt = this.getStatement( false );
		stmt.execute(sql);
		if (stmt != null) {
			stmt.close();
		}
		getDataStore().connection.setAutoCommit(false);
		if( getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded ) {
			execStatement("SET FILES LOG FALSE");
			execStatement("CHECKPOINT");
		}
		for( SupplyPart part : parts ) {
			persistGlobalSupplyPart(part);
		}
		if( getDataStore().dbEngineType == DbEngineTypes.HSQLEmbedded ) {
			execStatement("CHECKPOINT");
			execStatement("SET FILES LOG TRUE");
		}
		getDataStore().connection.commit();
		getDataStore().connection.setAutoCommit(true);
	}
	
	/**
	 * Delete global supply part list.
	 *
	 * @throws Exception the exception
	 */
	public void deleteGlobalSupplyPartList() throws Exception{
		String sql = "delete from parts";
		Statement stmt = this.getStatement( false );
		stmt.execute(sql);
		if (stmt != null) {
			stmt.close();
		}
	}
	
	/**
	 * Persist global supply part.
	 *
	 * @param part the part
	 * @throws Exception the exception
	 */
	public void persistGlobalSupplyPart( SupplyPart part ) throws Exception{
		part.getWriteLock();
		try {
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistSupplyParts_Select" ), part.partId ));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if (insertFlag) {
				if( part.recordTimestamp == null ) {
					part.updateTimestamp();
				}
				if( StringUtils.isNullOrEmpty0(part.partId) == true ) {
					part.partId = this.getIdManager().getPartId();
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, part);
				rs.insertRow();
			}
			else {
				if( part.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() || forceUpdate == true ) {
					StoreMapper.mapToResultSet(rs, part);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			part.releaseWriteLock();
		}
	}
	
	/**
	 * Delete global supply part.
	 *
	 * @param part the part
	 * @throws Exception the exception
	 */
	public void deleteGlobalSupplyPart( SupplyPart part ) throws Exception{
		part.getWriteLock();
		try {
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistSupplyParts_Delete" ), part.partId ));
			Statement stmt = this.getStatement( false );
			stmt.executeQuery(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			part.releaseWriteLock();
		}
	}
	
	/**
	 * Load global supply parts.
	 *
	 * @param parts the parts
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadGlobalSupplyParts( SupplyPartList parts, String filter, String order
													, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadSupplyParts", filter, order, limit, offset )));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			SupplyPart part = new SupplyPart();
			StoreMapper.mapFromResultSet(rs, part);
			parts.add(part);
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}
	

	/**
	 * Delete notification.
	 *
	 * @param notification the notification
	 * @throws Exception the exception
	 */
	public void deleteNotification( NotificationBase notification ) throws Exception {
		try{
			notification.getWriteLock();
			String sql = new String(String.format(this.dataStore.getSQLStatement( "deleteNotifications_Select" ), notification.notificationId));
			Statement stmt = this.getStatement( false );
			stmt.execute(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			notification.releaseWriteLock();
		}
	}
	
	/**
	 * Delete previous notifications.
	 *
	 * @param notification the notification
	 * @throws Exception the exception
	 */
	public void deletePreviousNotifications( NotificationBase notification ) throws Exception {
		try{
			notification.getWriteLock();
			String sql = new String(String.format(this.dataStore.getSQLStatement( "deletePreviousNotifications_Select" ), notification.createDate, notification.notificationType ));
			Statement stmt = this.getStatement( false );
			stmt.execute(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			notification.releaseWriteLock();
		}
	}

	
	/**
	 * Load notification queue.
	 *
	 * @param notifications the notifications
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public void loadNotificationQueue( NotificationQueue notifications, String filter, String order
									, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadNotificationQueue", filter, order, limit, offset )
												,ContactTypes.Supplier.getValue() ,ContactTypes.Other.getValue() ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		notifications.getWriteLock();
		try{
			while( rs.next() ) {
				Notification notification = null;
				notification = new Notification( null );
				StoreMapper.mapFromResultSet(rs, notification);
				notifications.add(notification);
			}
		}
		finally {
			notifications.releaseWriteLock();
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Load notifications.
	 *
	 * @param notifications the notifications
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadNotifications( List<ServerNotificationBase> notifications, String filter, String order
												, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadNotifications", filter, order, limit, offset )));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			Notification notification = null;
			notification = new Notification( null );
			StoreMapper.mapFromResultSet(rs, notification);
			notifications.add(notification);
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	/**
	 * Gets the notifications.
	 *
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @return the notifications
	 * @throws Exception the exception
	 */
	public synchronized List<ServerNotificationBase> getNotifications( String filter, String order
															, int limit, int offset) throws Exception {
		List<ServerNotificationBase> resultList = new ArrayList<>();
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadNotifications", filter, order, limit, offset )));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			Notification notification = null;
			notification = new Notification( null );
			StoreMapper.mapFromResultSet(rs, notification);
			resultList.add(notification);
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		stmt = null;
		rs = null;
		return resultList;
	}

	/**
	 * Gets the contacts.
	 *
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @return the contacts
	 * @throws Exception the exception
	 */
	public synchronized List<Contact> getContacts( String filter, String order
									, int limit, int offset) throws Exception {
		List<Contact> contacts = new ArrayList<>();
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadContacts", filter, order, limit, offset )
												,ContactTypes.Manager.getValue() ,ContactTypes.Manager.getValue() ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			Contact contact = null;
			contact = new Contact();
			StoreMapper.mapFromResultSet(rs, contact);
			contacts.add(contact);
			loadContactLogins( contact, null, null, 0, 0 );
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return contacts;
	}
	
	/**
	 * Load recipients.
	 *
	 * @param contacts the contacts
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadRecipients( RecipientList contacts, String filter, String order
									, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadContacts", filter, order, limit, offset )
												,ContactTypes.Supplier.getValue() ,ContactTypes.Other.getValue() ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			Recipient contact = null;
			contact = new Recipient();
			StoreMapper.mapFromResultSet(rs, contact);
			contacts.add(contact);
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}
	
	/**
	 * Load agents.
	 *
	 * @param agents the agents
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadAgents( AgentList agents, String filter, String order
									, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadAgents", filter, order, limit, offset )));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			Agent agent = null;
			agent = new Agent();
			StoreMapper.mapFromResultSet(rs, agent);
			agents.add(agent);
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	
	/**
	 * Load client.
	 *
	 * @param contact the contact
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadClient( Client contact, String filter, String order
									, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadContacts", filter, order, limit, offset )
												,ContactTypes.Client.getValue() ,ContactTypes.Client.getValue() ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			StoreMapper.mapFromResultSet(rs, contact);
			loadContactLogins( contact, null, null, 0, 0 );
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}
	
	/**
	 * Load contact logins.
	 *
	 * @param contact the contact
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadContactLogins( Contact contact, String filter, String order
										, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadLogins", filter, order, limit, offset ), contact.contactId ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {

			UserLogin login = new UserLogin();
			StoreMapper.mapFromResultSet(rs, login );
			// Password is crypted since datastore fixlevel 1
			if( this.dataStore.dbFixLevel >= 1  ) {
				if( !StringUtils.isNullOrEmpty(login.userPassword) ) {
					try{
						byte[] password = null;
						byte[] crypted = DatatypeConverter.parseBase64Binary(login.userPassword);
						password = Utils.passwordDecrypt("PASSWORD_CRYPT_KEY_PLACEHOLDER", crypted);
						login.userPassword = new String(password);
					}
					catch (Exception e) {
						LogManager.logger.getLog().warning("Uncrypted password loaded for user: " + login.userLogin);
					}
				}
			}
			if( contact.getClass().isAssignableFrom(Client.class) == true ) {
				loadUserGroups(login, null, null, 0, 0);
				((Client)contact).logins.add( login );
			}				
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}
	

	/**
	 * Load user groups.
	 *
	 * @param user the user
	 * @param filter the filter
	 * @param order the order
	 * @param limit the limit
	 * @param offset the offset
	 * @throws Exception the exception
	 */
	public synchronized void loadUserGroups( UserLogin user, String filter, String order
							, int limit, int offset) throws Exception {
		String sql = new String(String.format(this.dataStore.prepareSelectStatment( "loadUserGroups", filter, order, limit, offset ), user.userId ));
		Statement stmt = this.getStatement( false );
		ResultSet rs = stmt.executeQuery(sql);
		while( rs.next() ) {
			UserGroup ug = new UserGroup();
			StoreMapper.mapFromResultSet(rs,ug);
			if( StringUtils.isNullOrEmpty0(ug.groupId) == false ) {
				user.addAgent( ug.groupId );
			}
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	
	/**
	 * Persist contact.
	 *
	 * @param contact the contact
	 * @throws SQLException the SQL exception
	 * @throws InterruptedException the interrupted exception
	 */
	public void persistContact( Contact contact ) throws SQLException, InterruptedException {
		contact.getWriteLock();
		try {
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistContacts_Select" ), contact.contactId));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if (insertFlag) {
				contact.recordTimestamp = new Timestamp(new java.util.Date().getTime());
				if( StringUtils.isNullOrEmpty0(contact.contactId) == true ) {
					contact.updateContactId( this.getIdManager().getContactId() );
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, contact);
				rs.insertRow();
			}
			else{
				if( contact.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() ) {
					StoreMapper.mapToResultSet(rs, contact);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			contact.releaseWriteLock();
		}
	}

	/**
	 * Persist agent.
	 *
	 * @param agent the agent
	 * @throws Exception the exception
	 */
	public void persistAgent( Agent agent ) throws Exception {
		agent.getWriteLock();
		try {
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistAgent_Select" ), agent.id));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if (insertFlag) {
				agent.updateTimestamp();
				if( agent.id == 0 ) {
					agent.id = this.getIdManager().getAgentId();
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, agent);
				rs.insertRow();
			}
			else{
				if( agent.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() ) {
					StoreMapper.mapToResultSet(rs, agent);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			agent.releaseWriteLock();
		}
	}

	/**
	 * Delete agent.
	 *
	 * @param agent the agent
	 * @throws Exception the exception
	 */
	public void deleteAgent( Agent agent ) throws Exception {
		try{
			agent.getWriteLock();
			String sql = new String(String.format(this.dataStore.getSQLStatement( "deleteAgent_Select" ), agent.id));
			Statement stmt = this.getStatement( false );
			stmt.execute(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			agent.releaseWriteLock();
		}
	}
	
	/**
	 * Delete contact.
	 *
	 * @param contact the contact
	 * @throws Exception the exception
	 */
	public void deleteContact( Contact contact ) throws Exception {
		try{
			contact.getWriteLock();
			String sql = new String(String.format(this.dataStore.getSQLStatement( "deleteContacts_Select" ), contact.contactId));
			Statement stmt = this.getStatement( false );
			stmt.execute(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			contact.releaseWriteLock();
		}
	}

	/**
	 * Delete login.
	 *
	 * @param login the login
	 * @throws SQLException the SQL exception
	 * @throws InterruptedException the interrupted exception
	 */
	public void deleteLogin( UserLogin login ) throws SQLException, InterruptedException {
		try {
			login.getWriteLock();
			String sql = new String(String.format(this.dataStore.getSQLStatement( "deleteLogins_Select" ), login.contactId, login.userId ));
			Statement stmt = this.getStatement( false );
			stmt.execute(sql);
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			login.releaseWriteLock();
		}
	}

	/**
	 * Persist contact logins.
	 *
	 * @param contact the contact
	 * @throws Exception the exception
	 */
	public void persistContactLogins( Contact contact ) throws Exception {
		if( contact.getClass().isAssignableFrom(Client.class) == true ) {
			for( UserLogin l : ((Client)contact).logins ) {
				l.contactId = contact.contactId;
				persistLogin( l );
			}
		}
		else if( contact.getClass().isAssignableFrom(Customer.class) == true ) {
			for( UserLogin l : ((Customer)contact).logins ) {
				l.contactId = contact.contactId;
				persistLogin( l );
			}
		}		
	}

	/**
	 * Persist login.
	 *
	 * @param login the login
	 * @throws Exception the exception
	 */
	public void persistLogin( UserLogin login ) throws Exception {
		if( login == null ) {
			return;
		}
		login.getWriteLock();
		try {
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistLogins_Select" ), login.userId));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if( insertFlag ) {
				login.recordTimestamp = new Timestamp(new java.util.Date().getTime());
				if( StringUtils.isNullOrEmpty0(login.userId) == true ) {
					login.userId = this.getIdManager().getUserId();
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, login);
				// Password is crypted since datastore fixlevel 1
				if( this.dataStore.dbFixLevel >= 1  ) {
					if( !StringUtils.isNullOrEmpty( login.userPassword ) ) {
						byte[] password = login.userPassword.getBytes();
						byte[] crypted = Utils.passwordEncrypt("PASSWORD_CRYPT_KEY_PLACEHOLDER", password);
						rs.updateString("userPassword", DatatypeConverter.printBase64Binary(crypted) );
					}
				}
				rs.insertRow();
			}
			else{
				if( login.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() ) {
					StoreMapper.mapToResultSet(rs, login);
					// Password is crypted since datastore fixlevel 1						
					if( this.dataStore.dbFixLevel >= 1  ) {
						if( !StringUtils.isNullOrEmpty( login.userPassword ) ) {
							byte[] password = login.userPassword.getBytes();
							byte[] crypted = Utils.passwordEncrypt("PASSWORD_CRYPT_KEY_PLACEHOLDER", password);
							rs.updateString("userPassword", DatatypeConverter.printBase64Binary(crypted) );
						}
					}
					rs.updateRow();
				}
			}
			persistLoginGroups(login);
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			login.releaseWriteLock();
		}
	}

	/**
	 * Persist login groups.
	 *
	 * @param user the user
	 * @throws Exception the exception
	 */
	public void persistLoginGroups( UserLogin user ) throws Exception {
		user.getWriteLock();
		try {
			String dsql = new String(String.format(this.dataStore.getSQLStatement( "persistUserGroups_Delete" ), user.userId)); 
			Statement stmt = this.getStatement( true );
			stmt.execute(dsql);
			stmt.close();
			if (stmt != null) {
				stmt.close();
			}
			for( String c : user.getAgentIds() ) {
				String sql = new String(String.format(this.dataStore.getSQLStatement( "persistUserGroups_Select" ), user.userId, c));
				stmt = this.getStatement( true );
				ResultSet rs = stmt.executeQuery(sql);
				UserGroup ug = new UserGroup();
				ug.userId = user.userId;
				ug.groupId = c;
				ug.recordTimestamp = user.recordTimestamp;
				Map<String,Object> resMap = StoreMapper.mapToResultMap(rs, ug);
				PreparedStatement stmt2 = StoreMapper.getInsertStatement(rs, resMap, this.dataStore.connection);
				stmt2.execute();
				if (stmt != null) {
					stmt.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			}
		}
		finally {
			user.releaseWriteLock();
		}
	}

	/**
	 * Gets the data store.
	 *
	 * @return the data store
	 */
	public DataStore getDataStore() {
		return dataStore;
	}

	/**
	 * Persist event.
	 *
	 * @param event the event
	 * @param force the force
	 * @throws Exception the exception
	 */
	public void persistEvent( AgentEvent event, boolean force ) throws Exception {
		try{
			event.getWriteLock();
			
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistEvent_Select" ), event.eventId ));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if( insertFlag == true ) {
				if( event.recordTimestamp == null ) {
					event.updateTimestamp();
				}
				if( StringUtils.isNullOrEmpty0(event.eventId) == true ) {
					event.eventId = this.getIdManager().getEventId();
				}
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, event);
				rs.insertRow();
			}
			else {
				if( event.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() || force == true ) {
					StoreMapper.mapToResultSet(rs, event);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			event.releaseWriteLock();
		}
	}

	/**
	 * Persist soap handled.
	 *
	 * @param handledEntry the handled entry
	 * @throws Exception the exception
	 */
	public void persistSoapHandled( SoapHandled handledEntry ) throws Exception {
		try{
			handledEntry.getWriteLock();
			
			boolean insertFlag = false;
			String sql = new String(String.format(this.dataStore.getSQLStatement( "persistSoapHandled_Select" ), handledEntry.agentId, handledEntry.handledType, handledEntry.handledId ));
			Statement stmt = this.getStatement( true );
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() == false) {
				insertFlag = true;
			}
			if( insertFlag == true ) {
				handledEntry.updateTimestamp();
				rs.moveToInsertRow();
				StoreMapper.mapToResultSet(rs, handledEntry);
				rs.insertRow();
			}
			else {
				if( handledEntry.recordTimestamp.getTime() != rs.getTimestamp("recordTimestamp").getTime() ) {
					StoreMapper.mapToResultSet(rs, handledEntry);
					rs.updateRow();
				}
			}
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		finally {
			handledEntry.releaseWriteLock();
		}
	}
	
	/**
	 * Delete soap handled entry.
	 *
	 * @param agentId the agent id
	 * @param type the type
	 * @param id the id
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	public boolean deleteSoapHandledEntry( String agentId, int type, String id ) throws Exception {
		boolean result = false;
		String sql = new String(String.format(this.dataStore.getSQLStatement( "deleteSoapHandled_Select" ), agentId, type, id ));
		Statement stmt = this.getStatement( false );
		result = stmt.execute( sql );
		if (stmt != null) {
			stmt.close();
		}
		return result;
	}
	
	/**
	 * Checks if is soap handled.
	 *
	 * @param agentId the agent id
	 * @param type the type
	 * @param id the id
	 * @return true, if is soap handled
	 * @throws Exception the exception
	 */
	public boolean isSoapHandled( String agentId, int type, String id ) throws Exception {
		boolean result = false;
		String sql = new String(String.format(this.dataStore.getSQLStatement( "persistSoapHandled_Select" ), agentId, type, id ));
		Statement stmt = this.getStatement( true );
		ResultSet rs = stmt.executeQuery(sql);
		if (rs.next() == true) {
			result = true;
		}
		else{
			result = false;
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return result;
	}

}
