/*
 * Entry point for the command-line tool. It parses the arguments and handles the first matching
 * option in turn: print the node id, print the version banner, or install a license. When none
 * matches, it starts the daemon through CommandLineRunner. Any exception prints its message and
 * exits with status -1.
 */
package cdata.jdbc.salesforce;

import VelriLin.CommandLine;
import VelriLin.CommandLineRunner;
import VelriLin.LicenseManager;

import java.io.InputStreamReader;

/**
 * Command-line interface for salesforce2015.
 *
 */
public class SalesforceDriverMain
{
  public static void main(String args[])
  {
 	  try {
 	    CommandLine p = CommandLineRunner.parse(args);
 	    if (p.hasOption(CommandLineRunner.GET_NODE_ID))
        {
          System.out.println(LicenseManager.LIC_GETNODEID());
          return;
        }
        if (p.hasOption(CommandLineRunner.VERSION))
        {
          System.out.println("\r\nAcme JDBC Driver for Salesforce 2015 (Build: 15.0.5816.0)" +
                             "\r\nCopyright (c) 2015 Acme Corp. - All rights reserved.");
          return;
        }
 	    if (p.hasOption(CommandLineRunner.INSTALL_LICENSE))
        {
 	    	salesforce2015LicenseInstaller installer = new salesforce2015LicenseInstaller();
          // The installer reads its responses from standard input.
          installer.setResponseReader(new InputStreamReader(System.in));
          installer.install();
          return;
        }
 	    salesforce2015Daemon d = new salesforce2015Daemon();
		CommandLineRunner.run(d, p, "Acme JDBC Driver For Salesforce 2015");
 	  }catch(Exception ex) {
          System.out.println("Error: " + ex.getMessage());
          System.exit(-1);
      }
  }
}
