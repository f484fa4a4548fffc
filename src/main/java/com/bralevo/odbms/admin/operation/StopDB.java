/*
 * Builds the stopdb command text from three optional stop flags plus credentials. The two-argument
 * constructor leaves all flags false, so its command holds only the credentials.
 */
package com.bralevo.odbms.admin.operation;

public class StopDB implements UtilityOperation {
  private final String command = "stopdb";
  private boolean forceKillActiveTransactions = false;
  private boolean waitForUpdateRPC = false;
  private boolean waitForAllTransactions = false;
  private String username = System.getProperty("user.name");
  private String password = "";

  public StopDB(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public StopDB(boolean forceKillActiveTransactions, boolean waitForUpdateRPC,
      boolean waitForAllTransactions, String username, String password) {
    this.forceKillActiveTransactions = forceKillActiveTransactions;
    this.waitForUpdateRPC = waitForUpdateRPC;
    this.waitForAllTransactions = waitForAllTransactions;
    this.username = username;
    this.password = password;
  }

  @Override
  public String getCommand() {
    // Flags are added in the order -f, -s, -st. For example, forceKillActiveTransactions and
    // waitForAllTransactions set, with user admin and password pw, give "stopdb -f -st -username
    // admin -password pw".
    String commandline = this.command;

    if (forceKillActiveTransactions) {
      commandline += " -f";
    }

    if (waitForUpdateRPC) {
      commandline += " -s";
    }

    if (waitForAllTransactions) {
      commandline += " -st";
    }

    commandline += " -username " + username;
    // The password option is left out when the password is null or empty.
    if (password != null && !password.equals("")) {
      commandline += " -password " + password;
    }

    return commandline;
  }
}
