/*
 * Runs the inherited main with the define action, logging any exception's message instead of
 * propagating it.
 */
package com.bralevo.core.vds.tools.ant;

public class DefineSchema extends VODOperation {

    public void execute() {
        try {
            main(new String[]{"-action", "define"});
        } catch (Exception e) {
            log(e.getMessage());
        }
    }
}
