/*
 * Renames localization messages when a Java entity's file is renamed. The listener subscribes to
 * file-system changes when it is built. It keeps only rename events for Java files that hold at
 * least one class, and strips ".java" from the old and new names. The work itself is queued with
 * invokeLater. There the class-level message is renamed first, and field messages are renamed only
 * if the class key could be turned into a search; each property rename runs in its own write
 * command.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.ClassUtil;
import com.intellij.util.messages.MessageBus;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ModelUpdateManager implements BulkFileListener {

    private final MessageUtils messageUtils;

    private Project project;
    private PsiManager psiManager;

    public ModelUpdateManager(Project project, MessageBus messageBus, PsiManager psiManager) {
        this.project = project;
        this.psiManager = psiManager;
        this.messageUtils = new MessageUtils(project, true);

        // The connection is tied to the project as its disposable, so the subscription ends when
        // the project is disposed.
        messageBus.connect(project).subscribe(VirtualFileManager.VFS_CHANGES, this);
    }

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
            // Only property-change events can carry a rename; all other events are skipped.
            if (!(event instanceof VFilePropertyChangeEvent)) {
                continue;
            }

            // Only the "name" property is handled, so changes to other file properties are
            // ignored.
            if (!"name".equals(((VFilePropertyChangeEvent) event).getPropertyName())) {
                continue;
            }

            VirtualFile file = event.getFile();
            if (file == null) {
                continue;
            }

            PsiFile psiFile = psiManager.findFile(file);

            // The file must be Java and declare a class; only the first declared class is used.
            if (!(psiFile instanceof PsiJavaFile) || ((PsiJavaFile) psiFile).getClasses().length == 0) {
                continue;
            }

            PsiClass psiClass = ((PsiJavaFile) psiFile).getClasses()[0];

            String qualifiedName = psiClass.getQualifiedName();
            // Example: "Order.java" becomes "Order"; a name without ".java" is kept whole.
            String oldValue = StringUtils.substringBeforeLast((String)((VFilePropertyChangeEvent) event).getOldValue(), ".java");
            String newValue = StringUtils.substringBeforeLast((String)((VFilePropertyChangeEvent) event).getNewValue(), ".java");

            // The rename is skipped when the base name is unchanged, for example when only the
            // extension differs.
            if (Comparing.equal(oldValue, newValue)) {
                continue;
            }

            // The message update runs later on the application's UI thread, not inside the
            // listener callback.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (MetadataUtil.isEntity(psiClass)) {
                    boolean entityMessagesUpdated = updateClassMessages(psiClass, qualifiedName, oldValue, newValue);
                    // Field messages are skipped when the class key could not be parsed.
                    if (!entityMessagesUpdated) {
                        return;
                    }

                    updateFieldMessages(psiClass, qualifiedName, oldValue, newValue);
                }
            });
        }
    }

    private void updateFieldMessages(PsiClass psiClass, String qualifiedName, String oldValue, String newValue) {
        for (PsiField psiField : MetadataUtil.getActualFields(psiClass)) {
            String fieldMessageKey = "msg://" + ClassUtil.extractPackageName(qualifiedName) + "/" + oldValue + "." + psiField.getName();
            MessageSearchData fieldMessageSearchData = messageUtils.parseDescriptorMessage(fieldMessageKey, psiClass);
            // The field is skipped when no search location or key can be built from the
            // descriptor.
            if (fieldMessageSearchData.searchFrom == null || StringUtils.isBlank(fieldMessageSearchData.key)) {
                continue;
            }

            List<IProperty> fieldMessageList = messageUtils.findProperties(fieldMessageSearchData);
            for (IProperty message : fieldMessageList) {
                // Only the key changes, for example to "Invoice.amount"; the message text is kept.
                String newFieldMessageName = newValue + "." + psiField.getName();
                WriteCommandAction.writeCommandAction(project)
                        .withName("Update localization message for entity attribute '" + qualifiedName + psiField.getName() + "'")
                        .run(() -> message.setName(newFieldMessageName));
            }
        }
    }

    private boolean updateClassMessages(PsiClass psiClass, String qualifiedName, String oldValue, String newValue) {
        String classMessageKey = "msg://" + ClassUtil.extractPackageName(qualifiedName) + "/" + oldValue;
        MessageSearchData classMessageSearchData = messageUtils.parseDescriptorMessage(classMessageKey, psiClass);
        if (classMessageSearchData.searchFrom == null || StringUtils.isBlank(classMessageSearchData.key)) {
            return false;
        }

        List<IProperty> classMessageList = messageUtils.findProperties(classMessageSearchData);
        for (IProperty message : classMessageList) {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update localization messages for entity '" + qualifiedName + "'")
                    .run(() -> {
                        message.setName(newValue);
                        // The text is replaced only if it still equals the default for the old
                        // name; for example "Order" becomes "Invoice", while custom text is left
                        // alone.
                        if (generateDefaultValue(oldValue).equals(message.getValue())) {
                            message.setValue(generateDefaultValue(newValue));
                        }
                    });
        }

        // Returns true whenever the key was parsed, even if no matching properties were found.
        return true;
    }

    /**
     * Returns the part after the last dot, or the whole string if there is no dot; "a.b.Order"
     * gives "Order".
     */
    private String generateDefaultValue(String oldValue) {
        int index = oldValue.lastIndexOf(".");
        return index >= 0 ? oldValue.substring(index + 1) : oldValue;
    }
}
