/*
 * Daemon that checks licensing before delegating start to DaemonBase.
 */
package cdata.jdbc.salesforce;

import VelriLin.DaemonBase;
import VelriLin.LicenseInfo;
import VelriLin.LicenseManager;

public class salesforce2015Daemon extends DaemonBase
{
  @Override
  public void start(String arguments)
    throws Exception
  {
     int[] buf = new int[1];
     LicenseManager.checkRuntimeKey(13, this.getClass(), (String) null, buf);
     String tol = LicenseInfo.LIC_TYPE_OF_LICENSE(LicenseManager.GetMachineKey());
     // A positive value written into buf by checkRuntimeKey marks the daemon licensed. Otherwise
     // verifyLicense is called with the license type of the machine key.
     if (buf[0] > 0) 
     {
        licensed = true;
     }
     else
     {
        verifyLicense(tol, "Acme JDBC Driver For Salesforce 2015");
     }
     super.start(arguments);
  }
}
