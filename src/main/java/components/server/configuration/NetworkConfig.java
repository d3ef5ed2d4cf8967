/*
 * Holds the server's network settings on top of the inherited proxy settings: HTTP and HTTPS ports
 * and their switches, TLS protocol and cipher lists, cookie and cache flags, a hostapd listener,
 * and the addressing of one network interface. Nearly every accessor synchronizes on the instance,
 * so while fillIpSettings runs an external command under that lock, other callers wait until it
 * returns. fillIpSettings takes the first IPv4 network that is not point-to-point and copies its
 * address data. It then hands off to getWindows or getUnix, which parse gateway, DNS and DHCP
 * details from system output. buildGuiClone returns a JSON-built copy with the proxy password
 * masked.
 */
package components.server.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.configuration.ProxyConfig;
import components.common.mapper.JSONMapper;
import components.common.mapper.JSONStreamException;
import components.common.net.Network;
import components.common.net.NetworkTypeEnum;
import components.common.objectchanges.ObjectPropertyChange;
import components.server.manager.NetworkManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.StringTokenizer;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkConfig extends ProxyConfig
{
    @Override
    protected int currentVersion()
    {
        // Version number this config class reports to its base class.
        return 2;
    }

    /**
     * Stored as the enum's int value, not the enum itself; setNetworkType accepts any int without
     * checking it against NetworkTypeEnum.
     */
    private int networkType = NetworkTypeEnum.IPV4.getValue();
    private boolean portDetected = false;
    private int serverPort = 80;
    private int secureServerPort = 443;
    private boolean disableWebCache = false;
    private boolean serverPortEnabled = true;
    private boolean secureServerPortEnabled = true;
    private boolean secureRedirectEnabled = true;

    @ObjectPropertyChange
    private boolean hostapdEnabled = true;

    @ObjectPropertyChange
    private int hostapdPort = 25101;

    private boolean useDHCP = true;
    /**
     * Interface name and display name are filled by fillIpSettings and then serve as the search
     * keys that getWindows and getUnix look for in command output, so they must be set before
     * either parser runs.
     */
    private String interfaceName = "";
    private String interfaceDisplayName = "";
    private String ipAddress = "";
    private String netMask = "";
    private String gateway = "";
    private String dnsServer = "";
    private String dhcpServer = "";
    private String macAddress = "";

	/**
	 * The default is read from Branding once, when the instance is constructed.
	 */
	private String serverName = Branding.serverName;
    
    private int acceptors = -1;
    private int selectors = -1;
    private int idleTimeout = 600000;
    
    @ObjectPropertyChange
    private boolean allowWeakSSLChipers = false;
    
    @ObjectPropertyChange
    private boolean httpOnlyCookies = true;
    
    /**
     * Protocols and ciphers are each kept as one comma-separated string; the setters store
     * whatever string they receive, with no splitting or validation here.
     */
    @ObjectPropertyChange
    private String allowedSSLProtocols = "TLSv1,TLSv1.1,TLSv1.2,TLSv1.3";
    
    @ObjectPropertyChange
    private String allowedSSLCiphers = "TLS_AES_128_GCM_SHA256,"+
    								   "TLS_AES_256_GCM_SHA384,"+
    								   "TLS_CHACHA20_POLY1305_SHA256,"+
    								   "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,"+
    								   "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"+
                                       "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,"+
                                       "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,"+
                                       "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"+
                                       "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,"+
                                       "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,"+
                                       "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,"+
                                       "TLS_RSA_WITH_AES_128_GCM_SHA256,"+
                                       "TLS_RSA_WITH_AES_256_GCM_SHA384,"+
                                       "TLS_RSA_WITH_AES_128_CBC_SHA,"+
                                       "TLS_RSA_WITH_AES_128_CBC_SHA256,"+
                                       "TLS_RSA_WITH_AES_256_CBC_SHA256,"+
                                       "TLS_RSA_WITH_AES_256_CBC_SHA";
    
    
    
    public synchronized int getServerPort()
    {
        return serverPort;
    }

    public synchronized void setServerPort(final int serverPort)
    {
        this.serverPort = serverPort;
    }

    public synchronized int getSecureServerPort()
    {
        return secureServerPort;
    }

    public synchronized void setSecureServerPort(final int secureServerPort)
    {
        this.secureServerPort = secureServerPort;
    }

    public synchronized boolean isServerPortEnabled()
    {
        return serverPortEnabled;
    }

    public synchronized void setServerPortEnabled(final boolean serverPortEnabled)
    {
        this.serverPortEnabled = serverPortEnabled;
    }

    public synchronized boolean isSecureServerPortEnabled()
    {
        return secureServerPortEnabled;
    }

    public synchronized void setSecureServerPortEnabled(final boolean secureServerPortEnabled)
    {
        this.secureServerPortEnabled = secureServerPortEnabled;
    }

    public synchronized boolean isSecureRedirectEnabled()
    {
        return secureRedirectEnabled;
    }

    public synchronized void setSecureRedirectEnabled(final boolean secureRedirectEnabled)
    {
        this.secureRedirectEnabled = secureRedirectEnabled;
    }

    /**
     * Unlike most accessors this getter is not synchronized, so it reads the field without waiting
     * for a running fillIpSettings.
     */
    public int getNetworkType() 
    {
		return networkType;
	}

    public synchronized void setNetworkType(final int networkType) 
    {
		this.networkType = networkType;
	}
    
    /**
     * Not synchronized either, although getWindows and getUnix write this field while
     * fillIpSettings holds the lock.
     */
    public boolean isUseDHCP()
    {
        return useDHCP;
    }

    public synchronized void setUseDHCP(final boolean useDHCP)
    {
        this.useDHCP = useDHCP;
    }
    
    public synchronized boolean isHostapdEnabled()
    {
        return hostapdEnabled;
    }

    public synchronized void setHostapdEnabled(final boolean hostapdEnabled)
    {
        this.hostapdEnabled = hostapdEnabled;
    }
    
    public synchronized int getHostapdPort()
    {
        return hostapdPort;
    }

    public synchronized void setHostapdPort(final int hostapdPort)
    {
        this.hostapdPort = hostapdPort;
    }

	
    public synchronized String getServerName()
    {
        return serverName;
    }

    public synchronized void setServerName(final String serverName)
    {
        this.serverName = serverName;
    }

    public synchronized String getDhcpServer()
    {
        return dhcpServer;
    }

    public synchronized void setDhcpServer(final String dhcpserver)
    {
        this.dhcpServer = dhcpserver;
    }

    public synchronized String getIpAddress()
    {
        return ipAddress;
    }

    public synchronized void setIpAddress(final String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public synchronized String getNetMask()
    {
        return netMask;
    }

    public synchronized void setNetMask(final String netMask)
    {
        this.netMask = netMask;
    }

    public synchronized String getGateway()
    {
        return gateway;
    }

    public synchronized void setGateway(final String gateway)
    {
        this.gateway = gateway;
    }

    public synchronized String getDnsServer()
    {
        return dnsServer;
    }

    public synchronized void setDnsServer(final String dnsserver)
    {
        this.dnsServer = dnsserver;
    }

    public synchronized String getMacAddress()
    {
        return macAddress;
    }

    public synchronized void setMacAddress(final String macAddress)
    {
        this.macAddress = macAddress;
    }

    public synchronized String getInterfaceName()
    {
        return interfaceName;
    }

    public synchronized void setInterfaceName(final String interfaceName)
    {
        this.interfaceName = interfaceName;
    }

    public synchronized String getInterfaceDisplayName()
    {
        return interfaceDisplayName;
    }

    public synchronized void setInterfaceDisplayName(final String interfaceDisplayName)
    {
        this.interfaceDisplayName = interfaceDisplayName;
    }

    public synchronized boolean isPortDetected()
    {
        return portDetected;
    }

    public synchronized void setPortDetected(final boolean portDetected)
    {
        this.portDetected = portDetected;
    }

    public synchronized int getAcceptors()
    {
        return acceptors;
    }

    public synchronized void setAcceptors(final int acceptors)
    {
        this.acceptors = acceptors;
    }

    public synchronized int getSelectors()
    {
        return selectors;
    }

    public synchronized void setSelectors(final int selectors)
    {
        this.selectors = selectors;
    }

    public synchronized boolean isDisableWebCache()
    {
        return disableWebCache;
    }

    public synchronized void setDisableWebCache(final boolean disableWebCache)
    {
        this.disableWebCache = disableWebCache;
    }
    
    public synchronized int getIdleTimeout()
    {
        return idleTimeout;
    }

    public synchronized void setIdleTimeout(final int idleTimeout)
    {
        this.idleTimeout = idleTimeout;
    }

    public synchronized boolean isAllowWeakSSLChipers()
    {
        return allowWeakSSLChipers;
    }

    public synchronized void setAllowWeakSSLChipers(final boolean allowWeakSSLChipers)
    {
        this.allowWeakSSLChipers = allowWeakSSLChipers;
    }
    
    public synchronized boolean isHttpOnlyCookies()
    {
        return httpOnlyCookies;
    }

    public synchronized void setHttpOnlyCookies(final boolean httpOnlyCookies)
    {
        this.httpOnlyCookies = httpOnlyCookies;
    }
    
    public synchronized String getAllowedSSLProtocols()
    {
        return allowedSSLProtocols;
    }

    public synchronized void setAllowedSSLProtocols(final String allowedSSLProtocols)
    {
        this.allowedSSLProtocols = allowedSSLProtocols;
    }
    
    public synchronized String getAllowedSSLCiphers()
    {
        return allowedSSLCiphers;
    }

    public synchronized void setAllowedSSLCiphers(final String allowedSSLCiphers)
    {
        this.allowedSSLCiphers = allowedSSLCiphers;
    }
    
    /**
     * Acts only when no IP address is stored yet (null or empty) or force is true; otherwise every
     * field stays untouched. It walks NetworkManager's IPv4 networks in order, skips
     * point-to-point ones, and stops at the first remaining one. If isPointToPoint throws, the
     * error goes to ErrorHandler and the loop moves on to the next network. If no network
     * qualifies, the old values stay, even when force is true.
     */
    public synchronized void fillIpSettings(final boolean force)
    {
        if (StringUtils.isNullOrEmpty(ipAddress) || force)
        {
            // No valid config, using automatic detection settings
            // Use first IPV4 NetworkInterface which is not point-to-point
            
            for (final Network n : NetworkManager.getInstance().getIPV4Networks())
            {
                try
                {
                    if (n.netInterface.isPointToPoint()) continue;
                    
                    {
                        // These five fields are overwritten together before the OS-specific
                        // parsers run, because those parsers locate the adapter by interfaceName
                        // and interfaceDisplayName.
                        ipAddress = n.network.getAddress();
                        netMask = n.network.getNetmask();
                        macAddress = n.getHardwareAddress();
                        interfaceName = n.netInterface.getName();
                        interfaceDisplayName = n.netInterface.getDisplayName();
                        
                        final RuntimeUtils rtl = RuntimeUtils.getInstance();
                        // Gateway, DNS, DHCP server and useDHCP are only refreshed by these
                        // parsers; if neither OS check matches, they keep their previous values.
                        if (rtl.isWindows())
                            getWindows();
                        if (rtl.isUnix())
                            getUnix();
                        
                        // Automatically configured, found some valid network, return now
                        return;
                    }
                }
                catch (final SocketException e)
                {
                    ErrorHandler.handleException(e);
                }
            }
        }
    }
    
    /**
     * Runs "ipconfig /all", skips lines until one contains interfaceDisplayName, then scans the
     * lines after it in lowercase. The scan ends at the first line containing "dns-", so DHCP and
     * gateway lines are picked up only if they come before it. If the display name never appears,
     * the first loop reaches end of stream, the next readLine returns null, and no field is
     * changed.
     */
    private void getWindows()
    {
        try
        {
            final Process result = Runtime.getRuntime().exec("ipconfig /all");
            
            // InputStreamReader without a charset decodes with the platform default encoding; only
            // the process's standard output is read.
            final BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            
            // Search for adapter with same display name
            String line = output.readLine();
            // The display name is matched as a case-sensitive substring of the raw line, before
            // any lowercasing.
            while ((line != null) && !line.contains(interfaceDisplayName))
            {
                line = output.readLine();
            }
            
            // Search for DHCP / Gateway / DNS server
            line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                
                // The trailing space versus the hyphen on the next check separates the line saying
                // whether DHCP is on from the line naming the DHCP server. A line with " ja" or "
                // yes" sets useDHCP true; any other such line sets it false.
                if (line.contains("dhcp "))
                {
                    if (line.contains(" ja") || line.contains(" yes"))
                        useDHCP = true;
                    else
                        useDHCP = false;
                }
                if (line.contains("dhcp-"))
                {
                    dhcpServer = line.split(":")[1].trim();
                }
                if (line.contains("gateway"))
                {
                    gateway = line.split(":")[1].trim();
                }
                if (line.contains("dns-"))
                {
                    dnsServer = line.split(":")[1].trim();
                    // Breaking here keeps only the first DNS entry and reads nothing after it,
                    // including later adapters.
                    break;
                }
                
                line = output.readLine();
            }
        }
        catch (final IOException e)
        {
            // IO failures go to ErrorHandler, and the method returns with whatever fields it had
            // already set.
            ErrorHandler.handleException(e);
        }
    }
    
    /**
     * Reads the eth0 dhclient lease file through cat, skips to the first line containing
     * interfaceDisplayName or interfaceName, then scans the remaining lines in lowercase.
     */
    private void getUnix()
    {
        // Read the dhclient lease file of eth0
        try
        {
            final Process result = Runtime.getRuntime().exec("cat /var/lib/dhcp/dhclient.eth0.leases");
            final BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
            
            // Search for interface name
            String line = output.readLine();
            while ((line != null) && !line.contains(interfaceDisplayName) && !line.contains(interfaceName))
            {
                line = output.readLine();
            }
            
            // Search for DHCP server / Gateway / Dns server
            line = output.readLine();
            while (line != null)
            {
                line = line.toLowerCase();
                
                // A dhcp-server line sets useDHCP true and ends the scan, so routers or
                // domain-name-servers lines after it are not read; values found before it are
                // kept.
                if (line.contains("dhcp-server"))
                {
                    useDHCP = true;
                    // Each match skips two whitespace-separated tokens and keeps the third; for
                    // "option routers x" that is "x". A line with fewer tokens makes nextToken
                    // throw NoSuchElementException, which is not an IOException and so reaches the
                    // caller.
                    final StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    dhcpServer = st.nextToken();
                    break;
                }
                if (line.contains("routers"))
                {
                    final StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    gateway = st.nextToken();
                }
                if (line.contains("domain-name-servers"))
                {
                    final StringTokenizer st = new StringTokenizer(line);
                    st.nextToken();
                    st.nextToken();
                    dnsServer = st.nextToken();
                }
                
                line = output.readLine();
            }
        }
        catch (final IOException e)
        {
            ErrorHandler.handleException(e);
        }
    }

    /**
     * Serializes this instance to JSON and reads it back as a new NetworkConfig, doing both under
     * the instance lock so the snapshot is not mixed with concurrent setter calls. A non-empty
     * proxyPassword in the copy is replaced with a fixed placeholder of hash marks; a null or
     * empty one is left as is. Mapping failures propagate as JSONStreamException or IOException.
     */
    public synchronized NetworkConfig buildGuiClone() throws JSONStreamException, IOException
    {
        final String json = JSONMapper.toJSON(this);
        final NetworkConfig obj = (NetworkConfig) JSONMapper.fromJSON(json, NetworkConfig.class);
        if (!StringUtils.isNullOrEmpty(obj.proxyPassword))
        {
            obj.proxyPassword = "############";
        }
        return obj;
    }
}
