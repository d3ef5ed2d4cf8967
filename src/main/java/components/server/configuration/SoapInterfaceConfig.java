/*
 * Holds the on/off switches for the SOAP interface. They cover whether the interface starts, which
 * group, location and device-place create/assign/override actions it permits, whether it may set
 * managed or inactive state, and which order events are logged. Every accessor is synchronized on
 * the instance, so a value written on one thread is seen by later reads on another. The only other
 * member overrides the version hook from ConfigBase.
 */
package components.server.configuration;

import components.common.configuration.ConfigBase;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * With JAXB's default access, each public getter/setter pair below becomes an element of the
 * marshalled document. The element is named after the accessor, not the field.
 */
@XmlRootElement
public class SoapInterfaceConfig extends ConfigBase
{
  /**
   * This is the schema version of this config class. SyncConfig shows how the number is used: its
   * update compares the loaded version against lower numbers to migrate old values. This class has
   * no migration, so it stays at 1.
   */
  @Override
  protected int currentVersion()
  {
    return 1;
  }

  /**
   * Every permission switch starts true, so a fresh or partly filled config permits all create,
   * assign and override actions until one is turned off.
   */
  private boolean allowGroupCreate = true;
  private boolean allowGroupAssign = true;
  private boolean allowGroupOverride = true;
  private boolean allowLocationCreate = true;
  private boolean allowLocationAssign = true;
  private boolean allowLocationOverride = true;
  private boolean allowDevicePlaceAssign = true;
  private boolean allowDevicePlaceOverride = true;
  private boolean allowSetManaged = true;
  private boolean allowSetInactive = true;
  /**
   * This is one of only two switches that default to false. The other is
   * logFetchedOrdersInOrderLog, so neither behaviour happens unless it is explicitly enabled.
   */
  private boolean forceSetHandledOnMarkRun = false;
  private boolean startInterface = true;
  private boolean logMarkedOrders = true;
  private boolean logFetchedOrders = true;
  private boolean logFetchedOrdersInOrderLog = false;

  /**
   * These are plain synchronized accessors. Locking on this makes each single read or write atomic
   * and visible, but a check-then-act across two calls is not atomic.
   */
  public synchronized boolean isStartInterface()
  {
    return startInterface;
  }

  public synchronized void setStartInterface(boolean startInterface)
  {
    this.startInterface = startInterface;
  }

  public synchronized boolean isAllowSetInactive()
  {
    return allowSetInactive;
  }

  public synchronized void setAllowSetInactive(boolean allowSetInactive)
  {
    this.allowSetInactive = allowSetInactive;
  }

  public synchronized boolean isAllowGroupCreate()
  {
    return allowGroupCreate;
  }

  public synchronized void setAllowGroupCreate(boolean allowGroupCreate)
  {
    this.allowGroupCreate = allowGroupCreate;
  }

  public synchronized boolean isAllowGroupAssign()
  {
    return allowGroupAssign;
  }

  public synchronized void setAllowGroupAssign(boolean allowGroupAssign)
  {
    this.allowGroupAssign = allowGroupAssign;
  }

  public synchronized boolean isAllowGroupOverride()
  {
    return allowGroupOverride;
  }

  public synchronized void setAllowGroupOverride(boolean allowGroupOverride)
  {
    this.allowGroupOverride = allowGroupOverride;
  }

  public synchronized boolean isAllowLocationCreate()
  {
    return allowLocationCreate;
  }

  public synchronized void setAllowLocationCreate(boolean allowLocationCreate)
  {
    this.allowLocationCreate = allowLocationCreate;
  }

  public synchronized boolean isAllowLocationAssign()
  {
    return allowLocationAssign;
  }

  public synchronized void setAllowLocationAssign(boolean allowLocationAssign)
  {
    this.allowLocationAssign = allowLocationAssign;
  }

  public synchronized boolean isAllowLocationOverride()
  {
    return allowLocationOverride;
  }

  public synchronized void setAllowLocationOverride(boolean allowLocationOverride)
  {
    this.allowLocationOverride = allowLocationOverride;
  }

  public synchronized boolean isAllowSetManaged()
  {
    return allowSetManaged;
  }

  public synchronized void setAllowSetManaged(boolean allowSetManaged)
  {
    this.allowSetManaged = allowSetManaged;
  }

  public synchronized boolean isAllowDevicePlaceAssign()
  {
    return allowDevicePlaceAssign;
  }

  public synchronized void setAllowDevicePlaceAssign(boolean allowDevicePlaceAssign)
  {
    this.allowDevicePlaceAssign = allowDevicePlaceAssign;
  }

  public synchronized boolean isAllowDevicePlaceOverride()
  {
    return allowDevicePlaceOverride;
  }

  public synchronized void setAllowDevicePlaceOverride(boolean allowDevicePlaceOverride)
  {
    this.allowDevicePlaceOverride = allowDevicePlaceOverride;
  }

  public synchronized boolean isLogMarkedOrders()
  {
    return logMarkedOrders;
  }

  public synchronized void setLogMarkedOrders(boolean logMarkedOrders)
  {
    this.logMarkedOrders = logMarkedOrders;
  }

  public synchronized boolean isLogFetchedOrders()
  {
    return logFetchedOrders;
  }

  public synchronized void setLogFetchedOrders(boolean logFetchedOrders)
  {
    this.logFetchedOrders = logFetchedOrders;
  }

  public synchronized boolean isLogFetchedOrdersInOrderLog()
  {
    return logFetchedOrdersInOrderLog;
  }

  public synchronized void setLogFetchedOrdersInOrderLog(boolean logFetchedOrdersInOrderLog)
  {
    this.logFetchedOrdersInOrderLog = logFetchedOrdersInOrderLog;
  }

  /**
   * The accessor pair is named ForceSetHandledOnMarkRun. The property name comes from that pair,
   * not from the differently named setter parameter.
   */
  public synchronized boolean isForceSetHandledOnMarkRun()
  {
    return forceSetHandledOnMarkRun;
  }

  public synchronized void setForceSetHandledOnMarkRun(boolean forceSetHandledOnMark)
  {
    this.forceSetHandledOnMarkRun = forceSetHandledOnMark;
  }
}
