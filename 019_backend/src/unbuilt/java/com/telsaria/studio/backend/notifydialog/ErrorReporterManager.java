/*
 * Sends error events to Sentry through one client built in the static initializer. sendEvent
 * starts a fresh event, lets the caller's filler add to it, and then adds the plugin version as
 * the release, the IDE build, the OS, the Java version, an edition label and, when a project is
 * given, the project's studio id. isInternalCubaPluginUse tells internal or pre-release plugin use
 * apart from ordinary installs.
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
import io.sentry.event.EventBuilder;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ErrorReporterManager {
    public static final String BACKGROUND_TASK_TITTLE = "Sending error report";
    public static final String ERROR_TYPE_TAG_ID = "error_type";
    public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID";
    private static final SentryClient sentryClient;
    public static final Logger log;

    public ErrorReporterManager() {
    }

    public static boolean isInternalCubaPluginUse(@Nullable PluginDescriptor pluginDescriptor) {
        // Internal IDE mode counts as internal use whatever the descriptor is, including null.
        if (ApplicationManager.getApplication().isInternal()) {
            return true;
        } else if (!(pluginDescriptor instanceof IdeaPluginDescriptor)) {
            return false;
        } else {
            String pluginVersion = ((IdeaPluginDescriptor) pluginDescriptor).getVersion();
            // Only versions that contain ".SNAPSHOT" or ".NIGHTLY" count, e.g. "1.2.SNAPSHOT"
            // gives true and "1.2.0" gives false.
            return StringUtil.contains(pluginVersion, ".SNAPSHOT") || StringUtil.contains(pluginVersion, ".NIGHTLY");
        }
    }

    public static void sendEvent(@Nullable Project project, @Nullable PluginDescriptor pluginDescriptor, @Nullable ErrorReporterManager.EventFiller eventFiller) {

        EventBuilder eventBuilder = new EventBuilder();

        if (eventFiller != null) {
            // The filler runs before the fields set below, so for the release and for the same tag
            // or extra names, the later values win.
            eventFiller.fill(eventBuilder);
        }

        if (pluginDescriptor instanceof IdeaPluginDescriptor) {
            eventBuilder.withRelease(((IdeaPluginDescriptor)pluginDescriptor).getVersion());
        }

        eventBuilder.withTag("ide.build", ApplicationInfo.getInstance().getBuild().asString());
        // The server name is set to empty, so the machine's host name is not sent.
        eventBuilder.withServerName("");
        eventBuilder.withExtra("Last action", IdeaLogger.ourLastActionId);
        eventBuilder.withExtra("OS", System.getProperty("os.name"));
        eventBuilder.withExtra("Java Version", System.getProperty("java.version"));
        // An unset or empty platform prefix property is reported as "ultimate", and any other
        // value as "community".
        eventBuilder.withExtra("IDEA Licence", StringUtils.isEmpty(System.getProperty("idea.platform.prefix")) ? "ultimate" : "community");

        if (project != null) {
            // The studio id comes from the project's statistics service, so events sent without a
            // project carry no studio id.
            StatManager manager = StatManager.getInstance(project);
            eventBuilder.withExtra("Studio ID", manager.getStudioId());
        }

        sentryClient.sendEvent(eventBuilder);
    }

    static {
        // The client is built once when the class loads. The overridden factory marks stack frames
        // under the given package as in-app code.
        sentryClient = SentryClientFactory.sentryClient(SENTRY_DSN, new DefaultSentryClientFactory() {
            protected Collection<String> getInAppFrames(Dsn dsn) {
                return Collections.singleton("com.telsaria.studio.intellij.reporting");
            }
        });
        // The logger is set in the same static block, after the client has been created.
        log = Logger.getInstance(ErrorReporterManager.class);
    }
}
