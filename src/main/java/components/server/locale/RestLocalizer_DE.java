/*
 * German message set. The public no-argument constructor assigns every field declared in
 * RestLocalizer, so the instance that ThreadLocalizer builds by reflection for a German request is
 * complete. Nothing is looked up at run time: the texts are fixed strings, and changing wording
 * means editing these assignments. When editing, keep each %s or %d marker in place and in order,
 * or formatting with the same arguments will no longer match the text.
 */
package components.server.locale;

public class RestLocalizer_DE extends RestLocalizer {
  /**
   * Class.newInstance needs this public no-argument constructor. If it took parameters, creation
   * would fail with InstantiationException and ThreadLocalizer would fall back to the English set.
   */
  public RestLocalizer_DE() {
    // The %s receives the rejected path. For example, formatting with "/x" yields "Ungültiger REST
    // Service Pfad: /x".
    invalidRestCall            = "Ungültiger REST Service Pfad: %s";
    backupSuccess              = "Backup erfolgreich durchgeführt";
    all                        = "alle";
    none                       = "keiner";
    noData                     = "keine Daten gefunden";
    noLicense                  = "Keine Lizenz verfügbar";
    licenseDeactivated         = "Lizenzbenutzung deaktiviert";
    // <br> is an HTML line break, so this message and the other messages that contain <br> only
    // break lines where they are rendered as HTML.
    suppliesUpdateRunning      = "Es wird bereits ein Artikelstamm Update durchgeführt.<br>Bitte versuchen Sie es später erneut.";
    unknownAgentId             = "Unbekannte AgentId!";
    agentExists                = "Diese AgentId ist bereits vorhanden !";
    mailCheckCurrentlyRunning  = "Es wird bereits ein MailSync durchgeführt. Bitte versuchen Sie es später noch einmal.";
    // The leading space is part of the value, so appending it right after another word keeps the
    // two separated.
    allCustomers               = " alle Kunden";
    keyInvalid                 = "Der erfasste Lizenzschlüssel ist ungültig !";
    keyExists                  = "Lizenzschlüssel ist bereits vorhanden!";
    keyNotFound                = "Lizenz für Aktivierung fehlt !";
    baseKeyNotFound            = "Produktschlüssel für Erweiterung nicht gefunden !";
    keyInvalidAgent            = "Lizenzschlüssel ist nicht gültig für diesen Agent !";
    keyInvalidAgentFlat        = "Lizenzschlüssel ist kein AgentFlat Schlüssel !";
    keyInvalidType             = "Lizenzschlüsseltyp ist ungültig!";
    keyInvalidProduct          = "Lizenzschlüssel ist nicht gültig für dieses Produkt !";
    keySuccess                 = "Lizenzschlüssel erfolgreich hinzugefügt !";
    licenseAllreadyExists      = "Demoschlüssel kann nicht mehr verwendet werden, da bereits eine Lizenz vorhanden ist !";
    // There are two %s markers, filled in order: the source name first, then the target name.
    migrateSuccess             = "Daten aus Quelle: \"%s\" erfolgreich in Ziel: \"%s\" übernommen !";
    testConnectionSuccess      = "Datenbankverbindung zu: \"%s\" erfolgreich gestestet !";
    agentNoLicense             = "Syncdatenverarbeitung für agent: %s übersprungen. Für den Agent steht keine Lizenz zur verfügung !";
    skippedSyncData            = "Syncdatenverarbeitung für agent: %s übersprungen. Daten sind älter als letzter lokaler Upstream Sync !";
    agentNotAllowed            = "Der Agent: %s hat keine Berechtigung sich mit diesem Server zu synchronisieren !";
    // The agent fills the first %s, and the server version the data needs fills the second.
    skippedNewer               = "Syncdatenverarbeitung für agent: %s abgebrochen.  Daten benötigen eine neuere Server Version: %s.";
    skippedNewer2              = "Syncdatenverarbeitung für agent: %s übersprungen.  Daten benötigen eine neuere Agent Version";
    noUpdateSupport            = "Der Manager verfügt über keine gültige Support Lizenz.<br>Eine Aktuallisierung ist daher nicht möglich";
    invalidUpdatePackage       = "Ungültiges Update Paket. Installation nicht möglich";
    downgradeNotAllowed        = "Update Version < installed Version. Downgrade nicht möglich.";
    remoteCmdRequested         = "Remote Update bei den Agents angefordert";
    updateServerNoConnect      = "Der Brightmoor Update Server ist nicht erreichbar.<br>Die Anfrage konnte nicht ausgeführt werden.";
    // %d requires an integral argument such as 404. Passing a String through String.format here
    // throws IllegalFormatConversionException.
    updateServerError          = "Der Update Server hat den Rückgabecode: %d zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
    updateServerError500       = "Der Update Server hat den Fehler: \"%s\" zurückgegeben.<br>Die Anfrage konnte nicht erfolgreich verarbeitet werden";
    updateWrongBrand           = "Update nicht möglich. Das Brand des Updates stimmt nicht mit dem Brand der lokalen Installation überein.";
    // The version goes in the first %s, and the text shown after "vom" goes in the second.
    serverUpdateAvailable      = "Es steht ein neues Manager Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
    noServerUpdateAvailable    = "Der Manager ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
    serverUpdateAvailableNoSupport = "Es steht ein neues Manager Update auf Version: %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Manager nicht über ausreichenden Support für dieses Update verfügt.";

    modelUpdateAvailable       = "Es steht ein neues Model Update auf Version: %s vom %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
    noModelUpdateAvailable     = "Die Modelldefinitionen sind auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
    modelUpdateAvailableNoSupport = "Es steht ein neues Modell Update auf Version: %s zur Verfügung.<br>Eine Installation ist aber nicht möglich, da der Manager nicht über ausreichenden Support für dieses Update verfügt.";
    modelUpdateSuccess         = "Das Modell Update auf Version: %s vom %s wurde erfolgreich installiert.";

    // The trailing <br> means that, when several found-key messages are joined and rendered as
    // HTML, each starts on its own line.
    extensionKeysFound         = "Es wurde der Verlängerungsschlüssel: %s gefunden.<br>";
    supportKeysFound           = "Es wurde der Supportschlüssel: %s gefunden.<br>";
    importKeys                 = "Sollen die gefundenen Lizenzschlüssel übernommen werden ?";
    noKeysAvailable            = "Es wurden keine neuen Lizenzschlüssel für den; Manager gefunden.";
    keyUpdateSuccess           = "Die neuen Lizenzschlüssel wurden erfolgreich hinzugefügt";

    // The service-booking results carry no format markers and can be returned as they are.
    serviceAlreadyBooked       = "Der Service konnte nicht aktiviert werden, da er bereits gebucht ist.";
    serviceNotBooked           = "Der Service konnte nicht deaktiviert werden, da er nicht gebucht ist.";
    serviceBooked              = "Der gewählte Service wurde erfolgreich aktiviert.";
    serviceUnBooked            = "Der gewählte Service wurde erfolgreich deaktiviert.";
    serviceBookingWithoutCustomerName = "Kundenname nicht gesetzt. Ohne Kundenname kann der Service nicht gebucht werden.";
    agentInactive              = "Der Service konnte nicht aktiviert werden, da der Agent als nicht Aktiv gesetzt ist.";

    // Only one %s here, for the new JRE version.
    jreUpdateAvailable         = "Es steht ein neues JRE Update auf Version: %s zur Verfügung.<br>Soll das Update jetzt installiert werden?";
    noJREUpdateAvailable       = "Die JRE ist auf dem aktuellem Stand, es steht kein Update zur Verfügung.";
    jreWrongPackageOs          = "Das eingespielte Update Paket ist nicht für diese Platform geeignet.";
  }
}
