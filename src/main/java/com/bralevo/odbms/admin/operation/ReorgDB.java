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
    // Always appended, even when the password is empty or null.
    commandline += " -password " + password;
    return commandline;
  }
}
