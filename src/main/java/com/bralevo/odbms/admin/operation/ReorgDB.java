package com.bralevo.odbms.admin.operation;

/**
 * Builds a reorgDB command line with the given credentials.
 */
public class ReorgDB implements UtilityOperation {
  private final String command = "reorgDB";

  private String username = System.getProperty("user.name");
  private String password = "";

  public ReorgDB(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public String getCommand() {
    String commandline = this.command;

    commandline += " -username " + username;
    // The password option is left out when the password is null or empty.
    if (password != null && !password.equals("")) {
      commandline += " -password " + password;
    }
    return commandline;
  }
}
