/*
 * Base class for creators that produce files from a template. The constructor looks up the
 * project's PSI file factory, template engine, message loader and view controller.
 * processLocMessages rebuilds the template's processed messages: each message is first swapped for
 * an override with the same key, then copied, and then every value containing a code inset is
 * evaluated against the binding. The notification helpers show error notifications, and one of
 * them also returns a cancellation exception for the caller to throw.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.view.ViewController;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

    public TemplateCreator(Project project, CommonTemplate template, @NotNull PsiFile... files) {
        this.template = template;

        fileFactory = PsiFileFactory.getInstance(project);
        templateEngine = TemplateEngine.getInstance();
        locMessageLoader = LocMessageLoader.getInstance(project);
        viewController = ViewController.getInstance(project);
        this.project = project;
    }

    protected void processLocMessages(CommonTemplate template, Map<String, Object> binding) {
        // Cleared first so that repeated calls replace the list instead of appending to it.
        template.getProcessedMessages().clear();

        for (TemplateLocMessage locMessage : template.getMessages()) {
            TemplateLocMessage processedLocMessage = getOverLocMsg(template, locMessage);

            processedLocMessage = new TemplateLocMessage(processedLocMessage);
            Map<String, String> values = processedLocMessage.getValues();

            // Modifies the caller's binding map: "id" is put into it and stays there after the
            // call.
            binding.put("id", TemplateUtils.getTemplateId(template));

            Set<Map.Entry<String, String>> valueSet = values.entrySet();
            for (Map.Entry<String, String> valueEntry : valueSet) {
                String value = valueEntry.getValue();
                // Null values are skipped and plain values are kept as they are. Exceptions from
                // the engine are not caught here, so they reach the caller.
                if (value != null && containsCodeInset(value)) {
                    String processedString = templateEngine.processString(value, binding);
                    values.put(valueEntry.getKey(), processedString);
                }
            }
            template.getProcessedMessages().add(processedLocMessage);
        }
    }

    protected boolean containsCodeInset(@Nonnull String text) {
        Preconditions.checkNotNullArgument(text, "Source is null");

        return text.contains("$") || (text.contains("<%") && text.contains("%>"));
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * cancelExceptionWithNotification(...)".
     */
    protected ProcessCanceledException cancelExceptionWithNotification(String title, String content) {
        CubaNotificationsManager.showNotification(title, content, NotificationType.ERROR);
        return new ProcessCanceledException();
    }

    protected void errorNotification(String title, String content) {
        CubaNotificationsManager.showNotification(title, content, NotificationType.ERROR);
    }

    /**
     * Returns the first override whose key equals the message's key (two null keys also match).
     * Blank values in that override are filled in place from the base message, and a value missing
     * from the base becomes null. Without a matching override, the base message itself is
     * returned.
     */
    private TemplateLocMessage getOverLocMsg(CommonTemplate template, TemplateLocMessage locMessage) {
        TemplateLocMessage processedLocMessage = locMessage;
        List<TemplateLocMessage> overriddenMessages = template.getOverriddenMessages();
        for (TemplateLocMessage overriddenLocMessage : overriddenMessages) {
            if (Objects.equals(processedLocMessage.getKey(), overriddenLocMessage.getKey())) {
                processedLocMessage = overriddenLocMessage;
                Set<String> values = processedLocMessage.getValues().keySet();
                for (String valKey : values) {
                    if (StringUtils.isBlank(processedLocMessage.getValues().get(valKey))) {
                        processedLocMessage.getValues().put(valKey, locMessage.getValues().get(valKey));
                    }
                }
                break;
            }
        }
        return processedLocMessage;
    }
}
