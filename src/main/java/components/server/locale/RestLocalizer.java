/*
 * Declares the server's user-facing message texts, such as license, sync, update, backup and
 * service-booking outcomes, as one public String field per message. The fields stay unset here,
 * and each language subclass fills them in its constructor. ThreadLocalizer picks the subclass for
 * the caller's language and caches one instance, whose fields callers read directly. Because the
 * fields are public and not final, and the cached instance is shared across threads, assigning a
 * field changes that text for every later caller of the same language.
 */
package components.server.locale;

public abstract class RestLocalizer {
  /**
   * Each field starts as null, so a subclass that skips an assignment leaves that message null.
   */
  public String         invalidRestCall;
  public String         all;
  public String         none;
  public String         noData;
  public String         noLicense;
  public String         licenseDeactivated;
  public String         unknownAgentId;
  public String         agentExists;
  public String         mailCheckCurrentlyRunning;
  public String         allCustomers;
  public String         suppliesUpdateRunning;

  /**
   * migrateSuccess takes two %s values, source first and then target. testConnectionSuccess takes
   * one %s value, the connection target.
   */
  public String         keyInvalid;
  public String         keyExists;
  public String         keyNotFound;
  public String         baseKeyNotFound;
  public String         keyInvalidAgent;
  public String         keyInvalidAgentFlat;
  public String         keyInvalidType;
  public String         keyInvalidProduct;
  public String         keySuccess;
  public String         licenseAllreadyExists;
  public String         migrateSuccess;
  public String         testConnectionSuccess;

  /**
   * Every sync message here takes the agent as its first %s value. skippedNewer adds a second one
   * for the required server version.
   */
  public String         agentNoLicense;
  public String         skippedSyncData;
  public String         skippedNewer;
  public String         skippedNewer2;
  public String         agentNotAllowed;

  public String         noUpdateSupport;
  public String         invalidUpdatePackage;
  public String         downgradeNotAllowed;
  public String         jreWrongPackageOs;
  public String         backupSuccess;
  public String         remoteCmdRequested;

  /**
   * updateServerError formats its code with %d, so it needs an integral argument.
   * updateServerError500 takes the error text as %s.
   */
  public String         updateServerNoConnect;
  public String         updateServerError;
  public String         updateServerError500;

  public String         updateWrongBrand;
  public String         serverUpdateAvailable;
  public String         noServerUpdateAvailable;
  public String         serverUpdateAvailableNoSupport;

  public String         modelUpdateAvailable;
  public String         noModelUpdateAvailable;
  public String         modelUpdateAvailableNoSupport;
  public String         modelUpdateSuccess;

  public String         extensionKeysFound;
  public String         supportKeysFound;
  public String         importKeys;
  public String         noKeysAvailable;
  public String         keyUpdateSuccess;

  public String         jreUpdateAvailable;
  public String         noJREUpdateAvailable;

  public String         serviceBooked;
  public String         serviceUnBooked;
  public String         serviceAlreadyBooked;
  public String         agentInactive;
  public String         serviceNotBooked;
  public String         serviceBookingWithoutCustomerName;
}
