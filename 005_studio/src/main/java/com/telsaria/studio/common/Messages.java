/*
 * Loads localization key-to-text tables and answers lookups from one concurrent cache. The
 * constructor fills the cache from properties files bundled in the common messages package. When
 * the configured language differs from the default language, it then layers any locale-specific
 * resource lists over them. postConstruct registers a listener so that, once "localization"
 * extensions are constructed, each plugin's root directory is walked for messages*.properties
 * files and their entries are merged into the same cache. Later merges override earlier keys. A
 * lookup with no entry returns the key itself.
 */
package com.telsaria.studio.common;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.plugin.AppExtensionConstructedListenerHolder;
import com.telsaria.studio.backend.plugin.ExtensionConstructedListener;
import com.telsaria.studio.backend.plugin.PluginsRepository;
import com.telsaria.studio.backend.plugin.ep.PluginLocalization;
import com.telsaria.studio.common.model.Module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Messages {

    /**
     * Each constant is looked up by its lower-cased name, so DONT_SAVE reads the "dont_save" key.
     */
    public static enum Common {
        OK,
        CANCEL,
        YES,
        NO,
        NEW,
        OPEN,
        EDIT,
        COPY,
        REMOVE,
        APPLY,
        DISCARD,
        ADD,
        DELETE,
        SAVE,
        DONT_SAVE,
        CREATE,
        IDE,
        DONE,
        WARNING,
        CONTINUE,
        SKIP,
        WAIT,
        VALIDATION_ERROR
    }

    /**
     * Resource names are resolved relative to COMMON_PACK_REF on the classpath, and all of them
     * are loaded as one batch, so a key may appear in only one of these files.
     */
    protected List<String> defaultMsgResources = new ArrayList<>(Arrays.asList(new String[]{
            "app_messages.properties",
            "dbupdates_messages.properties",
            "ed_messages.properties",
            "enumd_messages.properties",
            "exception_messages.properties",
            "cd_messages.properties",
            "listener_messages.properties",
            "tl_messages.properties",
            "main_messages.properties",
            "md_messages.properties",
            "msg_messages.properties",
            "pm_messages.properties",
            "sd_messages.properties",
            "serviced_messages.properties",
            "settings_messages.properties",
            "dbfirst_messages.properties",
            "util_messages.properties",
            "history_messages.properties",
            "template_messages.properties",
            "polymer_messages.properties",
            "functionality_messages.properties"
    }));

    /**
     * Keyed by language code; a list is loaded over the defaults only when the current locale's
     * language differs from the default locale's language.
     */
    protected ListMultimap<String, String> localeMsgResources = ArrayListMultimap.create();

    public static final String BUNDLE_NAME = "messages";
    public static final String EXT = ".properties";
    public static final String ENCODING = "UTF-8";
    public static final String COMMON_PACK_REF = "/com/telsaria/studio/common/messages";

    /**
     * Group 2 holds the last captured suffix, so "messages_ru.properties" gives "ru" and
     * "messages.properties" gives null.
     */
    private Pattern messagesFilePattern = Pattern.compile("messages(_(\\w*))*\\.properties");

    private Locale locale;

    private Config config;
    private BeanProvider beanProvider;
    private AppExtensionConstructedListenerHolder appExtensionPointListenerHolder;
    private PluginsRepository pluginsRepository;

    /**
     * Holds every loaded message; plugin entries are merged into it after the studio entries.
     */
    private Map<String, String> strCache = new ConcurrentHashMap<>();

    private Logger log = LoggerFactory.getLogger(getClass());

    public Messages(Config config, PluginsRepository pluginsRepository, BeanProvider beanProvider,
                    AppExtensionConstructedListenerHolder appExtensionPointListenerHolder) {
        this.config = config;
        this.beanProvider = beanProvider;
        this.appExtensionPointListenerHolder = appExtensionPointListenerHolder;
        this.locale = config.getLocale();
        this.pluginsRepository = pluginsRepository;

        // Runs before the plugin listener exists, so studio messages are in place before any
        // plugin entries are merged over them.
        readMessagesFromStudio();
    }

    @PostConstruct
    public void postConstruct() {
        appExtensionPointListenerHolder.addListener("localization", new ExtensionConstructedListener() {
            @Override
            public void extensionConstructed() {
                readMessagesFromPlugins();
            }
        });
    }

    protected void readMessagesFromStudio() {
        // Clearing first means any plugin entries merged earlier are dropped if this runs again.
        strCache.clear();
        strCache.putAll(loadMessages(defaultMsgResources));

        if (!Objects.equals(locale.getLanguage(), config.getDefaultLocale().getLanguage())) {
            List<String> localeResource = localeMsgResources.get(locale.getLanguage());
            if (!localeResource.isEmpty()) {
                // putAll lets locale entries replace default entries with the same key, since the
                // duplicate check only applies within one loadMessages call.
                strCache.putAll(loadMessages(localeResource));
            }
        }
    }

    private Map<String, String> loadMessages(List<String> resources) {
        // When the runFromIde system property is exactly "true", values are stored as read;
        // otherwise each one passes through EncodingUtils.decode.
        boolean runFromIde = "true".equals(System.getProperty("runFromIde"));

        Map<String, String> messages = new HashMap<>();

        for (String msgResource : resources) {
            String msgRef = COMMON_PACK_REF + "/" + msgResource;

            InputStream inputStream = Messages.class.getResourceAsStream(msgRef);
            // A missing bundled file fails construction instead of being skipped.
            if (inputStream == null)
                throw new RuntimeException("Resource '" + msgRef + "' not found");


            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(Messages.ENCODING)))) {
                Properties properties = new Properties();
                properties.load(reader);

                for (String key : properties.stringPropertyNames()) {
                    // The map spans every file in the list, so a key repeated in a second file is
                    // rejected as well.
                    if (messages.containsKey(key)) {
                        throw new RuntimeException("Duplicate property key: " + key + "; File reference: " + msgRef);
                    }

                    String value = properties.getProperty(key);
                    if (!runFromIde) {
                        value = EncodingUtils.decode(value);
                    }
                    messages.put(key, value);
                }
            } catch (IOException e) {
                // A read error skips only this file; the loop goes on with the remaining
                // resources.
                log.error("Error reading localization");
            }
        }
        return messages;
    }

    void readMessagesFromPlugins() {
        // Each localization extension contributes one root directory, loaded in the order the
        // repository returns them.
        List<PluginLocalization> localizations = (List<PluginLocalization>) pluginsRepository.getExtensionBeans(beanProvider, "localization");

        for (PluginLocalization localization : localizations) {
            Path rootPath = localization.getRootPath();
            loadPluginMessages(rootPath, "Error reading plugin localization");
        }
    }

    public String get(Common common) {
        return get(common.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A missing translation shows up as the raw key rather than null.
     */
    public String get(String key) {
        String msg = strCache.get(key);
        if (msg != null) {
            return msg;
        }
        return key;
    }

    public String format(String key, Object... args) {
        // The looked-up text is used as the format pattern, so an unknown key becomes the pattern
        // itself.
        return String.format(get(key), args);
    }

    public void setLocale(Locale locale) {
        // Only the field changes; the new language affects later calls to readMessagesFromStudio
        // and to plugin loading, which compare it with the default language.
        this.locale = locale;
    }

    private void loadPluginMessages(Path messagesDir, String errorMsg) {
        // A null suffix selects files without a language suffix. These are merged first, so a
        // language file loaded next can override them: with locale "ru", messages.properties is
        // read and then messages_ru.properties.
        PluginLocalizationFileVisitor visitorForDefaultMsg = runLocaleVisitor(messagesDir, errorMsg, null);
        strCache.putAll(visitorForDefaultMsg.getMessages());

        if (!Objects.equals(locale.getLanguage(), config.getDefaultLocale().getLanguage())) {
            PluginLocalizationFileVisitor visitorFotLocaleMsg = runLocaleVisitor(messagesDir, errorMsg, locale.getLanguage());
            strCache.putAll(visitorFotLocaleMsg.getMessages());
        }
    }

    private PluginLocalizationFileVisitor runLocaleVisitor(Path messagesDir, String errorMsg, String language) {
        PluginLocalizationFileVisitor visitor = new PluginLocalizationFileVisitor(messagesDir, language);
        try {
            // Returns the visitor even after an IOException, holding whatever was read before the
            // failure.
            Files.walkFileTree(messagesDir, visitor);
        } catch (IOException e) {
            log.error(errorMsg, e);
        }
        return visitor;
    }

    private class PluginLocalizationFileVisitor extends SimpleFileVisitor<Path> {
        Map<String, String> messages = new HashMap<>();
        private Path rootPath;
        @Nullable
        private String localeSuffix;

        private PluginLocalizationFileVisitor(Path rootPath, @Nullable String localeSuffix) {
            this.rootPath = rootPath;
            this.localeSuffix = localeSuffix;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            Matcher matcher = messagesFilePattern.matcher(path.getFileName().toString());
            // find searches anywhere in the name, so a name such as app_messages.properties also
            // matches, with a null suffix.
            if (!matcher.find()) {
                log.debug("{} is not a valid messages file name", path.toString());
                return FileVisitResult.CONTINUE;
            }

            String currSuffix = matcher.group(2);

            if (Objects.equals(currSuffix, localeSuffix)) {
                Path directory = path.getParent();
                Path relativePath = rootPath.relativize(directory);
                // Backslashes are turned into slashes so the package reads the same on every
                // platform; it is used only in the duplicate-key error.
                String pack = "/" + relativePath.toString().replace("\\", "/");
                try (BufferedReader br = Files.newBufferedReader(path, Charset.forName(Messages.ENCODING))) {
                    Properties properties = new Properties();
                    properties.load(br);

                    for (String key : properties.stringPropertyNames()) {
                        if (messages.containsKey(key)) {
                            // This unchecked exception is not an IOException, so runLocaleVisitor
                            // does not catch it and it propagates to the caller.
                            throw new RuntimeException("Duplicate property key: " + key + "; Pack: " + pack);
                        }
                        messages.put(key, properties.getProperty(key));
                    }
                }
            }

            return FileVisitResult.CONTINUE;
        }

        public Map<String, String> getMessages() {
            return messages;
        }
    }

    public static String getDefaultMsgProperties() {
        return "messages" + EXT;
    }

    @Nullable
    public static Path getDefaultPropertiesPath(Module module, String packageName) {
        Path msgPackDir = LocMessageLoader.getMessagePackDir(module, packageName, false);
        Path file = Paths.get(msgPackDir.toString(), getDefaultMsgProperties());
        if (Files.exists(file)) {
            return msgPackDir;
        } else {
            return null;
        }
    }

    public String getMessage(String key) {
        return get(key);
    }

    public String getMessage(String key, Object... args) {
        return format(key, args);
    }
}
