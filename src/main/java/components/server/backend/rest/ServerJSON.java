/*
 * Serves the server's JSON admin API as a single servlet, with one big dispatch per HTTP verb.
 * GET, PUT and DELETE first strip a leading "/enums", "/contacts" or (for GET and PUT) "/system"
 * segment into a base path, then switch on the remainder; POST switches on the full path and
 * handles multipart uploads. Each branch talks to singleton managers (ConfigManager,
 * ServerManager, StoreManager, ScheduleManager and others) and either streams a file straight to
 * the response and returns, or fills a JSONResult. Failures go into a per-request ErrorCollector,
 * and the tail of each method chooses between an error reply built from that collector and the
 * success reply.
 */
package components.server.backend.rest;

import components.agent.handler.StoreHandler;
import components.agent.interfaces.IStoreHandler;
import components.base.error.ErrorCollector;
import components.base.error.ErrorHandler;
import components.base.error.ErrorInfo;
import components.base.exceptions.LoggedException;
import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.services.AgentService;
import components.base.services.ServiceMatchResult;
import components.base.utils.FileUtils;
import components.base.utils.PathUtils;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.base.utils.ZipUtils;
import components.base.version.UpdateRequest;
import components.common.backend.JSONResult;
import components.common.backend.RequestParams;
import components.common.backend.StreamUtils;
import components.common.backend.login.IBackendLogin;
import components.common.backend.login.LoginTypes;
import components.common.backend.login.UserLogin;
import components.common.backup.BackupIntervalEnum;
import components.common.configuration.DatabaseConfig;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.smtp.SMTPTransports;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreTypes;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.objects.StringValue;
import components.common.qrcode.QRCode;
import components.common.scheduler.IntervalUnitEnum;
import components.common.store.DataStoreConfig;
import components.common.store.DbEngineTypes;
import components.common.templates.FieldRenderer;
import components.common.tplRenderer.IORenderer;
import components.common.tplRenderer.RenderType;
import components.core.backend.AgentLocalization;
import components.core.configuration.SmtpConfig;
import components.core.contacts.Client;
import components.core.device.SupplyPart;
import components.core.device.enums.EnumContainer;
import components.core.device.list.SupplyPartList;
import components.core.helpers.CertGenerator;
import components.core.helpers.CertLoader;
import components.server.agentdata.Agent;
import components.server.backend.ServerBackendService;
import components.server.backend.ServerLocalization;
import components.server.backend.ServerLoginService;
import components.server.backend.soap.objects.ServerAccounting;
import components.server.backup.ServerBackup;
import components.server.configuration.BackupConfig;
import components.server.configuration.NetworkConfig;
import components.server.configuration.RegistrationConfig;
import components.server.configuration.SyncConfig;
import components.server.configuration.SystemConfig;
import components.server.configuration.UpdateConfig;
import components.server.installer.CreateCustomInstaller;
import components.server.locale.ThreadLocalizer;
import components.server.manager.ConfigManager;
import components.server.manager.ContactManager;
import components.server.manager.ExtensionManager;
import components.server.manager.LicenseManager;
import components.server.manager.LockManager;
import components.server.manager.NetworkManager;
import components.server.manager.NotificationManager;
import components.server.manager.QueueManager;
import components.server.manager.ScheduleManager;
import components.server.manager.ServerManager;
import components.server.manager.StoreManager;
import components.server.store.ServerStore;
import components.server.update.UpdateInfo;
import components.server.update.UpdateUtil;

import extensions.epson.ers.ERSConfig;
import extensions.kyocera.kfs.KFSConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Authentication;

/**
 * Request handling is stateless apart from the login field: every per-call value (path, params,
 * result, errors) is a local in the verb method, so concurrent requests on one servlet instance
 * don't share working state.
 */
public class ServerJSON extends HttpServlet {
    /**
     * Login back end supplied at construction and kept in a public field; none of the verb methods
     * shown here read it.
     */
    public IBackendLogin backendLogin;

    public ServerJSON( IBackendLogin backendLogin ) {
        super();

        this.backendLogin = backendLogin;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // Resets the handling thread to normal priority before any work; a failure to change
        // priority is ignored so it never blocks the request.
        try {
            Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
        } catch ( Exception e ) {
            // ignore
        }

        // Path after the servlet mapping, e.g. "/system/smtpConfig"; the prefix checks below call
        // startsWith on it directly.
        String path = req.getPathInfo();
        String basePath = "";
        // Per-session temp directory read from the "sessionTemp" session attribute; exports, zips
        // and uploads in this method write into it and most download cases delete their file again
        // after streaming.
        String sessionTemp = req.getSession().getAttribute( "sessionTemp" ).toString();

        // Sets up both the agent and the server localization for this request, so the localized
        // messages used below (keySuccess, invalidRestCall and others) come out in the caller's
        // language.
        AgentLocalization.setupLocale( req );
        ServerLocalization.setupLocale( req );

        // Splits off the base path. "/system/smtpConfig" becomes basePath "/system" and path
        // "/smtpConfig"; a path with none of the three prefixes keeps basePath "" and is matched
        // as is. replace removes every occurrence of the prefix, replaceFirst only the first.
        if ( path.startsWith( "/enums" ) ) {
            basePath = "/enums";
            path = path.replace( "/enums", "" );
        } else if ( path.startsWith( "/contacts" ) ) {
            basePath = "/contacts";
            path = path.replace( "/contacts", "" );
        } else if ( path.startsWith( "/system" ) ) {
            basePath = "/system";
            path = path.replaceFirst( "/system", "" );
        }

        // The collector gathers all failures of this request; result starts as an empty
        // JSONResult, so the closing reply code can read result.message without a null check even
        // when no case replaced it.
        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult result = new JSONResult<>( req, resp );

        // In dev GUI mode the raw request and the parsed parameters are echoed to standard output.
        if ( RuntimeUtils.getInstance().useDevGUI ) {
            System.out.println( req.toString() );
        }

        // If parsing the parameters throws, params stays null, the whole dispatch is skipped and
        // the collected exception becomes the error reply.
        RequestParams params = null;
        try {
            params = new RequestParams( req );
            if ( RuntimeUtils.getInstance().useDevGUI ) {
                System.out.println( params.toString() );
            }
        } catch ( Exception e ) {
            errorCollector.handleException( e );
        }

        if ( params != null ) {

            // Outer switch picks the area from the stripped prefix; each area has its own inner
            // switch on the remaining path and its own default that reports an invalid call.
            switch ( basePath ) {

                case "":

                    switch ( path ) {

                        // System Calls
                        case "/500769f2b4b0":
                            // Checks the update source and, unlike /system/checkForServerUpdate
                            // (which passes false), applies the package right away when one is
                            // available; the UpdateRequest is returned either way.
                            result = new JSONResult<>( req, resp );
                            try {
                                LogManager.logger.getLog().info( "Checking for available Server Update" );
                                UpdateRequest uResponse = UpdateUtil.checkForUpdatePackage( true );
                                if ( uResponse.updateAvailable ) {
                                    // A usable package with productType 4 goes to getServerUpdate,
                                    // productType 98 goes to getJREUpdate; any other type is only
                                    // reported back, nothing is installed.
                                    if ( uResponse.updateUseable && uResponse.productType == 4 ) {
                                        UpdateUtil.getServerUpdate( uResponse );
                                    } else if ( uResponse.productType == 98 ) {
                                        UpdateUtil.getJREUpdate( uResponse );
                                    }
                                }
                                result.addData( uResponse );
                                result.success = true;
                            } catch ( ConnectException e ) {
                                errorCollector.handleException( new Exception( ThreadLocalizer.getRestLocalizer().updateServerNoConnect ) );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/restartService":
                            result = new JSONResult<>( req, resp );
                            try {
                                // Starts a named background thread that waits one second and then
                                // calls stopServer with "restartservice" in all four arguments;
                                // the delay lets this handler return and stream its JSON reply
                                // before the stop begins.
                                result.contentType = "text/html";
                                Thread thread = new Thread( "Shutdown" ) {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep( 1000 );
                                            ServerBackendService.getInstance().stopServer( "restartservice", "restartservice", "restartservice", "restartservice" );
                                        } catch ( Exception e ) {
                                            ErrorHandler.handleException( e );
                                        }
                                    }
                                };
                                thread.start();
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/addLicenseKey":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Without a licenseKey parameter nothing is added and no error is
                                // recorded, so the call still ends in the generic success reply.
                                if ( params.hasParameter( "licenseKey" ) ) {
                                    String key = params.getParameter( "licenseKey" );
                                    LicenseManager.getInstance().addLicenseKey( key );
                                    result.message = ThreadLocalizer.getRestLocalizer().keySuccess;
                                }
                            } catch ( LoggedException e ) {
                                // A LoggedException is passed on with false as second argument,
                                // while any other exception goes through the one-argument form.
                                errorCollector.handleException( e, false );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/serverInfo":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Puts the LicenseManager singleton itself into the data list, so
                                // the reply is that object as serialized by JSONResult.
                                result.data.add( LicenseManager.getInstance() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/serverAccounting":
                            try {
                                // Writes the accounting data as XML straight to the response
                                // stream and returns, so the JSON reply at the end of the method
                                // is never produced for this path.
                                ServerAccounting accounting = ServerManager.getInstance().getAccountingData( true );
                                XMLMapper.toXMLStream( accounting, resp.getOutputStream() );

                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/xml" );
                                resp.setHeader( "Content-Description", "File Transfer" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"serverAccounting.xml\"" );
                                resp.setStatus( 200 );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/agentSetup":
                            try {
                                result = new JSONResult<>( req, resp );

                                // agentId is required; the custom installer is built for that
                                // agent and its returned file name is passed back in
                                // result.fileName.
                                if ( !params.hasParameter( "agentId" ) ) {
                                    throw new LoggedException( "Missing required Parameters: agentId" );
                                }

                                CreateCustomInstaller si = new CreateCustomInstaller( LogManager.logger.getLog() );
                                result.fileName = si.createCustomInstaller( params.getParameter( "agentId" ) );
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/licenses":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Replaces the data list with the server's license list rather
                                // than adding it as one element.
                                result.setData( LicenseManager.getInstance().getServerLicenses().getLicenses() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/globalPartsPaging":
                        case "/globalParts":
                            try {
                                result = new JSONResult<>( req, resp );

                                // Both path names share this paging logic. Worked example: 30
                                // parts after filtering, start 20, limit 25 gives end 45, which is
                                // clipped to total 30, so items 20 to 29 are returned and total
                                // reports 30.
                                int end = 0;
                                SupplyPartList resList = new SupplyPartList();

                                // Works on a fresh SupplyPartList copy of the global parts, so
                                // filtering and sorting below don't reorder the manager's own
                                // list.
                                resList.addAll( ServerManager.getInstance().getGlobalParts() );

                                if ( params.filters.size() > 0 ) {
                                    resList = resList.getFiltered( params.filters );
                                }

                                // Filtering happens before end and total are computed, so total is
                                // the filtered count that a paging client needs.
                                end = params.start + params.limit;

                                result.total = resList.size();
                                if ( end > result.total ) {
                                    end = result.total;
                                }

                                // Sorting runs after the count but before the sublist is taken, so
                                // each page is a slice of the sorted list.
                                if ( params.sorts.size() > 0 ) {
                                    resList.sortBy( params.sorts );
                                }

                                // subList keeps the [start, end) range of the sorted list.
                                result.data = resList.subList( params.start, end );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/exportGlobalSuppliesList":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Output defaults to CSV; only format "excel" switches to the
                                // excel render type with an ".xlsx" suffix.
                                String suffix = ".csv";
                                RenderType renderType = RenderType.csv;
                                if ( params.getParameter( "format" ).equals( "excel" ) ) {
                                    renderType = RenderType.excel;
                                    suffix = ".xlsx";
                                }
                                // Export file lives in the session temp directory with a short
                                // timestamp in its name; the full path goes back in
                                // result.fileName for the client to fetch.
                                result.fileName = sessionTemp + "/SuppliesList_" + StringUtils.FormatDateTimeShort( new Date() ) + suffix;

                                OutputStream out = new FileOutputStream( result.fileName );
                                String defFile = "SupplyParts";
                                // Loads the "SupplyParts" import template for the chosen render
                                // type from the configured template path; the report name is the
                                // export file name without extension.
                                FieldRenderer outFile = NotificationManager.loadImportTemplate( ConfigManager.getSystemConfig().getTemplatePath(), defFile, renderType );
                                outFile.setReportName( FileUtils.getFileNameWithoutExtension( result.fileName ) );
                                ( (IORenderer) outFile ).openOut( out );

                                // Renders one line per global part in the order given by
                                // sortByManuModel; each line first clears the previous values,
                                // then fills fields from the part, then overrides four fields by
                                // source name.
                                for ( SupplyPart part : ServerManager.getInstance().getGlobalParts().sortByManuModel().toArray( new SupplyPart[ ServerManager.getInstance().getGlobalParts().size() ] ) ) {
                                    outFile.clearFieldValues();
                                    outFile.fillFieldValues( part, null );
                                    // Semicolons in the two description fields are replaced by
                                    // commas; null or empty descriptions keep whatever
                                    // fillFieldValues set.
                                    if ( !StringUtils.isNullOrEmpty( part.tonerDescription ) ) {
                                        outFile.setFieldValueBySourceName( "tonerDescription", part.tonerDescription.replaceAll( ";", "," ) );
                                    }
                                    if ( !StringUtils.isNullOrEmpty( part.supplyPartDescription ) ) {
                                        outFile.setFieldValueBySourceName( "supplyPartDescription", part.supplyPartDescription.replaceAll( ";", "," ) );
                                    }
                                    // Colour and type fields get their readable names from the
                                    // part rather than the raw values copied by fillFieldValues.
                                    outFile.setFieldValueBySourceName( "tonerColorDesc", part.getTonerColorName() );
                                    outFile.setFieldValueBySourceName( "tonerTypeDesc", part.getTonerTypeName() );
                                    ( (IORenderer) outFile ).renderLine();
                                }

                                ( (IORenderer) outFile ).closeOut();
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/updateGlobalParts":
                            try {
                                // Refreshes the global parts list with argument false; the reply
                                // is the generic success result with no data.
                                ServerManager.getInstance().updateGlobalPartsList( false );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/deleteGlobalParts":
                            try {
                                // Deletes the global parts list; like the update case above, a
                                // success reply carries no data.
                                ServerManager.getInstance().deleteGlobalPartsList();
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/cleanGlobalPartsList":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Cleans unused global parts with false; the case below is the
                                // same call with true.
                                ServerManager.getInstance().cleanUnusedGlobalParts( false );
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/fullCleanGlobalPartsList":
                            try {
                                result = new JSONResult<>( req, resp );
                                ServerManager.getInstance().cleanUnusedGlobalParts( true );
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/distributeGlobalPartsList":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Distributes the global parts list with argument true and reports
                                // success once the call returns.
                                ServerManager.getInstance().distributeGlobalPartsList( true );
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/cleanAgentsPartsList":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Cleans unused parts on the agent side, as opposed to the global
                                // list handled by the two cases above.
                                ServerManager.getInstance().cleanUnusedAgentParts();
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getManufacturersSupplyFilter":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Rebuilds the supply filter map first so the manufacturer list
                                // read on the next line reflects the current global parts.
                                ServerManager.getInstance().buildSupplyFilterMap();
                                result.data = ServerManager.getInstance().getSupplyManufacturers();
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getModelsSupplyFilter":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Without a manufacturer parameter the models lookup is called
                                // with an empty string.
                                if ( params.hasParameter( "manufacturer" ) ) {
                                    result.data = ServerManager.getInstance().getSupplyModels( params.getParameter( "manufacturer" ) );
                                } else {
                                    result.data = ServerManager.getInstance().getSupplyModels( "" );
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/sendTestMail":
                            result = new JSONResult<>( req, resp );
                            try {
                                // SMTP settings arrive as a JSON string parameter. A password or
                                // client secret equal to the twelve-hash placeholder is replaced
                                // by the stored value, so a test can run with settings the client
                                // only received masked.
                                SMTPProperties smtpConfig = (SMTPProperties) JSONMapper.fromJSON( params.getParameter( "smtpConfig" ), SMTPProperties.class );
                                if ( smtpConfig.getSmtpPasswd().equals( "############" ) ) {
                                    smtpConfig.setSmtpPasswd( ConfigManager.getSmtpConfig().getSmtpPasswd() );
                                }
                                if ( smtpConfig.getClientSecret().equals( "############" ) ) {
                                    smtpConfig.setClientSecret( ConfigManager.getSmtpConfig().getClientSecret() );
                                }
                                String recipient = params.getParameter( "recipient" );
                                QueueManager.getInstance().sendTestMail( recipient, smtpConfig );
                            } catch ( JSONStreamException e ) {
                                errorCollector.handleException( e );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/testMailStore":
                            result = new JSONResult<>( req, resp );
                            try {
                                // Mail store test: the same placeholder rule is applied to the
                                // sync login password and to the mail store password and client
                                // secret before any connection attempt.
                                SyncConfig syncConfig = (SyncConfig) JSONMapper.fromJSON( params.getParameter( "syncConfig" ), SyncConfig.class );
                                if ( syncConfig.getSyncServerLoginPasswd().equals( "############" ) ) {
                                    syncConfig.setSyncServerLoginPasswd( ConfigManager.getSyncConfig().getSyncServerLoginPasswd() );
                                }
                                if ( syncConfig.getMailStoreConfig().getMailStorePasswd().equals( "############" ) ) {
                                    syncConfig.getMailStoreConfig().setMailStorePasswd( ConfigManager.getSyncConfig().getMailStoreConfig().getMailStorePasswd() );
                                }
                                if ( syncConfig.getMailStoreConfig().getClientSecret().equals( "############" ) ) {
                                    syncConfig.getMailStoreConfig().setClientSecret( ConfigManager.getSyncConfig().getMailStoreConfig().getClientSecret() );
                                }
                                // An incomplete store configuration is rejected before a MailStore
                                // is created; otherwise the test is a connect followed by an
                                // immediate disconnect, and any exception from either becomes the
                                // error reply.
                                if ( !syncConfig.checkStoreConfig() ) {
                                    throw new Exception( "Mail store not completly configured." );
                                }
                                MailStore incomingStore = new MailStore();
                                incomingStore.initProperties( syncConfig.getMailStoreConfig(), ConfigManager.getNetworkConfig().getAllowedSSLProtocols() );
                                incomingStore.connect( ConfigManager.getNetworkConfig() );
                                incomingStore.disconnect();
                            } catch ( JSONStreamException e ) {
                                errorCollector.handleException( e );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/rootCertPKCS7":
                            try {
                                // Streams the CA certificate in PKCS#7 form from the certificate
                                // path and returns without a JSON reply.
                                String archive = ConfigManager.getSystemConfig().getCertPath() + "/serverCA.p7b";
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "binary/p7b" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"serverCA.p7b\"" );
                                FileUtils.rewrite( archive, resp.getOutputStream() );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/rootCert":
                            try {
                                // Same as the case above but streams the .cer file; it is sent
                                // with the same "binary/p7b" content type.
                                String archive = ConfigManager.getSystemConfig().getCertPath() + "/serverCA.cer";
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "binary/p7b" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"serverCA.cer\"" );
                                FileUtils.rewrite( archive, resp.getOutputStream() );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/generateCert":
                            result = new JSONResult<>( req, resp );
                            try {
                                // extraDns and extraIp are newline-separated lists; for example
                                // "a.local\nb.local" yields two DNS entries. An empty or missing
                                // value leaves its list empty.
                                String extraDns = params.getParameter( "extraDns" );
                                String extraIp = params.getParameter( "extraIp" );
                                List<String> extraDL = new ArrayList<String>();
                                List<String> extraIL = new ArrayList<String>();
                                if ( !StringUtils.isNullOrEmpty( extraDns ) ) {
                                    for ( String dns : extraDns.split( "\\n" ) ) {
                                        extraDL.add( dns );
                                    }
                                }
                                if ( !StringUtils.isNullOrEmpty( extraIp ) ) {
                                    for ( String ip : extraIp.split( "\\n" ) ) {
                                        extraIL.add( ip );
                                    }
                                }
                                // Builds the server certificate into server.jks from the CA in
                                // serverCA.p12, covering the host's IPv4 networks plus the extra
                                // DNS names and IPs.
                                CertGenerator.generateCert( ConfigManager.getSystemConfig().getCertPath() + "/server.jks", "KEYSTORE_PASSWORD", ConfigManager.getSystemConfig().getCertPath() + "/serverCA.p12", NetworkManager.getInstance().getIPV4Networks(), extraDL, extraIL );
                                // The restart runs one second later on a new single-thread
                                // executor so the success reply can be sent first; any exception
                                // inside the restart is swallowed.
                                java.util.concurrent.Executors.newSingleThreadExecutor().submit( new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep( 1000 );
                                            ServerBackendService.getInstance().restartServer();
                                        } catch ( Exception e ) {
                                        }
                                    }
                                } );
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getLog":
                            try {
                                // logfile "full" (any case) downloads the whole log directory as a
                                // zip; any other value selects a single file.
                                String logfile = params.getParameter( "logfile" );

                                if ( logfile.equalsIgnoreCase( "full" ) ) {
                                    // The zip is created in the session temp directory, streamed,
                                    // then deleted so it doesn't pile up there.
                                    ZipUtils.zipLogDir( sessionTemp + "/fulllog.zip", ConfigManager.getSystemConfig().getLogFilesPath() );
                                    resp.setHeader( "Pragma", "public" );
                                    resp.setHeader( "Content-type", "text/html" );
                                    resp.setHeader( "Content-Disposition", "attachment;filename=\"fulllog.zip\"" );
                                    FileUtils.rewrite( sessionTemp + "/fulllog.zip", resp.getOutputStream() );
                                    FileUtils.delete( sessionTemp + "/fulllog.zip" );
                                } else {
                                    // The single file is logfile plus "." plus logversion, e.g.
                                    // logfile "server" and logversion "2" serve "server.2" from
                                    // the log directory.
                                    String logversion = params.getParameter( "logversion" );
                                    resp.setHeader( "Pragma", "public" );
                                    resp.setHeader( "Content-type", "text/html" );
                                    resp.setHeader( "Content-Disposition", "attachment;filename=\"" + logfile + "." + logversion + "\"" );
                                    FileUtils.rewrite( ConfigManager.getSystemConfig().getLogFilesPath() + "/" + logfile + "." + logversion, resp.getOutputStream() );
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            // This case returns on both success and failure, so a failure is
                            // collected and logged but no JSON error reply is written.
                            return;

                        case "/getAuthLog":
                            try {
                                // Zips the authentication log directory into the session temp
                                // directory, streams it and deletes it; like /getLog, the case
                                // returns even after a failure.
                                ZipUtils.zipLogDir( sessionTemp + "/authlog.zip", ConfigManager.getSystemConfig().getAuthLogFilesPath() );
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"authlog.zip\"" );
                                FileUtils.rewrite( sessionTemp + "/authlog.zip", resp.getOutputStream() );
                                FileUtils.delete( sessionTemp + "/authlog.zip" );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            return;

                        case "/getWalks":
                            try {
                                // Same zip, stream and delete sequence for the MIB walk directory.
                                ZipUtils.zipLogDir( sessionTemp + "/walks.zip", ConfigManager.getSystemConfig().getMibWalkPath() );
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"walks.zip\"" );
                                FileUtils.rewrite( sessionTemp + "/walks.zip", resp.getOutputStream() );
                                FileUtils.delete( sessionTemp + "/walks.zip" );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            return;

                        case "/getAgentData":
                            try {
                                if ( !params.hasParameter( "agentId" ) ) {
                                    throw new LoggedException( "Missing required Parameters: agentId" );
                                }
                                String agentId = params.getParameter( "agentId" );
                                // Zips the agent's data directory, named by agentId under the
                                // agent data path, into "agent_<agentId>.zip" and streams it; only
                                // on failure does the case fall through to a JSON error reply.
                                ZipUtils.zipLogDir( sessionTemp + "/agent_" + agentId + ".zip", ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agentId );
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"agent_" + agentId + ".zip\"" );
                                FileUtils.rewrite( sessionTemp + "/agent_" + agentId + ".zip", resp.getOutputStream() );
                                FileUtils.delete( sessionTemp + "/agent_" + agentId + ".zip" );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getServerData":
                            try {
                                // Bundles the config, embedded database and track data directories
                                // into one zip named after the server id, then streams and deletes
                                // it.
                                List<String> dirList = new ArrayList<>();
                                dirList.add( ConfigManager.getSystemConfig().getConfigPath() );
                                dirList.add( ConfigManager.getSystemConfig().getEmbeddedDbPath() );
                                dirList.add( ConfigManager.getSystemConfig().getTrackdataPath() );
                                ZipUtils.zipDirList( sessionTemp + "/server_" + ConfigManager.getServerConfig().getServerId() + ".zip", dirList );
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"server_" + ConfigManager.getServerConfig().getServerId() + ".zip\"" );
                                FileUtils.rewrite( sessionTemp + "/server_" + ConfigManager.getServerConfig().getServerId() + ".zip", resp.getOutputStream() );
                                FileUtils.delete( sessionTemp + "/server_" + ConfigManager.getServerConfig().getServerId() + ".zip" );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/exportAgentData":
                            try {
                                if ( !params.hasParameter( "agentId" ) ) {
                                    throw new LoggedException( "Missing required Parameters: agentId" );
                                }
                                String agentId = params.getParameter( "agentId" );
                                result = new JSONResult<>( req, resp );
                                // exportAgent returns a file name relative to the session temp
                                // directory; the reply carries the full path and an empty message.
                                String archive = ServerManager.getInstance().exportAgent( agentId, sessionTemp, true, false, null );
                                result.fileName = sessionTemp + "/" + archive;
                                result.message = "";
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                                // A failed export returns straight away, so no JSON reply, error
                                // or success, is written for it.
                                return;
                            }
                            break;

                        case "/getAgentLog":
                            try {
                                if ( !params.hasParameter( "agentId" ) ) {
                                    throw new LoggedException( "Missing required Parameters: agentId" );
                                }
                                String agentId = params.getParameter( "agentId" );
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"agent_" + agentId + ".zip\"" );
                                // Streams the agent log zip from the "agents" subfolder of the log
                                // directory and deletes it afterwards, so each zip can be
                                // downloaded once.
                                FileUtils.rewrite( ConfigManager.getSystemConfig().getLogFilesPath() + "/agents/log_" + agentId + ".zip", resp.getOutputStream() );
                                FileUtils.delete( ConfigManager.getSystemConfig().getLogFilesPath() + "/agents/log_" + agentId + ".zip" );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/checkAgentLog":
                            result = new JSONResult<>( req, resp );
                            try {
                                if ( !params.hasParameter( "agentId" ) ) {
                                    throw new LoggedException( "Missing required Parameters: agentId" );
                                }
                                String agentId = params.getParameter( "agentId" );
                                // fileName is set only when the agent log zip already exists; the
                                // reply is a success either way, so a client can check for the
                                // file before asking /getAgentLog for it.
                                if ( FileUtils.exists( ConfigManager.getSystemConfig().getLogFilesPath() + "/agents/log_" + agentId + ".zip" ) ) {
                                    result.fileName = ConfigManager.getSystemConfig().getLogFilesPath() + "/agents/log_" + agentId + ".zip";
                                }
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getFile":
                            try {
                                if ( !params.hasParameter( "fileName" ) ) {
                                    throw new LoggedException( "Missing required Parameters: fileName" );
                                }
                                // Streams any file given by its full path and then deletes it;
                                // contentType may be overridden by parameter and defaults to
                                // "text/html". The download name is only the file-name part of the
                                // path.
                                String fileName = params.getParameter( "fileName" );
                                resp.setHeader( "Pragma", "public" );
                                if ( params.hasParameter( "contentType" ) ) {
                                    resp.setHeader( "Content-type", params.getParameter( "contentType" ) );
                                } else {
                                    resp.setHeader( "Content-type", "text/html" );
                                }
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"" + FileUtils.getFileName( fileName ) + "\"" );
                                FileUtils.rewrite( fileName, resp.getOutputStream() );
                                FileUtils.delete( fileName );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/qrsession.png":
                            try {
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "image/png" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"qrimage.png\"" );
                                // Uses the existing session only (getSession(false)). The QR image
                                // is written only when the session holds an authenticated Jetty
                                // user; otherwise the response is a PNG header with an empty body.
                                HttpSession session = req.getSession( false );

                                if ( session != null ) {
                                    Authentication authentication = (Authentication) session.getAttribute( "org.eclipse.jetty.security.UserIdentity" );
                                    if ( authentication != null && authentication instanceof Authentication.User ) {
                                        ServerLoginService.KnownUser knownUser = (ServerLoginService.KnownUser) ( (Authentication.User) authentication ).getUserIdentity().getUserPrincipal();
                                        // QR payload is the session id, a semicolon, then the
                                        // user's twoPassPwd value.
                                        QRCode.generateQr( session.getId() + ";" + knownUser.getUser().twoPassPwd, resp.getOutputStream() );
                                    }
                                }
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getDb":
                            try {
                                // A backup is taken only when the active data store reports
                                // supportsBackup; otherwise the case breaks with nothing done and
                                // the generic success reply goes out.
                                if ( StoreManager.getInstance().getStore().getDataStore().supportsBackup ) {
                                    // The archive name embeds a yyyyMMdd_HHmmss timestamp; it is
                                    // written to the session temp directory, streamed and deleted.
                                    DateFormat format = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
                                    String archive = "serverDB_" + format.format( new Date() ) + ".tgz";
                                    StoreManager.getInstance().getStore().getDataStore().backupDatabase( sessionTemp + "/" + archive );
                                    resp.setHeader( "Pragma", "public" );
                                    resp.setHeader( "Content-type", "text/html" );
                                    resp.setHeader( "Content-Disposition", "attachment;filename=\"" + archive + "\"" );
                                    FileUtils.rewrite( sessionTemp + "/" + archive, resp.getOutputStream() );
                                    FileUtils.delete( sessionTemp + "/" + archive );
                                    return;
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/exportTemplates":
                            try {
                                result = new JSONResult<>( req, resp );
                                String archive = "serverTemplates.zip";
                                // Exports the templates into "serverTemplates.zip" in the session
                                // temp directory and returns its full path for a later download.
                                ConfigManager.exportTemplates( sessionTemp, archive );
                                result.fileName = sessionTemp + "/" + archive;
                                result.success = true;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/buildFullBackup":
                            try {
                                ProcessBuilder builder = null;
                                // Runs tar with verbose output to pack six fixed installation
                                // directories into recovery.tgz in the temp path; the archive is
                                // picked up by /getFullBackup.
                                builder = new ProcessBuilder( "tar", "cvzpf", ConfigManager.getSystemConfig().getTempPath() + "/recovery.tgz", "/usr/local/scagentmanager/agents/", "/usr/local/scagentmanager/config/", "/usr/local/scagentmanager/certs/", "/usr/local/scagentmanager/db/", "/usr/local/scagentmanager/customtpls/", "/usr/local/scagentmanager/notifications/" );
                                try {
                                    Process p = builder.start();

                                    BufferedReader reader = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
                                    String line = reader.readLine();
                                    // Relays tar's output line by line to the client as a progress
                                    // log; reading stops at the first null or empty line, and the
                                    // one-millisecond sleep paces the writes.
                                    while ( !StringUtils.isNullOrEmpty( line ) ) {
                                        resp.getOutputStream().println( line );
                                        Thread.sleep( 1 );
                                        line = reader.readLine();
                                    }
                                    // Waits for tar to exit before writing the closing marker line
                                    // and flushing.
                                    p.waitFor();
                                    resp.getOutputStream().println( "finished building fullback................." );
                                    resp.getOutputStream().flush();
                                } catch ( Exception e ) {
                                    e.printStackTrace();
                                }
                                // Failures inside the process block are only printed and this case
                                // returns without a JSON reply; the outer catch sees only
                                // exceptions thrown before that block.
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/getFullBackup":
                            try {
                                // Streams the recovery.tgz left by /buildFullBackup from the temp
                                // path and deletes it, so each build yields one download.
                                String archive = "recovery.tgz";
                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "text/html" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"" + archive + "\"" );
                                FileUtils.rewrite( ConfigManager.getSystemConfig().getTempPath() + "/" + archive, resp.getOutputStream() );
                                FileUtils.delete( ConfigManager.getSystemConfig().getTempPath() + "/" + archive );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/resetAdminUser":
                            try {
                                ProcessBuilder builder = null;
                                // Writes a fixed "user:password" line for the admin account into a
                                // temp file and waits for that shell step to finish before the
                                // next one reads the file.
                                builder = new ProcessBuilder( "bash", "-c", "echo admin:simple > " + ConfigManager.getSystemConfig().getTempPath() + "/adminpwd" );
                                Process p = builder.start();
                                p.waitFor();

                                // Feeds the file to chpasswd through bash, waits, deletes the file
                                // and writes a plain-text "finished" line instead of JSON.
                                builder = new ProcessBuilder( "bash", "-c", "chpasswd < " + ConfigManager.getSystemConfig().getTempPath() + "/adminpwd" );
                                Process p2 = builder.start();
                                p2.waitFor();
                                p2.destroy();
                                FileUtils.delete( ConfigManager.getSystemConfig().getTempPath() + "/adminpwd" );
                                resp.getOutputStream().println( "finished................." );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/resetRootUser":
                            try {
                                ProcessBuilder builder = null;
                                // Same two-step sequence as the admin case, applied to the root
                                // account with its own fixed password line and temp file.
                                builder = new ProcessBuilder( "bash", "-c", "echo root:acmeprint > " + ConfigManager.getSystemConfig().getTempPath() + "/rootpwd" );
                                Process p = builder.start();
                                p.waitFor();

                                builder = new ProcessBuilder( "bash", "-c", "chpasswd < " + ConfigManager.getSystemConfig().getTempPath() + "/rootpwd" );
                                Process p2 = builder.start();
                                p2.waitFor();
                                p2.destroy();
                                FileUtils.delete( ConfigManager.getSystemConfig().getTempPath() + "/rootpwd" );
                                resp.getOutputStream().println( "finished................." );
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/restartGUI":
                            try {
                                // Restarts the server after one second on a new single-thread
                                // executor, like the restart after certificate generation, and
                                // replies with the generic success result.
                                java.util.concurrent.Executors.newSingleThreadExecutor().submit( new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep( 1000 );
                                            ServerBackendService.getInstance().restartServer();
                                        } catch ( Exception e ) {
                                        }
                                    }
                                } );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/serviceBooking":
                            try {
                                result = new JSONResult<>( req, resp );

                                // Both serviceType and bookingType are required and parsed as ints
                                // before the booking is sent with the server id.
                                if ( !params.hasParameter( "serviceType" ) ) {
                                    throw new LoggedException( "Required Parameters: serviceType" );
                                }

                                if ( !params.hasParameter( "bookingType" ) ) {
                                    throw new LoggedException( "Required Parameters: bookingType" );
                                }

                                UpdateUtil.bookServerServices( ConfigManager.getServerConfig().getServerId(), params.getParameterAsInt( "serviceType" ), params.getParameterAsInt( "bookingType" ) );
                                // bookingType 1 reports the booked message; every other value
                                // reports the unbooked one.
                                if ( params.getParameterAsInt( "bookingType" ) == 1 ) {
                                    result.message = ThreadLocalizer.getRestLocalizer().serviceBooked;
                                } else {
                                    result.message = ThreadLocalizer.getRestLocalizer().serviceUnBooked;
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/serverServices":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Returns the server's service list as the data list.
                                List<AgentService> resList = ServerManager.getInstance().getServerServices();

                                result.data = resList;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/matchServiceDevices":
                            try {
                                result = new JSONResult<>( req, resp );

                                if ( !params.hasParameter( "serviceType" ) ) {
                                    throw new LoggedException( "Required Parameters: serviceType" );
                                }
                                int serviceType = params.getParameterAsInt( "serviceType" );
                                // Matches devices for one service type against this server's id
                                // and returns the match result as data.
                                ServiceMatchResult match = ExtensionManager.getInstance().matchServiceDevices( ConfigManager.getServerConfig().getServerId(), serviceType, true );
                                result.setData( match );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/matchServiceSerials":
                            try {
                                result = new JSONResult<>( req, resp );

                                // Runs the KFS serial update with argument true and replies with
                                // the fixed message "Finished".
                                ExtensionManager.getInstance().updateKFSSerials( true );
                                result.message = "Finished";
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                // The localized invalidRestCall text is formatted with the
                                // stripped path; the exception is thrown and caught at once only
                                // so it goes through the collector like any other failure.
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;

                    }

                    break;

                // Lookup lists for GUI selections; each case wraps an enum's values in an
                // EnumContainer and returns its entries.
                case "/enums":
                    switch ( path ) {

                        case "/databaseTypes":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.success = true;
                                result.message = "success";
                                // Only the database types list passes the thread's locale string
                                // to EnumContainer; the other enum lists use the constructor
                                // without it.
                                result.setData( new EnumContainer( DbEngineTypes.values(), ThreadLocalizer.getLocaleString() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/smtpTransports":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setData( new EnumContainer( SMTPTransports.values() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/loginTypes":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setData( new EnumContainer( LoginTypes.values() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/mailStoreTypes":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setData( new EnumContainer( MailStoreTypes.values() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/intervalUnits":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setData( new EnumContainer( IntervalUnitEnum.values() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/backupIntervals":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setData( new EnumContainer( BackupIntervalEnum.values() ).getEnums() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/userAgents":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Lists agents sorted by customerNo ascending as value and label
                                // pairs, with the agentId as value.
                                Map<String, String> sort = new HashMap<String, String>();
                                sort.put( "customerNo", "asc" );
                                for ( Agent g : ServerManager.getInstance().getAgents().sortBy( sort ) ) {
                                    // An agent with neither customer number nor company is
                                    // labelled by its id; otherwise the label is "number -
                                    // company", e.g. "C1 - Shop".
                                    if ( StringUtils.isNullOrEmpty( g.getCustomerNo() ) && StringUtils.isNullOrEmpty( g.getCustomerCompany() ) ) {
                                        result.addData( new StringValue( g.agentId, g.agentId ) );
                                    } else {
                                        result.addData( new StringValue( g.agentId, g.getCustomerNo() + " - " + g.getCustomerCompany() ) );
                                    }
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;

                    }
                    break;

                case "/contacts":

                    switch ( path ) {

                        case "/client":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Returns the client from getClientSafe rather than a raw getter.
                                result.data.add( ContactManager.getInstance().getClientSafe() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/changePwd":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.setReq( req );
                                result.setResp( resp );

                                // userId and value are both required. An unknown userId leaves
                                // nothing changed; since no error is recorded, the reply still
                                // reports success.
                                if ( !params.hasParameter( "userId" ) ) {
                                    throw new Exception( "Missing Parameter: userId" );
                                }
                                if ( !params.hasParameter( "value" ) ) {
                                    throw new Exception( "Missing Parameter: value" );
                                }
                                UserLogin login = ContactManager.getInstance().getLogin( params.getParameter( "userId" ) );
                                if ( login != null ) {
                                    // The new password is stored as the given string, the login's
                                    // timestamp is refreshed and the login is persisted through
                                    // the store.
                                    login.userPassword = params.getParameter( "value" );
                                    login.updateTimestamp();
                                    StoreManager.getInstance().getStore().persistLogin( login );
                                    result.success = true;
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;
                    }
                    break;

                case "/system":

                    switch ( path ) {

                        case "/systemConfig":
                            try {
                                result = new JSONResult<>( req, resp );

                                // Read-only views of the stored configurations. Some cases return
                                // the live config objects, others a copy from buildGuiClone; the
                                // PUT handlers accept the twelve-hash placeholder for secret
                                // fields from the cloned ones.
                                result.data.add( ConfigManager.getSystemConfig() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/smtpConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getSmtpConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/databaseConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getDatabaseConfig() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/dataStoreConfigs":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Returns every data store configuration through
                                // getStoreConfigsGuiClone rather than the live list.
                                result.setData( ConfigManager.getDatabaseConfig().getStoreConfigsGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/networkConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getNetworkConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/syncConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getSyncConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/registrationConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getRegistrationConfig() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/updateConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getUpdateConfig() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/backupConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getBackupConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/kfsConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getKFSConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/ersConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                result.data.add( ConfigManager.getERSConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/runBackup":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Backup settings come from the request, with the placeholder
                                // password replaced by the stored one; when getBackupService
                                // returns true, the request's settings are dropped in favour of
                                // the stored BackupConfig.
                                BackupConfig backupConfig = (BackupConfig) JSONMapper.fromJSON( params.getParameter( "backupConfig" ), BackupConfig.class );
                                if ( backupConfig.getBackupPassword().equals( "############" ) ) {
                                    backupConfig.setBackupPassword( ConfigManager.getBackupConfig().getBackupPassword() );
                                }
                                if ( UpdateUtil.getBackupService() ) {
                                    backupConfig = ConfigManager.getBackupConfig();
                                }
                                ServerBackup backup = new ServerBackup( backupConfig, sessionTemp );
                                // The backup runs synchronously against the session temp
                                // directory; the success message has no format arguments.
                                backup.runBackup();
                                result.message = String.format( ThreadLocalizer.getRestLocalizer().backupSuccess );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/testStoreConfig":
                            try {
                                result = new JSONResult<>( req, resp );
                                // Tries the posted store settings by opening and closing a new
                                // ServerStore; the placeholder password is taken from the stored
                                // config of the same engine type.
                                DataStoreConfig storeConfig = (DataStoreConfig) JSONMapper.fromJSON( params.getParameter( "storeConfig" ), DataStoreConfig.class );
                                if ( storeConfig.password.equals( "############" ) ) {
                                    storeConfig.password = ConfigManager.getDatabaseConfig().getConfigById( storeConfig.dbEngineType ).password;
                                }
                                ServerStore store = new ServerStore( storeConfig );
                                store.openDatabase();
                                store.closeDatabase();
                                result.message = String.format( ThreadLocalizer.getRestLocalizer().testConnectionSuccess, storeConfig.getDbEngineName() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/migrateStore":
                            try {
                                // Takes the migration lock before anything else; the finally block
                                // releases it only if this thread holds it.
                                LockManager.getInstance().getMigrateLock();
                                result = new JSONResult<>( req, resp );
                                // Stops the scheduler so no scheduled task touches either store
                                // while data is copied.
                                ScheduleManager.getInstance().stop( true );
                                // Source and target settings each get the placeholder password
                                // replaced from the stored config of their own engine type.
                                DataStoreConfig sourceConfig = (DataStoreConfig) JSONMapper.fromJSON( params.getParameter( "storeConfigSource" ), DataStoreConfig.class );
                                if ( sourceConfig.password.equals( "############" ) ) {
                                    sourceConfig.password = ConfigManager.getDatabaseConfig().getConfigById( sourceConfig.dbEngineType ).password;
                                }
                                DataStoreConfig targetConfig = (DataStoreConfig) JSONMapper.fromJSON( params.getParameter( "storeConfigTarget" ), DataStoreConfig.class );
                                if ( targetConfig.password.equals( "############" ) ) {
                                    targetConfig.password = ConfigManager.getDatabaseConfig().getConfigById( targetConfig.dbEngineType ).password;
                                }
                                ServerStore sourceStore = new ServerStore( sourceConfig );
                                ServerStore targetStore = new ServerStore( targetConfig );
                                sourceStore.openDatabase();
                                targetStore.openDatabase();
                                // Copies the server store first; both stores are opened before the
                                // copy and closed after it.
                                StoreManager.copyStore( sourceStore, targetStore );
                                sourceStore.closeDatabase();
                                targetStore.closeDatabase();
                                // Clears the current store's id manager and then rebuilds
                                // StoreManager, so the store is rebuilt under the database
                                // configuration before the agents are reloaded.
                                StoreManager.getInstance().getStore().setIdManager( null );
                                StoreManager.initInstance();
                                ServerManager.getInstance().loadAgents( false, false );
                                for ( Agent agent : ServerManager.getInstance().getAgents() ) {
                                    // Each agent gets its own database named from its id with
                                    // hyphens turned into underscores, e.g. agent id "ab-12" gives
                                    // "agent_ab_12", once with the source and once with the target
                                    // settings.
                                    DatabaseConfig sourceAgentConfig = new DatabaseConfig( "agent_" + agent.agentId.replace( "-", "_" ), ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId, ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath(), sourceConfig );
                                    DatabaseConfig targetAgentConfig = new DatabaseConfig( "agent_" + agent.agentId.replace( "-", "_" ), ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId, ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath(), targetConfig );
                                    IStoreHandler sourceAgentStore = StoreHandler.getNewInstance( agent.agentId, null, sourceAgentConfig );
                                    IStoreHandler targetAgentStore = StoreHandler.getNewInstance( agent.agentId, null, targetAgentConfig );
                                    StoreHandler.copyStore( sourceAgentStore.getStore(), targetAgentStore.getStore(), true, null );
                                    sourceAgentStore.close();
                                    targetAgentStore.close();
                                    // After its store is copied, each agent is reinitialized so
                                    // its handler works on the current configuration.
                                    ServerManager.getInstance().reinitAgent( agent.agentId );
                                }
                                // Notification and schedule managers are rebuilt and the scheduler
                                // is started again only after all agents are copied.
                                NotificationManager.reinitInstance();
                                ScheduleManager.reinitInstance();
                                ScheduleManager.getInstance().start();
                                result.message = String.format( ThreadLocalizer.getRestLocalizer().migrateSuccess, sourceConfig.getDbEngineName(), targetConfig.getDbEngineName() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                                try { ScheduleManager.getInstance().start(); } catch ( Exception e2 ) { errorCollector.handleException( e2 ); } // a refused export or migration must not leave the schedulers stopped
                            } finally {
                                // Runs on success and failure alike; isHeldByCurrentThread guards
                                // against releasing a lock this thread never took.
                                if ( LockManager.getInstance().migrateLock.isHeldByCurrentThread() ) {
                                    LockManager.getInstance().releaseMigrateLock( LogManager.logger.getLog() );
                                }
                            }
                            break;

                        case "/agentStoreHSQL":
                            try {
                                // Exports one agent's store as a zip download; params.agentId is
                                // required and the scheduler is stopped during the copy.
                                if ( StringUtils.isNullOrEmpty( params.agentId ) ) {
                                    throw new Exception( "Missing Parameter: agentId" );
                                }
                                ScheduleManager.getInstance().stop( true );
                                DataStoreConfig sourceConfig = ConfigManager.getDatabaseConfig().getStoreConfig();
                                // Target database is built in sessionTemp/db with the
                                // four-argument DatabaseConfig constructor, which is given no
                                // DataStoreConfig, while the source uses the active store config.
                                DatabaseConfig agentConfig = new DatabaseConfig( "acmeprint", sessionTemp + "/db", ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath() );
                                Agent agent = ServerManager.getInstance().getAgent( params.agentId );
                                if ( agent == null ) {
                                    throw new Exception( "Unknown AgentId: " + params.agentId );
                                }
                                DatabaseConfig sourceAgentConfig = new DatabaseConfig( "agent_" + agent.agentId.replace( "-", "_" ), ConfigManager.getSystemConfig().getAgentDataPath() + "/" + agent.agentId, ConfigManager.getSystemConfig().getAgentDdlPath(), ConfigManager.getSystemConfig().getLogFilesPath(), sourceConfig );
                                IStoreHandler sourceAgentStore = StoreHandler.getNewInstance( agent.agentId, null, sourceAgentConfig );
                                IStoreHandler targetAgentStore = StoreHandler.getNewInstance( agent.agentId, null, agentConfig );
                                StoreHandler.copyStore( sourceAgentStore.getStore(), targetAgentStore.getStore(), true, null );
                                sourceAgentStore.close();
                                targetAgentStore.close();

                                resp.setHeader( "Pragma", "public" );
                                resp.setHeader( "Content-type", "application/zip" );
                                resp.setHeader( "Content-Disposition", "attachment;filename=\"" + params.agentId + ".zip\"" );
                                // Zips sessionTemp/db after both stores are closed, streams the
                                // zip, then removes the db folder and the zip file.
                                ZipUtils.zipDir( sessionTemp + "/" + params.agentId + ".zip", sessionTemp + "/db" );
                                FileUtils.rewrite( sessionTemp + "/" + params.agentId + ".zip", resp.getOutputStream() );
                                File file = new File( sessionTemp + "/" + params.agentId + ".zip" );
                                PathUtils.delete( sessionTemp + "/db", true );
                                if ( file.exists() ) {
                                    file.delete();
                                }
                                // Restarts the scheduler before returning, since returning skips
                                // the JSON reply code and the catch below.
                                ScheduleManager.getInstance().start();
                                return;
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                                try { ScheduleManager.getInstance().start(); } catch ( Exception e2 ) { errorCollector.handleException( e2 ); } // a refused export or migration must not leave the schedulers stopped
                            }
                            break;

                        case "/checkForServerUpdate":
                            result = new JSONResult<>( req, resp );
                            try {
                                // Only checks for a server update (argument false) and returns the
                                // UpdateRequest; nothing is downloaded or applied here.
                                UpdateRequest uResponse = UpdateUtil.checkForUpdatePackage( false );
                                result.addData( uResponse );
                                result.success = true;
                            } catch ( ConnectException e ) {
                                errorCollector.handleException( new Exception( ThreadLocalizer.getRestLocalizer().updateServerNoConnect ) );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/checkForKeyUpdate":
                            result = new JSONResult<>( req, resp );
                            try {
                                // Agent services and certificate updates are checked first;
                                // failures in either are ignored so the key update check always
                                // runs.
                                try {
                                    UpdateUtil.checkAgentsServices();
                                } catch ( Exception ex ) {
                                    // ignore and only try it
                                }
                                try {
                                    UpdateUtil.checkCertificateUpdate();
                                } catch ( Exception ex ) {
                                }
                                UpdateRequest uResponse = UpdateUtil.checkForKeyUpdate( false );
                                result.addData( uResponse );
                                result.success = true;
                            } catch ( ConnectException e ) {
                                errorCollector.handleException( new Exception( ThreadLocalizer.getRestLocalizer().updateServerNoConnect ) );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/useServerUpdate":
                            result = new JSONResult<>( req, resp );
                            try {
                                // Applies the update described by the posted UpdateRequest:
                                // productType 98 takes the JRE path, every other type the server
                                // update path. The request object is echoed back as the only data
                                // element.
                                UpdateRequest uRequest = (UpdateRequest) JSONMapper.fromJSON( params.getParameter( "updateRequest" ), UpdateRequest.class );
                                if ( uRequest.productType == 98 ) {
                                    UpdateUtil.getJREUpdate( uRequest );
                                } else {
                                    UpdateUtil.getServerUpdate( uRequest );
                                }
                                result.data.clear();
                                result.data.add( uRequest );
                                result.success = true;
                            } catch ( ConnectException e ) {
                                errorCollector.handleException( new Exception( ThreadLocalizer.getRestLocalizer().updateServerNoConnect ) );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/useKeyUpdate":
                            result = new JSONResult<>( req, resp );
                            try {
                                UpdateRequest uRequest = (UpdateRequest) JSONMapper.fromJSON( params.getParameter( "updateRequest" ), UpdateRequest.class );
                                // Applies a key update described by the posted UpdateRequest and
                                // echoes it back as the only data element.
                                UpdateUtil.getKeyUpdate( uRequest );
                                result.data.clear();
                                result.data.add( uRequest );
                                result.success = true;
                            } catch ( ConnectException e ) {
                                errorCollector.handleException( new Exception( ThreadLocalizer.getRestLocalizer().updateServerNoConnect ) );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;
                    }
                    break;

                default:
                    try {
                        throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                    } catch ( Exception e ) {

                        errorCollector.handleException( e, false );
                    }
                    break;
            }
        }

        // Error reply: success false, all collected errors as data, and the message and
        // nestedMessage from result when a case already set them, otherwise from the collector's
        // last error.
        if ( errorCollector.hasError() ) {
            JSONResult<ErrorInfo> errResult = new JSONResult<>( req, resp );
            errResult.success = false;
            if ( StringUtils.isNullOrEmpty( result.message ) ) {
                errResult.message = errorCollector.lastMessage;
            } else {
                errResult.message = result.message;
            }
            if ( StringUtils.isNullOrEmpty( result.nestedMessage ) ) {
                errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            } else {
                errResult.nestedMessage = result.nestedMessage;
            }
            errResult.setData( errorCollector.getErrors() );
            try {
                // If even the error reply can't be serialized, an HTTP 500 with the collector's
                // last message is sent instead.
                errResult.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        } else {
            try {
                // Success reply: success is forced true and an empty message defaults to
                // "success", so cases only need to fill data, fileName or a custom message.
                result.success = true;
                if ( StringUtils.isNullOrEmpty( result.message ) ) {
                    result.message = "success";
                }
                result.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        }

    }

    /**
     * Updates server-side state from a JSON body. Each case deserializes the body into a
     * JSONResult whose data elements are the expected config or entity type, applies and saves it,
     * and usually echoes the stored state back.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doPut( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String path = req.getPathInfo();
        String basePath = "";

        AgentLocalization.setupLocale( req );
        ServerLocalization.setupLocale( req );

        // Same prefix stripping as in GET; result starts as null here, so the closing code checks
        // it for null before reading its message fields.
        if ( path.startsWith( "/enums" ) ) {
            basePath = "/enums";
            path = path.replace( "/enums", "" );
        } else if ( path.startsWith( "/contacts" ) ) {
            basePath = "/contacts";
            path = path.replace( "/contacts", "" );
        } else if ( path.startsWith( "/system" ) ) {
            basePath = "/system";
            path = path.replaceFirst( "/system", "" );
        }

        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult result = null;

        if ( RuntimeUtils.getInstance().useDevGUI ) {
            System.out.println( req.toString() );
        }

        RequestParams params = null;
        String inString = "";
        try {
            // The raw body is read before the RequestParams are built and is the JSON the cases
            // deserialize; a failure here leaves params null and skips the dispatch.
            inString = StreamUtils.getStringFromRequest( req );
            if ( RuntimeUtils.getInstance().useDevGUI ) {
                System.out.println( inString );
            }
            params = new RequestParams( req );
            if ( RuntimeUtils.getInstance().useDevGUI ) {
                System.out.println( params.toString() );
            }
        } catch ( Exception e ) {
            errorCollector.handleException( e );
        }

        if ( params != null ) {

            switch ( basePath ) {

                case "":

                    switch ( path ) {

                        case "/globalPartsPaging":
                        case "/globalParts":
                            try {
                                // The body is a JSONResult of SupplyPart items; each item is
                                // passed to updateGlobalPart, and the deserialized result, items
                                // included, is the reply.
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, SupplyPart.class );
                                result.setReq( req );
                                result.setResp( resp );

                                for ( Object o : result.data ) {
                                    SupplyPart part = (SupplyPart) o;
                                    ServerManager.getInstance().updateGlobalPart( part );
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                    }
                    break;

                case "/contacts":

                    switch ( path ) {

                        case "/client":
                            try {
                                // The first data element is the new client. Its logins are
                                // replaced by the current client's logins, so this call can't add
                                // or remove logins; the stored client is then replaced, persisted
                                // and echoed back.
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, Client.class );
                                result.setReq( req );
                                result.setResp( resp );
                                Client client = (Client) result.data.get( 0 );
                                result.data.clear();

                                synchronized( client ) {
                                    client.logins.setCurrent( ContactManager.getInstance().getClient().logins );
                                    client.updateTimestamp();
                                    ContactManager.getInstance().setClientSafe( client );
                                    ContactManager.getInstance().persistClient();
                                }

                                result.data.add( ContactManager.getInstance().getClientSafe() );

                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;
                    }
                    break;

                case "/system":

                    switch ( path ) {

                        case "/systemConfig":
                            try {
                                // Replaces the system config with the posted one and saves it to
                                // the config path; the reply echoes the deserialized request.
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, SystemConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                SystemConfig config = (SystemConfig) result.data.get( 0 );

                                ConfigManager.setSystemConfig( config );
                                ConfigManager.getSystemConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/databaseConfig":
                            // oldEngine holds the engine to restore in the finally block: it stays
                            // the previous engine when a switch fails and is set to the new engine
                            // once the switch succeeds.
                            int oldEngine = 0;
                            try {
                                oldEngine = ConfigManager.getDatabaseConfig().getDbEngine();
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, DatabaseConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                DatabaseConfig newConfig = (DatabaseConfig) result.data.get( 0 );
                                // Only a change of engine does anything. Example: engine 1 to 2
                                // stops the scheduler, sets engine 2, rebuilds the store, reloads
                                // and reinitializes agents, rebuilds notification and schedule
                                // managers, and saves the config.
                                if ( ConfigManager.getDatabaseConfig().getDbEngine() != newConfig.getDbEngine() ) {
                                    ScheduleManager.getInstance().stop( true );
                                    ConfigManager.getDatabaseConfig().setDbEngine( newConfig.getDbEngine() );
                                    StoreManager.initInstance();
                                    ServerManager.getInstance().loadAgents( false, false );
                                    for ( Agent agent : ServerManager.getInstance().getAgents() ) {
                                        ServerManager.getInstance().reinitAgent( agent.agentId );
                                    }
                                    NotificationManager.reinitInstance();
                                    ScheduleManager.reinitInstance();
                                    ScheduleManager.getInstance().start();

                                    ConfigManager.getDatabaseConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                    oldEngine = newConfig.getDbEngine();
                                    // "#reload" in nestedMessage marks a reply after which the
                                    // stores were rebuilt.
                                    result.nestedMessage = "#reload";
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            } finally {
                                try {
                                    ConfigManager.getDatabaseConfig().setDbEngine( oldEngine );
                                } catch ( Exception e ) {
                                }
                            }
                            break;

                        case "/dataStoreConfigs":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, DataStoreConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                DataStoreConfig ds = (DataStoreConfig) result.data.get( 0 );
                                // The posted store config is compared with the stored one of the
                                // same engine type; the placeholder password keeps the stored
                                // password.
                                DataStoreConfig ods = ConfigManager.getDatabaseConfig().getConfigById( ds.dbEngineType );
                                if ( ds.password.equals( "############" ) ) {
                                    ds.password = ods.password;
                                }

                                // Stores are rebuilt only when the config changed and belongs to
                                // the active engine; a change to an inactive engine is just saved.
                                if ( !ds.equals( ods ) && ( ds.dbEngineType == ConfigManager.getDatabaseConfig().getDbEngine() ) ) {
                                    try {
                                        // For the HSQL embedded engine a changed password is
                                        // applied inside the running databases first, to the
                                        // server store and to every agent's store, with the user
                                        // name set to "sa".
                                        if ( !ds.password.equals( ods.password ) && ds.dbEngineType == DbEngineTypes.HSQLEmbedded.getValue() ) {
                                            //hsql allows change of username/password
                                            ds.userName = "sa";
                                            StoreManager.getInstance().getStore().getDataStore().changePassword( ds.userName, ds.password );
                                            for ( Agent agent : ServerManager.getInstance().getAgents() ) {
                                                agent.getAgentHandler().getStoreHandler().getStore().getDataStore().changePassword( ds.userName, ds.password );
                                            }
                                        }
                                        // The new config is set before the scheduler stops and the
                                        // stores, agents and managers are rebuilt, so the rebuild
                                        // uses it.
                                        ConfigManager.getDatabaseConfig().setConfigById( ds.dbEngineType, ds );
                                        ScheduleManager.getInstance().stop( true );
                                        StoreManager.initInstance();
                                        ServerManager.getInstance().loadAgents( false, false );
                                        for ( Agent agent : ServerManager.getInstance().getAgents() ) {
                                            ServerManager.getInstance().reinitAgent( agent.agentId );
                                        }
                                        NotificationManager.reinitInstance();
                                        ScheduleManager.reinitInstance();
                                        ScheduleManager.getInstance().start();
                                        result.nestedMessage = "#reload";
                                    } catch ( Exception ex ) {
                                        // On failure the previous config is put back and the
                                        // exception is rethrown to the outer catch, which records
                                        // it.
                                        ConfigManager.getDatabaseConfig().setConfigById( ds.dbEngineType, ods );
                                        throw ex;
                                    }
                                }
                                // Saving and returning the cloned list also happen when nothing
                                // was rebuilt.
                                ConfigManager.getDatabaseConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.setData( ConfigManager.getDatabaseConfig().getStoreConfigsGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/networkConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, NetworkConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                NetworkConfig config = (NetworkConfig) result.data.get( 0 );
                                // A placeholder proxy password keeps the stored one; the saved
                                // config is then returned through buildGuiClone.
                                if ( config.getProxyPassword().equals( "############" ) ) {
                                    config.setProxyPassword( ConfigManager.getNetworkConfig().getProxyPassword() );
                                }
                                ConfigManager.setNetworkConfig( config );
                                ConfigManager.getNetworkConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.data.clear();
                                result.data.add( ConfigManager.getNetworkConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/smtpConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, SmtpConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                SmtpConfig config = (SmtpConfig) result.data.get( 0 );
                                // Placeholder password and client secret keep the stored values.
                                // This save passes true as third argument, where the other config
                                // saves pass false.
                                if ( config.getSmtpPasswd().equals( "############" ) ) {
                                    config.setSmtpPasswd( ConfigManager.getSmtpConfig().getSmtpPasswd() );
                                }
                                if ( config.getClientSecret().equals( "############" ) ) {
                                    config.setClientSecret( ConfigManager.getSmtpConfig().getClientSecret() );
                                }
                                ConfigManager.setSmtpConfig( config );
                                ConfigManager.getSmtpConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, true );
                                result.data.clear();
                                result.data.add( ConfigManager.getSmtpConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/syncConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, SyncConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                SyncConfig config = (SyncConfig) result.data.get( 0 );
                                // Three secrets get the placeholder check (sync login password,
                                // mail store password and client secret) before the config is
                                // replaced and saved.
                                if ( config.getSyncServerLoginPasswd().equals( "############" ) ) {
                                    config.setSyncServerLoginPasswd( ConfigManager.getSyncConfig().getSyncServerLoginPasswd() );
                                }
                                if ( config.getMailStoreConfig().getMailStorePasswd().equals( "############" ) ) {
                                    config.getMailStoreConfig().setMailStorePasswd( ConfigManager.getSyncConfig().getMailStoreConfig().getMailStorePasswd() );
                                }
                                if ( config.getMailStoreConfig().getClientSecret().equals( "############" ) ) {
                                    config.getMailStoreConfig().setClientSecret( ConfigManager.getSyncConfig().getMailStoreConfig().getClientSecret() );
                                }
                                ConfigManager.setSyncConfig( config );
                                ConfigManager.getSyncConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.data.clear();
                                result.data.add( ConfigManager.getSyncConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/registrationConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, RegistrationConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                RegistrationConfig config = (RegistrationConfig) result.data.get( 0 );
                                // A non-empty agentFlatKey is copied into flatKey before the
                                // config is stored and saved.
                                if ( !StringUtils.isNullOrEmpty( config.getAgentFlatKey() ) ) {
                                    config.setFlatKey( config.getAgentFlatKey() );
                                }
                                ConfigManager.setRegistrationConfig( config );
                                ConfigManager.getRegistrationConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );

                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/updateConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, UpdateConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                UpdateConfig config = (UpdateConfig) result.data.get( 0 );
                                // Stored and saved as posted, with no placeholder handling; the
                                // reply echoes the request.
                                ConfigManager.setUpdateConfig( config );
                                ConfigManager.getUpdateConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/backupConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, BackupConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                BackupConfig config = (BackupConfig) result.data.get( 0 );
                                // A placeholder backup password keeps the stored one before the
                                // config is replaced, saved and returned through buildGuiClone.
                                if ( config.getBackupPassword().equals( "############" ) ) {
                                    config.setBackupPassword( ConfigManager.getBackupConfig().getBackupPassword() );
                                }
                                ConfigManager.setBackupConfig( config );
                                ConfigManager.getBackupConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.data.clear();
                                result.data.add( ConfigManager.getBackupConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/kfsConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, KFSConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                KFSConfig config = (KFSConfig) result.data.get( 0 );
                                // Merges into the stored KFS config instead of replacing it: from,
                                // API id and user id are always copied, the two passwords only
                                // when they aren't the placeholder.
                                KFSConfig kfsConfig = ConfigManager.getKFSConfig();
                                kfsConfig.setKfsFrom( config.getKfsFrom() );
                                kfsConfig.setKfsApiId( config.getKfsApiId() );
                                if ( !config.getKfsApiPasswd().equals( "############" ) ) {
                                    kfsConfig.setKfsApiPasswd( config.getKfsApiPasswd() );
                                }
                                kfsConfig.setKfsUserId( config.getKfsUserId() );
                                if ( !config.getKfsPasswd().equals( "############" ) ) {
                                    kfsConfig.setKfsPasswd( config.getKfsPasswd() );
                                }
                                ConfigManager.getKFSConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.data.clear();
                                result.data.add( ConfigManager.getKFSConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        case "/ersConfig":
                            try {
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, ERSConfig.class );
                                result.setReq( req );
                                result.setResp( resp );
                                ERSConfig config = (ERSConfig) result.data.get( 0 );
                                // Same merge for the ERS config: the id is always copied, the
                                // secret only when it isn't the placeholder.
                                ERSConfig ersConfig = ConfigManager.getERSConfig();
                                ersConfig.setErsId( config.getErsId() );
                                if ( !config.getErsSecret().equals( "############" ) ) {
                                    ersConfig.setErsSecret( config.getErsSecret() );
                                }
                                ConfigManager.getERSConfig().save( ConfigManager.getSystemConfig().getConfigPath(), true, false );
                                result.data.clear();
                                result.data.add( ConfigManager.getERSConfig().buildGuiClone() );
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;
                    }
                    break;

                default:
                    try {
                        throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                    } catch ( Exception e ) {

                        errorCollector.handleException( e, false );
                    }
                    break;
            }
        }

        if ( errorCollector.hasError() ) {
            JSONResult<ErrorInfo> errResult = new JSONResult<>( req, resp );
            errResult.success = false;
            // result is null when deserialization failed or no case ran, so the collector's
            // message is used then.
            if ( result == null || StringUtils.isNullOrEmpty( result.message ) ) {
                errResult.message = errorCollector.lastMessage;
            } else {
                errResult.message = result.message;
            }
            if ( result == null || StringUtils.isNullOrEmpty( result.nestedMessage ) ) {
                errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            } else {
                errResult.nestedMessage = result.nestedMessage;
            }
            errResult.setData( errorCollector.getErrors() );
            try {
                errResult.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        } else {
            try {
                result.success = true;
                if ( StringUtils.isNullOrEmpty( result.message ) ) {
                    result.message = "success";
                }
                result.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        }
    }

    /**
     * Deletes logins from a JSON body of UserLogin items. This verb only serves
     * "/contacts/logins"; every other path is reported as an invalid call.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doDelete( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String path = req.getPathInfo();
        String basePath = "";
        // The two prefix checks are independent ifs, and "/system" isn't stripped here.
        // "/contacts/logins" gives basePath "/contacts" and path "/logins"; "/system/x" keeps
        // basePath "" and hits the outer default.
        if ( path.startsWith( "/enums" ) ) {
            basePath = "/enums";
            path = path.replace( "/enums", "" );
        }
        if ( path.startsWith( "/contacts" ) ) {
            basePath = "/contacts";
            path = path.replace( "/contacts", "" );
        }

        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult result = null;
        RequestParams params = null;

        if ( RuntimeUtils.getInstance().useDevGUI ) {
            System.out.println( req.toString() );
        }

        String inString = "";
        try {
            inString = StreamUtils.getStringFromRequest( req );
            if ( RuntimeUtils.getInstance().useDevGUI ) {
                System.out.println( inString );
            }
            params = new RequestParams( req );
        } catch ( Exception e ) {
            errorCollector.handleException( e );
        }

        if ( params != null ) {

            switch ( basePath ) {

                case "/contacts":

                    switch ( path ) {

                        case "/logins":
                            try {
                                // Each login in the body is passed to deleteLogin in order; a
                                // failure stops the loop, so earlier logins stay deleted.
                                result = (JSONResult<?>) JSONMapper.fromJSON( inString, JSONResult.class, UserLogin.class );
                                result.setReq( req );
                                result.setResp( resp );

                                for ( UserLogin userLogin : (List<UserLogin>) result.data ) {
                                    ContactManager.getInstance().deleteLogin( userLogin );
                                }
                            } catch ( Exception e ) {
                                errorCollector.handleException( e );
                            }
                            break;

                        default:
                            try {
                                throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                            } catch ( Exception e ) {

                                errorCollector.handleException( e, false );
                            }
                            break;
                    }
                    break;

                default:
                    try {
                        throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                    } catch ( Exception e ) {

                        errorCollector.handleException( e, false );
                    }
                    break;
            }
        }

        // Unlike GET and PUT, the error reply here always takes its messages from the collector.
        if ( errorCollector.hasError() ) {
            JSONResult<ErrorInfo> errResult = new JSONResult<>( req, resp );
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            errResult.setData( errorCollector.getErrors() );
            try {
                errResult.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        } else {
            try {
                // The success message is always "success", replacing anything a case might have
                // set.
                result.success = true;
                result.message = "success";

                result.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        }
    }

    /**
     * Handles multipart file uploads and dispatches on the full path with no base path split. Each
     * case reads the "fileUpload" part, keeps only its file name, then imports, installs or loads
     * the file.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String path = req.getPathInfo();
        String sessionTemp = req.getSession().getAttribute( "sessionTemp" ).toString();
        String message = "success";
        String nestedMessage = "";

        // Multipart config with the JVM temp directory as location and no size limits; Jetty reads
        // it from this request attribute to allow getPart on this servlet.
        MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement( System.getProperty( "java.io.tmpdir" ) );

        // The attribute is set only for multipart bodies, and before RequestParams reads the
        // request.
        if ( req.getContentType() != null && req.getContentType().startsWith( "multipart/form-data" ) ) {
            req.setAttribute( "org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG );
        }

        ErrorCollector errorCollector = new ErrorCollector( LogManager.logger );
        JSONResult result = null;
        RequestParams params = null;

        if ( RuntimeUtils.getInstance().useDevGUI ) {
            System.out.println( req.toString() );
        }

        try {
            params = new RequestParams( req );
        } catch ( Exception e ) {
            errorCollector.handleException( e );
        }

        if ( params != null ) {

            // Switches on the whole path; the reply uses content type "text/html" in every upload
            // case that sets it.
            switch ( path ) {
                case "/uploadCert":
                    result = new JSONResult<>( req, resp );
                    try {
                        result.contentType = "text/html";
                        // The upload is saved to the session temp directory under its submitted
                        // name, then imported as a PKCS#12 file with the "pwdInput" password into
                        // the server keystore.
                        Part part = req.getPart( "fileUpload" );
                        // Only the last path component of the submitted name is kept, e.g.
                        // "dir/cert.p12" becomes "cert.p12".
                        Path uploadPath = java.nio.file.Paths.get( part.getSubmittedFileName() );
                        result.fileName = uploadPath.getFileName().toString();
                        FileUtils.rewrite( part.getInputStream(), sessionTemp + "/" + result.fileName );
                        String pwd = params.getParameter( "pwdInput" );
                        CertLoader.importPKCS12File( ConfigManager.getSystemConfig().getCertPath() + "/server.jks", "KEYSTORE_PASSWORD", sessionTemp + "/" + result.fileName, pwd );
                        // Restarts the server one second later on a new executor so the reply goes
                        // out first; exceptions in the restart are swallowed.
                        java.util.concurrent.Executors.newSingleThreadExecutor().submit( new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep( 1000 );
                                    ServerBackendService.getInstance().restartServer();
                                } catch ( Exception e ) {
                                }
                            }
                        } );
                        result.success = true;
                    } catch ( Exception e ) {
                        errorCollector.handleException( e );
                    } finally {
                        // The uploaded file is deleted whether or not the import succeeded.
                        if ( FileUtils.exists( sessionTemp + "/" + result.fileName ) ) {
                            FileUtils.delete( sessionTemp + "/" + result.fileName );
                        }
                    }
                    break;

                case "/loadBrandingset":
                    result = new JSONResult<>( req, resp );
                    try {
                        result.contentType = "text/html";
                        // Saves the upload to the session temp directory and hands it to
                        // loadBrandingSet with that directory as working area; the upload is not
                        // deleted afterwards.
                        Part part = req.getPart( "fileUpload" );
                        Path uploadPath = java.nio.file.Paths.get( part.getSubmittedFileName() );
                        result.fileName = uploadPath.getFileName().toString();

                        FileUtils.rewrite( part.getInputStream(), sessionTemp + "/" + result.fileName );
                        ConfigManager.loadBrandingSet( sessionTemp, sessionTemp + "/" + result.fileName );
                    } catch ( Exception e ) {
                        errorCollector.handleException( e );
                    }
                    break;

                case "/loadTemplates":
                    result = new JSONResult<>( req, resp );
                    try {
                        result.contentType = "text/html";
                        // Same as the branding case but loads a templates archive.
                        Part part = req.getPart( "fileUpload" );
                        Path uploadPath = java.nio.file.Paths.get( part.getSubmittedFileName() );
                        result.fileName = uploadPath.getFileName().toString();

                        FileUtils.rewrite( part.getInputStream(), sessionTemp + "/" + result.fileName );
                        ConfigManager.loadTemplates( sessionTemp, sessionTemp + "/" + result.fileName );
                    } catch ( Exception e ) {
                        errorCollector.handleException( e );
                    }
                    break;

                case "/loadUpdate":
                    result = new JSONResult<>( req, resp );
                    try {
                        result.contentType = "text/html";

                        // Update packages go to the system temp path, not the session temp
                        // directory.
                        String temp = ConfigManager.getSystemConfig().getTempPath();

                        Part part = req.getPart( "fileUpload" );
                        Path uploadPath = java.nio.file.Paths.get( part.getSubmittedFileName() );
                        result.fileName = uploadPath.getFileName().toString();

                        FileUtils.rewrite( part.getInputStream(), temp + "/" + result.fileName );

                        String updateType = "server";
                        // The file name picks the update type: ending "jup" means "jre", ending
                        // "sup" means "server"; any other name is rejected with the localized
                        // invalidUpdatePackage message.
                        if ( result.fileName.endsWith( "jup" ) ) {
                            updateType = "jre";
                        } else if ( result.fileName.endsWith( "sup" ) ) {
                            updateType = "server";
                        } else {
                            throw new Exception( ThreadLocalizer.getRestLocalizer().invalidUpdatePackage );
                        }
                        // The package is checked against the license's support-until value; a null
                        // result means nothing is installed and the reply is still a success.
                        UpdateInfo update = UpdateUtil.checkUpdate( temp, temp + "/" + result.fileName, LicenseManager.getInstance().getSupportUntil(), updateType );
                        if ( update != null ) {
                            final UpdateInfo updateFinal = update;
                            // A valid package stops the server one second later with the package
                            // path, version, build and type, leaving time for the reply.
                            Thread thread = new Thread( "Shutdown" ) {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep( 1000 );
                                        ServerBackendService.getInstance().stopServer( updateFinal.updatePath, updateFinal.updateVersion, updateFinal.updateBuild, updateFinal.updateType );
                                    } catch ( Exception e ) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                        }
                    } catch ( Exception e ) {
                        errorCollector.handleException( e );
                    }
                    break;

                case "/importGlobalSuppliesList":
                    result = new JSONResult<>( req, resp );
                    try {
                        result.contentType = "text/html";
                        Part part = req.getPart( "fileUpload" );
                        Path uploadPath = java.nio.file.Paths.get( part.getSubmittedFileName() );
                        result.fileName = uploadPath.getFileName().toString();
                        // The supplies list is imported straight from the upload stream; unlike
                        // the other cases nothing is written to disk here first.
                        ServerManager.getInstance().importGlobalSupplyPartList( part.getInputStream(), result.fileName );

                    } catch ( Exception e ) {
                        errorCollector.handleException( e );
                    }
                    break;

                default:
                    try {
                        throw new Exception( String.format( ThreadLocalizer.getRestLocalizer().invalidRestCall, path ) );
                    } catch ( Exception e ) {

                        errorCollector.handleException( e, false );
                    }
                    break;
            }
        }

        // The error reply keeps the upload's file name when one was read, so the client can tell
        // which file failed.
        if ( errorCollector.hasError() ) {
            JSONResult<ErrorInfo> errResult = new JSONResult<>( req, resp );
            errResult.success = false;
            errResult.message = errorCollector.lastMessage;
            errResult.nestedMessage = errorCollector.lastError.getNestedMessage();
            if ( result != null ) {
                errResult.fileName = result.fileName;
            }
            errResult.setData( errorCollector.getErrors() );
            try {
                errResult.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        } else {
            // The success reply always carries "success" and an empty nestedMessage, together with
            // the fileName set by the case.
            try {
                result.success = true;
                result.message = message;
                result.nestedMessage = nestedMessage;
                result.stream2Json();
            } catch ( Exception e ) {
                errorCollector.handleException( e );
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorCollector.lastMessage );
            }
        }
    }

}
