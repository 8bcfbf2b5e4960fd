/*
 * Reads and writes localized message packs on top of the IDE's PSI model. A message pack is a
 * directory holding messages.properties and messages_<locale>.properties files. Loading walks a
 * pack's bundle files, follows @include entries into other packs, and merges everything into a
 * key-sorted map of LocMessage objects whose values are keyed by locale code, with "default" for
 * the base file; each result is cached on its directory. Saving opens or creates one file per
 * configured locale, then adds, updates or deletes properties, where a null value means delete.
 * Locales come from the cuba.availableLocales app property and main packs from
 * cuba.mainMessagePack, and the static directory lookup and creation helpers are called first by
 * both the load and save paths.
 */
package com.telsaria.studio.backend;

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
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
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
import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Project-level service: callers obtain it through getInstance, and the project plus three project
 * services are resolved once in the constructor and reused by every call.
 */
public class LocMessageLoader {

    private static Logger log = Logger.getInstance(LocMessageLoader.class);

    /**
     * Fallback used when cuba.availableLocales is unset: a single entry in the "Name|code" format
     * that parseAvailableLocales splits on "|".
     */
    private static final String DEFAULT_AVAILABLE_LOCALES = "English|en";

    public static final String MAIN_MESSAGE_PACK_PROP = "cuba.mainMessagePack";

    private static final String IS_MODIFIED_KEY = "isModified";
    private static final String PROPERTIES_PATH_KEY = "propertiesPath";

    /**
     * Key of the directive whose comma-separated value names other packs to merge in. Loading
     * treats it as an instruction instead of a message, and saving creates or extends it through
     * addIncludePack.
     */
    public static final String MESSAGE_PACK_INCLUDE = "@include";

    /**
     * Group 2 is the locale code, e.g. "ru" for messages_ru.properties or "en_US" for
     * messages_en_US.properties, and it is null for plain messages.properties. Callers use find(),
     * so a file name that merely contains such a match also passes.
     */
    public static final Pattern pattern = Pattern.compile("messages(_([a-z]{2}(_[a-zA-Z]{2})?))?\\.properties");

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

    /**
     * Returns the project's registered service instead of a new object, so all callers share the
     * services cached in the fields.
     */
    public static LocMessageLoader getInstance(Project project) {
        return ServiceManager.getService(project, LocMessageLoader.class);
    }

    /**
     * @return map of locales: key is locale ("default" for the first one), value is language name
     */
    public Map<String, String> getAvailableLocales() {
        // Read from the global module's app properties; when the property is missing, only the
        // English fallback is used.
        String propValue = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        if (propValue == null) {
            propValue = DEFAULT_AVAILABLE_LOCALES;
        }
        // With defaultFirst set, the first entry is keyed "default", e.g. "English|en;Russian|ru"
        // gives {default=English, ru=Russian}.
        return parseAvailableLocales(propValue, true);
    }

    /**
     * Uses the screen's module and pack, plus the ancestor screen's pack when the screen extends
     * another one.
     */
    public TreeMap<String, LocMessage> loadMessages(Screen screen) {
        return loadMessages(screen.getModule(), screen.getMessagesPack(),
                screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack());
    }

    /**
     * Looks the pack up only in the module's own scope; an unknown pack yields an empty map, never
     * null. The map is copied, so adding or removing keys does not alter the cached map, but the
     * LocMessage objects are shared with it.
     */
    public TreeMap<String, LocMessage> loadMessages(final @NotNull Module module, final @NotNull String messagePack) {
        PsiDirectory messagesPackDir = getMessagePackDir(project, module, messagePack);
        if (messagesPackDir == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(loadMessages(messagesPackDir));
    }

    /**
     * Same as the Module variant but searches the base module's search scope.
     */
    private TreeMap<String, LocMessage> loadMessages(final BaseModule module, final String messagePack) {
        PsiDirectory messagesPackDir = getMessagePackDir(project, module.getSearchScope(), messagePack);
        if (messagesPackDir == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(loadMessages(messagesPackDir));
    }

    /**
     * Runs under a read action and memoizes the merged map on the directory through
     * CachedValuesManager. The dependencies are the bundle files found in the directory, so a
     * change to any of them drops the cached map; when none are found, the directory itself is the
     * dependency.
     */
    private TreeMap<String, LocMessage> loadMessages(final PsiDirectory directory) {
        return ReadAction.compute(() ->
                CachedValuesManager.<TreeMap<String, LocMessage>>getCachedValue(directory, () -> {
                    TreeMap<String, LocMessage> messages = _loadMessages(directory, new LinkedHashSet<>());
                    // findBundles is called only to collect the files that the cached value
                    // depends on; the messages themselves come from _loadMessages.
                    List<?> usedFiles = new MessagePackWalker(project, true).findBundles(directory);

                    return usedFiles.isEmpty() ? CachedValueProvider.Result.create(messages, directory)
                            : CachedValueProvider.Result.create(messages, usedFiles);
                }));
    }

    private TreeMap<String, LocMessage> _loadMessages(final @NotNull PsiDirectory messagesPackDir,
                                                      final Set<String> visitedMessagePacks) {
        MessagePackWalker walker = new MessagePackWalker(project, true);

        TreeMap<String, LocMessage> messages = new TreeMap<>();
        walker.walkBundles(messagesPackDir, false, propFile -> {
            String fileName = propFile.getName();

            Matcher matcher = pattern.matcher(fileName);
            if (!matcher.find()) {
                // not a messages file, skip it
                return true;
            }
            String locale = matcher.group(2);
            // The walker passes the files of included packs after the pack's own file of the same
            // locale: their values only fill the locales the pack does not give, as inherited ones.
            boolean included = !messagesPackDir.equals(propFile.getContainingFile().getContainingDirectory());
            // E.g. messages.properties gives a null locale and so valueLocale "default";
            // messages_de.properties gives "de".
            String valueLocale = Strings.isNullOrEmpty(locale) ? "default" : locale;

            List<? extends IProperty> props = propFile.getProperties();
            for (IProperty prop : props) {
                // Keys are stored in the map in unescaped form, and the same form is compared with
                // the @include key.
                String key = CubaMessages.unEscapePropertyKey(prop.getKey());

                // The @include entry is a directive, not a message, so it is not recorded.
                if (MESSAGE_PACK_INCLUDE.equals(key)) {
                    String includesValue = prop.getValue();
                    // Resolves each listed pack against this file's own name and records it in
                    // visitedMessagePacks.
                    processIncludes(includesValue, propFile.getName(), visitedMessagePacks);
                    continue;
                }
                // One LocMessage per key gathers the value of every locale as the files are
                // visited in turn.
                LocMessage message = messages.computeIfAbsent(key, LocMessage::new);
                if (included && message.getValues().containsKey(valueLocale)) {
                    continue;
                }

                String value = prop.getValue();
                message.getValues().put(valueLocale, value);
                // Values taken from an included pack are also recorded as ancestor values.
                // saveMessages compares against them, so an unchanged inherited value is not
                // copied into the pack's own file.
                if (included) {
                    message.getAncestorValues().put(valueLocale, value);
                }
            }

            return true;
        });

        return messages;
    }

    /**
     * Delegates to the two-argument load, which searches the module's own scope.
     */
    private TreeMap<String, LocMessage> loadMessages(final @NotNull Module module,
                                                     final @NotNull String messagePack,
                                                     final String ancestorMessagePack) {
        return loadMessages(module, messagePack);
    }


    /**
     * Returns the configured locales that have at least one non-null value in the messages,
     * checking locale by locale and stopping at the first hit. For a null or empty map, all
     * configured locales are returned. E.g. with default and ru configured and only default values
     * present, the result is {default}.
     */
    private Set<String> getFoundLocales(TreeMap<String, LocMessage> messages) {
        Set<String> locamesMap = getAvailableLocales().keySet();
        if (!(messages == null || messages.isEmpty())) {
            Set<String> existingLocales = new HashSet<>();

            for (String locale : locamesMap) {
                for (LocMessage message : messages.values()) {
                    String value = message.getValues().get(locale);
                    if (value != null) {
                        existingLocales.add(locale);
                        break;
                    }
                }
            }

            return existingLocales;
        }
        return locamesMap;
    }


    /**
     * Never returns null: a missing key gives a LocMessage that holds only the key and no values.
     */
    public LocMessage loadMessage(final @NotNull Module module, final @NotNull String messagePack,
                                  final String ancestorMessagePack, final @NotNull String key) {
        TreeMap<String, LocMessage> messages = loadMessages(module, messagePack, ancestorMessagePack);
        LocMessage message = messages.get(key);
        return message != null ? message : new LocMessage(key);
    }

    /**
     * if message not found return message with only key filled
     * never return null
     */
    public LocMessage loadMessage(final @NotNull Module module, final @NotNull String messagePack,
                                  final @NotNull String key) {
        return loadMessage(module, messagePack, null, key);
    }

    /**
     * Searches the base project's modules in order and returns the first module's message for the
     * key, so later modules are not consulted after a match. Dots in the pack name become slashes,
     * e.g. a.b.web is looked up as a/b/web.
     */
    public LocMessage loadMessage(final BaseProject project, final String messagePack,
                                  final String key) {
        for (BaseModule module : project.getModules()) {

            PsiDirectory directory = searchHelper.findDirectory(messagePack.replace('.', '/'), module.getSearchScope());
            if (directory != null) {
                TreeMap<String, LocMessage> messages = loadMessages(directory);
                LocMessage message = messages.get(key);

                if (message != null) {
                    return message;
                }
            }
        }
        // Same never-null fallback as the Module variants: a key-only message with no values.
        return new LocMessage(key);
    }



    /**
     * A screen that extends another and has either no pack or its ancestor's pack gets its
     * descriptor's message pack set to the package of its reference file before saving.
     */
    public void saveMessage(Screen screen, LocMessage message) {
        if (screen.getAncestorScreen() != null && screen.getReference() != null &&
                (StringUtils.isBlank(screen.getMessagesPack())
                        || screen.getMessagesPack().equals(screen.getAncestorScreen().getMessagesPack()))) {

            // Changing the descriptor edits PSI, so it runs inside a write action.
            WriteAction.run(() -> {
                ScreenItem screenItem = screen.getScreenItem();
                if (screenItem != null) {
                    screenItem.getMessagePack().setValue(ClassName.fromFile(screen.getReference()).getPackage());
                }
            });
        }
        Module module = screen.getModule();
        // When the screen's module is not the GUI module, the project has GUI, and the GUI main
        // module already holds messages.properties for this pack, the write goes to the GUI main
        // module instead.
        if (module != null && CubaModule.fromModule(module) != CubaModule.GUI && studioProject.isGui()) {
            Module moduleMain = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GUI);
            if (moduleMain != null) {
                PsiDirectory messagePackDir = getMessagePackDir(project, moduleMain, screen.getMessagesPack());
                if (messagePackDir != null) {
                    PsiFile vf = messagePackDir.findFile("messages.properties");
                    if (vf != null) {
                        module = moduleMain;
                    }
                }
            }
        }
        saveMessage(
                module,
                screen.getMessagesPack(),
                screen.getAncestorScreen() == null ? null : screen.getAncestorScreen().getMessagesPack(),
                message);
    }

    private void saveMessage(Module module, String messagePack, String ancestorMessagePack, LocMessage message) {
        saveMessages(module, messagePack, ancestorMessagePack, Collections.singletonList(message));
    }

    public void saveMessages(Module module, String messagePack, Collection<LocMessage> messages) {
        saveMessages(module, messagePack, null, messages);
    }

    public void saveMessages(@NotNull final PsiDirectory messagePackDir,
                             String includePack, final Collection<? extends LocMessage> messages) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Save messages")
                .run(() -> {
                    Map<String, PropertiesFile> createdFiles = new HashMap<>();
                    Map<String, String> availableLocales = getAvailableLocales();

                    for (Map.Entry<String, String> locale : availableLocales.entrySet()) {
                        // Locale "default" maps to messages.properties and any other code c to
                        // messages_c.properties, e.g. ru gives messages_ru.properties.
                        String fileName = locale.getKey().equals("default") ? "messages.properties"
                                : "messages_" + locale.getKey() + ".properties";

                        if (!createdFiles.containsKey(fileName)) {
                            PsiFile propsFile = messagePackDir.findFile(fileName);
                            if (propsFile == null) {
                                propsFile = messagePackDir.createFile(fileName);
                            }

                            // The cast relies on the .properties name making the found or created
                            // PSI file a PropertiesFile.
                            PropertiesFile propFile = (PropertiesFile) propsFile;
                            addIncludePack(propFile, includePack);

                            createdFiles.put(fileName, propFile);
                        }
                    }

                    for (LocMessage message : messages) {

                        for (Map.Entry<String, String> value : message.getValues().entrySet()) {
                            String fileName = value.getKey().equals("default") ? "messages.properties"
                                    : "messages_" + value.getKey() + ".properties";

                            // Values for locales outside the configured list are skipped with a
                            // debug log, so no file is created for them.
                            if (createdFiles.containsKey(fileName)) {
                                PropertiesFile propFile = createdFiles.get(fileName);
                                String key = message.getKey();
                                // A null value means delete: the key is removed from this locale's
                                // file if it is present. removeMessage and removeMessages work
                                // through this branch.
                                if (value.getValue() == null) {
                                    IProperty property = propFile.findPropertyByKey(key);
                                    if (property != null) {
                                        property.getPsiElement().delete();
                                    }
                                    continue;
                                }

                                // The ancestor value is what loading took from an included pack
                                // for this locale, or null when the value was the pack's own.
                                String ancestorValue = message.getAncestorValues().get(value.getKey());

                                IProperty property = propFile.findPropertyByKey(key);

                                // A new key is written only when it differs from the inherited
                                // value, e.g. ancestor "OK" with value "OK" adds nothing, while
                                // "Ok" is added.
                                if (property == null) {
                                    if (!Objects.equals(ancestorValue, value.getValue())) {
                                        addPropertyToFile(propFile, key, value.getValue());
                                    }
                                } else if (!Objects.equals(property.getValue(), value.getValue())) {
                                    // An existing own property is updated when its value changed,
                                    // unless the new value equals the inherited one; in that case,
                                    // the own entry keeps its old value.
                                    if (ancestorValue == null || !Objects.equals(ancestorValue, value.getValue())) {
                                        property.setValue(value.getValue());
                                    }
                                }
                            } else {
                                log.debug("Try to save loc message with unknown locale {}", value.getKey());
                            }

                        }
                    }

                    // If any file holds at least one property, the command ends here and all files
                    // are kept.
                    for (PropertiesFile file : createdFiles.values()) {
                        if (!file.getProperties().isEmpty()) {
                            return;
                        }
                    }

                    // Every file is empty, including any created above, so all of them are deleted
                    // and the pack is left without message files.
                    for (PropertiesFile file : createdFiles.values()) {
                        if (file instanceof PsiFile) {
                            ((PsiFile) file).delete();
                        }
                    }
                });
    }

    private void saveMessages(Module module, String messagePack, String ancestorMessagePack,
                              Collection<LocMessage> messages) {
        PsiDirectory messagePackDir = getMessagePackDir(project, module, messagePack);
        if (messagePackDir == null) {
            Application application = ApplicationManager.getApplication();
            // Creating the directory needs a write action. Starting one from a background thread
            // that holds read access would block, so that case throws at once.
            if (!application.isDispatchThread() && application.isReadAccessAllowed()) {
                throw new IllegalStateException(
                        "Unable to create messages.properties file. Must not start write action from within read action in the other thread - deadlock is coming.");
            }
            // E.g. removeMessage on a pack with no directory carries only null values and returns
            // here.
            if (messages.stream().flatMap(m -> m.getValues().values().stream()).allMatch(Objects::isNull)) {
                return;
            }
            messagePackDir = createMessagePackDir(project,
                    module, messagePack);
        }

        saveMessages(messagePackDir, ancestorMessagePack, messages);
    }

    private void addIncludePack(PropertiesFile propFile, String includePack) {
        if (StringUtils.isNotBlank(includePack)) {
            IProperty includeProperty = propFile.findPropertyByKey(MESSAGE_PACK_INCLUDE);
            if (includeProperty == null) {
                propFile.addPropertyAfter(MESSAGE_PACK_INCLUDE, includePack, null);
            } else if (includeProperty.getValue() != null && Arrays.stream(StringUtils.split(includeProperty.getValue(), ","))
                    .map(String::trim).noneMatch(includePack::equals)) {
                String value = includeProperty.getValue();
                value += ", " + includePack;
                includeProperty.setValue(value);
            }
        }
    }


    public void saveMessage(Module module, String messagePack, LocMessage message) {
        saveMessage(module, messagePack, null, message);
    }

    public void removeMessage(Module module, @NotNull String messagePack, String key) {
        removeMessage(module, messagePack, null, key);
    }

    /**
     * Builds a message with every configured locale set to null, so saving deletes the key from
     * each locale's file.
     */
    private void removeMessage(Module module, String messagePack, String ancestorMessagePack, String key) {
        LocMessage locMessage = new LocMessage(key);
        String[] locales = getAvailableLocales().keySet().toArray(new String[]{});
        for (String locale : locales) {
            locMessage.getValues().put(locale, null);
        }

        saveMessage(module, messagePack, ancestorMessagePack, locMessage);
    }

    public void removeMessages(Module module, String messagePack, @Nonnull String keyPrefix) {
        removeMessages(module, messagePack, null, keyPrefix);
    }

    /**
     * Loads the pack from the module scope and deletes every key that starts with keyPrefix. E.g.
     * prefix "menu." matches menu.open and menu.close but not menubar.
     */
    private void removeMessages(Module module, String messagePack, String ancestorMessagePack,
                                @Nonnull String keyPrefix) {
        Objects.requireNonNull(keyPrefix);
        TreeMap<String, LocMessage> messages = loadMessages(module, messagePack);
        Map<String, LocMessage> filteredMessages = Maps.filterKeys(messages,
                key -> key != null && key.startsWith(keyPrefix));

        removeMessages(module, messagePack, ancestorMessagePack, filteredMessages.values());
    }

    public void removeMessages(Module module, String messagePack, Collection<LocMessage> messages) {
        removeMessages(module, messagePack, null, messages);
    }

    /**
     * Maps each message to a new one with the same key and a null value for each locale it
     * carries, so only those locales' files lose the key. Collections2.transform gives a lazy
     * view, so the conversion happens while saving iterates.
     */
    private void removeMessages(Module module, String messagePack, String ancestorMessagePack,
                                Collection<LocMessage> messages) {
        Collection<LocMessage> deleteMessageList = Collections2.transform(messages,
                message -> {
                    if (message == null) {
                        return null;
                    }
                    LocMessage result = new LocMessage(message.getKey());
                    for (String locale : message.getValues().keySet()) {
                        result.getValues().put(locale, null);
                    }
                    return result;
                });

        saveMessages(module, messagePack, ancestorMessagePack, deleteMessageList);
    }

    /**
     * Copies sourceKey's values to newKey in the same pack. The default value is replaced by
     * newDefaultMessage when that is given, and other locales are copied as they are. A missing
     * source key with no new default gives a null default value, which saving treats as a delete.
     */
    public void copyMessage(Module module, String messagePack, String sourceKey,
                            String newKey, @Nullable String newDefaultMessage) {
        LocMessage targetMessage = loadMessage(module, messagePack, sourceKey);

        LocMessage newMessage = new LocMessage(newKey);

        String defaultValue = newDefaultMessage != null ? newDefaultMessage : targetMessage.getValues().get("default");
        newMessage.getValues().put("default", defaultValue);

        for (Map.Entry<String, String> locale : targetMessage.getValues().entrySet()) {
            if (!"default".equals(locale.getKey())) {
                newMessage.getValues().put(locale.getKey(), locale.getValue());
            }
        }

        saveMessage(module, messagePack, newMessage);
    }

    /**
     * Turns the dotted pack name into a path, e.g. a.b.web into a/b/web, and finds that directory
     * in the given scope; returns null when it is absent.
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull GlobalSearchScope searchScope,
                                                 final @NotNull String messagePack) {
        String path = messagePack.replace('.', '/');
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        return searchHelper.findDirectory(path, searchScope);
    }

    /**
     * Uses the module's own scope, which excludes its dependencies and libraries.
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull Module module,
                                                 final @NotNull String messagePack) {
        return getMessagePackDir(project, module.getModuleScope(), messagePack);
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
     * Resolves the pack as a Java package first; an unknown package gives null.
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

    /**
     * Takes the package's directories across the module, its dependencies and libraries without
     * tests, sorts them by their modules with the dependency comparator, and returns the first one
     * that contains message bundles. If none has bundles, it returns the first sorted directory
     * unless onlyWithMessagesProps is set, and otherwise null.
     */
    @Nullable
    public static PsiDirectory getMessagePackDir(@NotNull Project project, @NotNull Module module,
                                                 @NotNull PsiPackage psiPackage, boolean onlyWithMessagesProps) {
        PsiDirectory messagePackDir = null;
        GlobalSearchScope moduleWithDependenciesScope = module.getModuleWithDependenciesAndLibrariesScope(false);
        List<PsiDirectory> directories = StreamEx.of(psiPackage.getDirectories(moduleWithDependenciesScope))
                .sorted(Comparator.comparing(ModuleUtilCore::findModuleForPsiElement, CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR))
                .toList();
        boolean fallback = true;

        MessagePackWalker messagePackWalker = new MessagePackWalker(project, true);
        for (PsiDirectory pd : directories) {
            List<PropertiesFile> bundles = messagePackWalker.findBundles(pd);
            if (!bundles.isEmpty()) {
                messagePackDir = pd;
                fallback = false;
                break;
            }
        }

        if (fallback && !onlyWithMessagesProps && directories.size() > 0) {
            messagePackDir = directories.get(0);
        }

        return messagePackDir;
    }

    /**
     * The directory is created under the first source root of the main module of the same kind,
     * or of the given module when there is no main module. Each dot segment is reused or created,
     * so "a.b.c" becomes a/b/c. A blank pack returns the source root itself. A module without
     * source roots throws.
     */
    public static PsiDirectory createMessagePackDir(final Project project, Module module, final String messagePack) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        Module moduleMain = CubaModuleManager.getInstance(project).getModuleMain(cubaModule);
        if (moduleMain != null) {
            module = moduleMain;
        }

        ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
        VirtualFile[] sourceRoots = moduleRootManager.getSourceRoots(false);

        if (sourceRoots.length == 0) {
            throw new RuntimeException("Unable to create messagePack for provided module");
        }

        // The directory walk runs in a write command named after the pack, and the deepest
        // directory is returned to the caller.
        return WriteCommandAction.writeCommandAction(project)
                .withName("Create message pack directory: " + messagePack)
                .compute(() -> {
                    final String[] parts = StringUtils.isBlank(messagePack) ? ArrayUtils.EMPTY_STRING_ARRAY : messagePack.split("\\.");
                    PsiDirectoryFactory directoryFactory = PsiDirectoryFactory.getInstance(project);
                    // Starts from the first non-test source root, wrapped as a PSI directory.
                    PsiDirectory directory = directoryFactory.createDirectory(sourceRoots[0]);
                    for (String part : parts) {
                        PsiDirectory subdirectory = directory.findSubdirectory(part);
                        if (subdirectory == null) {
                            subdirectory = directory.createSubdirectory(part);
                        }
                        directory = subdirectory;
                    }
                    return directory;
                });
    }


    /**
     * Tries the module's own scope first, then the whole project scope including libraries.
     */
    @Nullable
    public PsiDirectory getMainMessagePackDir(final Module module, String mainMessagePack) {
        PsiDirectory messagePackDir = getMessagePackDir(project, module.getModuleScope(), mainMessagePack);
        if (messagePackDir == null) {
            messagePackDir = getMessagePackDir(project, GlobalSearchScope.allScope(project), mainMessagePack);
        }
        return messagePackDir;
    }

    /**
     * Parses "Name|code" entries separated by ";" into an insertion-ordered map from code to name.
     * Entries without exactly one "|" are logged and skipped. With defaultFirst, index 0 is keyed
     * "default" whatever its code, so a malformed first entry leaves no "default" key. Blank input
     * gives an empty, unmodifiable map.
     */
    public static Map<String, String> parseAvailableLocales(@Nullable String availableLocalesProp, boolean defaultFirst) {
        if (StringUtils.isBlank(availableLocalesProp)) {
            return Collections.emptyMap();
        }

        Map<String, String> availableLocales = new LinkedHashMap<>();
        String[] locales = availableLocalesProp.split(";");

        for (int i = 0; i < locales.length; i++) {
            String locale = locales[i];
            String[] locData = locale.split("\\|");
            if (locData.length == 2) {
                availableLocales.put((i == 0 && defaultFirst ? "default" : locData[1]), locData[0]);
            } else {
                log.warn(String.format("Locale %s has invalid format", locale));
            }
        }

        return availableLocales;
    }

    /**
     * Returns null for a null module or when no configured main pack holds messages.properties.
     * Otherwise loadMessage supplies a key-only message when the key is missing.
     */
    @Nullable
    @Contract("null, _ -> null")
    public LocMessage loadMainMessage(final @Nullable Module module, final @NotNull String key) {
        String mainMessagePack = getMainMessagePack(module);
        if (mainMessagePack == null) {
            return null;
        }

        return loadMessage(module, mainMessagePack, key);
    }

    /**
     * A found message counts only if it has at least one locale value; otherwise, when
     * checkMainMessagePack is set, the base projects are searched.
     */
    @Nullable
    public LocMessage loadMainMessage(@Nullable Module module, @NotNull String key, boolean checkMainMessagePack) {
        LocMessage message = loadMainMessage(module, key);
        if (message != null && !message.getValues().isEmpty())
            return message;

        return checkMainMessagePack ? loadBaseMainMessage(module, key) : null;
    }

    /**
     * Tries every base project against every main pack listed for the module and returns the first
     * message with values, or null when none has any.
     */
    @Nullable
    public LocMessage loadBaseMainMessage(@Nullable Module module, @NotNull String key) {
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            for (String messagePack : getAllMainMessagePacks(module)) {
                LocMessage locMessage = loadMessage(baseProject, messagePack, key);
                if (!locMessage.getValues().isEmpty())
                    return locMessage;
            }
        }
        return null;
    }

    /**
     * Merges messages so later sources replace earlier keys: base project packs first, then the
     * module's own main pack, so the module's message wins for a shared key. putAll replaces whole
     * LocMessage entries, not single locales.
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

    /**
     * Merges the pack from each module of the base project; for a key present in several modules,
     * the last module's message replaces the earlier ones.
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

    /**
     * Collects the key's message from each main pack in listed order. With checkDefaultValue, the
     * first one having a "default" value is returned at once. Otherwise, the last found message is
     * copied, and each configured locale it lacks is filled from the nearest earlier pack that has
     * that locale, stored as both a value and an ancestor value.
     */
    @Nullable
    public LocMessage loadMainMessageDeep(Module module, final String key, boolean checkDefaultValue) {
        List<LocMessage> messagesByLocale = new ArrayList<>();

        for (String mainMessagePack : getAllMainMessagePacks(module)) {

            PsiDirectory messagesPackDir = getMainMessagePackDir(module, mainMessagePack);
            if (messagesPackDir == null) {
                continue;
            }

            TreeMap<String, LocMessage> screenMessages = loadMessages(messagesPackDir);

            if (screenMessages.containsKey(key)) {
                LocMessage foundMessage = screenMessages.get(key);

                if (checkDefaultValue && foundMessage.getValues().containsKey("default")) {
                    return foundMessage;
                }

                messagesByLocale.add(foundMessage);
            }
        }
        if (messagesByLocale.isEmpty()) {
            return null;
        }

        // E.g. packs A, B and C all hold the key: C's message is the base, and a missing ru value
        // is taken from B, or from A if B lacks it too.
        int counter = messagesByLocale.size() - 1;
        LocMessage locMessage = new LocMessage(messagesByLocale.get(counter));

        for (String availableLocale : getAvailableLocales().keySet()) {
            if (locMessage.getValues().get(availableLocale) == null) {
                String parentLocaleValue = null;
                int ancestorIndex = counter - 1;
                while (parentLocaleValue == null && ancestorIndex >= 0) {
                    LocMessage ancestorLocMessage = messagesByLocale.get(ancestorIndex);

                    if (ancestorLocMessage.getValues().get(availableLocale) != null) {
                        parentLocaleValue = ancestorLocMessage.getValues().get(availableLocale);
                    }

                    ancestorIndex--;
                }

                if (parentLocaleValue != null) {
                    locMessage.getValues().put(availableLocale, parentLocaleValue);
                    locMessage.getAncestorValues().put(availableLocale, parentLocaleValue);
                }
            }
        }

        return locMessage;
    }

    @Nullable
    @Contract("null -> null")
    public String getMainMessagePack(@Nullable Module module) {
        return getMainMessagePack(module, false);
    }

    /**
     * @param create register and return a default main message pack when none with messages.properties is found
     */
    @Nullable
    @Contract("null, _ -> null")
    public String getMainMessagePack(@Nullable Module module, final boolean create) {
        if (module == null) {
            return null;
        }

        // The lookup reads app properties and PSI, so it runs inside a read action.
        return ReadAction.compute(() -> {

            String mainMessagePacks = appPropertiesFacade.getProperty(module, MAIN_MESSAGE_PACK_PROP, false);
            if (mainMessagePacks == null) {
                return null;
            }

            String[] mainMessagePackArr = NamingUtil.SPACE_PATTERN.split(mainMessagePacks);

            // The last listed pack whose directory in the module scope holds messages.properties
            // wins, e.g. for "a.core b.web" the pack b.web is checked before a.core.
            for (int i = mainMessagePackArr.length - 1; i >= 0; i--) { // start with last message pack
                String mainMessagePack = mainMessagePackArr[i];

                PsiDirectory messagesPackDir = getMessagePackDir(project, module.getModuleScope(), mainMessagePack);
                if (messagesPackDir != null && messagesPackDir.findFile("messages.properties") != null) {
                    return mainMessagePack;
                }
            }

            if (create) {
                // The fallback name is the project's root package plus the module name, e.g. root
                // com.x and module web give com.x.web. It is appended to the property only if not
                // already listed, and it is returned whether or not its directory exists.
                String mainMessagePack = studioProject.getRootPackage() + "." + module.getName();
                if (!ArrayUtils.contains(mainMessagePackArr, mainMessagePack)) {
                    appPropertiesFacade.setPropertyForce(module, MAIN_MESSAGE_PACK_PROP, mainMessagePacks + " " + mainMessagePack);
                }
                return mainMessagePack;
            }

            return null;
        });
    }

    /**
     * Union of the main packs declared for core, web and desktop, each added only when the project
     * has that module; a HashSet is used, so no order is kept.
     */
    public Set<String> getAllMainMessagePacks() {
        Set<String> mainMessagePacks = new HashSet<>();

        if (studioProject.isCore()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.CORE, MAIN_MESSAGE_PACK_PROP));
        }
        if (studioProject.isWebClient()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.WEB, MAIN_MESSAGE_PACK_PROP));
        }
        if (studioProject.isDesktopClient()) {
            mainMessagePacks.addAll(appPropertiesFacade.getProperties(CubaModule.DESKTOP, MAIN_MESSAGE_PACK_PROP));
        }

        return mainMessagePacks;
    }

    /**
     * Returns the module's main pack property values as a new modifiable list.
     */
    public List<String> getAllMainMessagePacks(Module module) {
        return new ArrayList<>(appPropertiesFacade.getProperties(module, MAIN_MESSAGE_PACK_PROP));
    }

    private TreeMap<String, LocMessage> processIncludes(String includesValue, String propFileName,
                                                        Set<String> visitedMessagePacks) {
        TreeMap<String, LocMessage> locMessages = new TreeMap<>();
        if (StringUtils.isBlank(includesValue)) {
            return locMessages;
        }
        String[] includes = StringUtils.split(includesValue, ",");

        ArrayUtils.reverse(includes);

        for (String messagePack : includes) {
            messagePack = StringUtils.trimToEmpty(messagePack);
            if (StringUtils.isBlank(messagePack)) {
                continue;
            }
            if (visitedMessagePacks.contains(messagePack)) {
                continue;
            }

            String path = messagePack.replace('.', '/');
            path = path + "/" + propFileName;

            PropertiesFileImpl file = searchHelper.findFile(path, PropertiesFileImpl.class, true);

            if (file != null) {
                PsiDirectory containingDirectory = file.getContainingDirectory();
                if (containingDirectory != null) {
                    visitedMessagePacks.add(messagePack);
                    locMessages.putAll(_loadMessages(containingDirectory, visitedMessagePacks));
                }
            }
        }

        return locMessages;
    }

    /**
     * Inserts a property unless the key already exists. Keys are grouped by their part before the
     * last dot: the new property goes after the last existing key starting with that prefix, or
     * else at the end. E.g. menu.close goes after the last key starting with "menu", and title,
     * which has no dot, is appended.
     */
    private void addPropertyToFile(final PropertiesFile propFile, final String key, final String value) {
        final IProperty property = propFile.findPropertyByKey(key);
        if (property != null) {
            return;
        }

        final int index = key.lastIndexOf('.');
        final String prefix;
        if (index < 0) {
            prefix = null;
        } else {
            prefix = key.substring(0, index);
        }

        IProperty newProp = FixHelper.createProperty(project, key, value);
        if (prefix != null) {
            IProperty lastGroupProp = null;
            for (final IProperty prop : propFile.getProperties()) {
                final String propKey = prop.getKey();

                if (propKey != null && propKey.startsWith(prefix)) {
                    lastGroupProp = prop;
                }
            }

            if (lastGroupProp != null) {
                propFile.addPropertyAfter(newProp, lastGroupProp);
            } else {
                addPropertyToEnd(propFile, newProp);
            }
        } else {
            addPropertyToEnd(propFile, newProp);
        }
    }

    /**
     * Anchors on the file's last property, or on null when the file has none.
     */
    private static PsiElement addPropertyToEnd(final PropertiesFile file, final IProperty property) {
        return file.addPropertyAfter(property, Iterables.getLast(file.getProperties(), null));
    }
}
