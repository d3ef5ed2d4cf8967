package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.common.mapper.StoreMapper;
import components.core.device.NetworkDevice;
import components.core.device.PrintCounter;
import components.core.device.TCounterRow;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.backend.soap.objects.DeviceCounter;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SOAP operations that read counter and toner level data from an agent's store. Each one runs
 * checkLicense first, then resolves the agent from agentId. Any failure leaves the method as a
 * ServiceFault.
 */
public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

	/**
	 * Liefert je Gerät des Agents den höchsten Zählerstand bis zum angegebenen Datum zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param counterDate
	 *            Stichtag
	 * @param startCounter
	 *            wird an die Datumsumwandlung weitergereicht
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<DeviceCounter> getAgentCountersByDate(String agentId, Date counterDate, boolean startCounter)
			throws ServiceFault {
		List<DeviceCounter> deviceCounterList = null;
		Statement statement = null;
		ResultSet rSet = null;
		// counterDate is dereferenced here, before the try, so a null date ends in a
		// NullPointerException instead of a ServiceFault. A ServiceFault from the license check
		// also bypasses SoapErrorHandler.
		checkLicense(agentId, counterDate.toLocaleString());
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			deviceCounterList = new ArrayList<DeviceCounter>();
			// Each MAX is taken per column over all type-0 readings up to the cut-off, so one
			// result row can mix values from different readings. With TOTAL 1200 in reading 17 and
			// TOTAL 1150 in reading 18, the row holds TOTAL 1200 and COUNTERID 18. Because of the
			// inner join, a device with no such reading yields no row and is left out of the list.
			final String query = "SELECT DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.NAME, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE, "
					+ "MAX(COUNTERS.COUNTERID) AS COUNTERID, "
					+ "MAX(COUNTERS.COUNTERDATE) AS COUNTERDATE, "
					+ "MAX(COUNTERS.LIFECOUNT) AS LIFECOUNT, MAX(COUNTERS.TOTAL) AS TOTAL, "
					+ "MAX(COUNTERS.TOTALCOLOR) AS TOTALCOLOR, MAX(COUNTERS.TOTALMONO) AS TOTALMONO, "
					+ "MAX(COUNTERS.PRINTERTOTAL) AS PRINTERTOTAL, MAX(COUNTERS.PRINTERCOLOR) AS PRINTERCOLOR,"
					+ " MAX(COUNTERS.PRINTERMONO) AS PRINTERMONO, "
					+ "MAX(COUNTERS.COPIERTOTAL) AS COPIERTOTAL, MAX(COUNTERS.COPIERCOLOR) AS COPIERCOLOR, "
					+ "MAX(COUNTERS.COPIERMONO) AS COPIERMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.FAXMONO) AS FAXMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.DUPLEX) AS DUPLEX, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.SCANNERCOPIER) AS SCANNERCOPIER, "
					+ "MAX(COUNTERS.SCANNERFAX) AS SCANNERFAX, MAX(COUNTERS.SCANNEROTHER) AS SCANNEROTHER, "
					+ "MAX(COUNTERS.DUPLEX) AS DUPLEX, MAX(COUNTERS.STAPPLES) AS STAPPLES, "
					+ "MAX(COUNTERS.PAGESTOTALA4) AS PAGESTOTALA4, MAX(COUNTERS.PAGESCOLORA4) AS PAGESCOLORA4, "
					+ "MAX(COUNTERS.PAGESMONOA4) AS PAGESMONOA4, MAX(COUNTERS.PAGESTOTALA3) AS PAGESTOTALA3, "
					+ "MAX(COUNTERS.PAGESCOLORA3) AS PAGESCOLORA3, MAX(COUNTERS.PAGESMONOA3) AS PAGESMONOA3, "
					+ "MAX(COUNTERS.PAGESTOTALA5) AS PAGESTOTALA5, MAX(COUNTERS.PAGESCOLORA5) AS PAGESCOLORA5, "
					+ "MAX(COUNTERS.PAGESMONOA5) AS PAGESMONOA5, MAX(COUNTERS.PAGESTOTALOTHER) AS PAGESTOTALOTHER, "
					+ "MAX(COUNTERS.PAGESCOLOROTHER) AS PAGESCOLOROTHER, MAX(COUNTERS.PAGESMONOOTHER) AS PAGESMONOOTHER "
					+ " FROM DEVICES INNER JOIN COUNTERS ON DEVICES.DEVICEID = COUNTERS.DEVICEID WHERE COUNTERS.COUNTERTYPE = 0 AND COUNTERS.COUNTERDATE"
					+ "  <= '" + dateToDatestampString(agentRef.getAgent().getAgentHandler().getStoreHandler().getStore(), counterDate, startCounter)
					+ "' GROUP BY DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.NAME, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE";
			statement = agentRef.getAgent().getAgentHandler().getStoreHandler().getStatement(false);
			rSet = statement.executeQuery(query);
			try {
				while (rSet.next()) {
					final DeviceCounter deviceCounter = new DeviceCounter();
					StoreMapper.mapFromResultSet(rSet, deviceCounter);
					// When the agent's device handler has no device with this id, the counter is
					// still returned, only without color level and extended counters.
					final NetworkDevice device = agentRef.getAgent().getAgentHandler().getDeviceHandler().getDeviceById(deviceCounter.deviceId);
					if (device != null) {
						if (device.isFetchColorLevelCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().fillColorLevelCounter(deviceCounter);
						}
						if (device.isFetchExtendedCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().loadTCounter(deviceCounter);
						}
					}
					// The list holds a reference to this object, so tCounters assigned below still
					// reach the caller.
					deviceCounterList.add(deviceCounter);
					TCounterRow tCounterRow = deviceCounter.tCounter;
					// tCounters is derived only when a TCounterRow is present. Otherwise it keeps
					// whatever the mapping and store calls left.
					if (tCounterRow != null) {
						deviceCounter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(deviceCounter, tCounterRow);
					}

				}
			} finally {
				// The result set is closed before its statement, on every path, including when
				// mapping a row throws.
				if (rSet != null) {
					rSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				rSet = null;
				statement = null;
			}
		} catch (ServiceFault sf) {
			// A ServiceFault passes through unchanged so its own code, such as 300, 310 or 401,
			// reaches the client. Any other exception is logged and reported as 500 with its full
			// message.
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
		return deviceCounterList;
	}

	/**
	 * Liefert den höchsten Zählerstand eines Devices bis zum angegebenen Datum zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @param counterDate
	 *            Stichtag
	 * @param startCounter
	 *            wird an die Datumsumwandlung weitergereicht
	 * @return {@link DeviceCounter}
	 * @throws ServiceFault
	 */
	@Override
	public DeviceCounter getAgentCounterByDeviceIdDate(String agentId, String deviceId, Date counterDate,
			boolean startCounter) throws ServiceFault {
		DeviceCounter deviceCounter = null;
		Statement statement = null;
		ResultSet rSet = null;
		// counterDate is dereferenced before the try, so a null date ends in a
		// NullPointerException instead of a ServiceFault. A fault from the license check is not
		// passed to SoapErrorHandler.
		checkLicense(agentId, deviceId, counterDate.toLocaleString());
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			deviceCounter = new DeviceCounter();
			// Same per-column aggregation as in getAgentCountersByDate, narrowed to one device.
			// The date bound is inclusive, and startCounter only reaches dateToDatestampString.
			final String query = "SELECT DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.NAME, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE, "
					+ "MAX(COUNTERS.COUNTERID) AS COUNTERID, "
					+ "MAX(COUNTERS.COUNTERDATE) AS COUNTERDATE, "
					+ "MAX(COUNTERS.LIFECOUNT) AS LIFECOUNT, MAX(COUNTERS.TOTAL) AS TOTAL, "
					+ "MAX(COUNTERS.TOTALCOLOR) AS TOTALCOLOR, MAX(COUNTERS.TOTALMONO) AS TOTALMONO, "
					+ "MAX(COUNTERS.PRINTERTOTAL) AS PRINTERTOTAL, MAX(COUNTERS.PRINTERCOLOR) AS PRINTERCOLOR,"
					+ " MAX(COUNTERS.PRINTERMONO) AS PRINTERMONO, "
					+ "MAX(COUNTERS.COPIERTOTAL) AS COPIERTOTAL, MAX(COUNTERS.COPIERCOLOR) AS COPIERCOLOR, "
					+ "MAX(COUNTERS.COPIERMONO) AS COPIERMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.FAXMONO) AS FAXMONO, MAX(COUNTERS.FAXTOTAL) AS FAXTOTAL, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.DUPLEX) AS DUPLEX, "
					+ "MAX(COUNTERS.SCANNERTOTAL) AS SCANNERTOTAL, MAX(COUNTERS.SCANNERCOPIER) AS SCANNERCOPIER, "
					+ "MAX(COUNTERS.SCANNERFAX) AS SCANNERFAX, MAX(COUNTERS.SCANNEROTHER) AS SCANNEROTHER, "
					+ "MAX(COUNTERS.DUPLEX) AS DUPLEX, MAX(COUNTERS.STAPPLES) AS STAPPLES, "
					+ "MAX(COUNTERS.PAGESTOTALA4) AS PAGESTOTALA4, MAX(COUNTERS.PAGESCOLORA4) AS PAGESCOLORA4, "
					+ "MAX(COUNTERS.PAGESMONOA4) AS PAGESMONOA4, MAX(COUNTERS.PAGESTOTALA3) AS PAGESTOTALA3, "
					+ "MAX(COUNTERS.PAGESCOLORA3) AS PAGESCOLORA3, MAX(COUNTERS.PAGESMONOA3) AS PAGESMONOA3, "
					+ "MAX(COUNTERS.PAGESTOTALA5) AS PAGESTOTALA5, MAX(COUNTERS.PAGESCOLORA5) AS PAGESCOLORA5, "
					+ "MAX(COUNTERS.PAGESMONOA5) AS PAGESMONOA5, MAX(COUNTERS.PAGESTOTALOTHER) AS PAGESTOTALOTHER, "
					+ "MAX(COUNTERS.PAGESCOLOROTHER) AS PAGESCOLOROTHER, MAX(COUNTERS.PAGESMONOOTHER) AS PAGESMONOOTHER "
					+ " FROM DEVICES INNER JOIN COUNTERS ON DEVICES.DEVICEID = COUNTERS.DEVICEID WHERE COUNTERS.COUNTERTYPE = 0 AND COUNTERS.COUNTERDATE"
					+ "  <= '" + dateToDatestampString(agentRef.getAgent().getAgentHandler().getStoreHandler().getStore(), counterDate, startCounter)
					// single quotes are doubled so the id cannot leave the SQL string literal
					+ "' AND DEVICES.DEVICEID = '" + String.valueOf(deviceId).replace("'", "''")
					+ "' GROUP BY DEVICES.DEVICEID, DEVICES.MANAGED, DEVICES.MODEL, DEVICES.MANUFACTURER, DEVICES.SERIALNO, DEVICES.NAME, DEVICES.SERVICEID, "
					+ "DEVICES.HOSTNAME, DEVICES.IPADDRESS, DEVICES.INVENTORYNO, DEVICES.COSTCENTRE";
			statement = agentRef.getAgent().getAgentHandler().getStoreHandler().getStatement(false);
			rSet = statement.executeQuery(query);
			try {
				// If no row matches, the DeviceCounter created above is returned unmapped rather
				// than null or a fault.
				if (rSet.next()) {
					StoreMapper.mapFromResultSet(rSet, deviceCounter);
					// When the agent's device handler does not know the device, the counter is
					// returned without color level and extended counters.
					final NetworkDevice device = agentRef.getAgent().getAgentHandler().getDeviceHandler().getDeviceById(deviceCounter.deviceId);
					if (device != null) {
						if (device.isFetchColorLevelCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().fillColorLevelCounter(deviceCounter);
						}
						if (device.isFetchExtendedCounters()) {
							agentRef.getAgent().getAgentHandler().getStoreHandler().getStore().loadTCounter(deviceCounter);
						}
					}
					TCounterRow tCounterRow = deviceCounter.tCounter;
					if (tCounterRow != null) {
						deviceCounter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(deviceCounter, tCounterRow);
					}
				}
			} finally {
				// The result set is closed before its statement, also when mapping the row throws.
				if (rSet != null) {
					rSet.close();
				}
				if (statement != null) {
					statement.close();
				}
				rSet = null;
				statement = null;
			}
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
		return deviceCounter;
	}

	/**
	 * Liefert die letzte Zählerstand eines Devices zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @return {@link PrintCounter}
	 * @throws ServiceFault
	 */
	@Override
	public PrintCounter getAgentCounterByDeviceId(String agentId, String deviceId) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			// A null result from getMaxCounter means no reading is stored. It is reported as code
			// 300, the same code the serial number and service id variants use.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + deviceId, "Function: getAgentCounterByDeviceId() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				// tCounters is written onto the returned counter object itself, so the caller
				// receives it in the same object.
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert aus der Datenbasis des Agents ein bestimmtes Printcounter Objekt zur counterId.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param counterId
	 *            Interne Id des Printcounters
	 * @return PrintCounter
	 */
	@Override
	public PrintCounter getAgentCounterByCounterId(String agentId, int counterId) throws ServiceFault {
		checkLicense(agentId, String.valueOf(counterId));
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			// The store handler comes from AgentManager by agent id, not through the agent's own
			// handler as in the by-date methods.
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			PrintCounter counter = store.getStore().getPrintCounter(counterId, true, true);
			// Code 310 separates an unknown counterId from the code 300 "no counters" case of the
			// device lookups.
			if (counter == null) {
				throw new ServiceFault("310", "CounterId: " + counterId, "Function: getAgentCounterByCounterId() No Printcounter available Agent: " + agentRef.getAgent().agentId);
			}
			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert das letzte gespeicherte Druckercounter Objekt eines Gerätes zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serialNo
	 *            Seriennummer des Druckgerätes
	 * @return {@link PrintCounter}
	 * @throws ServiceFault
	 */
	@Override
	public PrintCounter getAgentCounterBySerialNo(String agentId, String serialNo)
			throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
			// A null result from getMaxCounter means the device has no stored reading and becomes
			// code 300.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + serialNo, "Function: getAgentCounterBySerialNo() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert das letzte gespeicherte Druckercounter Objekt eines Gerätes zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serviceId
	 *            Service Id des Druckgerätes
	 * @return {@link PrintCounter}
	 */
	@Override
	public PrintCounter getAgentCounterByServiceId(String agentId, String serviceId) throws ServiceFault {
		checkLicense(agentId, serviceId);
		try {
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agentRef, serviceId);
			// A null result from getMaxCounter means the device has no stored reading and becomes
			// code 300.
			PrintCounter counter = device.printDevice.counters.getMaxCounter();
			if (counter == null) {
				throw new ServiceFault("300", "Device: " + serviceId, "Function: getAgentCounterByServiceId() No Counters available Agent: " + agentRef.getAgent().agentId);
			}

			TCounterRow tCounterRow = counter.tCounter;
			if (tCounterRow != null) {
				counter.tCounters = agentRef.getAgent().getAgentHandler().getDeviceHandler().getTCounterNames().getVerticalValues(counter, tCounterRow);
			}

			return counter;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            ID des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryByDeviceId(String agentId, String deviceId, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, deviceId);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Both bounds are inclusive, and only counterType 0 rows count, matching the by-date
			// queries. Both dates are converted with dateToTimestampString and false.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			// The store's result replaces the empty list created above. The order argument is
			// "counterId".
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serialNo
	 *            Seriennummer des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryBySerialNo(String agentId, String serialNo, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, serialNo);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceBySerialNo(agentRef, serialNo);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Same inclusive, type-0 date filter as getAgentCounterHistoryByDeviceId.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Zählerstandshistorie eines Gerätes gefiltert nach start- bzw. enddatum zurück.
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param serviceId
	 *            Service Id des Devices
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 */
	@Override
	public List<PrintCounter> getAgentCounterHistoryByServiceId(String agentId, String serviceId, Date startDate,
			Date endDate) throws ServiceFault {
		checkLicense(agentId, serviceId);
		try {
			List<PrintCounter> list = new ArrayList<PrintCounter>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByServiceId(agentRef, serviceId);
			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Same inclusive, type-0 date filter as getAgentCounterHistoryByDeviceId.
			String filter = String.format("(counterDate >= '%s') AND (counterDate <= '%s') and counterType = 0", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getPrintCounters(device, filter, "counterId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}

	/**
	 * Liefert die Historie des Tonerstatus zurück
	 * 
	 * @param agentId
	 *            Id des Agents
	 * @param deviceId
	 *            Id des Devices
	 * @param tonerId
	 *            {@link Toner} der Toner Id
	 * @param startDate
	 *            Startdatum
	 * @param endDate
	 *            Endedatum
	 * @return {@link List}
	 * @throws ServiceFault
	 */
	@Override
	public List<TonerLevel> getAgentLevelHistoryByDeviceId(String agentId, String deviceId, String tonerId,
			Date startDate, Date endDate) throws ServiceFault {
		checkLicense(agentId, deviceId, tonerId);
		try {
			List<TonerLevel> list = new ArrayList<TonerLevel>();
			AgentRef agentRef = new AgentRef(getAgentByAgentId(agentId));
			NetworkDevice device = getAgentAndDeviceByDeviceId(agentRef, deviceId);
			// printDevice is checked before toners is read from it, so a device without it gets
			// code 301 instead of a 500.
			if (device.printDevice == null) {
				throw new ServiceFault("301", "Device: " + deviceId, "No Toners available");
			}
			Toner toner = device.printDevice.toners.getById(tonerId);
			// Code 401 means the device was found but has no toner with this id.
			if (toner == null) {
				throw new ServiceFault("401", "Device: " + deviceId,
						"Function: getAgentLevelHistoryByDeviceId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agentRef.getAgent().agentId);
			}

			IStoreHandler store = AgentManager.getInstance().getStoreHandler(agentRef.getAgent().agentId, 1L);
			// Unlike the counter history, this filter has no type restriction. Both bounds are
			// inclusive.
			String filter = String.format("(tonerLevelDate >= '%s') AND (tonerLevelDate <= '%s')", dateToTimestampString(store.getStore(), startDate, false),
					dateToTimestampString(store.getStore(), endDate, false));
			list = store.getTonerLevels(toner, filter, "tonerLevelId", 0, 0);
			return list;
		} catch (ServiceFault sf) {
			SoapErrorHandler.handleException(sf);
			throw sf;
		} catch (Exception e) {
			SoapErrorHandler.handleException(e);
			throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(e));
		}
	}
}
