/*
 * Loads and saves localized messages kept in message packs, which are package directories holding
 * messages.properties and messages_<code>.properties files. Loading walks a pack's bundle files
 * with MessagePackWalker and merges every property into a LocMessage per key, holding one value
 * per locale code ("default" for the unsuffixed file). It follows @include entries recursively and
 * caches the result per directory. Saving runs inside a write command: it opens or creates one
 * file per available locale, then adds, changes or deletes each property. Main-pack lookups read
 * the module's cuba.mainMessagePack property, and the locale list comes from the global
 * cuba.availableLocales property, whose first entry maps to "default".
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.FixHelper;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.PsiDirectoryFactory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Project-level service obtained through getInstance; the constructor sets the project's studio
 * project, properties facade and search helper once, and every method reads them from there.
 */
public class LocMessageLoader {

    /**
     * Used when the global locale property is unset; with the default tag it parses to the single
     * entry "default" -> "English".
     */
    private static final String DEFAULT_AVAILABLE_LOCALES = "English|en";
    public static final String MAIN_MESSAGE_PACK_PROP = "cuba.mainMessagePack";
    /**
     * Property key whose comma-separated value names other packs; loading merges their messages
     * in, and saving may extend it with an includePack argument.
     */
    public static final String MESSAGE_PACK_INCLUDE = "@include";

    private static Logger log = Logger.getInstance(LocMessageLoader.class);

    private Project project;

    protected final StudioProject studioProject;

    private AppPropertiesFacade appPropertiesFacade;

    protected final SearchHelper searchHelper;

    public LocMessageLoader(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
    }

    public static LocMessageLoader getInstance(Project project) {
        return ServiceManager.getService(project, LocMessageLoader.class);
    }

    /**
     * Example: "English|en;Russian|ru" yields {"default"->"English", "ru"->"Russian"} in that
     * order, so callers that iterate the keys meet the default locale first.
     */
    public Map<String, String> getAvailableLocales() {
        String locales = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        if (locales == null) {
            locales = DEFAULT_AVAILABLE_LOCALES;
        }
        return parseAvailableLocales(locales, true);
    }

    public TreeMap<String, LocMessage> loadMessages(@NotNull Module module, @NotNull String messagePack) {
        // Passing true means a pack with no bundle files in any candidate directory gives an empty
        // map, never an arbitrary empty directory.
        PsiDirectory messagePackDir = getMessagePackDir(project, module, messagePack, true);
        if (messagePackDir == null) {
            return new TreeMap<>();
        }

        // A new TreeMap is returned so the caller can add or remove entries without touching the
        // cached map; the LocMessage objects inside are still shared with it.
        return new TreeMap<>(loadMessages(messagePackDir));
    }

    private TreeMap<String, LocMessage> loadMessages(PsiDirectory messagesPackDir) {
        // The map is cached on the directory under a read action. It is recomputed when any bundle
        // file found in the directory changes, or, when none were found, when the directory itself
        // changes.
        return ReadAction.compute(() -> CachedValuesManager.getCachedValue(messagesPackDir, () -> {
            // A fresh processed-pack set per computation, so include cycles are cut within one
            // load only.
            TreeMap<String, LocMessage> map = _loadMessages(messagesPackDir, new LinkedHashSet<>());
            List<PsiFile> deps = new MessagePackWalker(project, true).findBundles(messagesPackDir);
            return deps.isEmpty() ? CachedValueProvider.Result.create(map, messagesPackDir) : CachedValueProvider.Result.create(map, deps);
        }));
    }

    /**
     * Later files overwrite earlier values for the same key and locale; the callback returns true
     * so the walk visits every bundle.
     */
    private TreeMap<String, LocMessage> _loadMessages(@NotNull PsiDirectory messagesPackDir, Set<String> processedPacks) {
        MessagePackWalker comp = new MessagePackWalker(project, true);
        TreeMap<String, LocMessage> messagesMap = new TreeMap<>();
        comp.walkBundles(messagesPackDir, false, propertiesFile -> {
            PropertiesFile file = (PropertiesFile) propertiesFile;
            // An empty or null code marks the unsuffixed file, stored as "default", the same key
            // saveMessages maps back to messages.properties.
            String locale = MessagePackWalker.getLocaleCode(file);
            for (IProperty entity : file.getProperties()) {
                if (entity.getKey() == null) {
                    continue;
                }

                // Map keys hold the unescaped form, so lookups by callers use plain keys.
                String key = CubaMessages.unEscapePropertyKey(entity.getKey());
                // Included entries replace any LocMessage already held for the same key, dropping
                // its earlier locale values; properties read after the include add their values to
                // the included object.
                if (MESSAGE_PACK_INCLUDE.equals(key)) {
                    Map<String, LocMessage> includeMessages = processIncludes(entity.getValue(), file.getName(), processedPacks);
                    messagesMap.putAll(includeMessages);
                    continue;
                }

                // Get-or-create, so values from the pack's different locale files gather on one
                // LocMessage.
                LocMessage lm = messagesMap.get(key);
                if (lm == null) {
                    lm = new LocMessage(key);
                    messagesMap.put(key, lm);
                }

                String messagesValue = entity.getValue();
                if (Strings.isNullOrEmpty(locale)) {
                    lm.getValues().put("default", messagesValue);
                } else {
                    lm.getValues().put(locale, messagesValue);
                }
            }
            return true;
        });

        return messagesMap;
    }

    /**
     * Never returns null: a missing key yields a LocMessage with no values, so callers test
     * getValues().isEmpty().
     */
    public LocMessage loadMessage(@NotNull Module module, @NotNull String packName, @NotNull String key) {
        Map<String, LocMessage> messagesMap = loadMessages(module, packName);

        LocMessage locMessage = messagesMap.get(key);
        if (locMessage == null) {
            locMessage = new LocMessage(key);
        }

        return locMessage;
    }

    /**
     * Modules are tried in getModules order and the first whose pack directory holds the key wins;
     * the dotted name becomes a path, e.g. "com.a.web" -> "com/a/web".
     */
    public LocMessage loadMessage(BaseProject baseProject, String packName, String key) {
        for (BaseModule module : baseProject.getModules()) {
            String packageFQN = packName.replace('.', '/');
            PsiDirectory packDir = searchHelper.findDirectory(packageFQN, module.getSearchScope());
            if (packDir == null)
                continue;

            TreeMap<String, LocMessage> messages = loadMessages(packDir);
            LocMessage locMessage = messages.get(key);
            if (locMessage != null)
                return locMessage;
        }
        return new LocMessage(key);
    }

    /**
     * Messages from all modules are merged; a later module replaces the whole LocMessage of an
     * earlier one with the same key.
     */
    public TreeMap<String, LocMessage> loadMessages(BaseProject project, String packName) {
        TreeMap<String, LocMessage> map = new TreeMap<>();
        for (BaseModule module : project.getModules()) {
            String packageFQN = packName.replace('.', '/');
            PsiDirectory messagesPackDir = searchHelper.findDirectory(packageFQN, module.getSearchScope());
            if (messagesPackDir == null)
                continue;

            map.putAll(loadMessages(messagesPackDir));
        }
        return map;

    }

    public void saveMessages(@NotNull PsiDirectory messagePackDir, String includePack, Collection<? extends LocMessage> messages, boolean removeEmptyFiles) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Save messages")
                .run(() -> {
                    // Committing first makes the PSI match pending editor changes before files are
                    // read or edited.
                    PsiDocumentManager.getInstance(project).commitAllDocuments();

                    Map<String, PropertiesFile> propertiesFiles = new HashMap<>();

                    // One file per available locale, created when missing, so a save can create
                    // empty locale files; e.g. "ru" -> messages_ru.properties, "default" ->
                    // messages.properties.
                    for (String localeCode : getAvailableLocales().keySet()) {
                        String filename = (localeCode.equals("default")) ? "messages.properties" : "messages_" + localeCode + ".properties";
                        if (!propertiesFiles.containsKey(filename)) {
                            PsiFile messagesPsiFile = messagePackDir.findFile(filename);
                            if (messagesPsiFile == null) {
                                messagesPsiFile = messagePackDir.createFile(filename);
                            }
                            PropertiesFile propertiesFile = (PropertiesFile) messagesPsiFile;
                            // Runs for every file opened here, including ones that already
                            // existed.
                            addIncludePack(propertiesFile, includePack);
                            propertiesFiles.put(filename, propertiesFile);
                        }
                    }

                    for (LocMessage locMessage : messages) {
                        String key = locMessage.getKey();
                        // A template message with a non-empty expression key is saved under that
                        // key, not under its plain key. The property lookup below uses the same
                        // key.
                        if (locMessage instanceof TemplateLocMessage && StringUtil.isNotEmpty(((TemplateLocMessage) locMessage).getExpressionKey())) {
                            key = ((TemplateLocMessage) locMessage).getExpressionKey();
                        }

                        // Locales whose file was not opened above are only logged and skipped.
                        for (Map.Entry<String, String> localeEntry : locMessage.getValues().entrySet()) {
                            String filename = (localeEntry.getKey().equals("default")) ? "messages.properties" : "messages_" + localeEntry.getKey() + ".properties";
                            if (propertiesFiles.containsKey(filename)) {
                                PropertiesFile propertiesFile = propertiesFiles.get(filename);

                                // A null value deletes the key from that locale's file;
                                // removeMessage relies on this.
                                if (localeEntry.getValue() == null) {
                                    IProperty property = propertiesFile.findPropertyByKey(key);
                                    if (property != null) {
                                        property.getPsiElement().delete();
                                    }
                                } else {
                                    // A property is added or overwritten only when the new value
                                    // differs from the ancestor value, or when there is no
                                    // ancestor value.
                                    String ancestorValue = locMessage.getAncestorValues().get(localeEntry.getKey());
                                    IProperty property = propertiesFile.findPropertyByKey(key);
                                    if (property == null) {
                                        if (!Objects.equals(ancestorValue, localeEntry.getValue())) {
                                            // Placement next to related keys is left to
                                            // addPropertyToFile.
                                            addPropertyToFile(propertiesFile, key, localeEntry.getValue());
                                        }
                                    } else if (!Objects.equals(property.getValue(), localeEntry.getValue())) {
                                        // Localized property has been set before and value has been changed
                                        // let's compare with ancestor value
                                        if (ancestorValue == null || !Objects.equals(ancestorValue, localeEntry.getValue())) {
                                            property.setValue(localeEntry.getValue());
                                        }
                                    }
                                }
                            } else {
                                log.debug("Try to save loc message with unknown locale ", localeEntry.getKey());
                            }
                        }
                    }

                    // When false, files stay even if empty after the save.
                    if (!removeEmptyFiles) {
                        return;
                    }

                    // files are removed only if none of them has any properties
                    boolean allPropertiesEmpty = true;
                    // An @include written by addIncludePack counts as a property, so a pack saved
                    // with an include pack is not removed here.
                    for (PropertiesFile propertiesFile : propertiesFiles.values()) {
                        if (!propertiesFile.getProperties().isEmpty()) {
                            allPropertiesEmpty = false;
                            break;
                        }
                    }

                    if (allPropertiesEmpty) {
                        for (PropertiesFile propertiesFile : propertiesFiles.values()) {
                            // PropertiesFile is an interface; the check guards the cast needed to
                            // call delete.
                            if (propertiesFile instanceof PsiFile) {
                                ((PsiFile) propertiesFile).delete();
                            }
                        }
                    }
                });
    }

    public void saveMessages(Module module, String messagePack, Collection<LocMessage> messages) {
        saveMessages(module, messagePack, messages, true);
    }

    public void saveMessages(Module module, String messagePack, Collection<LocMessage> messages, boolean removeEmptyFiles) {
        // Passing false lets the lookup fall back to a package directory with no bundle files;
        // null comes back only when the package is unknown or has no directory in scope.
        PsiDirectory messagePackDir = getMessagePackDir(project, module, messagePack, false);
        if (messagePackDir == null) {
            Application application = ApplicationManager.getApplication();
            // Creating the directory needs a write action, and starting one off the event thread
            // while holding read access would deadlock, so this throws first.
            if (!application.isDispatchThread() && application.isReadAccessAllowed()) {
                throw new IllegalStateException("Unable to create messages.properties file. " +
                        "Must not start write action from within read action in the other thread - " +
                        "deadlock is coming.");
            }

            // If every value is null, as in removeMessage, there is nothing to write, so no
            // directory is created for a pack that does not exist.
            boolean isAnyValue = messages.stream()
                    .flatMap(message -> message.getValues().values().stream())
                    .anyMatch(Objects::nonNull);
            if (!isAnyValue) {
                return;
            }

            messagePackDir = createMessagePackDir(project, module, messagePack);
        }

        // A null include pack leaves @include untouched.
        saveMessages(messagePackDir, null, messages, removeEmptyFiles);
    }

    private void addIncludePack(PropertiesFile propertiesFile, String pack) {
        if (StringUtils.isNotBlank(pack)) {
            IProperty includeProperty = propertiesFile.findPropertyByKey(MESSAGE_PACK_INCLUDE);
            if (includeProperty == null) {
                propertiesFile.addPropertyAfter(MESSAGE_PACK_INCLUDE, pack, null);
            } else if (includeProperty.getValue() != null && Arrays.stream(StringUtils.split(includeProperty.getValue(), ","))
                    .map(String::trim).noneMatch(pack::equals)) {
                includeProperty.setValue(includeProperty.getValue() + ", " + pack);
            }
        }
    }

    public void saveMessage(Module module, String messagePack, LocMessage locMessage) {
        List<LocMessage> messages = Collections.singletonList(locMessage);
        saveMessages(module, messagePack, messages);
    }

    /**
     * Every available locale is set to null, which saveMessages turns into deletions; files left
     * with no properties are then removed.
     */
    public void removeMessage(Module module, @NotNull String messagePack, String key) {
        Map<String, String> availableLocales = getAvailableLocales();
        LocMessage locMessage = new LocMessage(key);

        for (String localeCode : availableLocales.keySet()) {
            locMessage.getValues().put(localeCode, null);
        }

        saveMessages(module, messagePack, Collections.singletonList(locMessage));
    }

    /**
     * Returns null when the file belongs to no module.
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull String messagePack, boolean onlyWithMessagesProps) {
        Module module = ModuleUtil.findModuleForFile(psiFile);
        if (module == null) {
            return null;
        }

        return getMessagePackDir(project, module, messagePack, onlyWithMessagesProps);
    }

    /**
     * Returns null when no package with this name exists in the project.
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull Module module,
                                                 @NotNull String messagePack, boolean onlyWithMessagesProps) {
        PsiPackage pp = JavaPsiFacade.getInstance(project).findPackage(messagePack);
        if (pp == null) {
            return null;
        }

        return getMessagePackDir(project, module, pp, onlyWithMessagesProps);
    }

    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull Module module,
                                                 @NotNull PsiPackage psiPackage, boolean onlyWithMessagesProps) {
        PsiDirectory messagePackDir = null;
        // Candidates are limited to the module with its dependencies and libraries, excluding test
        // scope.
        GlobalSearchScope moduleWithDependenciesScope = module.getModuleWithDependenciesAndLibrariesScope(false);
        // Directories are ordered by MODULES_BY_DEPENDENCY_COMPARATOR applied to each directory's
        // module, which decides the winner when several modules contain the package.
        List<PsiDirectory> directories = StreamEx.of(psiPackage.getDirectories(moduleWithDependenciesScope))
                .sorted(Comparator.comparing(ModuleUtilCore::findModuleForPsiElement, CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR))
                .toList();
        boolean fallback = true;

        MessagePackWalker messagePackWalker = new MessagePackWalker(project, true);
        // The first directory in that order holding any bundle file is chosen.
        for (PsiDirectory pd : directories) {
            List<PsiFile> bundles = messagePackWalker.findBundles(pd);
            if (!bundles.isEmpty()) {
                messagePackDir = pd;
                fallback = false;
                break;
            }
        }

        // With no bundles anywhere and a caller that allows it, the first sorted directory is
        // returned so saving can create files there.
        if (fallback && !onlyWithMessagesProps && directories.size() > 0) {
            messagePackDir = directories.get(0);
        }

        return messagePackDir;
    }

    /**
     * Finds or creates the directory chain of a message pack under the first source root of the module
     *
     * @param project     current project
     * @param module      module where the message pack is created
     * @param messagePack message pack identifier
     * @return message pack directory
     */
    public static PsiDirectory createMessagePackDir(Project project, Module module, String messagePack) {
        // The module is replaced by the main module of its CubaModule when one exists.
        CubaModule cubaModule = CubaModule.fromModule(module);
        Module moduleMain = CubaModuleManager.getInstance(project).getModuleMain(cubaModule);
        if (moduleMain != null) {
            module = moduleMain;
        }

        // Test source roots are excluded.
        VirtualFile[] models = ModuleRootManager.getInstance(module).getSourceRoots(false);
        // A module without source roots cannot hold the pack.
        if (models.length == 0) {
            throw new RuntimeException("Unable to create messagePack for provided module");
        }

        return WriteCommandAction.writeCommandAction(project)
                .withName("Create message pack directory: " + messagePack)
                .compute(() -> {
                    // Only the first source root is used.
                    PsiDirectory messagesPack = PsiDirectoryFactory.getInstance(project).createDirectory(models[0]);
                    // A blank pack name returns the first source root itself. Otherwise each
                    // dotted segment is found or created in turn, so "com.a.b" gives com/a/b.
                    for (String directory : (StringUtils.isBlank(messagePack) ? ArrayUtils.EMPTY_STRING_ARRAY : messagePack.split("\\."))) {
                        PsiDirectory inner = messagesPack.findSubdirectory(directory);
                        if (inner == null) {
                            inner = messagesPack.createSubdirectory(directory);
                        }
                        messagesPack = inner;
                    }

                    return messagesPack;
                });
    }

    /**
     * Entries are split on ';' and each must be "Name|code"; others are logged and skipped. Keys
     * are codes and values names; with addDefaultTag, index 0 is stored as "default" whatever its
     * code, so a malformed first entry leaves no default. A blank input gives an immutable empty
     * map.
     */
    public static Map<String, String> parseAvailableLocales(@Nullable String locales, boolean addDefaultTag) {
        if (StringUtils.isBlank(locales)) {
            return Collections.emptyMap();
        }

        Map<String, String> myAvailableLocales = new LinkedHashMap<>();
        String[] localeEntries = locales.split(";");
        for (int i = 0; i < localeEntries.length; i++) {
            String localeDef = localeEntries[i];
            String[] localeProps = localeDef.split("\\|");
            if (localeProps.length == 2) {
                // Example without the tag: "English|en;Deutsch|de" gives {"en"->"English",
                // "de"->"Deutsch"}.
                String localeKey = (i == 0 && addDefaultTag) ? "default" : localeProps[1];
                myAvailableLocales.put(localeKey, localeProps[0]);
            } else {
                log.warn(String.format("Locale %s has invalid format", localeDef));
            }
        }
        return myAvailableLocales;
    }

    /**
     * Null only when the module is null or has no main pack with bundle files; otherwise a
     * LocMessage, possibly without values.
     */
    @Nullable
    @Contract("null, _ -> null")
    public LocMessage loadMainMessage(@Nullable Module module, @NotNull String key) {
        String mainMessagePack = getMainMessagePack(module);
        if (mainMessagePack == null) {
            return null;
        }

        LocMessage locMessage = loadMessage(module, mainMessagePack, key);

        return locMessage;
    }

    /**
     * Base projects are searched only when the module's own result is missing or has no values.
     */
    @Nullable
    public LocMessage loadMainMessage(@Nullable Module module, @NotNull String key, boolean checkMainMessagePack) {
        LocMessage message = loadMainMessage(module, key);
        if (message != null && !message.getValues().isEmpty())
            return message;

        return checkMainMessagePack ? loadBaseMainMessage(module, key) : null;
    }

    /**
     * Base projects form the outer loop and packs the inner one; the first LocMessage with values
     * wins, else null.
     */
    @Nullable
    public LocMessage loadBaseMainMessage(@Nullable Module module, @NotNull String key) {
        for (BaseProject baseProject : StudioProject.getInstance(project).allBaseProjects()) {
            for (String messagePack : getAllMainMessagePacks(module)) {
                LocMessage locMessage = loadMessage(baseProject, messagePack, key);
                if (!locMessage.getValues().isEmpty())
                    return locMessage;
            }
        }
        return null;
    }

    /**
     * Base project messages go in first and the module's own main pack last, so its entries
     * replace base entries with the same key.
     */
    public TreeMap<String, LocMessage> loadMainMessages(@Nullable Module module, boolean loadFromBaseProjects) {

        TreeMap<String, LocMessage> map = new TreeMap<>();
        if (loadFromBaseProjects) {
            for (BaseProject baseProject : studioProject.allBaseProjects()) {
                for (String messagePack : getAllMainMessagePacks(module)) {
                    map.putAll(loadMessages(baseProject, messagePack));
                }
            }
        }
        String mainMessagePack = getMainMessagePack(module);

        if (mainMessagePack != null) {
            map.putAll(loadMessages(module, mainMessagePack));
        }
        return map;
    }

    @Nullable
    @Contract("null -> null")
    public String getMainMessagePack(@Nullable Module module) {
        return getMainMessagePack(module, false);
    }

    /**
     * Returns null for a null module, or when no listed pack has bundle files and create is false.
     */
    @Nullable
    @Contract("null, _ -> null")
    public String getMainMessagePack(@Nullable Module module, boolean create) {
        if (module == null) {
            return null;
        }
        return ReadAction.compute(() -> {
            String mainPackNamesValue = appPropertiesFacade.getProperty(module, MAIN_MESSAGE_PACK_PROP, false);
            if (mainPackNamesValue == null) {
                return null;
            }
            // The property holds space-separated pack names, searched from last to first: for
            // "com.base.web com.app.web", com.app.web is checked first.
            String[] mainPackNames = NamingUtil.SPACE_PATTERN.split(mainPackNamesValue);
            for (int i = mainPackNames.length - 1; i >= 0; i--) {
                PsiDirectory messageDir = getMessagePackDir(project, module, mainPackNames[i], true);
                if (messageDir != null) {
                    return mainPackNames[i];
                }
            }

            // Builds "<rootPackage>.<moduleName>", appends it to the property when not yet listed,
            // and returns it even though no directory exists yet.
            if (create) {
                String projectRootPackage = studioProject.getRootPackage();
                String packName = projectRootPackage + "." + module.getName();
                if (!Arrays.asList(mainPackNames).contains(packName)) {
                    appPropertiesFacade.setPropertyForce(module, MAIN_MESSAGE_PACK_PROP, mainPackNamesValue + " " + packName);
                }
                return packName;
            }

            return null;
        });
    }

    public List<String> getAllMainMessagePacks(Module module) {
        // Copied into a new list the caller may modify.
        return new ArrayList<>(appPropertiesFacade.getProperties(module, MAIN_MESSAGE_PACK_PROP));
    }

    private TreeMap<String, LocMessage> processIncludes(String includeProp, String filename, Set<String> processedPacks) {
        TreeMap<String, LocMessage> messages = new TreeMap<>();

        if (StringUtils.isBlank(includeProp)) {
            return messages;
        }

        String[] packs = StringUtils.split(includeProp, ",");
        // Reversed so the first-listed pack is merged last and wins: for "a.pack, b.pack", b.pack
        // loads first and a.pack replaces its keys.
        ArrayUtils.reverse(packs);

        for (String pack : packs) {
            pack = StringUtils.trimToEmpty(pack);
            if (StringUtils.isBlank(pack) || processedPacks.contains(pack)) {
                continue;
            }
            String packageFQN = pack.replace('.', '/');
            // Locates the pack through the file of the same name, e.g. messages_ru.properties, but
            // then loads the whole directory, every locale file included.
            PropertiesFileImpl propertiesFile = searchHelper.findFile(packageFQN + "/" + filename, PropertiesFileImpl.class, true);
            if (propertiesFile != null) {
                PsiDirectory messagesPackDir = propertiesFile.getContainingDirectory();
                if (messagesPackDir != null) {
                    // Marked before the recursive load, so a cycle ends; a pack already loaded
                    // through another locale file of this load is skipped. A pack whose file is
                    // not found stays unmarked and can be tried again.
                    processedPacks.add(pack);
                    messages.putAll(_loadMessages(messagesPackDir, processedPacks));
                }
            }

        }

        return messages;
    }

    /**
     * Example: "button.save" has prefix "button" and goes after the last property whose key starts
     * with it; a key without a dot, or with no matching property, goes to the end.
     */
    private void addPropertyToFile(PropertiesFile propertiesFile, String key, String value) {
        if (propertiesFile.findPropertyByKey(key) != null) {
            // property already added, nothing do
            return;
        }

        int lastCharIndex = key.lastIndexOf('.');
        String keyStart = null;
        if (lastCharIndex >= 0) {
            keyStart = key.substring(0, lastCharIndex);
        }

        IProperty lastProperty = null;
        IProperty newProperty = FixHelper.createProperty(project, key, value);

        if (keyStart != null) {
            for (IProperty property : propertiesFile.getProperties()) {
                String propertyKey = property.getKey();
                if (propertyKey != null && propertyKey.startsWith(keyStart)) {
                    lastProperty = property;
                }
            }

            if (lastProperty != null) {
                propertiesFile.addPropertyAfter(newProperty, lastProperty);
            } else {
                addPropertyToEnd(propertiesFile, newProperty);
            }
        } else {
            addPropertyToEnd(propertiesFile, newProperty);
        }
    }

    private static void addPropertyToEnd(PropertiesFile propertiesFile, IProperty property) {
        // Anchors after the current last property, passing null when the file has none.
        propertiesFile.addPropertyAfter(property, Iterables.getLast(propertiesFile.getProperties(), null));
    }

}
