/*
 * Creates the project's front module in two asynchronous phases. prepare gets the generator sets
 * from GradleNodeRunner, shows a selection window on the UI thread, and then either passes the
 * chosen set to create or removes the front module when the window returns null. create picks the
 * generator named app and fetches tooling info. It then waits until the IDE leaves dumb mode and
 * runs FrontGeneratorRunner on a pooled thread. Back on the UI thread it refreshes the file
 * system, publishes a front-module-created event and then runs the optional callback.
 */
package com.telsaria.studio.backend.polymer;

import com.telsaria.studio.backend.events.FrontModuleCreatedEventListener;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectModuleManager;
import com.telsaria.studio.backend.polymer.generation.FrontGeneratorRunner;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorInfo;
import com.telsaria.studio.backend.polymer.generation.model.GeneratorsInfo;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.messages.MessageBus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrontModuleCreator implements Disposable, ProjectComponent {

    private static final String APP_GENERATOR = "app";

    /**
     * Caption shared by both error notifications raised in create.
     */
    public static final String CREATION_ERROR_CAPTION = "Error on creating front module";

    private Project project;
    private GradleNodeRunner gradleNodeRunner;
    private MessageBus messageBus;
    private FrontGeneratorRunner frontGeneratorRunner;

    public FrontModuleCreator(Project project,
                              GradleNodeRunner gradleNodeRunner,
                              MessageBus messageBus,
                              FrontGeneratorRunner frontGeneratorRunner) {
        this.project = project;
        this.gradleNodeRunner = gradleNodeRunner;
        this.messageBus = messageBus;
        this.frontGeneratorRunner = frontGeneratorRunner;
    }

    public static FrontModuleCreator getInstance(Project project) {
        return ServiceManager.getService(project, FrontModuleCreator.class);
    }

    //asynchronously, drop front module if the user cancels generator selection
    public void prepare(@Nullable Runnable onFrontCreated) {
        // The list may come from an existing generators.json without running Gradle, and the
        // future may complete on a background thread, so the window is opened through invokeLater.
        gradleNodeRunner.listGenerators()
                .thenAccept(generatorsInfo -> ApplicationManager.getApplication().invokeLater(() -> {
                    GeneratorsInfo info = new FrontCreationWindow(project, generatorsInfo).showAndGetGeneratorsInfo();

                    if (info != null) {
                        create(info, onFrontCreated);
                    } else {
                        // A null result from the window leads to removing the front module instead
                        // of generating it.
                        ProjectModuleManager.getInstance(project).removeModule(CubaModule.FRONT);
                    }
                }))
                .exceptionally(throwable -> {
                    StringWriter writer = new StringWriter();
                    // A failed upstream stage reaches this handler wrapped in a
                    // CompletionException, so getCause yields the original error, whose stack
                    // trace becomes the notification text.
                    throwable.getCause().printStackTrace(new PrintWriter(writer));

                    CubaNotificationsManager.showNotification("Front module creation error", writer.toString(), NotificationType.ERROR);
                    return null;
                });
    }

    private void create(@NotNull GeneratorsInfo generatorsInfo, @Nullable Runnable onFrontCreated) {
        // Null when no generator is named "app" (compared ignoring case); then an error is shown
        // and nothing is generated.
        GeneratorInfo appGenerator = StreamEx.of(generatorsInfo.getGenerators())
                .findFirst(generator -> APP_GENERATOR.equalsIgnoreCase(generator.getName()))
                .orElse(null);
        if (appGenerator == null) {
            CubaNotificationsManager.showNotification(CREATION_ERROR_CAPTION,
                    "No generator named \"" + APP_GENERATOR + "\" in " + generatorsInfo.getName(), NotificationType.ERROR);
            return;
        }

        // Resolved on the calling thread before any asynchronous work starts.
        Path destPath = FrontDesignHelper.getFrontModulePath(project);
        gradleNodeRunner.getToolingInfo()
                .thenAccept(polymerToolingInfo -> {
                    // Generation waits until the IDE leaves dumb mode, then runs on a pooled
                    // thread because run starts an external process and blocks until it exits.
                    DumbService.getInstance(project)
                            .runWhenSmart(() -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
                                // If run throws, as it does on a non-zero exit code, the refresh,
                                // event and callback below never run; an IOException is reported
                                // inside run instead, and these steps still follow.
                                frontGeneratorRunner.run(generatorsInfo.getName(), appGenerator, polymerToolingInfo, destPath);
                                ApplicationManager.getApplication().invokeLater(() -> {
                                    // A synchronous refresh, so subscribers to the event below can
                                    // see the generated files.
                                    LocalFileSystem.getInstance().refresh(false);
                                    FrontModuleCreatedEventListener publisher = messageBus.syncPublisher(FrontModuleCreatedEventListener.FRONT_MODULE_CREATED_TOPIC);
                                    publisher.frontModuleCreated(generatorsInfo);

                                    if (onFrontCreated != null) {
                                        // Queued as a separate UI task, so the callback runs after
                                        // the synchronous subscribers above have finished.
                                        ApplicationManager.getApplication().invokeLater(onFrontCreated);
                                    }
                                });
                            }));
                }).exceptionally(throwable -> {
            StringWriter writer = new StringWriter();
            throwable.getCause().printStackTrace(new PrintWriter(writer));

            CubaNotificationsManager.showNotification(CREATION_ERROR_CAPTION, writer.toString(), NotificationType.ERROR);
            return null;
        });
    }

    @Override
    public void dispose() {
        disposeComponent();
    }
}
