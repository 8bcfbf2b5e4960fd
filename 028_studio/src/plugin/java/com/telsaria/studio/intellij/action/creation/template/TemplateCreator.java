/*
 * Abstract base for creators that generate content from a template, holding the PSI file factory,
 * template engine, message loader and view controller for the project. processLocMessages rebuilds
 * the template's processed message list. For each message it uses an override with the same key if
 * there is one, copies it, keeps the original's role, and renders each value containing template
 * code with the given parameters plus the template id. The helpers show an error notification; one
 * of them also returns a ProcessCanceledException for the caller to throw.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class TemplateCreator {

    protected final PsiFileFactory fileFactory;
    protected final TemplateEngine templateEngine;
    protected final LocMessageLoader locMessageLoader;
    protected final ViewController viewController;
    protected final Project project;
    protected CommonTemplate template;

    /**
     * Looks up the engine and the project-scoped services once, so subclasses use the fields
     * without further lookups.
     */
    public TemplateCreator(Project project, CommonTemplate template, @NotNull PsiFile... javaTemplateParent) {
        this.template = template;

        fileFactory = PsiFileFactory.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        locMessageLoader = LocMessageLoader.getInstance(project);
        viewController = ViewController.getInstance(project);
        this.project = project;
    }


    protected void processLocMessages(CommonTemplate template, Map<String, Object> parameters) {
        // Cleared first, so repeated calls rebuild the list instead of appending duplicates.
        template.getProcessedMessages().clear();
        for (TemplateLocMessage msg : template.getMessages()) {
            TemplateLocMessage overMsg = getOverLocMsg(template, msg);

            TemplateLocMessage processedMsg = new TemplateLocMessage(overMsg);
            processedMsg.setRole(msg.getRole());

            Map<String, String> values = processedMsg.getValues();
            // Writes into the caller's map, so the caller's parameters also carry "id" afterwards;
            // the value is the same on every pass.
            parameters.put("id", TemplateUtils.getTemplateId(template));

            for (Map.Entry<String, String> entry : values.entrySet()) {
                String value = entry.getValue();
                // we should process only Freemarker inset cause are processing happens at the end when all
                // templates parameters are being known
                if (value != null && containsCodeInset(value)) {
                    String processed = templateEngine.processString(value, parameters);
                    values.put(entry.getKey(), processed);
                }
            }

            template.getProcessedMessages().add(processedMsg);
        }
    }

    /**
     * Returns the first overridden message with the same key, with its blank locale values filled
     * from the original, or the original if no key matches. For example, override {default:"",
     * ru:"X"} and original {default:"Hi"} give {default:"Hi", ru:"X"}. Locales found only in the
     * original are not added. The filling writes into the override's own map.
     */
    private TemplateLocMessage getOverLocMsg(CommonTemplate template, TemplateLocMessage msg) {
        TemplateLocMessage overMsg = msg;
        for (TemplateLocMessage overriddenMessage : template.getOverriddenMessages()) {
            if (!Objects.equals(overMsg.getKey(), overriddenMessage.getKey()))
                continue;

            overMsg = overriddenMessage;
            for (String locale : overMsg.getValues().keySet()) {
                if (StringUtils.isBlank(overMsg.getValues().get(locale))) {
                    overMsg.getValues().put(locale, msg.getValues().get(locale));
                }
            }
            break;
        }
        return overMsg;
    }

    protected boolean containsCodeInset(@Nonnull String source) {
        // Rejects null through Preconditions before the contains checks.
        Preconditions.checkNotNullArgument(source, "Source is null");
        return (source.contains("$")) || (source.contains("<%") && source.contains("%>"));
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * cancelExceptionWithNotification(...)" after the notification has been shown.
     */
    protected ProcessCanceledException cancelExceptionWithNotification(String title,
                                                                       String message) {

        CubaNotificationsManager
                .showNotification(title, message, NotificationType.ERROR);

        return new ProcessCanceledException();
    }

    protected void errorNotification(String title, String message) {
        CubaNotificationsManager
                .showNotification(title, message, NotificationType.ERROR);
    }

}
