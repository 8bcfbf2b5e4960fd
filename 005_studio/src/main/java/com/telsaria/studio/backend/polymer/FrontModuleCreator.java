/*
 * Drives creation of the front-end client module through events. prepare lists the available
 * generators asynchronously through GradleNodeRunner and announces them with
 * FrontGeneratorReadyEvent, between a pair of background-task events. create then picks the
 * generator named "app" from a chosen GeneratorsInfo and runs it into the Polymer client module's
 * directory. When that run finishes it posts FrontModuleCreatedEvent. The instance stays
 * registered with the EventEngine from construction until stop is called.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.events.BackgroundTaskEvent;
import com.telsaria.studio.common.events.ConsoleMessageEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FrontGeneratorReadyEvent;
import com.telsaria.studio.common.events.FrontModuleCreatedEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import javax.annotation.PreDestroy;

public class FrontModuleCreator {
    private static final String APP_GENERATOR = "app";
    private Project project;
    private GradleNodeRunner gradleNodeRunner;
    private EventEngine eventEngine;
    private FrontGeneratorRunner frontGeneratorRunner;

    public FrontModuleCreator(Project project,
                              GradleNodeRunner gradleNodeRunner,
                              EventEngine eventEngine,
                              FrontGeneratorRunner frontGeneratorRunner) {
        this.project = project;
        this.gradleNodeRunner = gradleNodeRunner;
        this.eventEngine = eventEngine;
        this.frontGeneratorRunner = frontGeneratorRunner;
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * Returns at once, and the outcome arrives only as events. The success and failure branches
     * both post a BackgroundTaskEvent built from setupFrontGenEvent, so the task started here is
     * paired on either path.
     */
    public void prepare() {
        BackgroundTaskEvent setupFrontGenEvent = new BackgroundTaskEvent("Setting up front-end generator");
        eventEngine.post(setupFrontGenEvent);


        gradleNodeRunner.listGenerators()
                .thenAccept(generatorsInfos -> {
                    eventEngine.post(new FrontGeneratorReadyEvent(generatorsInfos));
                    eventEngine.post(new BackgroundTaskEvent(setupFrontGenEvent));
                })
                .exceptionally(ex -> {
                    eventEngine.post(new BackgroundTaskEvent(setupFrontGenEvent));
                    // The failure is reported as an ExceptionEvent rather than rethrown, and
                    // returning null ends the exceptionally stage with a null value.
                    eventEngine.post(new ExceptionEvent(this, ex));
                    return null;
                });
    }

    /**
     * A null argument, or one with no generator named "app" in any letter case, only posts a
     * console message and returns.
     */
    public void create(GeneratorsInfo generatorsInfo) {
        if (generatorsInfo == null) {
            eventEngine.post(new ConsoleMessageEvent("Client not found"));
            return;
        }
        // Null when no generator is named "app": then only a console message is posted, and
        // nothing is generated.
        GeneratorInfo generator = generatorsInfo.getGenerators().stream().filter(g -> APP_GENERATOR.equalsIgnoreCase(g.getName())).findFirst().orElse(null);
        if (generator == null) {
            eventEngine.post(new ConsoleMessageEvent("Generator \"" + APP_GENERATOR + "\" not found in " + generatorsInfo.getName()));
            return;
        }
        Path polymerModulePath = project.getModule(Module.PolymerClient.class).getPath();

        // The set's name is passed along with the chosen GeneratorInfo. The created event is
        // posted only when the run's future completes normally.
        frontGeneratorRunner.run(generatorsInfo.getName(), generator, polymerModulePath)
                .thenRun(() -> eventEngine.post(new FrontModuleCreatedEvent(generatorsInfo)));
    }
}
