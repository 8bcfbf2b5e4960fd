package com.telsaria.studio.intellij.util.message;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageUtils {
    public static final Pattern MESSAGE_PATTERN = Pattern.compile("\\{(((msg)|(mainMsg))://(((\\w+\\.)*\\w+)/)?(([\\w.$\\-\\h_]*)*))}");
    private final Project project;
    private final MessagePackWalker messagePackWalker;
    /**
     * Read once at construction; its foldLocale value is read again on each findLocaleProperty
     * call.
     */
    private final ProjectState projectConfigState;

    public MessageUtils(Project project) {
        this(project, false);
    }

    public MessageUtils(Project project, boolean mainMessagePackOnly) {
        this.project = project;
        // All walks through this instance use the flag given here.
        this.messagePackWalker = new MessagePackWalker(project, mainMessagePackOnly);
        projectConfigState = PluginProjectConfig.getInstance(project).getState();
    }

    @Nullable
    public IProperty findLocaleProperty(MessageSearchData msgData) {
        PsiDirectory searchFrom = msgData.searchFrom;
        if (searchFrom == null) {
            return null;
        }

        // A one-element array, because the lambda cannot assign to a local variable.
        IProperty[] property = new IProperty[1];
        Processor<PropertiesFile> processor = file -> {
            IProperty p = file.findPropertyByKey(msgData.key);
            if (p != null) {
                property[0] = p;
                // Stop search when found locale message
                String localeString = projectConfigState.foldLocale;
                // Returning false stops the walk, so a match in the fold-locale file wins;
                // otherwise the walk goes on and the last file that has the key is returned.
                return !file.getLocale().toString().equals(localeString);
            }
            return true;
        };
        // This branch is reached only after the null check, so even a mainMsg lookup needs a
        // non-null searchFrom.
        if (msgData.isMainMsg) {
            messagePackWalker.walkBundlesByMainMessagePack(processor);
        } else {
            messagePackWalker.walkBundles(searchFrom, processor);
        }

        return property[0];
    }

    public List<IProperty> findProperties(MessageSearchData msgData) {
        List<IProperty> properties = new ArrayList<>();
        PsiDirectory searchFrom = msgData.searchFrom;
        if (searchFrom == null) {
            return properties;
        }

        // The processor always returns true, so every bundle is visited and the list holds one
        // property per file that has the key.
        messagePackWalker.walkBundles(searchFrom, file -> {
            IProperty property = file.findPropertyByKey(msgData.key);
            if (property != null) {
                properties.add(property);
            }
            return true;
        });
        return properties;
    }

    /**
     * The main pack is used when the attribute is a formatter format or the reference is mainMsg;
     * otherwise the search runs from msgData.searchFrom.
     */
    public List<IProperty> findProperties(MessageSearchData msgData, XmlAttributeValue context) {
        if (shouldSearchInMainMessagePack(context)) {
            return findPropertiesInMainMsgPack(msgData);
        }
        if (msgData.isMainMsg) {
            return findPropertiesInMainMsgPack(msgData);
        }

        return findProperties(msgData);
    }

    /**
     * Does not read msgData.searchFrom, so it works even when that is null.
     */
    private List<IProperty> findPropertiesInMainMsgPack(MessageSearchData msgData) {
        List<IProperty> properties = new ArrayList<>();
        messagePackWalker.walkBundlesByMainMessagePack(file -> {
            IProperty property = file.findPropertyByKey(msgData.key);
            if (property != null) {
                properties.add(property);
            }
            return true;
        });
        return properties;
    }

    /**
     * Checks only the prefix, and takes the text without braces; isMessageKeyValid does the full,
     * braced match.
     */
    public static boolean isMessageString(String message) {
        return message.startsWith("msg://") || message.startsWith("mainMsg://");
    }

    public MessageSearchData parseDescriptorMessage(String message, XmlFile xmlFile) {
        if (!isMessageString(message)) {
            throw new IllegalArgumentException("Check isMessageString first before calling this");
        }
        // The screen's declared messages pack, if any, becomes the default search root.
        String messagesPack = WindowDescriptorService.getInstance(project).getMessagesPack(xmlFile);

        // When the screen declares no pack, null is passed and parseMessage falls back to the XML
        // file's directory, unless the reference names its own package.
        return parseMessage(message,
                (messagesPack != null) ? LocMessageLoader.getMessagePackDir(project, xmlFile, messagesPack, true) : null,
                xmlFile
        );
    }

    @Nullable
    private PsiPackage getPsiPackage(@Nullable String messagesPack) {
        return messagesPack == null ?
                null : JavaPsiFacade.getInstance(project).findPackage(messagesPack);
    }

    public MessageSearchData parseDescriptorMessage(String message, PsiClass entityClass) {
        if (!isMessageString(message)) {
            throw new IllegalArgumentException("Check isMessageString first before calling this");
        }
        // The entity's own directory is the default root for references without a package part.
        PsiFile containingFile = entityClass.getContainingFile();
        return parseMessage(
                message,
                containingFile.getContainingDirectory(),
                containingFile
        );
    }

    public Boolean isMessageKeyValid(String messageKey) {
        return MESSAGE_PATTERN.matcher(messageKey).matches();
    }

    public MessageSearchData parseMessage(String message, @Nullable PsiDirectory searchFrom, PsiFile file) {
        // Always empty; no packs are excluded from the search.
        Set<Object> excludePacks = Collections.emptySet();
        // Removes every brace in the string, not just the outer pair.
        String msgTemp = message.replaceAll("\\{|}", "");
        int startMessageOffset;
        String key;
        int endMessageoffset = msgTemp.length() - 1;
        boolean isMainMsg = msgTemp.startsWith("mainMsg://");

        startMessageOffset = isMainMsg ? "mainMsg://".length() : "msg://".length();
        msgTemp = msgTemp.substring(startMessageOffset);

        // Splits on the first "/" only; any later slashes stay in the key. An explicit package
        // replaces any searchFrom passed in.
        if (msgTemp.contains("/")) {
            int separatorIndex = msgTemp.indexOf('/');
            String packagePointer = msgTemp.substring(0, separatorIndex);
            searchFrom = LocMessageLoader.getMessagePackDir(project, file, packagePointer, false);
            key = msgTemp.substring(separatorIndex + 1);
            startMessageOffset = startMessageOffset + separatorIndex + 1;
        } else {
            // Without a package part, the caller's directory is used, or else the file's own
            // directory.
            if (searchFrom == null) {
                searchFrom = file.getContainingDirectory();
            }
            key = msgTemp;
        }
        return new MessageSearchData(key, searchFrom, excludePacks, startMessageOffset, endMessageoffset, isMainMsg);
    }

    /**
     * Resolves the pack directory directly, with no reference parsing and no offsets.
     */
    public MessageSearchData createSearchData(String key, String messagePack, PsiFile file) {
        PsiDirectory searchFrom = LocMessageLoader.getMessagePackDir(project, file, messagePack, false);
        return new MessageSearchData(key, searchFrom, Collections.emptySet());
    }

    /**
     * Collects every property from every bundle reached from the directory, duplicates across
     * locales included.
     */
    public List<IProperty> gatherMessages(PsiDirectory psiDirectory) {
        List<IProperty> result = new ArrayList<>();
        messagePackWalker.walkBundles(psiDirectory, file -> {
            for (IProperty property : file.getProperties()) {
                // The "@include" key is a directive, not a message, so it is left out of the
                // results.
                if (!"@include".equals(property.getKey())) {//explicit exclude include section
                    result.add(property);
                }
            }
            return true;
        });
        return result;
    }

    public List<IProperty> getMainMsgPackMessages() {
        List<IProperty> result = new ArrayList<>();
        messagePackWalker.walkBundlesByMainMessagePack(file -> {
            for (IProperty property : file.getProperties()) {
                if (!"@include".equals(property.getKey())) {//explicit exclude include section
                    result.add(property);
                }
            }
            return true;
        });
        return result;
    }

    public List<IProperty> gatherMessages(PsiDirectory psiDirectory, XmlAttributeValue context) {
        // Formatter format attributes take their messages from the main pack, whatever directory
        // is given.
        if (shouldSearchInMainMessagePack(context)) {
            return getMainMsgPackMessages();
        }

        return gatherMessages(psiDirectory);
    }

    /**
     * True only when all of these hold: the value is a message reference, its attribute is named
     * "format", the containing tag is "formatter", and that tag's class attribute names the number
     * or date formatter. Any other case returns false.
     */
    private boolean shouldSearchInMainMessagePack(XmlAttributeValue value) {
        if (isMessageString(value.getValue())) {
            if (value.getParent() instanceof XmlAttribute) {
                if (!((XmlAttribute) value.getParent()).getName().equals("format")) {
                    return false;
                }
                final XmlTag parentTag = XmlHelper.getContainingTag(value);
                if (parentTag != null && parentTag.getName().equals("formatter")) {
                    final XmlAttribute classAttribute = parentTag.getAttribute("class");
                    if (classAttribute == null)
                        return false;

                    final String className = classAttribute.getValue();
                    return className != null
                            && (className.equals("com.telsaria.cuba.gui.components.formatters.NumberFormatter")
                            || className.equals("com.telsaria.cuba.gui.components.formatters.DateFormatter"));
                }
            }
        }
        return false;
    }

    public static void createLocalizeMessage(@NotNull Project project, @NotNull MessageSearchData searchData) {
        // A reference that could not be resolved to a directory or a key is ignored silently.
        if (searchData.searchFrom == null || StringUtils.isEmpty(searchData.key)) {
            return;
        }

        MessageUtils messageUtils = new MessageUtils(project, true);
        // The existence check runs in a read action; if any visited file already has the key,
        // nothing is written.
        if (ReadAction.compute(() -> !messageUtils.findProperties(searchData).isEmpty())) {
            return;
        }

        WriteCommandAction.writeCommandAction(project).run(() -> {
            // Unlike the generator's path, this asks findPropertyFiles with true; every file
            // returned gets the key added.
            List<PropertiesFile> propertyFiles = GenerateMessageFix.findPropertyFiles(searchData.searchFrom, true);
            if (!propertyFiles.isEmpty()) {
                propertyFiles.forEach(
                        propertiesFile ->
                                GenerateMessageFix.addPropertyToFile(project, propertiesFile, searchData.key)
                );
            } else {
                Messages.showInfoMessage(project,
                        "Messages pack doesn't have any messages.properties files", "Create Message");
            }
        });
    }

    /**
     * Does nothing for non-entity or abstract classes. Otherwise it builds the attribute's full
     * key from the entity and adds it only if it is missing.
     */
    public static void createEntityAttrLocalizeMessage(@NotNull String attrName, @NotNull PsiClass entityClass) {
        if (!MetadataUtil.isEntity(entityClass) || entityClass.hasModifierProperty(PsiModifier.ABSTRACT)) {
            return;
        }

        Project project = entityClass.getProject();
        MessageUtils messageUtils = new MessageUtils(project);
        MessageSearchData searchData = messageUtils.parseDescriptorMessage(
                MessageUtilsWrapper.createFullMessageKey(entityClass, attrName),
                entityClass);

        createLocalizeMessage(project, searchData);
    }

    /**
     * Gathers, in one read action, the existing properties for the entity's own key and/or for
     * each of its fields and meta-property getters. It uses a main-pack-only walker.
     */
    public static Collection<IProperty> searchEntityProperties(PsiClass entityClass,
                                                               boolean addEntity, boolean addAttributes) {
        // With assertions disabled, passing false for both flags gives an empty set.
        assert addEntity || addAttributes;

        return ReadAction.compute(() -> {
            // A HashSet, so a property reached through more than one key is kept once.
            Collection<IProperty> properties = new HashSet<>();
            Project project = entityClass.getProject();
            MessageUtils messageUtils = new MessageUtils(project, true);

            String fqn = entityClass.getQualifiedName();

            if (addEntity) {
                MessageSearchData searchData = messageUtils.parseDescriptorMessage(
                        "msg://"
                                + ClassUtil.extractPackageName(fqn) + '/'
                                + entityClass.getName(),
                        entityClass);

                if (searchData.searchFrom != null && StringUtils.isNotBlank(searchData.key)) {
                    properties.addAll(messageUtils.findProperties(searchData));
                }
            }

            if (addAttributes) {
                String msgPrefix = "msg://"
                        + ClassUtil.extractPackageName(fqn)
                        + '/' + entityClass.getName() + '.';

                for (PsiField field : MetadataUtil.getActualFields(entityClass)) {
                    MessageSearchData searchData = messageUtils.parseDescriptorMessage(msgPrefix + field.getName(),
                            entityClass);

                    if (searchData.searchFrom == null || StringUtils.isBlank(searchData.key)) {
                        continue;
                    }

                    properties.addAll(messageUtils.findProperties(searchData));
                }

                for (PsiMethod method : MetadataUtil.getMetaPropertyMethods(entityClass)) {
                    // The getter is turned into a property name, so getFullName gives the key
                    // suffix "fullName".
                    MessageSearchData searchData = messageUtils.parseDescriptorMessage(msgPrefix +
                                    PropertyUtilBase.getPropertyNameByGetter(method),
                            entityClass);

                    if (searchData.searchFrom == null || StringUtils.isBlank(searchData.key)) {
                        continue;
                    }
                    properties.addAll(messageUtils.findProperties(searchData));
                }
            }

            return properties;
        });
    }

    /**
     * Same search as searchEntityProperties, but for an enum: its own key and one key per enum
     * constant.
     */
    public static Collection<IProperty> searchEnumProperties(PsiClass enumClass,
                                                             boolean addEntity, boolean addAttributes) {
        assert addEntity || addAttributes;

        return ReadAction.compute(() -> {
            Collection<IProperty> properties = new HashSet<>();
            Project project = enumClass.getProject();
            MessageUtils messageUtils = new MessageUtils(project, true);

            String fqn = enumClass.getQualifiedName();

            if (addEntity) {
                MessageSearchData searchData = messageUtils.parseDescriptorMessage(
                        "msg://"
                                + ClassUtil.extractPackageName(fqn) + '/'
                                + enumClass.getName(),
                        enumClass);

                if (searchData.searchFrom != null && StringUtils.isNotBlank(searchData.key)) {
                    properties.addAll(messageUtils.findProperties(searchData));
                }
            }

            if (addAttributes) {
                String msgPrefix = "msg://"
                        + ClassUtil.extractPackageName(fqn)
                        + '/' + enumClass.getName() + '.';

                // Keeps only enum constants, so other static fields and instance fields of the
                // enum get no key.
                for (PsiField field : StreamEx.of(enumClass.getFields())
                        .select(PsiEnumConstant.class)
                        .filter(enumConstant -> enumConstant.hasModifierProperty(PsiModifier.STATIC))
                        .toList()) {
                    MessageSearchData searchData = messageUtils.parseDescriptorMessage(msgPrefix + field.getName(),
                            enumClass);

                    if (searchData.searchFrom == null || StringUtils.isBlank(searchData.key)) {
                        continue;
                    }

                    properties.addAll(messageUtils.findProperties(searchData));
                }
            }

            return properties;
        });
    }
}
