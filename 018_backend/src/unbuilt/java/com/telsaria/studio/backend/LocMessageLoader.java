/*
 * Loads and saves localized messages kept as messages*.properties files in a message pack
 * directory, whose dotted pack name is mapped to a folder path. Loading walks the pack's bundles
 * with MessagePackWalker and builds a sorted map from key to LocMessage with one value per locale.
 * Values from other packs' files are also kept as ancestor values, and the result is cached per
 * directory until a bundle file changes. Saving opens or creates one file per configured locale,
 * adds the ancestor pack to @include, and then writes changed values and deletes null ones, all in
 * one write command action. Main message packs are read from the cuba.mainMessagePack property of
 * a module.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.telsaria.studio.backend.dbfirst.ClassName;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.FixHelper;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.message.MessagePackWalker;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.file.PsiDirectoryFactory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocMessageLoader {
    /**
     * Uses the "Name|code" format read by parseAvailableLocales; because the first entry becomes
     * "default", this fallback yields the single map {default=English}.
     */
    private static final String DEFAULT_AVAILABLE_LOCALES = "English|en";
    private static final String IS_MODIFIED_KEY = "isModified";

    private static final String PROPERTIES_PATH_KEY = "propertiesPath";
    public static final String MAIN_MESSAGE_PACK_PROP = "cuba.mainMessagePack";

    public static final String MESSAGE_PACK_INCLUDE = "@include";

    private static Logger log = LoggerFactory.getLogger(LocMessageLoader.class);

    /**
     * Group 2 holds the locale code, e.g. "en" for messages_en.properties or "en_US" for
     * messages_en_US.properties, and is null for plain messages.properties; find() is used, so the
     * pattern may also match inside a longer file name.
     */
    public static final Pattern pattern = Pattern.compile("messages(_([a-z]{2}(_[a-zA-Z]{2})?))?\\.properties");

    private Project project;

    protected final StudioProject studioProject;

    private AppPropertiesFacade appPropertiesFacade;

    protected final SearchHelper searchHelper;

    public LocMessageLoader(
            Project project, StudioProject studioProject,
            AppPropertiesFacade appPropertiesFacade, SearchHelper searchHelper) {
        this.project = project;
        this.studioProject = studioProject;
        this.appPropertiesFacade = appPropertiesFacade;
        this.searchHelper = searchHelper;
    }

    public static LocMessageLoader getInstance(Project project) {
       return ServiceManager.getService(project, LocMessageLoader.class);
    }

    /**
     * Reads the global cuba.availableLocales property, e.g. "English|en;French|fr" gives the
     * ordered map {default=English, fr=French}; the keys are the locale names used in LocMessage
     * values and in message file names.
     */
    public Map<String, String> getAvailableLocales() {
        String locales = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        if (locales == null) {
            locales = DEFAULT_AVAILABLE_LOCALES;
        }
        return parseAvailableLocales(locales, true);
    }

    /**
     * Loads all locMessages for current screen.
     *
     * @param screen source screen
     * @return TreeMap of pairs 'Key'-'LocMessage' under messagePack where screen belongs
     */
    public TreeMap<String, LocMessage> loadMessages(Screen screen) {
        return loadMessages(screen.getModule(), screen.getMessagesPack(),
                screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack());
    }

    /**
     * Loads all locMessages for given module and messagePack
     *
     * @param module source module
     * @return TreeMap of pairs 'Key'-'LocMessage'
     */
    public TreeMap<String, LocMessage> loadMessages(Module module, String messagePack) {
        // The pack is looked up only inside the module's own scope; a missing directory gives an
        // empty map rather than null, so callers can use get() directly.
        PsiDirectory messagePackDir = getMessagePackDir(project, module, messagePack);
        if (messagePackDir == null) {
            return new TreeMap<>();
        }
        return loadMessages(messagePackDir);
    }

    private TreeMap<String, LocMessage> loadMessages(BaseModule module, String messagePack) {
        PsiDirectory messagePackDir = getMessagePackDir(project, module.getSearchScope(), messagePack);
        if (messagePackDir == null) {
            return new TreeMap<>();
        }
        return loadMessages(messagePackDir);
    }

    /**
     * The map is cached on the directory through CachedValuesManager inside a read action, so
     * later calls return the same TreeMap and LocMessage objects; callers that change a returned
     * message also change the cached copy.
     */
    private TreeMap<String, LocMessage> loadMessages(PsiDirectory directory) {
        return ReadAction.compute(()->
                CachedValuesManager.getCachedValue(directory, () -> {
                    // A fresh visited set is created for each uncached load, so the @include cycle
                    // guard in processIncludes applies to one load only.
                    TreeMap<String, LocMessage> messages = _loadMessages(directory, new LinkedHashSet<>());
                    MessagePackWalker walker = new MessagePackWalker(project, true);
                    List<PropertiesFile> files = walker.findBundles(directory);
                    // The cache depends on the bundle files the walker finds, so editing any of
                    // them drops the cached map; with no bundles it depends on the directory
                    // itself.
                    if (!files.isEmpty()) {
                        return CachedValueProvider.Result.create(messages, files);
                    } else {
                        return CachedValueProvider.Result.create(messages, directory);
                    }
                })
        );
    }

    private TreeMap<String, LocMessage> _loadMessages(@NotNull PsiDirectory messagesPackDir, Set<String> loadedDirs) {
        MessagePackWalker walker = new MessagePackWalker(project, true);

        TreeMap<String, LocMessage> result = new TreeMap<>();

        walker.walkBundles(messagesPackDir, (bundle) -> {
            PropertiesFile file = (PropertiesFile) bundle;
            String fileName = file.getName();
            Matcher m = pattern.matcher(fileName);
            // Bundle files whose names do not match the messages*.properties pattern are skipped,
            // and the callback returns true on every path.
            if (!m.find()) {
                return true;
            }

            String locale = m.group(2);
            // The walker passes the files of included packs and parent folders after the pack's
            // own file of the same locale: their values only fill the locales the pack does not
            // give, as inherited ones.
            boolean included = !messagesPackDir.equals(file.getContainingFile().getContainingDirectory());
            // The plain messages.properties is stored under "default", which is the same key that
            // getAvailableLocales gives the first locale and that saveMessages maps back to this
            // file name.
            String valueLocale = Strings.isNullOrEmpty(locale) ? "default" : locale;

            List<IProperty> properties = file.getProperties();
            for (IProperty property : properties) {
                String propertyKey = property.getKey();
                // The @include line names other packs and is never stored as a message key.
                if (MESSAGE_PACK_INCLUDE.equals(propertyKey)) {
                    processIncludes(property.getValue(), file.getName(), loadedDirs);
                    continue;
                }

                // A key gets its LocMessage on first sight in any file, so keys only present in
                // inherited files still appear in the result.
                LocMessage locMessage = result.get(propertyKey);
                if (locMessage == null) {
                    locMessage = new LocMessage(propertyKey);
                    result.put(propertyKey, locMessage);
                }
                // A file from another directory never overwrites a locale value already present;
                // for example, own messages_fr title=A and included title=B leave fr=A with no
                // ancestor value.
                if (included && locMessage.getValues().containsKey(valueLocale)) {
                    continue;
                }

                String propertyValue = property.getValue();
                locMessage.getValues().put(valueLocale, propertyValue);
                // An inherited value is stored both as the value and as an ancestor value;
                // saveMessages compares against the ancestor value to avoid copying it into the
                // pack's own file.
                if (included) {
                    locMessage.getAncestorValues().put(valueLocale, propertyValue);
                }
            }

            return true;
        });

        return result;
    }

    /**
     * Loads and return all locMessages for current screen.
     *
     * @param module     Which module
     * @param messagePack MessagesPack of screen
     * @return set of pairs 'Key'-'LocMessage' under messagePack where screen belongs
     */
    private TreeMap<String, LocMessage> loadMessages(Module module, String messagePack, String ancestorMessagePack) {
        // Delegates to the two-argument overload; the ancestor pack argument takes no part in the
        // lookup.
        return loadMessages(module, messagePack);
    }

    /**
     * Returns the available locale keys that have a non-null value in at least one message; a null
     * or empty map gives all available locales instead.
     */
    private Set<String> getFoundLocales(TreeMap<String, LocMessage> locMessagesMap) {
        Set<String> result = new HashSet<>();

        Set<String> locales = getAvailableLocales().keySet();
        if (locMessagesMap == null || locMessagesMap.isEmpty())
            return locales;

        for (String key : locales) {
            for (LocMessage locMessage : locMessagesMap.values()) {
                if (locMessage.getValues().get(key) != null) {
                    result.add(key);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Loads single message for provided screen options
     */
    public LocMessage loadMessage(Module module, String messagePack, String ancestorMessagePack, String key) {
        // A missing key yields a new empty LocMessage, so this method never returns null.
        LocMessage locMessage = loadMessages(module, messagePack, ancestorMessagePack).get(key);
        if (locMessage != null) {
            return locMessage;
        }
        return new LocMessage(key);
    }

    /**
     * Loads single message for provided screen options
     */
    public LocMessage loadMessage(Module module, String messagePack, String key) {
        return loadMessage(module, messagePack, null, key);
    }

    /**
     * Modules are tried in list order, and the first module whose pack directory contains the key
     * wins; a key found nowhere gives a new empty LocMessage.
     */
    public LocMessage loadMessage(BaseProject baseProject, String messagePack, String key) {
        List<BaseModule> modules = baseProject.getModules();

        for (BaseModule module : modules) {
            PsiDirectory messagePackDir = searchHelper.findDirectory(
                    messagePack.replace(".", "/"), module.getSearchScope());
            if (messagePackDir != null) {

                TreeMap<String, LocMessage> locMessages = loadMessages(messagePackDir);
                LocMessage locMessage;

                if ((locMessage = locMessages.get(key)) != null) {
                    return locMessage;
                }
            }
        }

        return new LocMessage(key);
    }

    public void saveMessage(Screen screen, LocMessage locMessage) {
        //reset messagePack if it is inherited
        if (screen.getAncestorScreen() != null && screen.getReference() != null) {
            if (StringUtils.isBlank(screen.getMessagesPack()) ||
                    screen.getMessagesPack().equals(screen.getAncestorScreen().getMessagesPack())) {
                // The screen item's pack is set to the package of the screen's reference class,
                // inside a write action, before the message is saved.
                WriteAction.run(() -> {
                    ScreenItem screenItem = screen.getScreenItem();
                    if (screenItem != null) {
                        screenItem.getMessagePack().setValue(
                                // screen.getReference.getPackage
                                ClassName.fromFile(screen.getReference()).getPackage()
                        );
                    }
                });
            }
        }

        Module module = screen.getModule();
        // For a screen outside the GUI module, the message is redirected to the main GUI module
        // only when that module has the same pack with a messages.properties file in it.
        if (module != null && CubaModule.fromModule(module) != CubaModule.GUI) {
            // use GUI module if there is a messages pack in it
            if (studioProject.isGui()) {
                CubaModuleManager moduleManager = CubaModuleManager.getInstance(project);
                Module guiModule = moduleManager.getModuleMain(CubaModule.GUI);
                if (guiModule != null) {
                    PsiDirectory messagePackDir = getMessagePackDir(project, guiModule, screen.getMessagesPack());
                    if (messagePackDir != null && messagePackDir.findFile("messages.properties") != null) {
                        module = guiModule;
                    }
                }
            }
        }

        // The ancestor screen's pack is passed on so that saving can add it to the @include line
        // of each locale file.
        saveMessage(module, screen.getMessagesPack(),
                screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(),
                locMessage);
    }

    /**
     * Saves locMessages to corresponding properties files for current screen.
     *
     * @param locMessage locale message which will be added to file.
     */
    private void saveMessage(Module module, String messagePack, String ancestorMessagePack, LocMessage locMessage) {
        saveMessages(module, messagePack, ancestorMessagePack, Arrays.asList(locMessage));
    }

    /**
     * Saves locMessages to corresponding properties files for current screen.
     *
     * @param locMessages locale message which will be added to file.
     */
    public void saveMessages(Module module, String messagePack, Collection<LocMessage> locMessages) {
        saveMessages(module, messagePack, null, locMessages);
    }

    public void saveMessages(@NotNull PsiDirectory messagePackDir, String ancestorMessagePack, Collection<? extends LocMessage> locMessages) {
        // Everything runs as one write command action; the first loop makes sure a file exists for
        // every available locale before any value is written.
        WriteCommandAction.writeCommandAction(project).run(() -> {

            Map<String, PropertiesFile> files = new HashMap<>();
            for (Map.Entry<String, String> entry : getAvailableLocales().entrySet()) {
                String fileName;

                String locale = entry.getKey();
                // "default" maps to messages.properties and any other locale to
                // messages_<locale>.properties, e.g. "fr" gives messages_fr.properties.
                if (locale.equals("default")) {
                    fileName = "messages.properties";
                } else {
                    fileName = "messages_" + locale + ".properties";
                }

                // Two locale entries that map to the same file name share one file and add the
                // include pack only once.
                if (!files.containsKey(fileName)) {
                    PsiFile file = messagePackDir.findFile(fileName);
                    if (file == null) {
                        file = messagePackDir.createFile(fileName);
                    }
                    PropertiesFile pFile = (PropertiesFile) file;
                    // Each locale file, whether found or just created, gets the ancestor pack in
                    // its @include line when one is given.
                    addIncludePack(pFile, ancestorMessagePack);
                    files.put(fileName, pFile);
                }
            }

            for (LocMessage locMessage : locMessages) {
                for (Map.Entry<String, String> entry : locMessage.getValues().entrySet()) {
                    String fileName;

                    String locale = entry.getKey();
                    if (locale.equals("default")) {
                        fileName = "messages.properties";
                    } else {
                        fileName = "messages_" + locale + ".properties";
                    }

                    // A locale in the message that is not among the available locales has no file;
                    // its value is only logged at debug level and is not written.
                    if (files.containsKey(fileName)) {
                        PropertiesFile file = files.get(fileName);

                        String key = locMessage.getKey();

                        // A null value means removal, which removeMessage and removeMessages rely
                        // on; a missing property is left as is.
                        if (entry.getValue() == null) {
                            IProperty property = file.findPropertyByKey(key);
                            if (property != null) {
                                property.getPsiElement().delete();
                            }
                        } else {
                            String ancestorValue = locMessage.getAncestorValues().get(locale);

                            IProperty property = file.findPropertyByKey(key);
                            if (property == null) {
                                // A new key is written only when its value differs from the
                                // inherited one; e.g. ancestor fr=Save and new fr=Save adds no
                                // line, so the file keeps inheriting.
                                if (!Objects.equals(ancestorValue, entry.getValue())) {
                                    addPropertyToFile(file, key, entry.getValue());
                                }
                            } else {
                                // Do not override value if value not changed or equals ancestor value
                                if (!Objects.equals(property.getValue(), entry.getValue()) &&
                                        (ancestorValue == null || !Objects.equals(ancestorValue, entry.getValue()))) {
                                    // For example, a file value A, new value B and no ancestor
                                    // value set the property to B, while a new value equal to a
                                    // non-null ancestor value leaves the file unchanged.
                                    property.setValue(entry.getValue());
                                }
                            }
                        }

                    } else {
                        log.debug("Try to save loc message with unknown locale {}", entry.getKey());
                    }
                }
            }

            // Check if there are no properties in any file - delete these files
            for (PropertiesFile file : files.values()) {
                // One non-empty locale file ends the lambda here, after all writes are done, so no
                // file is deleted.
                if (!file.getProperties().isEmpty()) {
                    return;
                }
            }

            // Only when every locale file is empty are all of them deleted, including files
            // created by the first loop of this call.
            for (PropertiesFile file : files.values()) {
                if (file instanceof PsiFile) {
                    ((PsiFile) file).delete();
                }
            }
        });
    }

    /**
     * Saves locMessages to corresponding properties files for current screen.
     *
     * @param locMessages set of pairs 'Key'-'LocMessage' under messagePack where screen belongs
     */
    private void saveMessages(Module module, String messagePack, String ancestorMessagePack, Collection<LocMessage> locMessages) {

        // A missing pack directory is created here, under a source root chosen by
        // createMessagePackDir, which may belong to another module of the same type.
        PsiDirectory messagePackDir = getMessagePackDir(project, module, messagePack);
        if (messagePackDir == null) {
            Application app = ApplicationManager.getApplication();
            // Creating the directory needs a write action, which cannot start from a read action
            // on a thread other than the dispatch thread, so it fails at once instead of blocking.
            if (!app.isDispatchThread() && app.isReadAccessAllowed()) {
                // Unable to start write action from read action in current thread.
                // It also is deadlock from another thread
                throw new IllegalStateException("Unable to create messages.properties file. " +
                        "Must not start write action from within read action in the other thread - deadlock is coming.");
            }

            messagePackDir = createMessagePackDir(project, module, messagePack);
        }

        saveMessages(messagePackDir, ancestorMessagePack, locMessages);
    }

    private void addIncludePack(PropertiesFile file, String includePack) {
        if (StringUtils.isNotBlank(includePack)) {
            IProperty includeProperty = file.findPropertyByKey(MESSAGE_PACK_INCLUDE);

            if (includeProperty == null) {
                file.addPropertyAfter(MESSAGE_PACK_INCLUDE, includePack, null);
            } else {
                // Only add inherited message pack if there is no one in value
                if (includeProperty.getValue() != null && Arrays.stream(StringUtils.split(includeProperty.getValue(), ","))
                        .map(String::trim).noneMatch(includePack::equals)) {
                    includeProperty.setValue(includeProperty.getValue() + ", " + includePack);
                }
            }

        }
    }

    /**
     * Adds locMessage to corresponding properties file for current screen.
     *
     * @param locMessage locale message which will be added to file.
     */
    public void saveMessage(Module module, String messagePack, LocMessage locMessage) {
        saveMessage(module, messagePack, null, locMessage);
    }

    public void removeMessage(Module module, String messagesPack, String key) {
        removeMessage(module, messagesPack, null, key);
    }

    private void removeMessage(Module module, String messagesPack, String ancestorMessagesPack, String key) {
        // Every available locale is set to null, so saveMessages deletes the key from each locale
        // file and may then delete files that end up empty.
        LocMessage locMessage = new LocMessage(key);
        for (String localeKey : getAvailableLocales().keySet()) {
            locMessage.getValues().put(localeKey, null);
        }

        saveMessage(module, messagesPack, ancestorMessagesPack, locMessage);
    }

    public void removeMessages(Module module, String messagesPack, @Nonnull String key) {
        removeMessages(module, messagesPack, null, key);
    }

    private void removeMessages(Module module, String messagesPack, String ancestorMessagesPack, @Nonnull String key) {
        Objects.requireNonNull(key);

        // Keys are matched by prefix, so "title" removes "title" and "title.caption" but also
        // "titleBar"; filterKeys is a view over the loaded map.
        Map<String, LocMessage> removeMessagesMap = Maps.filterKeys(loadMessages(module, messagesPack),
                localMessageKey -> localMessageKey != null && localMessageKey.startsWith(key));

        removeMessages(module, messagesPack, ancestorMessagesPack, removeMessagesMap.values());
    }

    public void removeMessages(Module module, String messagesPack,
                               Collection<LocMessage> messages) {
        removeMessages(module, messagesPack, null, messages);
    }

    private void removeMessages(Module module, String messagesPack, String ancestorMessagesPack,
                                Collection<LocMessage> messages) {
        // The transform is a lazy view that builds new messages when iterated; only the locales
        // present in each source message are set to null, and the source messages are not changed.
        Collection<LocMessage> collection = Collections2.transform(messages, locMessage -> {
            LocMessage removedLocMessage = new LocMessage(locMessage.getKey());
            for (Map.Entry<String, String> pair : locMessage.getValues().entrySet()) {
                removedLocMessage.getValues().put(pair.getKey(), null);
            }
            return removedLocMessage;
        });

        saveMessages(module, messagesPack, ancestorMessagesPack, collection);
    }

    public void copyMessage(Module module, String messagePack, String srcMessageKey, String destMessageKey, @Nullable String defaultValue) {
        // A key missing from the pack gives an empty source message, so only the default value is
        // set on the destination message.
        LocMessage srcLocMessage = loadMessage(module, messagePack, srcMessageKey);

        LocMessage destLocMessage = new LocMessage(destMessageKey);

        // The given defaultValue takes priority over the source's default; if both are null,
        // saving deletes any existing destination key from messages.properties.
        destLocMessage.getValues().put("default", defaultValue != null ? defaultValue : srcLocMessage.getValues().get("default"));

        for (Map.Entry<String, String> entry : srcLocMessage.getValues().entrySet()) {
            if (!"default".equals(entry.getKey())) {
                destLocMessage.getValues().put(entry.getKey(), entry.getValue());
            }
        }

        saveMessage(module, messagePack, destLocMessage);
    }

    /**
     * Get PsiDirectory where lays messages.properties files
     *
     * @param searchScope scope to search in
     * @param messagePack messagePack
     * @return messagePack directory
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(Project project, GlobalSearchScope searchScope, String messagePack) {
        // A null scope or pack name throws NullPointerException with these messages before any
        // search.
        Preconditions.checkNotNull(searchScope, "Search scope is null");
        Preconditions.checkNotNull(messagePack, "Message pack is null");

        // Dots become folder separators, e.g. "com.demo.web" becomes "com/demo/web".
        String path = messagePack.replace(".", "/");

        SearchHelper searchHelper = SearchHelper.getInstance(project);
        return searchHelper.findDirectory(path, searchScope);
    }

    @Nullable
    public static PsiDirectory getMessagePackDir(Project project, Module module, String messagePack) {
        return getMessagePackDir(project, module.getModuleScope(), messagePack);
    }

    /**
     * The directory is built under the first source root of the main module of the same type,
     * falling back to the given module. Each dotted segment becomes a subdirectory, created if
     * missing.
     */
    public static PsiDirectory createMessagePackDir(Project project, Module module, String messagePack) {
        // The main module of the same type is preferred, so the new pack directory may end up
        // outside the given module.
        CubaModule cubaModule = CubaModule.fromModule(module);
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        Module mainModuleWithType = cubaModuleManager.getModuleMain(cubaModule);
        if (mainModuleWithType != null)
            module = mainModuleWithType;

        // The false argument leaves test source roots out, so a module with only test roots also
        // fails here.
        VirtualFile[] sourceRoots = ModuleRootManager.getInstance(module).getSourceRoots(false);
        // A module without source roots cannot host a pack.
        if (sourceRoots.length == 0)
            throw new RuntimeException("Unable to create messagePack for provided module");

        return WriteCommandAction.writeCommandAction(project).withName("Create message pack directory: " + messagePack).compute(() -> {
            // Only the first source root is used.
            PsiDirectory directory = PsiDirectoryFactory.getInstance(project).createDirectory(sourceRoots[0]);

            // create a sub folder for every used package if it does not exist
            for (String subPackage : StringUtils.isBlank(messagePack) ? new String[]{} : messagePack.split("\\.")) {
                PsiDirectory subDir = directory.findSubdirectory(subPackage);
                if (subDir == null) {
                    subDir = directory.createSubdirectory(subPackage);
                }
                directory = subDir;
            }

            return directory;
        });
    }

    @Nullable
    public PsiDirectory getMainMessagePackDir(Module module, String mainMessagePack) {
        // Check in a module
        PsiDirectory moduleDir = getMessagePackDir(project, module.getModuleScope(), mainMessagePack);
        // The module scope is searched first, and the whole project only if nothing is found
        // there.
        if (moduleDir == null) {
            // Check in all project
            moduleDir = getMessagePackDir(project, GlobalSearchScope.allScope(project), mainMessagePack);
        }
        return moduleDir;
    }

    /**
     * Entries are separated by ';' and each must have exactly "Name|code"; for example
     * "English|en;French|fr;bad" gives {default=English, fr=French}, and "bad" is only logged. A
     * later entry with the same code replaces an earlier one, and the LinkedHashMap keeps the
     * property's order.
     */
    public static Map<String, String> parseAvailableLocales(@Nullable String property, boolean firstIsDefault) {
        if (StringUtils.isBlank(property)) {
            // A blank or null property gives an empty map, not the default locales.
            return Collections.emptyMap();
        }

        Map<String, String> availableLocales = new LinkedHashMap<>();
        String[] items = property.split(";");
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            String[] parts = item.split("\\|");
            if (parts.length == 2) {
                availableLocales.put(i == 0 && firstIsDefault ? "default" : parts[1], parts[0]);
            } else {
                log.error("Locale {} has invalid format", item);
            }
        }

        return availableLocales;
    }

    @Nullable
    public LocMessage loadMainMessage(Module module, String key) {
        // Returns null when the module has no main pack property or when none of the listed packs
        // contains messages.properties.
        String mainMessagePack = getMainMessagePack(module);
        if (mainMessagePack == null) {
            return null;
        }
        return loadMessage(module, mainMessagePack, key);
    }

    @Nullable
    public LocMessage loadMainMessageDeep(Module module, String key, boolean defaultLocaleRequired) {
        List<LocMessage> results = new ArrayList<>();
        // Packs are visited in property order, so results ends with the message from the last
        // listed pack that defines the key.
        for (String mainMessagePack : getAllMainMessagePacks(module)) {
            PsiDirectory mainMessagePackDir = getMainMessagePackDir(module, mainMessagePack);
            if (mainMessagePackDir == null) {
                continue;
            }

            TreeMap<String, LocMessage> messages = loadMessages(mainMessagePackDir);
            if (messages.containsKey(key)) {
                LocMessage locMessage = messages.get(key);
                // With defaultLocaleRequired, the first pack whose message has a "default" entry
                // returns that message from the cache as it is, with no merging; containsKey
                // counts a stored null value too.
                if (defaultLocaleRequired && locMessage.getValues().containsKey("default")) {
                    return locMessage;
                }
                results.add(locMessage);
            }
        }
        if (results.isEmpty()) {
            return null;
        }
        int resultsSize = results.size();
        // The last pack found provides the base values, so later packs in the property take
        // priority over earlier ones.
        LocMessage res = new LocMessage(results.get(resultsSize - 1));

        // Each locale the result lacks is filled from the nearest earlier pack that has it,
        // searching backwards, and is also recorded as an ancestor value, in a copy, so the
        // cached LocMessage returned by loadMessages stays as loaded.
        for (String locale : getAvailableLocales().keySet()) {
            if (res.getValues().get(locale) == null) {
                String ancestorValue = null;
                // find ancestor value, from the last to the first
                for (int i = resultsSize - 2; ancestorValue == null && i >= 0; i--) {
                    LocMessage ancestorMessage = results.get(i);
                    if (ancestorMessage.getValues().get(locale) != null) {
                        ancestorValue = ancestorMessage.getValues().get(locale);
                    }
                }
                if (ancestorValue != null) {
                    res.getValues().put(locale, ancestorValue);
                    res.getAncestorValues().put(locale, ancestorValue);
                }
            }
        }
        return res;
    }

    @Nullable
    public String getMainMessagePack(Module module) {
        return module != null ? getMainMessagePack(module, false) : null;
    }

    @Nullable
    public String getMainMessagePack(Module module, boolean create) {
        return ReadAction.compute(() -> {
            String mainMessagePack;
            String propValue = appPropertiesFacade.getProperty(module, MAIN_MESSAGE_PACK_PROP, false);
            if (propValue == null) {
                return null;
            }
            // The property may list several packs separated by whitespace.
            String[] mainMessagePacks = propValue.split("\\s+");

            // check in reverse order
            for (int i = mainMessagePacks.length - 1; i >=0 ; i--) {
                String mainPack = mainMessagePacks[i];

                PsiDirectory moduleDir = getMessagePackDir(project, module.getModuleScope(), mainPack);
                if (moduleDir != null) {
                    if (moduleDir.findFile("messages.properties") != null) {
                        // return first non null dir
                        return mainPack;
                    }
                }
            }

            // With create, a pack named rootPackage.moduleName is returned, e.g. "com.demo.web",
            // and appended to the property if it is missing; its directory is not created here.
            if (!create) {
                return null;
            } else {
                // ok, create package if not exists
                mainMessagePack = studioProject.getRootPackage() + "." + module.getName();

                boolean found = Arrays.asList(mainMessagePacks).contains(mainMessagePack);
                if (!found) {
                    propValue = propValue + " " + mainMessagePack;
                    appPropertiesFacade.setPropertyForce(module, MAIN_MESSAGE_PACK_PROP, propValue);
                }
                return mainMessagePack;
            }
        });
    }

    /**
     * Combines the main packs of the core, web and desktop modules, each included only if the
     * project has that module; the set removes duplicates and keeps no order.
     */
    public Set<String> getAllMainMessagePacks() {
        Set<String> mainMessagePacks = new HashSet<>();

        if (studioProject.isCore()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.CORE, MAIN_MESSAGE_PACK_PROP)); // cuba.mainMessagePack
        }
        if (studioProject.isWebClient()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.WEB, MAIN_MESSAGE_PACK_PROP));
        }
        if (studioProject.isDesktopClient()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.DESKTOP, MAIN_MESSAGE_PACK_PROP));
        }
        return mainMessagePacks;
    }

    public List<String> getAllMainMessagePacks(Module module) {
        return new ArrayList<>(appPropertiesFacade.getProperties(module, MAIN_MESSAGE_PACK_PROP));
    }

    private TreeMap<String, LocMessage> processIncludes(String includeValue, String fileName, Set<String> loadedDirs) {
        TreeMap<String, LocMessage> result = new TreeMap<>();

        if (StringUtils.isBlank(includeValue))
            return result;

        String[] includes = StringUtils.split(includeValue, ",");
        ArrayUtils.reverse(includes);
        for (String include : includes) {
            include = StringUtils.trimToEmpty(include);
            if (StringUtils.isBlank(include)) {
                continue;
            }

            // Each pack is loaded at most once per top-level load, which stops cycles such as a.b
            // including c.d including a.b.
            if (loadedDirs.contains(include)) {
                continue;
            }

            // look up the file with the same name in the included pack
            PropertiesFileImpl includeFileImpl = searchHelper.findFile(
                    include.replace('.', '/') + "/" + fileName, PropertiesFileImpl.class, true);
            if (includeFileImpl == null) {
                continue;
            }

            PsiDirectory includeFileDir = includeFileImpl.getContainingDirectory();
            if (includeFileDir == null) {
                continue;
            }

            // The pack is marked as visited before loading, so a cycle back to it during the
            // recursive load is skipped.
            loadedDirs.add(include);

            TreeMap<String, LocMessage> includedMessages = _loadMessages(includeFileDir, loadedDirs);

            result.putAll(includedMessages);
        }

        return result;
    }

    private void addPropertyToFile(PropertiesFile file, String propertyKey, String propertyValue) {
        if (file.findPropertyByKey(propertyKey) != null) {
            return;
        }

        // The prefix is everything before the last dot, e.g. "main.title" gives "main"; a key
        // without a dot has no prefix and goes to the end of the file.
        int index = propertyKey.lastIndexOf(".");
        String keyPrefix = null;
        if (index >= 0)
            keyPrefix = propertyKey.substring(0, index);

        IProperty property = FixHelper.createProperty(project, propertyKey, propertyValue);

        // insert after the last property sharing the key prefix, otherwise at the end
        if (keyPrefix != null) {
            IProperty nearestProperty = null;
            List<IProperty> properties = file.getProperties();
            for (IProperty prop : properties) {
                String key = prop.getKey();
                // The last matching property in file order wins; startsWith also matches keys like
                // "mainMenu.x" for the prefix "main".
                if (key != null && key.startsWith(keyPrefix)) {
                    nearestProperty = prop;
                }
            }

            if (nearestProperty != null) {
                file.addPropertyAfter(property, nearestProperty);
            } else {
                addPropertyToEnd(file, property);
            }

        } else {
            addPropertyToEnd(file, property);
        }
    }

    private static PsiElement addPropertyToEnd(PropertiesFile file, IProperty property) {
        // An empty file has no last property, so null is passed as the anchor.
        return file.addPropertyAfter(property, Iterables.getLast(file.getProperties(), null));
    }
}
