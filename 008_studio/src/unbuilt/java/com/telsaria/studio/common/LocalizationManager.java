/*
 * Builds one key-to-text map for the studio UI from classpath bundles and plugin bundle folders,
 * and answers lookups from that map. initialize loads the built-in bundles, overlays
 * locale-specific ones when the current language differs from the default locale's language, and
 * then registers a listener. loadPluginMessages merges each localization plugin's files into the
 * same map through a file visitor. Later merges overwrite earlier keys. A missing key is returned
 * as-is instead of a translation.
 */
package com.telsaria.studio.common;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.LocaleUtils;
import com.telsaria.studio.backend.plugin.EventBus;
import com.telsaria.studio.backend.plugin.PluginRegistry;
import com.telsaria.studio.backend.plugin.ep.PluginLocalization;
import com.telsaria.studio.common.model.AppModule;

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

    public static final String bundlePath = "/com/telsaria/studio/common/messages";
    /**
     * Built-in bundles, read from under bundlePath; each must exist, and no key may appear in two
     * of them.
     */
    protected List<String> bundleFiles = new ArrayList<>(Arrays.asList(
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
            "polymer_messages.properties"
    ));
    /**
     * Maps a language code to its locale-specific bundle files; a language with no entries gives
     * an empty list, which skips the overlay.
     */
    protected ListMultimap<String, String> localeBundles = ArrayListMultimap.create();

    public static final String bundleBaseName = "messages";
    public static final String propertiesSuffix = ".properties";
    public static final String encoding = "UTF-8";

    /**
     * Matches messages.properties and suffixed names such as messages_de.properties or
     * messages_en_US.properties.
     */
    Pattern bundleFilePattern = Pattern.compile("messages(_(\\w*))*\\.properties");

    private Locale locale;
    private StudioContext appSettings;
    private PluginContext pluginContext;
    private EventBus eventBus;
    private PluginRegistry pluginRegistry;
    /**
     * Merged translations; putAll from later loads overwrites same-named keys from earlier ones.
     */
    private Map<String, String> translations = new ConcurrentHashMap<>();
    Logger logger = LoggerFactory.getLogger(getClass());

    public LocalizationManager(StudioContext appSettings, PluginRegistry pluginRegistry,
                               PluginContext pluginContext, EventBus eventBus) {
        this.appSettings = appSettings;
        this.pluginContext = pluginContext;
        this.eventBus = eventBus;
        // The locale comes from the settings at construction and can change later only through
        // setLocale.
        this.locale = appSettings.getLocale();
        this.pluginRegistry = pluginRegistry;
    }

    @PostConstruct
    public void initialize() {
        // Messages are loaded before the listener is registered, so lookups are served from the
        // first moment it can fire.
        this.reloadMessages();

        this.eventBus.addListener("localization", new LocalizationListener(this));
    }

    /**
     * Clears the map, then reloads the defaults and the overlay. Between the clear and the putAll,
     * a concurrent getMessage finds nothing and returns the key.
     */
    private void reloadMessages() {
        this.translations.clear();
        this.translations.putAll(loadBundles(bundleFiles));
        // Only languages are compared, so en_US against a default of en_GB counts as equal and no
        // overlay is loaded.
        if (!Objects.equals(locale.getLanguage(), appSettings.getDefaultLocale().getLanguage())) {
            List<String> localeBundleFiles = localeBundles.get(locale.getLanguage());
            if (!localeBundleFiles.isEmpty()) {
                this.translations.putAll(loadBundles(localeBundleFiles));
            }
        }
    }

    private Map<String, String> loadBundles(List<String> bundleFiles) {
        // The property must be exactly "true" to skip PropertyValues.decode; any other value, or
        // none, decodes every value.
        final boolean runFromIde = "true".equals(System.getProperty("runFromIde"));

        Map<String, String> translations = new HashMap<>();
        for (String bundleFile : bundleFiles) {
            final String location = bundlePath + "/" + bundleFile;
            final InputStream inputStream = LocalizationManager.class.getResourceAsStream(location);
            if (inputStream == null) {
                // A missing resource aborts the whole load with a RuntimeException, not just this
                // file.
                throw new RuntimeException("Resource '" + location + "' not found");
            }
            // Reading through a UTF-8 Reader makes Properties.load take the text as UTF-8 instead
            // of ISO-8859-1; try-with-resources closes the stream.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                    Charset.forName(encoding)))) {
                final Properties properties = new Properties();
                properties.load(bufferedReader);

                for (String key : properties.stringPropertyNames()) {
                    // Duplicates are checked only within one call, so the locale overlay, loaded
                    // in a separate call, may reuse default keys.
                    if (translations.containsKey(key)) {
                        throw new RuntimeException("Duplicate property key: " + key + "; File reference: " + location);
                    }

                    String property = properties.getProperty(key);

                    if (!runFromIde)
                        property = PropertyValues.decode(property);

                    translations.put(key, property);
                }
            } catch (IOException ie) {
                // The read error is only logged: this file contributes no keys, and the remaining
                // files still load.
                logger.error("Error reading localization");
            }
        }

        return translations;
    }

    final void loadPluginMessages() {
        // The raw cast assumes every localization extension is a PluginLocalization; plugins merge
        // in list order, so a later plugin overwrites an earlier one's keys.
        for (PluginLocalization plugin : (List<PluginLocalization>) (List) pluginRegistry.getExtensions(pluginContext, "localization")) {
            loadPluginBundles(plugin.getRootPath(), "Error reading plugin localization");
        }
    }

    public String getMessage(DialogResult dialogResult) {
        // The constant's name is lowercased to form the key, so SAVE becomes save.
        return getMessage(dialogResult.name().toLowerCase());
    }

    public String getMessage(String key) {
        // ConcurrentHashMap.get throws on a null key; an unknown key falls through and is returned
        // as its own text.
        String translation = translations.get(key);

        if (translation != null)
            return translation;

        return key;
    }

    public String formatMessage(String key, Object... args) {
        // The translation is used as a String.format pattern, so a missing key turns into the
        // pattern itself, with its arguments applied.
        return String.format(getMessage(key), args);
    }

    public void setLocale(Locale locale) {
        // Only stores the locale; existing translations stay until a later load reads this field,
        // such as the next loadPluginBundles call.
        this.locale = locale;
    }

    private void loadPluginBundles(Path rootPath, String errString) {
        // The default scan passes a null language; the language-specific scan runs second, so its
        // keys win, and there is no duplicate check, so plugin keys replace built-in ones.
        final BundleFileVisitor fileVisitor = scanBundles(rootPath, errString, null);
        translations.putAll(fileVisitor.getMessages());
        if (!Objects.equals(locale.getLanguage(), appSettings.getDefaultLocale().getLanguage())) {
            BundleFileVisitor localefileVisitor = scanBundles(rootPath, errString, locale.getLanguage());
            translations.putAll(localefileVisitor.getMessages());
        }
    }

    private BundleFileVisitor scanBundles(Path rootPath, String errString, String language) {
        final BundleFileVisitor fileVisitor = new BundleFileVisitor(this, rootPath, language);
        try {
            // On an IOException the visitor is still returned, and the caller merges whatever it
            // holds.
            Files.walkFileTree(rootPath, fileVisitor);
        } catch (IOException e) {
            logger.error(errString, e);
        }
        return fileVisitor;
    }

    public static String getDefaultBundleName() {
        // Gives messages.properties.
        return bundleBaseName + propertiesSuffix;
    }

    @Nullable
    public static Path findPluginBundleDir(AppModule appModule, String language) {
        final Path rootPath = LocaleUtils.getModulePath(appModule, language, false);
        if (Files.exists(Paths.get(rootPath.toString(), getDefaultBundleName()))) {
            return rootPath;
        }
        return null;
    }

}
