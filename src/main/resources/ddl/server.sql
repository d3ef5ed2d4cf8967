-- Schema and named statements of the server store (read by components.common.store.DataStore).
-- Format: "--@ddl" and "--@update" start lists of statements ending with ';' at line end;
-- "--@statement <name>" starts one named statement (up to the next marker).
-- Other lines starting with "--" are comments. ${schemaname} is replaced by the store's catalog.
-- Columns are named after the Java fields they hold (StoreMapper maps by name).
-- Named statements are completed with String.format by the store: %s = text value, %d = number.

--@ddl
CREATE SCHEMA ${schemaname} AUTHORIZATION DBA;
CREATE CACHED TABLE ${schemaname}.version (
	version INTEGER NOT NULL,
	fixLevel INTEGER DEFAULT 0 NOT NULL
);
INSERT INTO ${schemaname}.version (version, fixLevel) VALUES (26, 0);
CREATE CACHED TABLE ${schemaname}.agents (
	id INTEGER NOT NULL PRIMARY KEY,
	agentId VARCHAR(64) NOT NULL,
	agentName VARCHAR(255),
	managedDevices INTEGER DEFAULT 0,
	unmanagedDevices INTEGER DEFAULT 0,
	licenses INTEGER DEFAULT 0,
	missingLicenses INTEGER DEFAULT 0,
	agentVersion VARCHAR(64),
	agentBuild VARCHAR(64),
	agentBuildDate TIMESTAMP,
	agentDbFixLevel INTEGER DEFAULT 0,
	agentDbVersion INTEGER DEFAULT 0,
	agentOs VARCHAR(255),
	agentBrand VARCHAR(255),
	agentBrandName VARCHAR(255),
	agentBrandDate TIMESTAMP,
	agentIP VARCHAR(255),
	agentHostname VARCHAR(255),
	agentMACAddress VARCHAR(255),
	agentJREVersion VARCHAR(64),
	agentSysArch VARCHAR(64),
	contractNo VARCHAR(255),
	contractUntil TIMESTAMP,
	alertCount INTEGER DEFAULT 0,
	criticalAlertCount INTEGER DEFAULT 0,
	lowSupplies INTEGER DEFAULT 0,
	emptySupplies INTEGER DEFAULT 0,
	recipients INTEGER DEFAULT 0,
	recipientGroups INTEGER DEFAULT 0,
	licenseUntil TIMESTAMP,
	supportUntil TIMESTAMP,
	licenseType VARCHAR(64),
	licenseValid BOOLEAN DEFAULT FALSE,
	syncMode VARCHAR(64),
	bidiEnabled BOOLEAN DEFAULT FALSE,
	hasLicense BOOLEAN DEFAULT FALSE,
	dbFail BOOLEAN DEFAULT FALSE,
	syncWarningSend BOOLEAN DEFAULT FALSE,
	diskSpace INTEGER DEFAULT 0,
	diskFreeSpace INTEGER DEFAULT 0,
	supplyContract BOOLEAN DEFAULT FALSE,
	clickContract BOOLEAN DEFAULT FALSE,
	agentInactive BOOLEAN DEFAULT FALSE,
	amqInitialized BOOLEAN DEFAULT FALSE,
	widgetBooked BOOLEAN DEFAULT FALSE,
	thinAgentBooked BOOLEAN DEFAULT FALSE,
	sdsBooked BOOLEAN DEFAULT FALSE,
	sdsDevices INTEGER DEFAULT 0,
	kfsDevices INTEGER DEFAULT 0,
	ersDevices INTEGER DEFAULT 0,
	ersCustomerId VARCHAR(255),
	useGlobalParts BOOLEAN DEFAULT TRUE,
	agentComment VARCHAR(4000),
	warningsRecipient VARCHAR(1000),
	recordTimestamp TIMESTAMP,
	upSyncTimestamp TIMESTAMP,
	downSyncTimestamp TIMESTAMP,
	agentAddedTimestamp TIMESTAMP
);
CREATE UNIQUE INDEX ${schemaname}.agents_agentId ON ${schemaname}.agents (agentId);
CREATE CACHED TABLE ${schemaname}.contacts (
	contactId VARCHAR(64) NOT NULL PRIMARY KEY,
	contactNo VARCHAR(255),
	contactType INTEGER DEFAULT 0,
	company VARCHAR(255),
	name1 VARCHAR(255),
	name2 VARCHAR(255),
	street VARCHAR(255),
	postalCode VARCHAR(64),
	city VARCHAR(255),
	mail VARCHAR(1000),
	receiveContingentNotifications BOOLEAN DEFAULT FALSE,
	receiveContingentWarnings BOOLEAN DEFAULT FALSE,
	receiveCounterClearings BOOLEAN DEFAULT FALSE,
	receiveCounterNotifications BOOLEAN DEFAULT FALSE,
	receiveEventNotifications BOOLEAN DEFAULT FALSE,
	receiveNewDeviceNotifications BOOLEAN DEFAULT FALSE,
	receiveSuppliesChangeRequests BOOLEAN DEFAULT FALSE,
	receiveSuppliesChanges BOOLEAN DEFAULT FALSE,
	receiveSuppliesNotifications BOOLEAN DEFAULT FALSE,
	receiveSuppliesOrderNotifications BOOLEAN DEFAULT FALSE,
	receiveSuppliesOrders BOOLEAN DEFAULT FALSE,
	receiveTickets BOOLEAN DEFAULT FALSE,
	recordTimestamp TIMESTAMP
);
CREATE CACHED TABLE ${schemaname}.userlogins (
	userId VARCHAR(64) NOT NULL PRIMARY KEY,
	contactId VARCHAR(64) NOT NULL,
	userLogin VARCHAR(255) NOT NULL,
	userPassword VARCHAR(1000),
	loginType INTEGER DEFAULT 0,
	passwordTarget VARCHAR(255),
	writeAccess BOOLEAN DEFAULT FALSE,
	manageAgents BOOLEAN DEFAULT FALSE,
	manageConfig BOOLEAN DEFAULT FALSE,
	manageDevices BOOLEAN DEFAULT FALSE,
	manageNotifications BOOLEAN DEFAULT FALSE,
	manageSupplies BOOLEAN DEFAULT FALSE,
	manageUsers BOOLEAN DEFAULT FALSE,
	monitorDevices BOOLEAN DEFAULT FALSE,
	useServiceModule BOOLEAN DEFAULT FALSE,
	useSoapService BOOLEAN DEFAULT FALSE,
	viewStatistics BOOLEAN DEFAULT FALSE,
	autoManager BOOLEAN DEFAULT FALSE,
	autoMonitor BOOLEAN DEFAULT FALSE,
	hideElements BOOLEAN DEFAULT FALSE,
	recordTimestamp TIMESTAMP
);
CREATE INDEX ${schemaname}.userlogins_contactId ON ${schemaname}.userlogins (contactId);
CREATE CACHED TABLE ${schemaname}.usergroups (
	userId VARCHAR(64) NOT NULL,
	groupId VARCHAR(64) NOT NULL,
	recordTimestamp TIMESTAMP,
	PRIMARY KEY (userId, groupId)
);
CREATE CACHED TABLE ${schemaname}.notifications (
	notificationId VARCHAR(64) NOT NULL PRIMARY KEY,
	agentId VARCHAR(64),
	notificationType INTEGER DEFAULT 0,
	subject VARCHAR(1000),
	body LONGVARCHAR,
	bodyFile VARCHAR(1000),
	attachment1 VARCHAR(1000),
	attachment1Name VARCHAR(255),
	attachment2 VARCHAR(1000),
	attachment2Name VARCHAR(255),
	attachment3 VARCHAR(1000),
	attachment3Name VARCHAR(255),
	recipients VARCHAR(4000),
	copyRecipients VARCHAR(4000),
	recipientGroupId VARCHAR(64),
	createDate TIMESTAMP,
	sentDate TIMESTAMP,
	isSend BOOLEAN DEFAULT FALSE,
	cleaned BOOLEAN DEFAULT FALSE,
	tryCount INTEGER DEFAULT 0,
	recordTimestamp TIMESTAMP
);
CREATE INDEX ${schemaname}.notifications_isSend ON ${schemaname}.notifications (isSend);
CREATE CACHED TABLE ${schemaname}.parts (
	partId VARCHAR(64) NOT NULL PRIMARY KEY,
	manufacturer VARCHAR(255),
	model VARCHAR(255),
	tonerDescription VARCHAR(1000),
	tonerType INTEGER DEFAULT 0,
	tonerColor INTEGER DEFAULT 0,
	tonerMaxLevel INTEGER DEFAULT 0,
	supplyPartNo VARCHAR(255),
	supplyPartDescription VARCHAR(1000),
	supplyPagesReach INTEGER DEFAULT 0,
	supplyPagesCoverage INTEGER DEFAULT 5,
	orderSupply BOOLEAN DEFAULT FALSE,
	querySupply BOOLEAN DEFAULT FALSE,
	allowInterpolate BOOLEAN DEFAULT FALSE,
	forceInterpolate BOOLEAN DEFAULT FALSE,
	recordTimestamp TIMESTAMP
);
CREATE CACHED TABLE ${schemaname}.soaphandled (
	agentId VARCHAR(64) NOT NULL,
	handledType INTEGER NOT NULL,
	handledId VARCHAR(255) NOT NULL,
	handledDate TIMESTAMP,
	recordTimestamp TIMESTAMP,
	PRIMARY KEY (agentId, handledType, handledId)
);
CREATE CACHED TABLE ${schemaname}.events (
	eventId VARCHAR(64) NOT NULL PRIMARY KEY,
	agentId VARCHAR(64),
	deviceId VARCHAR(64),
	eventType INTEGER DEFAULT 0,
	eventText VARCHAR(4000),
	eventDate TIMESTAMP,
	recordTimestamp TIMESTAMP
);

--@update
-- Stores older than version 26 are not known to this release; only the version is raised.
UPDATE ${schemaname}.version SET version = 26;

--@statement loadAgents
SELECT * FROM agents
--@statement persistAgent_Select
SELECT * FROM agents WHERE id = %d
--@statement deleteAgent_Select
DELETE FROM agents WHERE id = %d
--@statement loadContacts
SELECT * FROM contacts WHERE (contactType = %d OR contactType = %d)
--@statement persistContacts_Select
SELECT * FROM contacts WHERE contactId = '%s'
--@statement deleteContacts_Select
DELETE FROM contacts WHERE contactId = '%s'
--@statement loadLogins
SELECT * FROM userlogins WHERE contactId = '%s'
--@statement persistLogins_Select
SELECT * FROM userlogins WHERE userId = '%s'
--@statement deleteLogins_Select
DELETE FROM userlogins WHERE contactId = '%s' AND userId = '%s'
--@statement loadUserGroups
SELECT * FROM usergroups WHERE userId = '%s'
--@statement persistUserGroups_Select
SELECT * FROM usergroups WHERE userId = '%s' AND groupId = '%s'
--@statement persistUserGroups_Delete
DELETE FROM usergroups WHERE userId = '%s'
-- the queue holds the unsent notifications (the store passes two contact types it does not use)
--@statement loadNotificationQueue
SELECT * FROM notifications WHERE isSend = FALSE
--@statement loadNotifications
SELECT * FROM notifications
--@statement persistNotifications_Select
SELECT * FROM notifications WHERE notificationId = '%s'
--@statement deleteNotifications_Select
DELETE FROM notifications WHERE notificationId = '%s'
--@statement deletePreviousNotifications_Select
DELETE FROM notifications WHERE createDate < CAST('%s' AS TIMESTAMP) AND notificationType = %d
--@statement loadSupplyParts
SELECT * FROM parts
--@statement persistSupplyParts_Select
SELECT * FROM parts WHERE partId = '%s'
--@statement persistSupplyParts_Delete
DELETE FROM parts WHERE partId = '%s'
--@statement persistEvent_Select
SELECT * FROM events WHERE eventId = '%s'
--@statement persistSoapHandled_Select
SELECT * FROM soaphandled WHERE agentId = '%s' AND handledType = %d AND handledId = '%s'
--@statement deleteSoapHandled_Select
DELETE FROM soaphandled WHERE agentId = '%s' AND handledType = %d AND handledId = '%s'
