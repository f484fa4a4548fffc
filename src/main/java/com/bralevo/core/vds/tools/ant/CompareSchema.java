/*
 * Ant operation built on VODOperation whose execute step performs no action.
 */
package com.bralevo.core.vds.tools.ant;

public class CompareSchema extends VODOperation {

    public void execute() {
    }
}
