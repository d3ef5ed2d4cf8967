package components.server.backend.soap;
import components.agent.interfaces.IStoreHandler;
import components.agent.manager.AgentManager;
import components.base.exceptions.ExceptionUtils;
import components.base.log.LogManager;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.core.device.NetworkDevice;
import components.core.device.Toner;
import components.core.device.TonerLevel;
import components.core.device.TonerOrder;
import components.core.device.enums.DeviceContractTypes;
import components.core.device.list.SupplyPartList;
import components.core.device.list.TonerOrderList;
import components.core.device.tickets.Ticket;
import components.server.agentdata.Agent;
import components.server.backend.soap.fault.ServiceFault;
import components.server.backend.soap.objects.AgentRef;
import components.server.manager.StoreManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentFunctions extends CustomerFunctions implements IAgentFunctions {

    @Override
    public List<TonerOrder> getAgentOrdersByDeviceIdDays(String agentId, String deviceId, boolean markHandled, int days) throws ServiceFault {
        // checkLicense runs before the try block, so a fault it raises skips SoapErrorHandler and
        // never touches the interface lock.
        checkLicense(agentId, deviceId, String.valueOf(days));
        AgentRef agent = null;
        try {
            agent = new AgentRef(getAgentByAgentId(agentId));
            // The interface lock is held across fetch, marking and hiding, and the finally block
            // releases it whenever agent was assigned. A fault from getAgentByAgentId leaves agent
            // null, so nothing is released.
            agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // Orders with contract type 5 or 6 are left out of this query. The cutoff is inclusive
            // (>=), unlike the exclusive (>) cutoff in getAgentOrdersByDeviceIdSince. The
            // timestamp is formatted by the store the filter runs against, because the filter is
            // passed on as raw text.
            String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            TonerOrderList orders = handler.getTonerOrders(device, filter, "", 0, 0);
            // Marking runs on the list as fetched, before hidePackorders, so orders that
            // hidePackorders drops are still marked as handled when markHandled is true.
            if (markHandled) markHandled(agent.getAgent(), orders);
            if (isHidePackorders()) hidePackorders(orders);
            logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrdersByDeviceIdDays");
            return orders;
        } catch (ServiceFault sf) {
            // ServiceFault is caught before Exception so its own code and text reach the caller
            // unchanged. Every other failure becomes a generic 500 fault.
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        } finally {
            if (agent != null) {
                agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
            }
        }
    }

    @Override
    public List<TonerOrder> getAgentOrdersByDeviceIdSince(String agentId, String deviceId, boolean markHandled, Date since) throws ServiceFault {
        // String.valueOf turns a null since into the text "null" for the license check.
        checkLicense(agentId, deviceId, String.valueOf(since));
        AgentRef agent = null;
        try {
            agent = new AgentRef(getAgentByAgentId(agentId));
            // Lock is taken and released the same way as in getAgentOrdersByDeviceIdDays.
            agent.getAgent().getInterfaceLock(LogManager.logger.getLogInterface());
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // The cutoff is exclusive here (>), so an order stamped exactly at since is not
            // returned. Contract types 5 and 6 are excluded as in the days variant.
            String filter = String.format("contractType <> 5 AND contractType <> 6 AND (tonerOrderDate > '%s')", dateToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), since, false));
            TonerOrderList orders = handler.getTonerOrders(device, filter, "", 0, 0);
            if (markHandled) markHandled(agent.getAgent(), orders);
            if (isHidePackorders()) hidePackorders(orders);
            logFetchedOrders(orders, "Agent: " + agentId + " --> ERP fetching by getAgentOrdersByDeviceIdSince");
            return orders;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        } finally {
            if (agent != null) {
                agent.getAgent().releaseInterfaceLock(LogManager.logger.getLogInterface());
            }
        }
    }

    @Override
    public List<Agent> getAgents() throws ServiceFault {
        checkLicense();
        try {
            List<Agent> result = new ArrayList<Agent>();
            // The agents are copied into a new list, so the caller never holds the list
            // getUserAgents returned.
            for (Agent agent : getUserAgents()) {
                result.add(agent);
            }
            return result;
        } catch (Exception ex) {
            // Unlike the other methods, failures here are not passed to SoapErrorHandler before
            // being wrapped as a 500 fault.
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    /**
     * liste der Supplyparts zurückgeben ghe von Manufacturer und Model gefiltrt
     * wird falls diese leer sind ghe alle zurück
     */
    @Override
    public SupplyPartList getAgentSupplyParts(String agentId, String manufacturer, String model) throws ServiceFault {
        // Only model, not manufacturer, is passed to the license check.
        checkLicense(agentId, model);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            // The full list is returned only when both manufacturer and model are null or empty.
            // If just one is given, the other is passed to getByManufacturerModel as it is.
            if (StringUtils.isNullOrEmpty(manufacturer) && StringUtils.isNullOrEmpty(model)) {
                return agent.getAgent().getAgentHandler().getDeviceHandler().getSupplyParts();
            }
            return agent.getAgent().getAgentHandler().getDeviceHandler().getSupplyParts().getByManufacturerModel(manufacturer, model);
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Ticket> getAgentTickets(String agentId, int days) throws ServiceFault {
        checkLicense(agentId, String.valueOf(days));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            String filter = String.format("(ticketDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            List<Ticket> result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTickets(filter, "", 0, 0);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Ticket> getAgentTicketsUnhandled(String agentId, int days) throws ServiceFault {
        checkLicense(agentId, String.valueOf(days));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            String filter = String.format("(ticketDate >= '%s')", daysToTimestampString(agent.getAgent().getAgentHandler().getStoreHandler(1L).getStore(), days));
            List<Ticket> result = new ArrayList<Ticket>();
            // Each ticket in the date range needs its own isSoapHandled lookup, so the cost grows
            // with the number of tickets.
            List<Ticket> resultTemp = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTickets(filter, "", 0, 0);
            for (Ticket t : resultTemp) {
                // This only reads the handled state and never sets it. Unlike the order queries
                // with markHandled, a ticket returned here comes back on every later call until it
                // is marked elsewhere.
                if (!StoreManager.getInstance().isSoapHandled(agentId, 3 /*ticket*/, t.ticketId)) result.add(t);
            }
            return result;

        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public Ticket getAgentTicket(String agentId, String ticketId) throws ServiceFault {
        checkLicense(agentId, ticketId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            Ticket result = agent.getAgent().getAgentHandler().getStoreHandler(1L).getTicket(ticketId);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersByDeviceId(String agentId, String deviceId) throws ServiceFault {
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            // Fault 301 means the device has no print data. Devices without printDevice have no
            // toners to list.
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + deviceId, "Function: getAgentTonersByDeviceId() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            for (Toner toner : device.printDevice.toners) {
                // A new Toner is built per entry, so the device's own toner objects are not handed
                // to the caller.
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                // Only the level from getMaxLevel is added to the returned copy. If it is null,
                // the toner is still returned without that level.
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public Toner getAgentTonerByTonerId(String agentId, String deviceId, String tonerId) throws ServiceFault {
        checkLicense(agentId, deviceId, tonerId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            // Same 301 fault as the list variant, but without function and agent in the message.
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + deviceId, "No Toners available");
            Toner toner = device.printDevice.toners.getById(tonerId);
            // Fault 401 means the device exists but has no toner with this id.
            if (toner == null) {
                throw new ServiceFault("401", "Device: " + deviceId, "Function: getAgentTonerByTonerId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
            }
            Toner t = new Toner(null, agent.getAgent().agentId);
            BeanUtils.copyObject(toner, t, true);
            TonerLevel level = toner.tonerLevels.getMaxLevel();
            if (level != null) t.tonerLevels.add(level);

            return t;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersBySerialNo(String agentId, String serialNo) throws ServiceFault {
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + serialNo, "Function: getAgentTonersBySerialNo() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            // Same per-toner copy and single-level rule as getAgentTonersByDeviceId, with the
            // device looked up by serial number.
            for (Toner toner : device.printDevice.toners) {
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentTonersByServiceId(String agentId, String serviceId) throws ServiceFault {
        checkLicense(agentId, serviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByServiceId(agent, serviceId);
            if (device.printDevice == null) throw new ServiceFault("301", "Device: " + serviceId, "Function: getAgentTonersByServiceId() No Toners available Agent: " + agent.getAgent().agentId);
            List<Toner> result = new ArrayList<Toner>();
            // Same per-toner copy and single-level rule as getAgentTonersByDeviceId, with the
            // device looked up by service id.
            for (Toner toner : device.printDevice.toners) {
                Toner t = new Toner(null, agent.getAgent().agentId);
                BeanUtils.copyObject(toner, t, true);
                TonerLevel level = toner.tonerLevels.getMaxLevel();
                if (level != null) t.tonerLevels.add(level);
                result.add(t);
            }
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public List<Toner> getAgentToners(String agentId) throws ServiceFault {
        checkLicense(agentId, "");
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            List<Toner> result = new ArrayList<Toner>();
            IStoreHandler store = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // The toners are read from the store with an empty filter and sorted by deviceId, not
            // copied from live device data. Their level data is therefore not reduced to one level
            // as in the per-device methods.
            result = store.getToners("", "deviceId", 0, 0);
            return result;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }


    @Override
    public TonerLevel getAgentTonerLevelByTonerId(String agentId, String deviceId, String tonerId) throws ServiceFault {
        // Only agentId and deviceId go into the license check; tonerId does not.
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            // This method reports a missing printDevice as 302, not 301 as in the toner methods.
            if (device.printDevice == null) throw new ServiceFault("302", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() No Tonerlevels available Agent: " + agent.getAgent().agentId);
            Toner t = device.printDevice.toners.getById(tonerId);
            if (t == null) {
                throw new ServiceFault("401", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() Device has no Toner with tonerId: " + tonerId + " Agent: " + agent.getAgent().agentId);
            }
            TonerLevel tonerLevel = t.tonerLevels.getMaxLevel();
            // A toner with no level from getMaxLevel is a 302 fault here, while the toner methods
            // still return the toner in that case.
            if (tonerLevel == null)
                throw new ServiceFault("302", "Device: " + deviceId, "Function: getAgentTonerLevelByTonerId() No Tonerlevels available Agent: " + agent.getAgent().agentId);

            return tonerLevel;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public TonerLevel getAgentTonerLevelByLevelId(String agentId, int tonerLevelId) throws ServiceFault {
        checkLicense(agentId, String.valueOf(tonerLevelId));
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            TonerLevel tonerLevel = handler.getStore().getTonerLevel(tonerLevelId);
            // Fault 312 means no level exists with this id in the agent's store.
            if (tonerLevel == null) throw new ServiceFault("312", "TonerLevelId: " + tonerLevelId, "Function: getAgentTonerLevelByLevelId() No Tonerlevels available Agent: " + agent.getAgent().agentId);
            return tonerLevel;
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentAdministrationInfoByDeviceId(String agentId, String deviceId, String administrationInfo) throws ServiceFault {
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // A value of "-" clears the field to an empty string. A null administrationInfo throws
            // here and reaches the caller as a 500 fault.
            if (administrationInfo.equals("-")) administrationInfo = "";
            // The timestamp is updated and the device is persisted only when the text actually
            // changes, so repeating a call has no effect.
            if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
                device.administrationInfo = administrationInfo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }
    @Override
    public void setAgentAdministrationInfoBySerialNo(String agentId, String serialNo, String administrationInfo) throws ServiceFault {
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // Same "-" rule and persist-on-change as setAgentAdministrationInfoByDeviceId.
            if (administrationInfo.equals("-")) administrationInfo = "";
            if (!StringUtils.isEqualText(device.administrationInfo, administrationInfo)) {
                device.administrationInfo = administrationInfo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentContractDataByDeviceId(String agentId, String deviceId, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // A change to either contract number or contract type rewrites both fields. A null
            // contractType throws on getValue and reaches the caller as a 500 fault.
            if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
                device.contractType = contractType.getValue();
                device.contractNo = contractNo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }
    @Override
    public void setAgentContractDataBySerialNo(String agentId, String serialNo, DeviceContractTypes contractType, String contractNo) throws ServiceFault {
        checkLicense(agentId, serialNo);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceBySerialNo(agent, serialNo);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // Same change check and null rule as setAgentContractDataByDeviceId.
            if (!StringUtils.isEqualText(device.contractNo, contractNo) || device.contractType != contractType.getValue()) {
                device.contractType = contractType.getValue();
                device.contractNo = contractNo;
                device.updateTimestamp();
                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }

    @Override
    public void setAgentCustomerInfoByDeviceId(String agentId, String deviceId, String customerInfo) throws ServiceFault {
        checkLicense(agentId, deviceId);
        try {
            AgentRef agent = new AgentRef(getAgentByAgentId(agentId));
            NetworkDevice device = getAgentAndDeviceByDeviceId(agent, deviceId);
            IStoreHandler handler = AgentManager.getInstance().getStoreHandler(agent.getAgent().agentId, 1L);
            // A value of "-" clears customerInfo. A null value throws here and ends as a 500
            // fault.
            if (customerInfo.equals("-")) customerInfo = "";
            // The device is persisted and its timestamp updated only when customerInfo differs
            // from the stored text.
            if (!StringUtils.isEqualText(device.customerInfo, customerInfo)) {
                device.customerInfo = customerInfo;
                device.updateTimestamp();

                handler.persistDevice(device);
            }
        } catch (ServiceFault sf) {
            SoapErrorHandler.handleException(sf);
            throw sf;
        } catch (Exception ex) {
            SoapErrorHandler.handleException(ex);
            throw new ServiceFault("500", "Internal Server Error", ExceptionUtils.getFullMessage(ex));
        }
    }



}
