/*
 * Reads three answers from the reader given to setResponseReader, echoing each prompt to standard
 * output. It then passes them, with this machine's node id, to LicenseServer.activate.
 * setResponseReader must be called before install, because ask reads from responses.
 */
package cdata.jdbc.salesforce;

import VelriLin.LicenseManager;

import java.io.BufferedReader;
import java.io.Reader;

import licensing.LicenseServer;

/**
 * Installs a licence: prompts for the user's name, email and product key, then asks the licence
 * server to activate the key on this machine.
 */
public class salesforce2015LicenseInstaller
{
  private BufferedReader responses;

  public void setResponseReader(Reader reader)
  {
    responses = new BufferedReader(reader);
  }

  /**
   * Each answer is required: an empty one (or the end of the input) stops the install. The
   * server's refusal comes back as the exception's message.
   */
  public void install()
    throws Exception
  {
    String name = ask("Name: ");
    String email = ask("Email: ");
    String key = ask("Product Key: ");
    LicenseServer.activate("Acme JDBC Driver For Salesforce 2015", LicenseManager.LIC_GETNODEID(), name, email, key);
  }

  private String ask(String prompt)
    throws Exception
  {
    System.out.print(prompt);
    System.out.flush();
    String answer = responses.readLine();
    if (answer == null || answer.trim().length() == 0)
    {
      // The message drops the prompt's trailing colon and space, so "Name: " is reported as Name.
      throw new Exception("No answer to \"" + prompt.substring(0, prompt.length() - 2) + "\": the license was not installed.");
    }
    // Answers are trimmed, so surrounding spaces never reach the server.
    return answer.trim();
  }
}
