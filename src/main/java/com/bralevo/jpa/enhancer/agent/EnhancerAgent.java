package com.bralevo.jpa.enhancer.agent;

import com.bralevo.jpa.enhancer.JpaClassTransformer;

import java.lang.instrument.Instrumentation;

/**
 * The entry point for the java agent for JPA enhancement at 'load time'.
 * <p/>
 * To use the java agent, enable it in your test JVM like this, modifying the
 * -javaagent:/path/to/enhancer-jar.jar part as appropriate:
 * <p/>
 * -javaagent:/path/to/enhancer-jar.jar
 *
 */
public class EnhancerAgent {

    /**
     * Called by the JVM before main when started with -javaagent; the agent arguments are ignored.
     */
    public static void premain(String agentArguments,
                               Instrumentation instrumentation) {
        // Registered once, so every class loaded afterwards passes through the JPA transformer.
        instrumentation.addTransformer(new JpaClassTransformer());
    }
}
