/*
 * English message set. ThreadLocalizer uses it when English is requested, and also builds it as
 * the fallback whenever the class for a requested language cannot be loaded or instantiated. The
 * constructor assigns every RestLocalizer field. The order differs from the German set, which has
 * no effect because each assignment targets a distinct field.
 */
package components.server.locale;

public class RestLocalizer_EN extends RestLocalizer {
  /**
   * Every failed language lookup ends in this constructor, inside ThreadLocalizer's catch block.
   * An exception thrown here would therefore escape the fallback path instead of being handled.
   */
  public RestLocalizer_EN() {
    backupSuccess              = "Backup successfully executed";
    // With the argument "/api/foo", this formats to "Call to invalid REST tree: /api/foo".
    invalidRestCall            = "Call to invalid REST tree: %s";
    all                        = "all";
    none                       = "none";
    noData                     = "no data found";
    noLicense                  = "No License available";
    licenseDeactivated         = "License deactivated";
    suppliesUpdateRunning      = "A SupplyParts Update is already running.<br>Please try again later.";
    unknownAgentId             = "Unknown AgentId!";
    agentExists                = "This given AgentId allready exists!";
    mailCheckCurrentlyRunning  = "A MailSyncCheck is allready running. Please try again later.";
    allCustomers               = " all Customers";
    keyInvalid                 = "Invalid License Key";
    keyExists                  = "License key allready exists";
    keyNotFound                = "License Key to activate is missing";
    baseKeyNotFound            = "License Key to extend is missing!";
    keyInvalidAgent            = "The entered Key is not valid for this agent!";
    keyInvalidAgentFlat        = "The entered Key is not valid AgentFlatKey !";
    keyInvalidType             = "Invalid Key Type";
    keyInvalidProduct          = "The entered Key is not valid for this product!";
    keySuccess                 = "License added succesfully!";
    licenseAllreadyExists      = "Use of Demo key is not possible, beacuse of existing License!";
    // The source fills the first %s and the target the second. For example, ("A", "B") gives "Data
    // from Source : "A" successfully migrated to Target: "B" !".
    migrateSuccess             = "Data from Source : \"%s\" successfully migrated to Target: \"%s\" !";
    testConnectionSuccess      = "Database Connection to: \"%s\" successfully tested!";
    agentNoLicense             = "Skipped Syncdata processing for agent: %s. Agent has no valid License.";
    skippedSyncData            = "Skipped Syncdata processing for agent: %s. Data is older then local upsync timestamp.";
    agentNotAllowed            = "Agent:  %s is not allowed to sync with this server !";
    // The two markers take the agent, then the minimum server version the data needs.
    skippedNewer               = "Aborted Syncdata processing for agent: %s. Data requires a newer Server Version: %s";
    skippedNewer2              = "Skipped Syncdata processing for agent: %s. Newer Agent Version is required.";
    noUpdateSupport            = "The Manager has no valid Support License.<br>For this Reason updating is not allowed";
    invalidUpdatePackage       = "Invalid Update package. Installation not possible.";
    downgradeNotAllowed        = "Update Version < installed Version. Downgrade not possible.";
    remoteCmdRequested         = "Remote Update Request queued to Agents";
    updateServerNoConnect      = "The Brightmoor Update Server is not reachable.<br>The Request could not be executed.";
    // %d must receive an integer. For example, 503 gives "The Update Server has returned the
    // resultcode: 503.<br>…".
    updateServerError          = "The Update Server has returned the resultcode: %d.<br>The Request could not be successfully executed.";
    updateServerError500       = "The Update Server has returned the Error: \"%s\".<br>The Request could not be sucessfully executed.";

    updateWrongBrand           = "Update not possible. The Update Brand does not match the Brand of the local Installation.";
    // The version fills the first %s, and the text shown after "from" fills the second.
    serverUpdateAvailable      = "A new Manager Update to Version: %s from %s is available.<br>Shall the Update get installed now ?";
    noServerUpdateAvailable    = "The Manager Version is actual, no new Updates available.";
    serverUpdateAvailableNoSupport = "A new Manager Update to Version: %s from %s is available.<br>An Installation is not posiible, because the Manager has no sufficient Support for this Update.";

    jreUpdateAvailable         = "A new JRE Update to Version: %s is available.<br>Shall the Update get installed now ?";
    noJREUpdateAvailable       = "The JRE Version is actual, no new Updates available.";
    jreWrongPackageOs          = "The uploaded Update Package is not usable on this operating system/architecture";

    modelUpdateAvailable       = "A new Model Update to Version: %s from %s is available.<br>Shall the Update get installed now ??";
    noModelUpdateAvailable     = "The Model definitions are actual, no new Updates available.";

    // Takes two %s values, in the same order as modelUpdateAvailable.
    modelUpdateAvailableNoSupport = "A new Model Update to Version: %s from %s is available..<br>An Installation is not posiible, because the Manager has no sufficient Support for this Update.";
    modelUpdateSuccess         = "The Model Update to Version: %s from %s was successfully installed.";

    extensionKeysFound         = "The Product Extensionkey: %s has been found.<br>";
    // The trailing <br> starts the next joined message on a new line when the text is rendered as
    // HTML.
    supportKeysFound           = "the Supportkey: %s has been found.<br>";
    importKeys                 = "Shall the found Licensekeys get used now ?";
    noKeysAvailable            = "No new Licensekeys found for this Manager.";
    keyUpdateSuccess           = "The new Licensekeys have beend added successfully.";

    // These service-booking results have no markers and are returned as fixed text.
    serviceAlreadyBooked       = "The Service could not be activated, because its already subscribed.";
    serviceNotBooked           = "The Service could not be deactivated, because its not subscribed.";
    serviceBooked              = "The selected Service was successfully subscriped.";
    serviceUnBooked            = "The selected Service was successfully unsubscriped.";

    serviceBookingWithoutCustomerName = "Customer name not set. Without customer name service booking not possible.";
    agentInactive              = "The Service could not be activated, because the agent is flagged as inactive.";
  }
}
