/*
 * Holds the five arguments that ClassVisitor.visitMethod receives for one method, so a method can
 * be recognized later by name and descriptor and emitted again with the same header.
 */
package com.bralevo.jpa.enhancer.asm;

/**
 * The header of a method as ASM's ClassVisitor.visitMethod receives it.
 */
public class MethodDescriptor {

    private final int access;
    private final String name;
    private final String desc;
    private final String signature;
    /**
     * Kept and returned as the same array reference, with no copy.
     */
    private final String[] exceptions;

    public MethodDescriptor(int access, String name, String desc, String signature, String[] exceptions) {
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.signature = signature;
        this.exceptions = exceptions;
    }

    public int getAccess() {
        return access;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getSignature() {
        return signature;
    }

    public String[] getExceptions() {
        return exceptions;
    }

    /**
     * True for the method with this name and descriptor.
     */
    public boolean matches(String name, String desc) {
        // Access, signature and exceptions play no part in the match. A null name or descriptor in
        // this object throws NullPointerException.
        return this.name.equals(name) && this.desc.equals(desc);
    }
}
