/*
 * Builds the command text that deletes the database user named by theUserName, followed by the
 * credentials fixed at construction.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDBUser implements UtilityOperation {
  private final String command = "dbuser -delete";
  private String theUserName;

  private String username = System.getProperty("user.name");
  private String password = "";

  public RemoveDBUser(String theUserName, String username, String password) {
    this.theUserName = theUserName;
    this.username = username;
    this.password = password;
  }

  @Override
  public String getCommand() {
    String commandline = this.command;

    // theUserName is separate from username, which follows -username; passing bob gives "dbuser
    // -delete -n bob -username ...".
    commandline += " -n " + theUserName;

    commandline += " -username " + username;
    // The password option is left out when the password is null or empty.
    if (password != null && !password.equals("")) {
      commandline += " -password " + password;
    }

    return commandline;
  }
}
