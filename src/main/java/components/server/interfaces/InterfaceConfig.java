/*
 * Holds the external interface settings as an XML-bound configuration object: an enable flag, a
 * class name, login and endpoint data, name prefixes, push-on-sync and interval scheduling, export
 * switches for supply kinds, and the assignment list. Every accessor is synchronized on the
 * instance, so single reads and writes are seen consistently across threads. A sequence of several
 * calls is not atomic unless the caller synchronizes on the instance itself. The constructor seeds
 * one generic assignment and a default daily schedule.
 */
package components.server.interfaces;

import components.base.branding.Branding;
import components.common.configuration.ConfigBase;
import components.common.scheduler.IntervalUnitEnum;
import components.common.scheduler.TaskIntervalConfig;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class InterfaceConfig extends ConfigBase {

	/**
	 * The version number this class reports to ConfigBase, which is 0 here.
	 */
	@Override
	protected int currentVersion() { return 0; }
	
	/**
	 * Off by default; this class only stores the flag and acts on nothing itself.
	 */
	private boolean		interfaceEnabled = false;
	/**
	 * Stored as a plain string; nothing here checks that it names an existing class.
	 */
	private String		interfaceClassName = "interfaces.evatic.ServiceContract";
	
	private String		interfaceName = "Evatic";
	private String		interfaceLogin = "";
	private String		interfacePassword = "";
	private String		interfaceEndpointUrl = "";
	/**
	 * Kept separate from interfaceEndpointUrl, which defaults to empty.
	 */
	private String		interfaceEndpointPath = "/PartnerEvaticServiceHub/M2M.svc/WS2007HttpBinding";
	private String		consumableNameField = "uniqueDescription";
	/**
	 * Both prefixes default to the branding short name followed by a space.
	 */
	private String		consumableNameFieldPrefix = Branding.agentShortName+" ";
	private String		meterNameFieldPrefix = Branding.agentShortName+" ";
	
	private boolean		interfacePushOnSync = true;
	private boolean		interfaceIntervalEnabled = false;
	/**
	 * Not set by the declaration but created in the constructor, so a fresh instance never holds
	 * null here, though the setter accepts null.
	 */
	private TaskIntervalConfig interfaceIntervalConfig;
	
	private boolean		exportColorants = true;
	private boolean		exportWasteboxes = true;
	private boolean		exportOtherSupplies = false;
	
	private boolean		pushOnlyMappedCounters = false;
	
	public synchronized String getConsumableNameField() {
		return consumableNameField;
	}

	public synchronized void setConsumableNameField(String consumableNameField) {
		this.consumableNameField = consumableNameField;
	}

	/**
	 * Field initializers, including the assignment list declared below, run before this body, so
	 * the add works on a list that already exists; the seeded entry has agentId and customerNo
	 * "*", which the list lookups return when no specific entry matches.
	 */
	public InterfaceConfig()
	{
		assigments.add(new InterfaceAssignment());
		
		// The default schedule is Day-based, with the day switch on, the hour switch off and hour
		// 22 set.
		interfaceIntervalConfig = new TaskIntervalConfig(IntervalUnitEnum.Day, 1, true);
		interfaceIntervalConfig.setDays(true);
		interfaceIntervalConfig.setHours(false);
		interfaceIntervalConfig.setHour(22, true);
	}
	
	private InterfaceAssignmentList assigments = new InterfaceAssignmentList();
	
	public synchronized boolean isInterfacePushOnSync() {
		return interfacePushOnSync;
	}

	public synchronized void setInterfacePushOnSync(boolean interfacePushOnSync) {
		this.interfacePushOnSync = interfacePushOnSync;
	}

	public synchronized boolean isInterfaceIntervalEnabled() {
		return interfaceIntervalEnabled;
	}

	public synchronized void setInterfaceIntervalEnabled(boolean interfaceIntervalEnabled) {
		this.interfaceIntervalEnabled = interfaceIntervalEnabled;
	}

	/**
	 * Returns the interval object itself, so changes made to it alter this config's schedule
	 * directly.
	 */
	public synchronized TaskIntervalConfig getInterfaceIntervalConfig() {
		return interfaceIntervalConfig;
	}

	public synchronized void setInterfaceIntervalConfig(TaskIntervalConfig interfaceIntervalConfig) {
		this.interfaceIntervalConfig = interfaceIntervalConfig;
	}

	public synchronized boolean isInterfaceEnabled() {
		return interfaceEnabled;
	}

	public synchronized void setInterfaceEnabled(boolean interfaceEnabled) {
		this.interfaceEnabled = interfaceEnabled;
	}

	public synchronized String getInterfaceClassName() {
		return interfaceClassName;
	}

	public synchronized void setInterfaceClassName(String interfaceClassName) {
		this.interfaceClassName = interfaceClassName;
	}

	public synchronized String getInterfaceName() {
		return interfaceName;
	}

	public synchronized void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public synchronized String getInterfaceLogin() {
		return interfaceLogin;
	}

	public synchronized void setInterfaceLogin(String interfaceLogin) {
		this.interfaceLogin = interfaceLogin;
	}

	public synchronized String getInterfacePassword() {
		return interfacePassword;
	}

	public synchronized void setInterfacePassword(String interfacePassword) {
		this.interfacePassword = interfacePassword;
	}

	public synchronized String getInterfaceEndpointUrl() {
		return interfaceEndpointUrl;
	}

	public synchronized void setInterfaceEndpointUrl(String interfaceEndpointUrl) {
		this.interfaceEndpointUrl = interfaceEndpointUrl;
	}

	public synchronized String getInterfaceEndpointPath() {
		return interfaceEndpointPath;
	}

	public synchronized void setInterfaceEndpointPath(String interfaceEndpointPath) {
		this.interfaceEndpointPath = interfaceEndpointPath;
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it reach this config without
	 * passing through its monitor.
	 */
	public synchronized InterfaceAssignmentList getAssigments() {
		return assigments;
	}

	/**
	 * Replaces the whole list, including the seeded generic entry; null is stored as given.
	 */
	public synchronized void setAssigments(InterfaceAssignmentList assigments) {
		this.assigments = assigments;
	}

	public synchronized boolean isExportColorants() {
		return exportColorants;
	}

	public synchronized void setExportColorants(boolean exportColorants) {
		this.exportColorants = exportColorants;
	}

	public synchronized boolean isExportWasteboxes() {
		return exportWasteboxes;
	}

	public synchronized void setExportWasteboxes(boolean exportWasteboxes) {
		this.exportWasteboxes = exportWasteboxes;
	}

	public synchronized boolean isExportOtherSupplies() {
		return exportOtherSupplies;
	}

	public synchronized void setExportOtherSupplies(boolean exportOtherSupplies) {
		this.exportOtherSupplies = exportOtherSupplies;
	}

	public synchronized String getConsumableNameFieldPrefix() {
		return consumableNameFieldPrefix;
	}

	public synchronized void setConsumableNameFieldPrefix(String consumableNameFieldPrefix) {
		this.consumableNameFieldPrefix = consumableNameFieldPrefix;
	}

	public synchronized String getMeterNameFieldPrefix() {
		return meterNameFieldPrefix;
	}

	public synchronized void setMeterNameFieldPrefix(String meterNameFieldPrefix) {
		this.meterNameFieldPrefix = meterNameFieldPrefix;
	}

	public synchronized boolean isPushOnlyMappedCounters() {
		return pushOnlyMappedCounters;
	}

	public synchronized void setPushOnlyMappedCounters(boolean pushOnlyMappedCounters) {
		this.pushOnlyMappedCounters = pushOnlyMappedCounters;
	}
	
}
