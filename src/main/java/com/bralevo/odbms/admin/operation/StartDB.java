package com.bralevo.odbms.admin.operation;

/**
 * Builds a startdb command line with the given credentials.
 */
public class StartDB implements UtilityOperation {
  private final String command = "startdb";

  private String username = System.getProperty("user.name");
  private String password = "";

  public StartDB(String username, String password) {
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
