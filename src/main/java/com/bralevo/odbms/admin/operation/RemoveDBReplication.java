/*
 * Builds the command text that removes a database replica, using three flags and the credentials
 * fixed by the constructor. The constructor overwrites the field defaults, so the username and
 * password passed in always end up in the command.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDBReplication implements UtilityOperation {
  private final String command = "removereplica";

  private boolean dontRemoveTargetDatabase = false;
  private boolean removeDatabaseDirectory = false;
  private boolean forceRemoveIfinUse = false;
  private String username = System.getProperty("user.name");
  private String password = "";

  public RemoveDBReplication(boolean forceRemoveIfinUse,
      boolean removeDatabaseDirectory, boolean dontRemoveTargetDatabase, String username, String password) {
    this.dontRemoveTargetDatabase = dontRemoveTargetDatabase;
    this.removeDatabaseDirectory = removeDatabaseDirectory;
    this.forceRemoveIfinUse = forceRemoveIfinUse;
    this.username = username;
    this.password = password;
  }

  @Override
  public String getCommand() {
    // Options are appended in a fixed order: -rmdir, -f, -noremove, then credentials. For example,
    // with removeDatabaseDirectory and forceRemoveIfinUse set, username admin and an empty
    // password, the result is "removereplica -rmdir -f -username admin".
    String commandline = this.command;

    if (removeDatabaseDirectory) {
      commandline += " -rmdir";
    }

    if (forceRemoveIfinUse) {
      commandline += " -f";
    }

    if (dontRemoveTargetDatabase) {
      commandline += " -noremove";
    }

    commandline += " -username " + username;
    if (password != null && !password.equals("")) {
      commandline += " -password " + password;
    }
    return commandline;
  }
}
