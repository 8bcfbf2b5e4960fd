/*
 * Reports IDE errors to Sentry through one client created when the class loads. sendExceptionEvent
 * does nothing in internal mode. Otherwise it starts a background task that calls sendEvent with a
 * filler that marks the event as an ERROR carrying the throwable and tags it with the hidden error
 * type. sendEvent applies the caller's filler first and then adds the plugin release, IDE build,
 * environment extras and, with a project, the Studio ID, before sending through the shared client.
 */
package com.telsaria.studio.backend.notifydialog;

import com.telsaria.studio.backend.stat.StatManager;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.idea.IdeaLogger;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import io.sentry.DefaultSentryClientFactory;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.dsn.Dsn;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

public class ErrorReporterManager {
    public static final String ERROR_TYPE_TAG_ID = "error_type";
    /**
     * Set by the sentry.dsn system property (or the SENTRY_DSN environment variable); without it
     * Sentry's no-op address, so no report leaves this machine.
     */
    public static final String SENTRY_DSN = Dsn.dsnLookup();
    /**
     * Static fields initialise in source order, so SENTRY_DSN must stay declared above this
     * client, which is built from it.
     */
    private static final SentryClient sentryClient = SentryClientFactory.sentryClient(SENTRY_DSN,
            new DefaultSentryClientFactory() {
                // Stack frames from this package are reported as in-app frames
                @Override
                protected Collection<String> getInAppFrames(Dsn dsn) {
                    return Collections.singleton("com.telsaria.studio.intellij.reporting");
                }
            });

    public static final Logger log = Logger.getInstance(ErrorReporterManager.class);

    public static void sendExceptionEvent(@Nullable Project project, @NotNull Throwable th) {
        // In internal mode the method returns before any task is created, so nothing is sent or
        // logged.
        if (ApplicationManager.getApplication().isInternal()) {
            return;
        }
        // The send runs as a cancellable task that always stays in the background, so the caller's
        // thread never waits on the network.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Sending Error Report", true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                ErrorReporterManager.sendEvent(project, StatManager.getCubaPlugin(), eventBuilder -> {
                    eventBuilder.withLevel(Event.Level.ERROR);
                    eventBuilder.withSentryInterface(new ExceptionInterface(th));
                    eventBuilder.withTag(ERROR_TYPE_TAG_ID, ErrorType.HIDDEN.getId());
                });
                // Reached only when sendEvent returns without throwing.
                log.info("Exception report sent successfully");
            }
        });
    }

    /**
     * The filler runs before the standard fields below, so a release or server name it sets is
     * replaced by the values written afterwards.
     */
    public static void sendEvent(Project project, @Nullable PluginDescriptor pluginDescriptor, @Nullable EventFiller fillEvent) {
        EventBuilder eventBuilder = new EventBuilder();
        if (fillEvent != null) {
            fillEvent.fill(eventBuilder);
        }

        // A null descriptor, or any other descriptor type, leaves the event without a release.
        if (pluginDescriptor instanceof IdeaPluginDescriptorImpl) {
            IdeaPluginDescriptorImpl plugin = (IdeaPluginDescriptorImpl) pluginDescriptor;
            eventBuilder.withRelease(plugin.getVersion());
        }

        eventBuilder.withTag("ide.build", ((ApplicationInfoImpl) ApplicationInfoImpl.getShadowInstance()).getBuild().asString());
        eventBuilder.withServerName("");

        eventBuilder.withExtra("Last action", IdeaLogger.ourLastActionId);
        eventBuilder.withExtra("OS", System.getProperty("os.name"));
        eventBuilder.withExtra("Java Version", System.getProperty("java.version"));
        // An empty or unset platform prefix gives "ultimate"; any non-empty prefix gives
        // "community".
        eventBuilder.withExtra("IDEA Licence", StringUtils.isEmpty(System.getProperty("idea.platform.prefix")) ? "ultimate" : "community");

        // Without a project no Studio ID is attached, since it is read from the project's
        // StatManager.
        if (project != null){
            eventBuilder.withExtra("Studio ID", StatManager.getInstance(project).getStudioId());
        }

        sentryClient.sendEvent(eventBuilder);
    }

    /**
     * The ids are the values written under the error_type tag; sendExceptionEvent always uses
     * HIDDEN.
     */
    public enum  ErrorType {
        HIDDEN("hidden"),
        FATAL_ERROR("fatal_error");

        private final String id;

        ErrorType(String id){
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Callback that lets a caller set event fields before sendEvent adds its standard ones.
     */
    public interface EventFiller {
        void fill(EventBuilder eventBuilder);
    }
}
