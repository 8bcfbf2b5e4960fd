/*
 * Drives setup of the polymer client: it loads the available front-end generators in the
 * background and, when given a generators description, runs its "app" generator into the client
 * module's folder. Progress and results are reported only through the event hub, with which the
 * service registers on construction and unregisters before destruction.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.polymer.generation.FrontGenerator;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.common.events.BackgroundTaskEvent;
import com.telsaria.studio.common.events.ClientGeneratedEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.GeneratorsInfoEvent;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.model.PolymerClientModule;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Path;

import javax.annotation.PreDestroy;

public class PolymerGenerationService {

    private static final String APP_GENERATOR_NAME = "app";

    private Project project;
    private ToolingInfoLoader toolingInfoLoader;
    private EventHub eventBus;
    private FrontGenerator generatorRunner;

    public PolymerGenerationService(Project project, ToolingInfoLoader toolingInfoLoader, EventHub eventBus, FrontGenerator generatorRunner) {
        this.project = project;
        this.toolingInfoLoader = toolingInfoLoader;
        this.eventBus = eventBus;
        this.generatorRunner = generatorRunner;
        eventBus.register(this);
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    public void loadGenerators() {
        // This task event is used to build the closing event, which is posted whether loading
        // succeeds or fails; on failure an ErrorEvent follows it.
        BackgroundTaskEvent taskEvent = new BackgroundTaskEvent("Setting up front-end generator");
        eventBus.post(taskEvent);
        toolingInfoLoader.loadGeneratorsInfo()
                .thenAccept(generators -> {
                    eventBus.post(new GeneratorsInfoEvent(generators));
                    eventBus.post(new BackgroundTaskEvent(taskEvent));
                })
                .exceptionally(error -> {
                    eventBus.post(new BackgroundTaskEvent(taskEvent));
                    eventBus.post(new ErrorEvent(this, error));
                    return null;
                });
    }

    /**
     * A null description posts a "Client not found" holder and generates nothing. Otherwise the
     * generator named "app" (ignoring case) is passed on, or null if none matches, and output goes
     * to the module's own path rather than its source folder.
     */
    public void onGeneratorsLoaded(GeneratorsInfo generatorsInfo) {
        if (generatorsInfo == null) {
            eventBus.post(new NamedHolder("Client not found"));
            return;
        }
        GeneratorInfo generatorInfo = generatorsInfo.getGenerators().stream()
                .filter(g -> APP_GENERATOR_NAME.equalsIgnoreCase(g.getName()))
                .findFirst()
                .orElse(null);
        Path path = project.getModule(PolymerClientModule.class).getPath();
        generatorRunner
                .generate(generatorsInfo.getName(), generatorInfo, path)
                .thenRun(() -> eventBus.post(new ClientGeneratedEvent()));
    }
}
