/*
 * Sends error events to Sentry through one SentryClient built when the class loads, whose
 * callbacks log whether each send succeeded. sendEvent builds an event and lets an optional
 * EventFiller add its data first. It then adds the plugin release, IDE build, environment extras
 * and, when a project is given, the studio id, and sends the event. isInternalCubaPluginUse
 * reports whether the IDE runs in internal mode or the plugin version is a snapshot or nightly
 * build.
 */
package com.telsaria.studio.backend.notifydialog;

import com.telsaria.studio.backend.stat.StatManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.idea.IdeaLogger;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import io.sentry.DefaultSentryClientFactory;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.dsn.Dsn;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.helper.EventSendCallback;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ErrorReporterManager {
    public static final String BACKGROUND_TASK_TITTLE = "Sending error report";

    public static final String ERROR_TYPE_TAG_ID = "error_type";
    public static final String SENTRY_DSN = "https://PUBLIC_KEY@sentry.io/PROJECT_ID";

    /**
     * The callbacks refer to log, declared further down, but they only read it when an event is
     * sent, which happens after static initialization has finished.
     */
    private static final SentryClient sentryClient = SentryClientFactory.sentryClient(SENTRY_DSN, new DefaultSentryClientFactory() {
        @Override
        public SentryClient createSentryClient(Dsn dsn) {
            SentryClient client = super.createSentryClient(dsn);
            client.addEventSendCallback(new EventSendCallback() {
                @Override
                public void onFailure(Event event, Exception e) {
                    log.warn("Unable to send error to server", e);
                }

                @Override
                public void onSuccess(Event event) {
                    log.info("Event was sent to error reporting server");
                }
            });
            return client;
        }
    });

    public static final Logger log = Logger.getInstance(ErrorReporterManager.class);

    /**
     * Internal IDE mode returns true for any descriptor; otherwise only an IdeaPluginDescriptor
     * version counts, e.g. "1.2.NIGHTLY" gives true but "1.2-SNAPSHOT" gives false because the dot
     * is required.
     */
    public static boolean isInternalCubaPluginUse(@Nullable PluginDescriptor pluginDescriptor) {
        // For internal users
        if (ApplicationManager.getApplication().isInternal())
            return true;
        // for snapshot or nightly versions of the plugin
        if (pluginDescriptor instanceof IdeaPluginDescriptor) {
            final String version = ((IdeaPluginDescriptor) pluginDescriptor).getVersion();
            return StringUtil.contains(version, ".SNAPSHOT") || StringUtil.contains(version, ".NIGHTLY");
        }
        return false;
    }

    public static void sendEvent(@Nullable Project project,
                                 @Nullable PluginDescriptor pluginDescriptor,
                                 @Nullable EventFiller eventFiller) {
        final EventBuilder eventBuilder = new EventBuilder();

        // The filler runs first, so values it sets for release, the ide.build tag, server name or
        // the same extra keys are replaced by the calls below.
        if (eventFiller != null) {
            eventFiller.fill(eventBuilder);
        }

        // A release is attached only when the descriptor is an IdeaPluginDescriptor; otherwise the
        // filler's value, if any, is kept.
        if (pluginDescriptor instanceof IdeaPluginDescriptor)
            eventBuilder.withRelease((((IdeaPluginDescriptor) pluginDescriptor).getVersion()));

        eventBuilder.withTag("ide.build", ApplicationInfo.getInstance().getBuild().asString());

        // We do not send hostname of the machine
        eventBuilder.withServerName("");

        eventBuilder.withExtra("Last action", IdeaLogger.ourLastActionId);
        eventBuilder.withExtra("OS", System.getProperty("os.name"));
        eventBuilder.withExtra("Java Version", System.getProperty("java.version"));
        // A missing or empty platform prefix is reported as "ultimate", and any other value as
        // "community".
        eventBuilder.withExtra("IDEA Licence",
                StringUtils.isEmpty(System.getProperty("idea.platform.prefix")) ? "ultimate" : "community");
        // The studio id is looked up only when a project is given.
        if (project != null)
            eventBuilder.withExtra("Studio ID", StatManager.getInstance(project).getStudioId());

        // Success or failure of the send is reported only through the callbacks attached at client
        // creation.
        sentryClient.sendEvent(eventBuilder);
    }
}
