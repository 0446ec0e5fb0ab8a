/*
 * Implements the JDBC Driver interface for URLs that start with one of three prefixes, and
 * registers one instance with DriverManager when the class loads. connect strips the prefix from
 * the URL and fills a ConnectionSettings object: first each known option from the caller's
 * Properties or its default, then every option parsed from the URL, so the URL wins. It then
 * initializes the settings and hands them to ConnectionFactory. getPropertyInfo builds the same
 * option list with the same defaults and priority, and returns it sorted by name. Both methods
 * repeat the prefix rules and the default table, so a new option or prefix has to be added in
 * both.
 */
package cdata.jdbc.salesforce;

import VelriLin.BindingUtil;
import VelriLin.ConnectionFactory;
import VelriLin.ConnectionSettings;
import VelriLin.DriverException;
import VelriLin.LicenseManager;
import VelriLin.Localization;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class SalesforceDriver implements Driver {
	  
	  /**
	   * Prefixes are matched against the lower-cased URL, so they must stay lower-case.
	   */
	  private static final String rssbusUrlPrefix = "jdbc:rssbus:salesforce";
	  private static final String cdataUrlPrefix = "jdbc:cdata:salesforce";
	  private static final String salesforceUrlPrefix = "jdbc:salesforce";
	  	  
	  static {
		// The language is set before the instance is registered.
		Localization.setLanguage("en");
	    // A failed registration is ignored, so loading the class never throws from this block.
	    try {
	    	DriverManager.registerDriver(new SalesforceDriver());
	    } catch (Exception e) {  }
	  }
	
	  /**
	   * Returns the key that LicenseManager finds for this class, or an empty string when the
	   * check returns null or throws, so callers never get null.
	   */
	  public static String getRTK() {
		  String rtk = null;
	      try {
	    	  rtk = LicenseManager.checkMachineKey(13, new SalesforceDriver().getClass(), new int[1]);
	      } catch (Exception ex) {  }

	      if (rtk == null) return "";
		  return rtk;
      }



	@Override
	public boolean acceptsURL(String url) throws SQLException {
		String c = url == null ? "" : url.toLowerCase();
	    return (url != null && (c.startsWith(rssbusUrlPrefix) || c.startsWith(cdataUrlPrefix) || 
	    		(c.startsWith(salesforceUrlPrefix) && !c.startsWith(salesforceUrlPrefix+":\\") && !c.startsWith(salesforceUrlPrefix+"://"))));   
	}


	/**
	 * Overload outside the Driver interface. It passes an empty Properties, so every option takes
	 * its default unless the URL sets it.
	 */
	public Connection connect(String url) throws SQLException {
		return connect(url, new Properties());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null instead of throwing for a foreign URL lets DriverManager move on to the
		// next registered driver.
		if(!acceptsURL(url)) return null;
		String connOpts = "";
		// The prefix test uses the lower-cased URL, but the substring comes from the original, so
		// option text keeps its case. The +1 skips the one separator character after the prefix,
		// so 'jdbc:cdata:salesforce:User=a' yields 'User=a'. A URL that is exactly a prefix leaves
		// connOpts empty.
		if(url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > (rssbusUrlPrefix.length())) {
			connOpts = url.substring(rssbusUrlPrefix.length() + 1);
		}else if(url.toLowerCase().startsWith(salesforceUrlPrefix) && url.length() > salesforceUrlPrefix.length()) {
			connOpts = url.substring(salesforceUrlPrefix.length() + 1);
		}else if(url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > (cdataUrlPrefix.length())) {
			connOpts = url.substring(cdataUrlPrefix.length() + 1);
		}
	    ConnectionSettings dc = null;
	    
		try {
		  // Any failure while building the settings object is rethrown as DriverException carrying
		  // only the message.
		  dc = new ConnectionSettings("JDBC Driver");
		} catch(Exception ex) { throw new DriverException(ex.getMessage()); }
		
		// Property names are normalized by removing spaces and lower-casing, so 'Use Sandbox' and
		// 'usesandbox' both reach the UseSandbox option. Each key is cast to String.
		Properties loweredProps = new Properties();
		Iterator keyset = info.keySet().iterator();
		while(keyset.hasNext()) {
			String key = (String)keyset.next();
			loweredProps.put(key.replace(" ", "").toLowerCase(), info.get(key));
		}
		
		try {
		  dc.url = url;
		  // Each known option is set from the normalized Properties or from its default. A
		  // property name outside this list is never passed to the settings from Properties. The
		  // toString calls on String values return the same string.
		  dc.set("AllOrNone", loweredProps.getProperty("allornone", "false").toString());
		  dc.set("AutoCache", loweredProps.getProperty("autocache", "false").toString());
		  dc.set("CacheConnection", loweredProps.getProperty("cacheconnection", ""));
		  dc.set("CacheDriver", loweredProps.getProperty("cachedriver", ""));
		  dc.set("CacheLocation", loweredProps.getProperty("cachelocation", ""));
		  dc.set("CacheMetadata", loweredProps.getProperty("cachemetadata", "false").toString());
		  dc.set("CallbackURL", loweredProps.getProperty("callbackurl", "http://localhost:33333"));
		  dc.set("FirewallPassword", loweredProps.getProperty("firewallpassword", ""));
		  dc.set("FirewallPort", loweredProps.getProperty("firewallport", ""));
		  dc.set("FirewallServer", loweredProps.getProperty("firewallserver", ""));
		  dc.set("FirewallType", loweredProps.getProperty("firewalltype", "NONE"));
		  dc.set("FirewallUser", loweredProps.getProperty("firewalluser", ""));
		  dc.set("InitiateOAuth", loweredProps.getProperty("initiateoauth", "OFF"));
		  dc.set("Location", loweredProps.getProperty("location", ""));
		  dc.set("Logfile", loweredProps.getProperty("logfile", ""));
		  dc.set("LoginURL", loweredProps.getProperty("loginurl", "https://login.salesforce.com/services/Soap/c/33.0"));
		  dc.set("MaxLogFileSize", loweredProps.getProperty("maxlogfilesize", ""));
		  dc.set("OAuthAccessToken", loweredProps.getProperty("oauthaccesstoken", ""));
		  dc.set("OAuthClientId", loweredProps.getProperty("oauthclientid", ""));
		  dc.set("OAuthClientSecret", loweredProps.getProperty("oauthclientsecret", ""));
		  dc.set("OAuthRefreshToken", loweredProps.getProperty("oauthrefreshtoken", ""));
		  dc.set("OAuthServerUrl", loweredProps.getProperty("oauthserverurl", ""));
		  dc.set("OAuthSessionExpiresIn", loweredProps.getProperty("oauthsessionexpiresin", "900"));
		  dc.set("OAuthSettingsLocation", loweredProps.getProperty("oauthsettingslocation", "%APPDATA%\\Acme\\Salesforce Data Provider\\OAuthSettings.txt"));
		  dc.set("Offline", loweredProps.getProperty("offline", "false").toString());
		  dc.set("Other", loweredProps.getProperty("other", ""));
		  dc.set("Password", loweredProps.getProperty("password", ""));
		  dc.set("ProxyAuthScheme", loweredProps.getProperty("proxyauthscheme", ""));
		  dc.set("ProxyAutoDetect", loweredProps.getProperty("proxyautodetect", "True").toString());
		  dc.set("ProxyPassword", loweredProps.getProperty("proxypassword", ""));
		  dc.set("ProxyPort", loweredProps.getProperty("proxyport", ""));
		  dc.set("ProxyServer", loweredProps.getProperty("proxyserver", ""));
		  dc.set("ProxySSLType", loweredProps.getProperty("proxyssltype", ""));
		  dc.set("ProxyUser", loweredProps.getProperty("proxyuser", ""));
		  dc.set("PseudoColumns", loweredProps.getProperty("pseudocolumns", ""));
		  dc.set("QueryCache", loweredProps.getProperty("querycache", ""));
		  dc.set("Readonly", loweredProps.getProperty("readonly", "false").toString());
		  dc.set("RTK", loweredProps.getProperty("rtk", ""));
		  dc.set("SecurityToken", loweredProps.getProperty("securitytoken", ""));
		  dc.set("SessionTimeout", loweredProps.getProperty("sessiontimeout", "10"));
		  dc.set("SSLCert", loweredProps.getProperty("sslcert", ""));
		  dc.set("SSOLoginUrl", loweredProps.getProperty("ssologinurl", ""));
		  dc.set("SSOProperties", loweredProps.getProperty("ssoproperties", ""));
		  dc.set("SSOTokenUrl", loweredProps.getProperty("ssotokenurl", ""));
		  dc.set("Tables", loweredProps.getProperty("tables", ""));
		  dc.set("Timeout", loweredProps.getProperty("timeout", "60"));
		  dc.set("User", loweredProps.getProperty("user", ""));
		  dc.set("UseSandbox", loweredProps.getProperty("usesandbox", "false").toString());
		  dc.set("Verbosity", loweredProps.getProperty("verbosity", "1"));
		  
		  // URL options are applied after the Properties values, so an option given in both places
		  // takes the URL value. URL keys lose their spaces but keep their case, and values are
		  // trimmed.
		  Hashtable parsed = BindingUtil.parseOptions(connOpts);
		  Enumeration en = parsed.keys();
		  while(en.hasMoreElements()){
		    String key = (String)en.nextElement();
		    String val = ((String)parsed.get(key)).trim();
		    dc.set(key.replace(" ", ""), val);
		  }
		  // initialize runs only after every option is set. Its failure, like any other in this
		  // block, surfaces as DriverException with the original message.
		  dc.initialize();
		  return ConnectionFactory.create(dc);

		}catch(Exception e) {
			throw new DriverException(e.getMessage());
		}
	}


	@Override
	public int getMajorVersion() {
		// Both version methods report 0.
		return 0;
	}


	@Override
	public int getMinorVersion() {
		return 0;
	}


	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
      // A null info is treated as empty, so each option not set in the URL reports its default.
      if(info == null) {
	      info = new Properties();
	  }
      
      String connOpts = "";
      // Uses the same prefix stripping as connect: the original case is kept and one separator
      // character after the prefix is skipped.
      if(url.toLowerCase().startsWith(rssbusUrlPrefix) && url.length() > (rssbusUrlPrefix.length())) {
			connOpts = url.substring(rssbusUrlPrefix.length() + 1);
	  }else if(url.toLowerCase().startsWith(salesforceUrlPrefix) && url.length() > salesforceUrlPrefix.length()) {
			connOpts = url.substring(salesforceUrlPrefix.length() + 1);
	  }else if(url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > (cdataUrlPrefix.length())) {
			connOpts = url.substring(cdataUrlPrefix.length() + 1);
      }
      // Stays empty when no prefix matches, so only the defaults are returned.
      Hashtable copy = new Hashtable();
      // The prefix is matched in any case, as in acceptsURL.
      if(url != null && (url.toLowerCase().startsWith(salesforceUrlPrefix) || url.toLowerCase().startsWith(rssbusUrlPrefix) || url.toLowerCase().startsWith(cdataUrlPrefix))) {
	    try {
	      // A parse error is rethrown as DriverException with its message.
	      copy = BindingUtil.parseOptions(connOpts);
	    }catch(Exception ex) { throw new DriverException(ex.getMessage()); }
      }
      
      // Keys lose their spaces and are lower-cased, so a URL option in any case suppresses its
      // default below.
      Hashtable lowercaseCopy = new Hashtable();
      Enumeration en = copy.keys();
      while(en.hasMoreElements()){
        String key = (String)en.nextElement();
        String val = ((String)copy.get(key)).trim();
        lowercaseCopy.put(key.replace(" ", "").toLowerCase(), val);
      }
      copy = lowercaseCopy;
      
      String key = "";
      String val = "";
      key = "AllOrNone";
	  // Unlike connect, info is read only by the exact lower-case name, without removing spaces. A
	  // key written 'AllOrNone' in info is therefore not seen here, and the default is reported.
	  // Each option is added only when the URL did not already set it, which gives the URL
	  // priority as in connect.
	  val = info.getProperty("allornone", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "AutoCache";
	  val = info.getProperty("autocache", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "CacheConnection";
	  val = info.getProperty("cacheconnection", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "CacheDriver";
	  val = info.getProperty("cachedriver", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "CacheLocation";
	  val = info.getProperty("cachelocation", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "CacheMetadata";
	  val = info.getProperty("cachemetadata", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "CallbackURL";
	  val = info.getProperty("callbackurl", "http://localhost:33333");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "FirewallPassword";
	  val = info.getProperty("firewallpassword", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "FirewallPort";
	  val = info.getProperty("firewallport", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "FirewallServer";
	  val = info.getProperty("firewallserver", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "FirewallType";
	  val = info.getProperty("firewalltype", "NONE");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "FirewallUser";
	  val = info.getProperty("firewalluser", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "InitiateOAuth";
	  val = info.getProperty("initiateoauth", "OFF");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Location";
	  val = info.getProperty("location", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Logfile";
	  val = info.getProperty("logfile", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "LoginURL";
	  val = info.getProperty("loginurl", "https://login.salesforce.com/services/Soap/c/33.0");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "MaxLogFileSize";
	  val = info.getProperty("maxlogfilesize", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthAccessToken";
	  val = info.getProperty("oauthaccesstoken", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthClientId";
	  val = info.getProperty("oauthclientid", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthClientSecret";
	  val = info.getProperty("oauthclientsecret", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthRefreshToken";
	  val = info.getProperty("oauthrefreshtoken", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthServerUrl";
	  val = info.getProperty("oauthserverurl", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthSessionExpiresIn";
	  val = info.getProperty("oauthsessionexpiresin", "900");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "OAuthSettingsLocation";
	  val = info.getProperty("oauthsettingslocation", "%APPDATA%\\Acme\\Salesforce Data Provider\\OAuthSettings.txt");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Offline";
	  val = info.getProperty("offline", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Other";
	  val = info.getProperty("other", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Password";
	  val = info.getProperty("password", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyAuthScheme";
	  val = info.getProperty("proxyauthscheme", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyAutoDetect";
	  val = info.getProperty("proxyautodetect", "True").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyPassword";
	  val = info.getProperty("proxypassword", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyPort";
	  val = info.getProperty("proxyport", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyServer";
	  val = info.getProperty("proxyserver", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxySSLType";
	  val = info.getProperty("proxyssltype", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "ProxyUser";
	  val = info.getProperty("proxyuser", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "PseudoColumns";
	  val = info.getProperty("pseudocolumns", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "QueryCache";
	  val = info.getProperty("querycache", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Readonly";
	  val = info.getProperty("readonly", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "RTK";
	  val = info.getProperty("rtk", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SecurityToken";
	  val = info.getProperty("securitytoken", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SessionTimeout";
	  val = info.getProperty("sessiontimeout", "10");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SSLCert";
	  val = info.getProperty("sslcert", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SSOLoginUrl";
	  val = info.getProperty("ssologinurl", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SSOProperties";
	  val = info.getProperty("ssoproperties", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "SSOTokenUrl";
	  val = info.getProperty("ssotokenurl", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Tables";
	  val = info.getProperty("tables", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Timeout";
	  val = info.getProperty("timeout", "60");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "User";
	  val = info.getProperty("user", "");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "UseSandbox";
	  val = info.getProperty("usesandbox", "false").toString();
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	  key = "Verbosity";
	  val = info.getProperty("verbosity", "1");
	  if(!copy.containsKey(key.toLowerCase())) {
	    copy.put(key.toLowerCase(), val);
	  }
	 
	  // Names from the URL that are not among the known options stay in the map, so the result can
	  // list extra names. Sorting makes the order independent of Hashtable iteration.
	  List propNames = new ArrayList();
	  en = copy.keys();
	  while(en.hasMoreElements()){
	    propNames.add(((String)en.nextElement()).toLowerCase());
	  }
	  Collections.sort(propNames);
	  
	  List retvals = new ArrayList();
	  for(int i = 0; i < propNames.size(); i++){
        String k = (String)propNames.get(i);
        String v = (String)copy.get(k);
        // The user and password entries get one trailing space appended to their names. The match
        // ignores case.
        if(k.equalsIgnoreCase("user")) {
          k += " ";
        }else if(k.equalsIgnoreCase("password")) {
          k += " ";
		}
        retvals.add(createPropertyInfo(k, v));
      }
	  return (DriverPropertyInfo[])retvals.toArray(new DriverPropertyInfo[0]);	
}

	private DriverPropertyInfo createPropertyInfo(String k, String v){
      // The description is left null. The value is the merged string, or null when none was found.
      DriverPropertyInfo dpi = new DriverPropertyInfo(k, null);
      dpi.value = (v != null) ? v.toString() : null;
      return dpi;
    }
	
	/**
	 * The driver logs nothing through java.util.logging, so it has no parent logger.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger is not supported.");
	}

    @Override
	public boolean jdbcCompliant() {
		// Reports that the driver does not claim full JDBC compliance.
		return false;
	}
}
