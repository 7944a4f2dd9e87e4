/*
 * Java agent entry point that registers the reloadability and instrumentation plugins with Spring
 * Loaded, then hands over to Spring Loaded's own agent.
 */
package com.valdador.reloaded.agent;

import com.valdador.reloaded.InstrumentationPlugin;
import com.valdador.reloaded.ValdadorReloaded;

import java.lang.instrument.Instrumentation;

import org.springsource.loaded.GlobalConfiguration;
import org.springsource.loaded.agent.SpringLoadedAgent;
import org.springsource.loaded.agent.SpringLoadedPreProcessor;

public class LoadedAgent {

    public static void premain(String options, Instrumentation inst) {
        setup();
        SpringLoadedAgent.premain(options, inst);
        // Spring Loaded's own file monitoring is switched off after it starts, because this
        // project's watcher threads pick up changed class files instead.
        GlobalConfiguration.fileSystemMonitoring = false;
    }

    public static void agentmain(String options, Instrumentation inst) {
        // Attaching at runtime does what premain does at start.
        setup();
        SpringLoadedAgent.agentmain(options, inst);
        GlobalConfiguration.fileSystemMonitoring = false;
    }

    private static void setup() {
        SpringLoadedPreProcessor.registerGlobalPlugin(new ValdadorReloaded());
    	SpringLoadedPreProcessor.registerGlobalPlugin(new InstrumentationPlugin());
        GlobalConfiguration.logging = true;
    }
}
