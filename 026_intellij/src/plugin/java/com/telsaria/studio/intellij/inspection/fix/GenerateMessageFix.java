/*
 * Offers an IntelliJ quick fix and intention that opens a localized-message editor, prefilled with
 * a default message for the key in MessageSearchData. Both entry points, invoke and applyFix,
 * dispatch by file type to one of two doFix overloads. Each overload resolves the module and a
 * message pack, then builds the editor. For screen descriptors, the editor may switch to the main
 * pack, and a listener rewrites the referring XML attribute when the saved pack differs from the
 * one the search assumed. Static helpers find or create properties files and insert a property
 * next to keys sharing its dotted prefix.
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
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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
     * A smart pointer lets the element be found again after the PSI is reparsed between creating
     * the fix and running it; getElement returns null once the element is gone.
     */
    private final SmartPsiElementPointer<PsiElement> attributeValuePointer;
    private final MessageSearchData searchData;

    public GenerateMessageFix(PsiElement attributeValue, MessageSearchData searchData) {
        this.attributeValuePointer = SmartPointerManager.getInstance(attributeValue.getProject()).createSmartPsiElementPointer(attributeValue);
        this.searchData = searchData;
    }

    @NotNull
    @Override
    public String getText() {
        return getName();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // The fix is offered only for XML or class-owning files, and only while the pointed
        // element still exists and is valid.
        return (file instanceof XmlFile || file instanceof PsiClassOwner) &&
                attributeValuePointer.getElement() != null && attributeValuePointer.getElement().isValid();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // PsiClassOwner is itself a PsiFile, so it must be tested first to reach the package-based
        // overload.
        if (file instanceof PsiClassOwner) {
            doFix(project, (PsiClassOwner) file);
        } else {
            doFix(project, file);
        }
    }

    @Override
    public boolean startInWriteAction() {
        // Returning false lets the editor dialog open outside a write action; writes happen later
        // inside updateKeyIfNeeded's own write action.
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
        // The file comes from the descriptor's element here, not from the stored pointer.
        PsiFile file = descriptor.getPsiElement().getContainingFile();
        if (file instanceof PsiClassOwner) {
            doFix(project, ((PsiClassOwner) file));
        } else {
            doFix(project, file);
        }
    }

    private void doFix(Project project, PsiFile file) {
        Module module = ModuleUtil.findModuleForFile(file);
        if (module == null) {
            return;
        }

        String mainMessagePack = LocMessageLoader.getInstance(project).getMainMessagePack(module);
        String messagePack;

        // When the key was searched in the main pack, that pack is used directly; otherwise
        // searchFrom, if set, takes precedence over the file's own directory.
        if (searchData.isMainMsg) {
            messagePack = mainMessagePack;
        } else {
            messagePack = getMessagePack(searchData.searchFrom != null ? searchData.searchFrom : file.getContainingDirectory());
            if (messagePack == null) {
                messagePack = getMessagePack(file);
            }
        }

        // With no pack resolved, nothing can be edited, so the fix returns without showing
        // anything.
        if (messagePack == null) {
            return;
        }

        LocMessageEditor.Builder builder = LocMessageEditor.editMessage(module, createDefaultMsg())
                .prohibitKeySelect();

        // Only screen descriptors get a switchable editor; other files are tied to the single
        // resolved pack.
        String screenMessagePack = getScreenMessagePack(file);
        if (screenMessagePack != null) {
            builder.inMessagePack(screenMessagePack)
                    .allowSwitchToMainPack()
                    .withListener((key, pack) -> {
                        // The listener receives the saved key and pack, and passes whether the
                        // user ended up in the main pack.
                        updateKeyIfNeeded(project, key, pack.equals(mainMessagePack));
                    });

            // Preselects the main pack when the pack resolved above already equals it.
            if (messagePack.equals(mainMessagePack)) {
                builder.mainMsgPackAsDefault();
            }
        } else {
            builder.inMessagePack(messagePack);
        }

        builder.build()
                .show();
    }

    /**
     * Rewrites the attribute only when the pack choice differs from the search, e.g. isMainMsg
     * false but saved into the main pack gives false != true, so the attribute is replaced with
     * one carrying the key. Nothing changes unless the element is an XmlAttributeValue inside an
     * XmlAttribute.
     */
    private void updateKeyIfNeeded(Project project, String key, boolean isMainPack) {
        if (searchData.isMainMsg != isMainPack) {
            WriteAction.run(() -> {
                PsiElement element = attributeValuePointer.getElement();

                if (element instanceof XmlAttributeValue) {
                    PsiElement parent = element.getParent();
                    if (parent instanceof XmlAttribute) {
                        // The command wrapper gives the edit an undoable name; the new attribute
                        // keeps the old name and uses the original value element as context.
                        WriteCommandAction.writeCommandAction(project)
                                .withName("Update message key")
                                .run(() -> {
                                    parent.replace(
                                            XmlElementFactory.getInstance(project)
                                                    .createAttribute(((XmlAttribute)parent).getName(), key, element)
                                    );
                                });
                    }
                }
            });
        }
    }

    /**
     * The module is looked up from the search directory's virtual file rather than from the file
     * itself.
     */
    private void doFix(Project project, PsiClassOwner file) {
        PsiDirectory from = searchData.searchFrom != null ? searchData.searchFrom : file.getContainingDirectory();
        Module module = ModuleUtil.findModuleForFile(from.getVirtualFile(), project);
        if (module == null) {
            return;
        }

        // Falls back to the class owner's declared package when the directory maps to no Java
        // package.
        String messagePack = getMessagePack(from);
        if (messagePack == null) {
            messagePack = getMessagePack(file);
        }

        LocMessageEditor editor = LocMessageEditor.editMessage(module, createDefaultMsg())
                .inMessagePack(messagePack)
                .prohibitKeySelect()
                .build();

        // Shown later on the event thread, whereas the XML path shows the editor immediately.
        ApplicationManager.getApplication().invokeLater(editor::show);
    }

    @Nullable
    private String getScreenMessagePack(PsiFile file) {
        // Returns null for anything but a window descriptor that Screen can parse.
        if (file instanceof XmlFile && CubaWindows.isWindowDescriptor(((XmlFile) file))) {
            Screen screen = Screen.fromDescriptor(((XmlFile) file));
            if (screen != null) {
                String messagesPack = screen.getMessagesPack();
                // A descriptor without its own messages pack falls back to its location.
                if (messagesPack == null) {
                    return getMessagePack(file);
                } else {
                    return messagesPack;
                }
            }
        }
        return null;
    }

    /**
     * For files other than class owners, this yields the directory's Java package, or else the
     * filesystem path of the parent directory, which is a slash path rather than a dotted name.
     */
    private String getMessagePack(PsiFile file) {
        if (file instanceof PsiClassOwner) {
            return ((PsiClassOwner) file).getPackageName();
        } else {
            String pack = getMessagePack(file.getContainingDirectory());
            if (pack != null) {
                return pack;
            }
            return file.getVirtualFile().getParent().getPath();
        }
    }

    @Nullable
    private String getMessagePack(@Nullable PsiDirectory directory) {
        if (directory == null) {
            return null;
        }

        // JavaDirectoryService yields a package only for directories it maps to one; otherwise the
        // result is null.
        PsiPackage pp = JavaDirectoryService.getInstance().getPackage(directory);
        if (pp != null) {
            return pp.getQualifiedName();
        } else {
            return null;
        }
    }

    @NotNull
    private LocMessage createDefaultMsg() {
        // Caption is the capitalized last dotted segment, e.g. "button.okCaption" gives
        // "OkCaption" and "title" gives "Title".
        String key = searchData.key;
        String caption = key.contains(".") ? StringUtils.substringAfterLast(key, ".") : null;
        if (caption == null) {
            caption = StringUtil.capitalize(key);
        } else {
            caption = StringUtil.capitalize(caption);
        }

        return LocMessage.createDefaultMsg(key, caption);
    }

    /**
     * Walks upward from the initial directory and returns all properties files of the nearest
     * directory that has any; with currentOnly, only the initial directory is checked. If none are
     * found, messages.properties is created in the initial directory.
     */
    public static List<PropertiesFile> findPropertyFiles(PsiDirectory initialDirectory, boolean currentOnly) {
        List<PropertiesFile> result = new ArrayList<>();

        PsiDirectory directory = initialDirectory;
        while (directory != null) {
            for (PsiFile file : directory.getFiles()) {
                if (file instanceof PropertiesFile)
                    result.add((PropertiesFile) file);
            }

            // Stopping at the first hit means files from further ancestors are never mixed in.
            if (!result.isEmpty())
                return result;

            if (currentOnly)
                break;

            directory = directory.getParentDirectory();
        }

        if (result.isEmpty()) {
            Ref<PropertiesFile> created = new Ref<>();
            // Ref carries the created file out of the write-action lambda.
            WriteAction.run(() -> created.set((PropertiesFile) initialDirectory.createFile("messages.properties")));
            result.add(created.get());
        }

        return result;
    }

    public static List<PropertiesFile> findPropertyFiles(PsiDirectory directory) {
        return findPropertyFiles(directory, false);
    }

    /**
     * Returns null without changes when the key already exists; otherwise returns the inserted
     * element.
     */
    @Nullable
    public static PsiElement addPropertyToFile(@NotNull Project project, @NotNull PropertiesFile propertyFile, @NotNull @NonNls String key) {
        IProperty existingProperty = propertyFile.findPropertyByKey(key);
        if (existingProperty != null) {
            return null;
        }

        IProperty siblingProperty = null;
        String parentKey = null;
        String tailKey;
        // Splits at the last dot, e.g. "a.b.c" gives parent "a.b" and tail "c", whose
        // natural-language form becomes the default value; a key without a dot has no parent.
        int dotPos = key.lastIndexOf(".");
        if (dotPos >= 0) {
            parentKey = key.substring(0, dotPos);
            tailKey = key.substring(dotPos + 1);
        } else {
            tailKey = key;
        }

        IProperty newProperty = FixHelper.createProperty(project, key,
                    FixHelper.makeNaturalMessage(StringUtils.defaultString(tailKey)));

        if (parentKey != null) {
            // The last property in file order whose key is the parent key or starts with the parent
            // key followed by a dot wins, so the new key lands after that group.
            for (IProperty existingKey : propertyFile.getProperties()) {
                String existingFullKey = existingKey.getKey();
                // Requiring the trailing dot keeps "a.bc" from counting as part of the "a.b"
                // group.
                if (existingFullKey != null && (existingFullKey.equals(parentKey) || existingFullKey.startsWith(parentKey + "."))) {
                    siblingProperty = existingKey;
                }
            }
            if (siblingProperty != null) {
                return propertyFile.addPropertyAfter(newProperty, siblingProperty);
            } else {
                return addPropertyToEnd(propertyFile, newProperty);
            }
        } else {
            return addPropertyToEnd(propertyFile, newProperty);
        }
    }

    public static PsiElement addPropertyToEnd(PropertiesFile propertyFile, IProperty newProperty) {
        // For a file with no properties, getLast returns the null default, which is passed on as
        // the anchor.
        return propertyFile.addPropertyAfter(newProperty, Iterables.getLast(propertyFile.getProperties(), null));
    }
}
