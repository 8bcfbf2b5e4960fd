/*
 * Quick fix that opens a message editor so the user can create the localized message a key refers
 * to, after choosing a message pack for it. Both entry points pick an overload by file type. For
 * class owners, the pack comes from the search directory's package or the file's own package. For
 * other files, such as screen XML descriptors, the main pack and the screen's own pack are also
 * considered. When the user switches packs in the editor, the attribute holding the key can be
 * rewritten. Static helpers find or create properties files up the directory tree and insert a
 * property next to related keys.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.FixHelper;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenerateMessageFix implements IntentionAction, LocalQuickFix {

    /**
     * A smart pointer, so the element holding the key can still be found after edits; getElement
     * may return null once the element is gone.
     */
    private final SmartPsiElementPointer<PsiElement> attributeValuePointer;
    private final MessageSearchData searchData;

    public GenerateMessageFix(PsiElement element, MessageSearchData searchData) {
        this.attributeValuePointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
        this.searchData = searchData;
    }

    @NotNull
    @Override
    public String getText() {
        return getName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // Available only for XML or Java files, and only while the pointed element still exists
        // and is valid.
        return (file instanceof XmlFile || file instanceof PsiJavaFile)
                && attributeValuePointer.getElement() != null && attributeValuePointer.getElement().isValid();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // The cast selects the PsiClassOwner overload of doFix; any other file goes to the PsiFile
        // overload.
        if (file instanceof PsiClassOwner)
            doFix(project, (PsiClassOwner) file);
        else
            doFix(project, file);
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }

    @NotNull
    @Override
    public String getName() {
        return "Create message in the message bundle";
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiElement psiElement = descriptor.getPsiElement();
        PsiFile file = psiElement.getContainingFile();
        if (file instanceof PsiClassOwner)
            doFix(project, (PsiClassOwner) file);
        else
            doFix(project, file);
    }

    /**
     * Needs a module, or does nothing. The editor is opened with the key fixed, so the user can
     * only edit the text and choose the pack.
     */
    private void doFix(Project project, PsiFile psiFile) {
        Module module = ModuleUtil.findModuleForFile(psiFile);
        if (module == null)
            return;

        String mainMsgPack = LocMessageLoader.getInstance(project).getMainMessagePack(module);
        String messagePack;
        if (searchData.isMainMsg) {
            // The key refers to the main message pack
            messagePack = mainMsgPack;
        } else {
            // An explicit search directory from the search data takes priority over the file's own
            // directory.
            PsiDirectory searchFrom = searchData.searchFrom != null ? searchData.searchFrom : psiFile.getContainingDirectory();
            messagePack = getMessagePack(searchFrom);
            // Falls back to the file-based lookup, which ends with the parent directory's path
            // when no Java package is found.
            if (messagePack == null)
                messagePack = getMessagePack(psiFile);
        }

        if (messagePack == null)
            return;

        LocMessageEditor.Builder builder = LocMessageEditor.editMessage(module, createDefaultMsg()).prohibitKeySelect();
        String screenMessagePack = getScreenMessagePack(psiFile);
        // Only screen descriptors get the screen's pack plus the option to switch to the main
        // pack, and a listener that may rewrite the attribute after a switch.
        if (screenMessagePack != null) {
            builder.inMessagePack(screenMessagePack).allowSwitchToMainPack()
                    .withListener(loadedMessagePack -> updateKeyIfNeeded(project, loadedMessagePack));
            // Preselects the main pack when the pack resolved above is the main one, for example
            // when the key was flagged as a main-pack message.
            if (messagePack.equals(mainMsgPack))
                builder.mainMsgPackAsDefault();
        } else {
            builder.inMessagePack(messagePack);
        }

        builder.build().show();
    }

    private void updateKeyIfNeeded(Project project, String messagePack) {
        if (searchData.isMainMsg == messagePack.startsWith("mainMsg://"))
            return;

        WriteAction.run(() -> {
            PsiElement attrValueElement = attributeValuePointer.getElement();
            if (attrValueElement instanceof XmlAttributeValue) {
                PsiElement attribute = attrValueElement.getParent();
                if (attribute instanceof XmlAttribute) {
                    // The write command gives the replacement an undo entry named "Update message
                    // key".
                    WriteCommandAction.writeCommandAction(project).withName("Update message key")
                            .run(() -> attribute.replace(
                                    XmlElementFactory.getInstance(project).createAttribute(((XmlAttribute) attribute).getName(),
                                            messagePack, attrValueElement)));
                }
            }
        });
    }

    /**
     * Class-owner variant: there is no main-pack or screen handling. The module is taken from the
     * search directory, and when that directory has no Java package the pack becomes the file's
     * declared package name.
     */
    private void doFix(Project project, PsiClassOwner psiFile) {
        PsiDirectory dir = searchData.searchFrom != null ? searchData.searchFrom : psiFile.getContainingDirectory();
        Module module = ModuleUtil.findModuleForFile(dir.getVirtualFile(), project);
        if (module == null)
            return;
        String messagePack = getMessagePack(dir);
        if (messagePack == null)
            messagePack = getMessagePack(psiFile);

        LocMessageEditor.editMessage(module, createDefaultMsg())
                .inMessagePack(messagePack).prohibitKeySelect().build().show();
    }

    /**
     * Returns a pack only for window descriptors that yield a Screen: the screen's declared pack,
     * or the file-based lookup when it declares none. Null otherwise, which in doFix disables pack
     * switching.
     */
    @Nullable
    private String getScreenMessagePack(PsiFile psiFile) {
        if (psiFile instanceof XmlFile && CubaWindows.isWindowDescriptor((XmlFile) psiFile)) {
            Screen screen = Screen.fromDescriptor((XmlFile) psiFile);
            if (screen != null) {
                String messagePack = screen.getMessagesPack();
                if (messagePack == null)
                    messagePack = getMessagePack(psiFile);
                return messagePack;
            }
        }

        return null;
    }

    /**
     * Class owners use their declared package. Other files use their directory's Java package, or
     * failing that the parent directory's file-system path.
     */
    private String getMessagePack(PsiFile psiFile) {
        if (psiFile instanceof PsiClassOwner)
            return ((PsiClassOwner) psiFile).getPackageName();
        String messagePack = getMessagePack(psiFile.getContainingDirectory());
        if (messagePack != null)
            return messagePack;
        return psiFile.getVirtualFile().getParent().getPath();
    }

    @Nullable
    private String getMessagePack(@Nullable PsiDirectory psiDirectory) {
        if (psiDirectory == null)
            return null;
        // Yields a package only when the directory maps to a Java package; otherwise the method
        // returns null.
        PsiPackage aPackage = JavaDirectoryService.getInstance().getPackage(psiDirectory);
        if (aPackage != null)
            return aPackage.getQualifiedName();
        return null;
    }

    @NotNull
    private LocMessage createDefaultMsg() {
        // For example, key "browse.caption" becomes "caption" and then the default text "Caption".
        // A key with no dot yields null here, so the whole key is capitalized instead.
        String key = StringUtil.substringAfterLast(searchData.key, ".");
        String defaultMsg = key == null ? StringUtil.capitalize(searchData.key) : StringUtil.capitalize(key);

        return LocMessage.createDefaultMsg(searchData.key, defaultMsg);
    }

    /**
     * Collects the properties files in dir. If there are none and top is false, it climbs through
     * parent directories and returns the files of the first directory that has any. When top is
     * true, only dir is checked. If nothing is found, it creates messages.properties in the
     * starting directory inside a write action, so the result is never empty.
     */
    public static List<PropertiesFile> findPropertyFiles(PsiDirectory dir, boolean top) {
        List<PropertiesFile> propertiesFiles = new ArrayList<>();
        PsiDirectory current = dir;
        do {
            PsiFile[] files = current.getFiles();
            for (PsiFile file : files) {
                if (file instanceof PropertiesFile)
                    propertiesFiles.add((PropertiesFile) file);
            }
            if (!propertiesFiles.isEmpty())
                return propertiesFiles;
            if (top)
                break;
            current = current.getParentDirectory();
        } while (current != null);
        if (propertiesFiles.isEmpty()) {
            // Nothing found up the hierarchy: create the bundle in the starting directory
            PropertiesFile messagesPropFile = WriteAction.compute(() -> (PropertiesFile)
                    dir.createFile("messages.properties"));
            propertiesFiles.add(messagesPropFile);
        }
        return propertiesFiles;
    }

    public static List<PropertiesFile> findPropertyFiles(PsiDirectory dir) {
        return findPropertyFiles(dir, false);
    }

    /**
     * Returns null without changes when the key already exists. The key is split at its last dot;
     * for example, "browse.caption" gives parent "browse" and name "caption". The default text is
     * FixHelper.makeNaturalMessage applied to the name. A key with no dot is simply appended at
     * the end of the file.
     */
    @Nullable
    public static PsiElement addPropertyToFile(@NotNull Project project, @NotNull PropertiesFile propertyFile, @NonNls @NotNull String key) {
        if (propertyFile.findPropertyByKey(key) != null)
            return null;
        int idx = key.lastIndexOf(".");
        String parent = null;
        String name;
        String defaultMsg;
        if (idx >= 0) {
            parent = key.substring(0, idx);
            name = key.substring(idx + 1);
        } else {
            name = key;
        }

        defaultMsg = StringUtils.defaultString(name);
        IProperty property = FixHelper.createProperty(project, key, FixHelper.makeNaturalMessage(defaultMsg));
        IProperty targetProperty = null;
        if (parent != null) {
            // Keeps the last match, so the new property lands after the final key in file order
            // that is the parent or starts with the parent and a dot, so parent "browse" does not
            // match "browser.x".
            for (IProperty p : propertyFile.getProperties()) {
                String propKey = p.getKey();
                if (propKey != null && (propKey.equals(parent) || propKey.startsWith(parent + ".")))
                    targetProperty = p;
            }
            if (targetProperty != null)
                return propertyFile.addPropertyAfter(property, targetProperty);
            else
                return addPropertyToEnd(propertyFile, property);
        } else {
            return addPropertyToEnd(propertyFile, property);
        }
    }

    /**
     * Anchors the new property after the last one in the file, or passes null as the anchor when
     * the file has no properties.
     */
    public static PsiElement addPropertyToEnd(PropertiesFile propertyFile, IProperty property) {
        return propertyFile.addPropertyAfter(property, Iterables.getLast(propertyFile.getProperties(), null));
    }
}
