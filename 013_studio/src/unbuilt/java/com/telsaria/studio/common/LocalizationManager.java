/*
 * Keeps localized message texts in one concurrent key-to-text map and answers lookups, falling
 * back to the key itself when no text exists. On init it reads a fixed list of bundled properties
 * files from the classpath, adds per-language extra files when the current language differs from
 * the default, then registers a reload listener under "localization". Plugin texts come from
 * walking each localization extension's root path with MessageFileVisitor, first for files without
 * a language suffix and then for the current language. A key repeated within one load pass throws;
 * across passes, later putAll calls overwrite earlier entries.
 */
package com.telsaria.studio.common;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.ConfigResolver;
import com.telsaria.studio.backend.plugin.ApplicationEvents;
import com.telsaria.studio.backend.plugin.PluginLoader;
import com.telsaria.studio.backend.plugin.ep.PluginLocalization;
import com.telsaria.studio.common.model.Module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalizationManager {

    public static final String MESSAGES_PATH = "/com/telsaria/studio/common/messages";

    /**
     * Bundled files read in list order from MESSAGES_PATH; a key that appears in two of them
     * throws during loading.
     */
    protected List<String> messageFiles = new ArrayList<>(Arrays.asList(
            "app_messages.properties",
            "dbupdates_messages.properties",
            "ed_messages.properties",
            "enumd_messages.properties",
            "exception_messages.properties",
            "cd_messages.properties",
            "listener_messages.properties",
            "main_messages.properties",
            "md_messages.properties",
            "msg_messages.properties",
            "pm_messages.properties",
            "sd_messages.properties",
            "serviced_messages.properties",
            "settings_messages.properties",
            "dbfirst_messages.properties",
            "util_messages.properties",
            "history_messages.properties"));

    /**
     * Language code to extra bundled file names loaded after the main list; starts empty, so
     * nothing extra loads until entries are added.
     */
    protected ListMultimap<String, String> extraFilesByLanguage = ArrayListMultimap.create();

    public static final String BASE_NAME = "messages";
    public static final String EXTENSION = ".properties";
    public static final String ENCODING = "UTF-8";

    /**
     * Group 2 holds the language suffix: "messages_fr.properties" gives "fr" and
     * "messages.properties" gives null; since callers use find, "app_messages.properties" also
     * matches with a null suffix.
     */
    Pattern messageFilePattern = Pattern.compile("messages(_(\\w*))*\\.properties");

    private Locale locale;

    private StudioConfig settings;

    private BeanLookup pluginRegistry;

    private ApplicationEvents listenerRegistry;

    private PluginLoader pluginManager;

    /**
     * Read by getMessage and written by reloads and plugin loads; reloadMessages clears it first,
     * so a lookup during a reload can fall back to the key.
     */
    private Map<String, String> messages = new ConcurrentHashMap<>();

    Logger logger = LoggerFactory.getLogger(getClass());


    public LocalizationManager(StudioConfig settings, PluginLoader pluginManager,
                               BeanLookup beanLookup, ApplicationEvents listenerRegistry) {
        this.settings = settings;
        this.pluginRegistry = beanLookup;
        this.listenerRegistry = listenerRegistry;
        // Captured once here; setLocale only replaces it, and the new language applies from the
        // next reload or plugin load.
        this.locale = settings.getCurrentLocale();
        this.pluginManager = pluginManager;
    }

    @PostConstruct
    public void init() {
        reloadMessages();
        // Messages are loaded before the listener is registered, so a reload event never finds the
        // map unfilled.
        listenerRegistry.addListener("localization", new LocalizationReloadListener(this));
    }

    private void reloadMessages() {
        // Clearing also drops plugin messages until plugin messages are loaded again.
        messages.clear();
        messages.putAll(loadMessages(messageFiles));
        // Extra files load only for a non-default language, e.g. default "en" with current "de"
        // loads extraFilesByLanguage.get("de"); Guava returns an empty list for a missing key, so
        // no null check is needed.
        if (!Objects.equals(locale.getLanguage(), settings.getDefaultLocale().getLanguage())) {
            List<String> extraFiles = extraFilesByLanguage.get(locale.getLanguage());
            if (!extraFiles.isEmpty()) {
                messages.putAll(loadMessages(extraFiles));
            }
        }
    }

    private Map<String, String> loadMessages(List<String> filesToLoad) {
        // With the system property runFromIde set to "true", texts are stored raw instead of
        // passing through PropertyValueProcessor.
        boolean runFromIde = "true".equals(System.getProperty("runFromIde"));
        Map<String, String> messagesPerFile = new HashMap<>();
        for (String fileName : filesToLoad) {
            String filePath = MESSAGES_PATH + "/" + fileName;

            InputStream messages = LocalizationManager.class.getResourceAsStream(filePath);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(messages, Charset.forName(ENCODING)))) {
                Properties props = new Properties();
                props.load(reader);
                for (String key : props.stringPropertyNames()) {
                    // The check spans every file of this call, so the same key in two bundled
                    // files stops loading with an exception.
                    if (messagesPerFile.containsKey(key)) {
                        throw new RuntimeException("Duplicate property key: " + key + "; File reference: " + filePath);
                    }
                    String message = props.getProperty(key);
                    if (!runFromIde) {
                        message = PropertyValueProcessor.process(message);
                    }
                    messagesPerFile.put(key, message);
                }
            } catch (IOException e) {
                // A read error skips that file's keys and loading continues with the next file.
                logger.error("Error reading localization");
            }
        }
        return messagesPerFile;
    }

    /**
     * Adds each localization extension's texts on top of the current map without clearing it, so a
     * later plugin overwrites an earlier one on a shared key.
     */
    final void reloadPluginMessages() {
        List<PluginLocalization> extensions = pluginManager.getExtensions(pluginRegistry, "localization");
        for (PluginLocalization pluginLocalization : extensions) {
            loadPluginMessages(pluginLocalization.getRootPath(), "Error reading plugin localization");
        }
    }

    public String getMessage(CommonAction action) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, e.g. SAVE becomes
        // "save".
        return getMessage(action.name().toLowerCase(Locale.ROOT));
    }

    public String getMessage(String key) {
        String message = messages.get(key);
        if (message != null) {
            return message;
        }
        // Returning the key makes a missing text visible in the UI instead of yielding null.
        return key;
    }

    public String getFormattedMessage(String key, Object... params) {
        String message = getMessage(key);
        // Uses Java format syntax, so specifiers such as %s or %d in the text must match the
        // params; a fallback key without specifiers comes back unchanged.
        return String.format(message, params);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Two walks over the same root: first files without a language suffix, then, for a non-default
     * language, that language's files, whose texts override the defaults.
     */
    private void loadPluginMessages(Path rootPath, String errorMessage) {
        MessageFileVisitor visitor = collectMessages(rootPath, errorMessage, null);
        messages.putAll(visitor.getMessages());
        if (!Objects.equals(locale.getLanguage(), settings.getDefaultLocale().getLanguage())) {
            visitor = collectMessages(rootPath, errorMessage, locale.getLanguage());
            messages.putAll(visitor.getMessages());
        }
    }

    /**
     * Walk errors are logged with the caller's message, and the visitor is still returned with
     * whatever it collected before the error.
     */
    private MessageFileVisitor collectMessages(Path rootPath, String errorMessage, @Nullable String language) {
        MessageFileVisitor visitor = new MessageFileVisitor(this, language);
        try {
            Files.walkFileTree(rootPath, visitor);
        } catch (IOException e) {
            logger.error(errorMessage, e);
        }
        return visitor;
    }

    public static String getDefaultFileName() {
        return BASE_NAME + EXTENSION;
    }

    @Nullable
    public static Path findMessagesPath(Module module, String modelPackage) {
        Path messagesPath = ConfigResolver.getPackagePath(module, modelPackage);
        if (Files.exists(Paths.get(messagesPath.toString(), getDefaultFileName())))
            return messagesPath;
        else return null;
    }


}
