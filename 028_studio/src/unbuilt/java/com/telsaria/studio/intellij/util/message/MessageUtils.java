package com.telsaria.studio.intellij.util.message;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageUtils {
    public static final Pattern MESSAGE_PATTERN =
            Pattern.compile("\\{msg://(((\\w+\\.)*\\w+)/)?(([\\w.$\\-\\h_]*)*)}");

    private final Project project;
    private final MessagePackWalker messagePackWalker;
    /**
     * Plugin project settings; only foldLocale is read, by findLocaleProperty.
     */
    private final ProjectState projectConfigState;

    public MessageUtils(Project project) {
        this(project, false);
    }

    public MessageUtils(Project project, boolean walkCurrentModuleOnly) {
        this.project = project;
        this.messagePackWalker = new MessagePackWalker(project, walkCurrentModuleOnly);
        this.projectConfigState = PluginProjectConfig.getInstance(project).getState();
    }

    /**
     * Prefers the property in the file whose locale string equals foldLocale, and the walk stops
     * as soon as that file holds the key. Otherwise the result is the match from the last visited
     * file that had the key, or null. Main-message references walk the main pack instead of
     * starting from searchFrom.
     */
    @Nullable
    public IProperty findLocaleProperty(MessageSearchData searchData) {
        if (searchData.searchFrom == null) {
            return null;
        }
        // A one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        final IProperty[] result = new IProperty[1];
        Processor<PropertiesFile> processor = file -> {
            IProperty prop = file.findPropertyByKey(searchData.key);
            if (prop != null) {
                result[0] = prop;

                String localeDefaultTag = projectConfigState.foldLocale;
                // if default locale is found, no more search is needed
                if (file.getLocale().toString().equals(localeDefaultTag)) {
                    return false;
                }
            }

            return true;
        };

        if (searchData.isMainMsg)
            messagePackWalker.walkBundlesByMainMessagePack(processor);
        else
            messagePackWalker.walkBundles(searchData.searchFrom, processor);

        return result[0];
    }

    /**
     * Collects the key's property from every file walked from searchFrom and never stops early. An
     * unresolved searchFrom gives an empty list.
     */
    public List<IProperty> findProperties(MessageSearchData searchData) {
        final List<IProperty> properties = new ArrayList<>();
        if (searchData.searchFrom == null) {
            return properties;
        }

        messagePackWalker.walkBundles(searchData.searchFrom, (PropertiesFile file) -> {
            IProperty result = file.findPropertyByKey(searchData.key);
            if (result != null) {
                properties.add(result);
            }
            return true;
        });
        return properties;
    }

    public List<IProperty> findProperties(MessageSearchData searchData, XmlAttributeValue xmlAttributeValue) {
        if (shouldSearchInMainMessagePack(xmlAttributeValue) || searchData.isMainMsg) {
            return findPropertiesInMainMsgPack(searchData);
        }
        return findProperties(searchData);
    }

    private List<IProperty> findPropertiesInMainMsgPack(MessageSearchData searchData) {
        final List<IProperty> result = new ArrayList<>();
        messagePackWalker.walkBundlesByMainMessagePack(new Processor<PropertiesFile>() {
            @Override
            public boolean process(PropertiesFile file) {
                IProperty prop = file.findPropertyByKey(searchData.key);
                if (prop != null) {
                    result.add(prop);
                }
                return true;
            }
        });
        return result;
    }

    /**
     * Returns the first of the package's directories, within the requesting file's scope, that
     * holds any bundle. If none holds one, it falls back to the first directory. It returns null
     * for a null package or one with no directories in scope.
     */
    @Nullable
    public PsiDirectory findMessageBundle(@Nullable PsiPackage pp, PsiFile from) {
        if (pp == null) {
            return null;
        }
        PsiDirectory[] directories = pp.getDirectories(chooseScope(from));

        for (PsiDirectory dir : directories) {
            if (!messagePackWalker.findBundles(dir).isEmpty()) {
                return dir;
            }
        }
        return directories.length > 0 ? directories[0] : null;
    }

    /**
     * Uses the containing module plus its dependencies. It falls back to the whole project when
     * the file has no virtual file or belongs to no module.
     */
    private GlobalSearchScope chooseScope(PsiFile from) {
        GlobalSearchScope scope = null;
        ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
        VirtualFile containingFile = from.getVirtualFile();
        if (containingFile != null) {
            Module module = index.getModuleForFile(containingFile);
            if (module != null) {
                scope = module.getModuleWithDependenciesScope();
            }
        }
        if (scope == null) {
            scope = GlobalSearchScope.allScope(project);
        }
        return scope;
    }

    /**
     * Unlike the walker-based methods, this scans searchFrom and then each parent directory up to
     * the root. At each level it adds every properties file that defines the key, so files in
     * searchFrom come before those in its parents.
     */
    public java.util.List<PropertiesFile> findMessages(MessageSearchData searchData) {
        if (searchData.searchFrom == null) {
            return Collections.emptyList();
        }
        List<PropertiesFile> out = new ArrayList<>();
        PsiDirectory dir = searchData.searchFrom;
        while (dir != null) {
            PsiFile[] files = dir.getFiles();
            for (PsiFile file : files) {
                if (file instanceof PropertiesFile) {
                    PropertiesFile pf = (PropertiesFile) file;
                    IProperty property = pf.findPropertyByKey(searchData.key);
                    if (property != null) {
                        out.add(pf);
                    }
                }
            }

            dir = dir.getParentDirectory();
        }
        return out;
    }

    /**
     * Determines whether string is localized message id or not
     * @param s - string to check
     * @return - true if string is localized message link
     */
    public static boolean isMessageString(String s) {
        // Only the prefix is tested. The string must not be null, since startsWith is called on it
        // directly.
        return (s.startsWith("msg://") || s.startsWith("mainMsg://"));
    }

    /**
     * The default package is the messages pack that WindowDescriptorService reports for the
     * descriptor. When none is reported, parseMessage falls back to the descriptor's own directory
     * unless the reference names a package.
     */
    public MessageSearchData parseDescriptorMessage(String message, XmlFile descriptor) {
        if (!isMessageString(message))
            throw new IllegalArgumentException("Check isMessageString first before calling this");

        String packages = WindowDescriptorService.getInstance(project).getMessagesPack(descriptor);
        PsiPackage psiPackage = getPsiPackage(packages);
        return parseMessage(message, psiPackage, descriptor);
    }

    @Nullable
    private PsiPackage getPsiPackage(@Nullable String packages) {
        return packages == null ? null : JavaPsiFacade.getInstance(project).findPackage(packages);
    }

    /**
     * The default package is the one owning the directory of the controller's source file.
     */
    public MessageSearchData parseDescriptorMessage(String message, PsiClass controllerClass) {
        if (!isMessageString(message))
            throw new IllegalArgumentException("Check isMessageString first before calling this");

        PsiFile containingFile = controllerClass.getContainingFile();
        PsiDirectory containingDirectory = containingFile.getContainingDirectory();
        PsiPackage psiPackage = JavaDirectoryService.getInstance().getPackage(containingDirectory);

        return parseMessage(message, psiPackage, containingFile);
    }

    public Boolean isMessageKeyValid(String key) {
        Matcher matcher = MESSAGE_PATTERN.matcher(key);
        return matcher.matches();
    }

    public MessageSearchData parseMessage(String message, @Nullable PsiPackage defaultPackage, PsiFile context) {
        Set<Object> usages = Collections.emptySet();

        // Every brace is removed first, so braced and bare references parse alike and the offsets
        // index the brace-free string.
        message = message.replaceAll("\\{|\\}", "");
        int mag = message.startsWith("mainMsg://") ?
                "mainMsg://".length() : "msg://".length();
        String ref = message.substring(mag);

        PsiDirectory searchFrom = null;
        int startOffset = mag;
        int stopOffset = message.length() - 1;
        // Only the first slash splits off the package; any later slashes stay in the key.
        if (ref.contains("/")) {
            int i = ref.indexOf('/');
            PsiPackage pp = getPsiPackage(ref.substring(0, i));
            // An unknown package name gives a null package and so a null searchFrom, which callers
            // treat as nothing to search.
            searchFrom = findMessageBundle(pp, context);
            ref = ref.substring(i + 1, ref.length());
            startOffset = mag + i + 1;
        } else if (defaultPackage != null) {
            searchFrom = findMessageBundle(defaultPackage, context);
        } else {
            // With no package at all, the context file's own directory is searched, and that
            // directory may be null.
            PsiDirectory containingDirectory = context.getContainingDirectory();
            searchFrom = containingDirectory;
        }

        // usages is always the empty set, and isMainMsg is taken from the prefix.
        MessageSearchData newSearchData = new MessageSearchData(
                ref,
                searchFrom,
                usages,
                startOffset,
                stopOffset,
                message.startsWith("mainMsg://"));
        return newSearchData;
    }

    /**
     * Builds search data from a known key and package name without parsing a reference. A null or
     * unknown package gives a null searchFrom.
     */
    public MessageSearchData createSearchData(String messageKey, String packageName, PsiFile context) {
        PsiPackage psiPackage = getPsiPackage(packageName);
        PsiDirectory searchFrom = findMessageBundle(psiPackage, context);
        return new MessageSearchData(messageKey, searchFrom, Collections.emptySet());
    }

    public List<IProperty> gatherMessages(PsiDirectory startDir) {
        final List<IProperty> properties = new ArrayList<>();
        messagePackWalker.walkBundles(startDir, new Processor<PropertiesFile>() {
            @Override
            public boolean process(PropertiesFile file) {
                for (IProperty property : file.getProperties()) {
                    if (!"@include".equals(property.getKey())) {
                        properties.add(property);
                    }
                }
                return true;
            }
        });
        return properties;
    }

    public List<IProperty> getMainMsgPackMessages() {
        final List<IProperty> properties = new ArrayList<>();
        messagePackWalker.walkBundlesByMainMessagePack(new Processor<PropertiesFile>() {
            @Override
            public boolean process(PropertiesFile file) {
                for (IProperty property : file.getProperties()) {
                    if (!"@include".equals(property.getKey())) {
                        properties.add(property);
                    }
                }
                return true;
            }
        });
        return properties;
    }

    public List<IProperty> gatherMessages(PsiDirectory startDir, XmlAttributeValue xmlAttr) {
        if (shouldSearchInMainMessagePack(xmlAttr)) {
            return getMainMsgPackMessages();
        } else {
            return gatherMessages(startDir);
        }
    }

    /**
     * True only when the value is a message reference and its attribute is named format. Its
     * containing tag must also be named formatter, with a class attribute naming one of the two
     * formatter classes checked below. Every other case returns false.
     */
    private boolean shouldSearchInMainMessagePack(XmlAttributeValue xmlAttr) {
        if (MessageUtils.isMessageString(xmlAttr.getValue())) {
            if (!(xmlAttr.getParent() instanceof XmlAttribute))
                return false;
            if (!((XmlAttribute) xmlAttr.getParent()).getName().equals("format"))
                return false;
            XmlTag tag = XmlHelper.getContainingTag(xmlAttr);
            if (tag != null && tag.getName().equals("formatter")) {
                XmlAttribute classAttribute = tag.getAttribute("class");
                if (classAttribute == null)
                    return false;
                String className = classAttribute.getValue();
                return (className != null && (className.equals("com.telsaria.cuba.gui.components.formatters.NumberFormatter") ||
                        className.equals("com.telsaria.cuba.gui.components.formatters.DateFormatter")));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns without change when searchFrom is unresolved, the key is empty, or a read action
     * finds the key in any walked file. Otherwise a write command adds the key to each properties
     * file GenerateMessageFix finds, with its flag set to true, or shows an information message
     * when there are none.
     */
    public static void createLocalizeMessage(@NotNull Project project, @NotNull MessageSearchData searchData) {
        if (searchData.searchFrom == null || StringUtils.isEmpty(searchData.key))
            return;

        MessageUtils messageUtils = new MessageUtils(project, true);
        List<IProperty> result = ReadAction.compute(() -> {
            return messageUtils.findProperties(searchData);
        });
        if (!result.isEmpty())
            return;

        WriteCommandAction.writeCommandAction(project).run(() -> {
            List<PropertiesFile> foundMessageFiles = GenerateMessageFix.findPropertyFiles(searchData.searchFrom, true);
            if (!foundMessageFiles.isEmpty()) {
                for (PropertiesFile propertiesFile : foundMessageFiles) {
                    GenerateMessageFix.addPropertyToFile(project, propertiesFile, searchData.key);
                }
            } else {
                Messages.showInfoMessage(project,
                        "Messages pack doesn't have any messages.properties files",
                        "Create Message");
            }
        });
    }

    public static Collection<IProperty> searchEntityProperties(PsiClass entityClass, boolean searchEntityMessage, boolean searchAttributesMessage) {
        // At least one flag must be true; this is enforced only when assertions are enabled.
        assert searchEntityMessage || searchAttributesMessage;

        return ReadAction.compute(() -> {
            Set<IProperty> result = new HashSet<>();

            Project project = entityClass.getProject();

            MessageUtils messageUtils = new MessageUtils(project, true);

            String qualifiedName = entityClass.getQualifiedName();

            if (searchEntityMessage) {
                String entityMsgLink = "msg://" + ClassUtil.extractPackageName(qualifiedName) + "/" + entityClass.getName();
                MessageSearchData searchData = messageUtils.parseDescriptorMessage(entityMsgLink, entityClass);
                // Links whose package has no bundle directory, or whose key is blank, are skipped.
                if (searchData.searchFrom != null && StringUtils.isNotBlank(searchData.key)) {
                    result.addAll(messageUtils.findProperties(searchData));
                }
            }

            if (searchAttributesMessage) {
                String attributeMsgLink = "msg://" + ClassUtil.extractPackageName(qualifiedName) + "/" + entityClass.getName() + ".";

                for (PsiField attribute : MetadataUtil.getActualFields(entityClass)) {
                    MessageSearchData searchData = messageUtils.parseDescriptorMessage(attributeMsgLink + attribute.getName(), entityClass);
                    if (searchData.searchFrom != null && StringUtils.isNotBlank(searchData.key)) {
                        result.addAll(messageUtils.findProperties(searchData));
                    }
                }

                for (PsiMethod attribute : MetadataUtil.getMetaPropertyMethods(entityClass)) {
                    MessageSearchData searchData = messageUtils.parseDescriptorMessage(attributeMsgLink + PropertyUtilBase.getPropertyNameByGetter(attribute), entityClass);
                    if (searchData.searchFrom != null && StringUtils.isNotBlank(searchData.key)) {
                        result.addAll(messageUtils.findProperties(searchData));
                    }
                }
            }

            return result;
        });
    }
}
