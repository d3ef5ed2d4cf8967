package components.base.branding;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The names the product shows. Neutral defaults; a loaded branding set (lib/brand.nfo, a
 * properties file) replaces them: brand, brand.date (dd.MM.yyyy), server.name, server.shortname,
 * server.schema, server.winservice, server.nixservice, agent.name, agent.shortname.
 */
public class Branding {

	public static final String BRAND_FILE = "lib/brand.nfo";

	public static volatile String brand;
	public static volatile Date brandDate;
	public static volatile String serverName;
	public static volatile String serverShortName;
	public static volatile String serverSchemaName;
	public static volatile String serverWinServiceName;
	public static volatile String serverNixServiceName;
	public static volatile String agentName;
	public static volatile String agentShortName;

	static {
		reloadBranding();
	}

	/** Reads the branding file again; what it does not name keeps the default. */
	public static synchronized void reloadBranding() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(BRAND_FILE)) {
			p.load(in);
		} catch (IOException e) {
			// no branding set loaded: defaults
		}
		brand = p.getProperty("brand", "Fleet");
		serverName = p.getProperty("server.name", "Fleet Server");
		serverShortName = p.getProperty("server.shortname", "FleetSrv");
		serverSchemaName = p.getProperty("server.schema", "fleetsrv");
		serverWinServiceName = p.getProperty("server.winservice", "FleetServer");
		serverNixServiceName = p.getProperty("server.nixservice", "fleetserver");
		agentName = p.getProperty("agent.name", "Fleet Agent");
		agentShortName = p.getProperty("agent.shortname", "FleetAgent");
		try {
			brandDate = p.getProperty("brand.date") == null ? null : new SimpleDateFormat("dd.MM.yyyy").parse(p.getProperty("brand.date"));
		} catch (ParseException e) {
			brandDate = null;
		}
	}
}
