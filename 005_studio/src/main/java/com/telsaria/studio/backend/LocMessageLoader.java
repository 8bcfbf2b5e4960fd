package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.StudioPropertiesConfiguration;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes localized messages: the messages.properties and messages_[locale].properties
 * files of a message pack, that is of a package directory under a module's source root. Loaded
 * packs of project modules are kept in the MessagesCache until their files change.
 */
public class LocMessageLoader {

    private static Logger log = LoggerFactory.getLogger(LocMessageLoader.class);

    private static final String DEFAULT_AVAILABLE_LOCALES = "English|en";

    public static final String MAIN_MESSAGE_PACK_PROP = "cuba.mainMessagePack";

    public static final String MESSAGE_PACK_INCLUDE = "@include";

    private static final String DEFAULT_FILE_NAME = "messages.properties";

    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");

    /**
     * Group 2 is the locale suffix: "en" for messages_en.properties, "en_US" for
     * messages_en_US.properties, and null for plain messages.properties. find() is used instead of
     * matches(), so the pattern can also hit inside a longer file name.
     */
    public static final Pattern pattern = Pattern.compile("messages(_([a-z]{2}(_[a-zA-Z]{2})?))?\\.properties");

    private Project project;
    private AppPropertiesFacade appPropertiesFacade;
    private MessagesCache messagesCache;

    public LocMessageLoader(Project project, AppPropertiesFacade appPropertiesFacade, MessagesCache messagesCache) {
        this.project = project;
        this.appPropertiesFacade = appPropertiesFacade;
        this.messagesCache = messagesCache;
    }

    /**
     * @return map of locales: key is locale ("default" for the first one), value is language name
     */
    public Map<String, String> getAvailableLocales() {
        // The fallback applies only when the property is absent. A blank value parses to an empty
        // map.
        String propValue = appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales");
        if (propValue == null) {
            propValue = DEFAULT_AVAILABLE_LOCALES;
        }
        return parseAvailableLocales(propValue, true);
    }

    /**
     * The format is "Name|code;Name|code". For example, "English|en;Russian|ru" with defaultFirst
     * gives {default=English, ru=Russian} in that order. Entries that do not split into exactly
     * two parts are logged and skipped. If the first entry is one of them, no "default" key is
     * produced. Blank input gives an empty immutable map.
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
     * The directory of the pack under the module's source root. With create, missing directories
     * are created.
     */
    public static Path getMessagePackDir(Module module, String messagePack, boolean create) {
        Path dir = StringUtils.isBlank(messagePack) ? module.getSrcPath()
                : module.getSrcPath().resolve(messagePack.replace('.', '/'));
        if (create && !Files.isDirectory(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dir;
    }

    /**
     * The messages of the screen's own pack; those of its ancestor come in through the pack's
     * @include.
     */
    public TreeMap<String, LocMessage> loadMessages(Screen screen) {
        return loadMessages(screen.getModule(), screen.getMessagesPack());
    }

    /**
     * Only the outer map is new. The LocMessage entries in it are the cached objects.
     */
    public TreeMap<String, LocMessage> loadMessages(Module module, String messagePack) {
        TreeMap<String, LocMessage> messages = messagesCache.get(module, messagePack);
        if (messages == null) {
            messages = loadMessages(getMessagePackDir(module, messagePack, false), new HashSet<>());
            messagesCache.put(module, messagePack, messages);
        }
        return new TreeMap<>(messages);
    }

    private TreeMap<String, LocMessage> loadMessages(BaseModule module, String messagePack) {
        TreeMap<String, LocMessage> messages = messagesCache.get(module, messagePack);
        if (messages == null) {
            Path dir = module.getSrcPath().resolve(messagePack.replace('.', '/'));
            messages = loadMessages(dir, new HashSet<>());
            messagesCache.put(module, messagePack, messages);
        }
        return new TreeMap<>(messages);
    }

    /**
     * Entries with the same key from different locale files merge into one LocMessage. Each file
     * fills its own locale slot, and the unsuffixed file fills "default". Keys of included packs
     * (the @include entry, looked up in the same module) are added where the pack itself lacks
     * them.
     */
    private TreeMap<String, LocMessage> loadMessages(Path messagePackDir, Set<Path> visitedDirs) {
        TreeMap<String, LocMessage> messages = new TreeMap<>();
        if (!Files.isDirectory(messagePackDir) || !visitedDirs.add(messagePackDir)) {
            return messages;
        }

        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(messagePackDir)) {
            stream.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException e) {
            log.warn("Unable to list message pack " + messagePackDir, e);
            return messages;
        }

        for (Path file : files) {
            Matcher matcher = pattern.matcher(file.getFileName().toString());
            if (!matcher.find()) {
                // not a messages file, skip it
                continue;
            }
            String locale = Strings.isNullOrEmpty(matcher.group(2)) ? LocMessage.DEF_LOC : matcher.group(2);

            PropertiesConfiguration properties = readProperties(file);
            if (properties == null) {
                continue;
            }
            for (Iterator<String> it = properties.getKeys(); it.hasNext(); ) {
                String key = it.next();
                // Read raw, without the configuration's ${...} interpolation. A key repeated in
                // the file keeps its last value.
                Object raw = properties.getProperty(key);
                String value = raw instanceof List ? String.valueOf(((List<?>) raw).get(((List<?>) raw).size() - 1))
                        : String.valueOf(raw);

                if (MESSAGE_PACK_INCLUDE.equals(key)) {
                    for (String include : StringUtils.split(StringUtils.defaultString(value), ",")) {
                        Path includeDir = findIncludeDir(messagePackDir, include.trim());
                        if (includeDir == null) {
                            continue;
                        }
                        // The set holds only the packs on the way to this one, so an include
                        // cycle stops while every locale file may read the same include.
                        TreeMap<String, LocMessage> included = loadMessages(includeDir, new HashSet<>(visitedDirs));
                        for (LocMessage includedMessage : included.values()) {
                            String includedValue = includedMessage.getValues().get(locale);
                            if (includedValue == null) {
                                continue;
                            }
                            LocMessage message = messages.computeIfAbsent(includedMessage.getKey(), LocMessage::new);
                            if (!message.getValues().containsKey(locale)) {
                                message.getValues().put(locale, includedValue);
                                message.getAncestorValues().put(locale, includedValue);
                            }
                        }
                    }
                    continue;
                }
                LocMessage message = messages.computeIfAbsent(key, LocMessage::new);
                message.getValues().put(locale, value);
                message.getAncestorValues().remove(locale);
            }
        }
        return messages;
    }

    /**
     * An included pack is looked for under the source root the including pack belongs to.
     */
    @Nullable
    private Path findIncludeDir(Path messagePackDir, String includePack) {
        if (StringUtils.isBlank(includePack)) {
            return null;
        }
        for (Module module : project.getModules()) {
            if (messagePackDir.startsWith(module.getSrcPath())) {
                return getMessagePackDir(module, includePack, false);
            }
        }
        return null;
    }

    @Nullable
    private PropertiesConfiguration readProperties(Path file) {
        try {
            PropertiesConfiguration properties = new StudioPropertiesConfiguration();
            properties.load(file.toFile());
            return properties;
        } catch (ConfigurationException e) {
            log.warn("Unable to read messages file " + file, e);
            return null;
        }
    }

    /**
     * Never returns null. A missing key gives a message with only the key set.
     */
    public LocMessage loadMessage(Module module, String messagePack, @Nullable String ancestorMessagePack, String key) {
        TreeMap<String, LocMessage> messages = loadMessages(module, messagePack);
        LocMessage message = messages.get(key);
        if (message == null && StringUtils.isNotBlank(ancestorMessagePack)) {
            message = loadMessages(module, ancestorMessagePack).get(key);
        }
        return message != null ? message : new LocMessage(key);
    }

    /**
     * if message not found return message with only key filled
     * never return null
     */
    public LocMessage loadMessage(Module module, String messagePack, String key) {
        return loadMessage(module, messagePack, null, key);
    }

    /**
     * Modules are tried in order, and the first pack that contains the key wins. If none does, a
     * message with only the key is returned.
     */
    public LocMessage loadMessage(BaseProject baseProject, String messagePack, String key) {
        for (BaseModule module : baseProject.getModules()) {
            LocMessage message = loadMessages(module, messagePack).get(key);
            if (message != null) {
                return message;
            }
        }
        return new LocMessage(key);
    }

    /**
     * Returns null when the module is null or none of its main packs has messages.properties.
     */
    @Nullable
    public LocMessage loadMainMessage(@Nullable Module module, String key) {
        String mainMessagePack = getMainMessagePack(module);
        if (mainMessagePack == null) {
            return null;
        }

        return loadMessage(module, mainMessagePack, key);
    }

    /**
     * Main packs are searched in property order. With checkDefaultValue, the first pack whose
     * message has a default value is returned as is. Otherwise the message from the last pack that
     * has the key is the base. Each available locale it lacks is filled from the nearest earlier
     * pack and also recorded in its ancestor values.
     */
    @Nullable
    public LocMessage loadMainMessageDeep(Module module, String key, boolean checkDefaultValue) {
        List<LocMessage> messagesByLocale = new ArrayList<>();

        for (String mainMessagePack : getAllMainMessagePacks(module)) {
            LocMessage foundMessage = findMainMessage(module, mainMessagePack, key);
            if (foundMessage == null) {
                continue;
            }
            if (checkDefaultValue && foundMessage.getValues().containsKey(LocMessage.DEF_LOC)) {
                return foundMessage;
            }
            messagesByLocale.add(foundMessage);
        }
        if (messagesByLocale.isEmpty()) {
            return null;
        }

        int counter = messagesByLocale.size() - 1;
        LocMessage locMessage = new LocMessage(messagesByLocale.get(counter));

        for (String availableLocale : getAvailableLocales().keySet()) {
            if (locMessage.getValues().get(availableLocale) == null) {
                String parentLocaleValue = null;
                int ancestorIndex = counter - 1;
                while (parentLocaleValue == null && ancestorIndex >= 0) {
                    parentLocaleValue = messagesByLocale.get(ancestorIndex).getValues().get(availableLocale);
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

    /**
     * A main pack may stand in the module itself or, for packs of the platform and the add-ons,
     * in a base module of the project.
     */
    @Nullable
    private LocMessage findMainMessage(Module module, String mainMessagePack, String key) {
        LocMessage message = loadMessages(module, mainMessagePack).get(key);
        if (message != null) {
            return message;
        }
        for (BaseProject baseProject : project.allBaseProjects()) {
            for (BaseModule baseModule : baseProject.getModules()) {
                if (baseModule.isSameModule(module)) {
                    message = loadMessages(baseModule, mainMessagePack).get(key);
                    if (message != null) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The last pack of the module's cuba.mainMessagePack that has messages.properties in the
     * module, or null.
     */
    @Nullable
    public String getMainMessagePack(@Nullable Module module) {
        if (module == null) {
            return null;
        }
        List<String> mainMessagePacks = getAllMainMessagePacks(module);
        for (int i = mainMessagePacks.size() - 1; i >= 0; i--) { // start with last message pack
            String mainMessagePack = mainMessagePacks.get(i);
            if (Files.exists(getMessagePackDir(module, mainMessagePack, false).resolve(DEFAULT_FILE_NAME))) {
                return mainMessagePack;
            }
        }
        return null;
    }

    /**
     * The union of the core, web and desktop main packs for the client types the project has.
     */
    public Set<String> getAllMainMessagePacks() {
        Set<String> mainMessagePacks = new HashSet<>();

        if (project.isCore()) {
            mainMessagePacks.addAll(getMainMessagePacks(AppPropertiesFacade.Scope.CORE));
        }
        if (project.isWebClient()) {
            mainMessagePacks.addAll(getMainMessagePacks(AppPropertiesFacade.Scope.WEB));
        }
        if (project.isDesktopClient()) {
            mainMessagePacks.addAll(getMainMessagePacks(AppPropertiesFacade.Scope.DESKTOP));
        }

        return mainMessagePacks;
    }

    /**
     * The packs of the module's cuba.mainMessagePack in property order, which loadMainMessageDeep
     * relies on for precedence. A module without app properties has none.
     */
    public List<String> getAllMainMessagePacks(Module module) {
        AppPropertiesFacade.Scope scope = getScope(module);
        return scope == null ? Collections.emptyList() : getMainMessagePacks(scope);
    }

    /**
     * The gui module has no app properties of its own: its packs are listed in the web module's.
     */
    @Nullable
    private static AppPropertiesFacade.Scope getScope(Module module) {
        if (module instanceof Module.Core)
            return AppPropertiesFacade.Scope.CORE;
        if (module instanceof Module.Web || module instanceof Module.Gui)
            return AppPropertiesFacade.Scope.WEB;
        if (module instanceof Module.Desktop)
            return AppPropertiesFacade.Scope.DESKTOP;
        if (module instanceof Module.Portal)
            return AppPropertiesFacade.Scope.PORTAL;
        return null;
    }

    private List<String> getMainMessagePacks(AppPropertiesFacade.Scope scope) {
        String value = appPropertiesFacade.getProperty(scope, MAIN_MESSAGE_PACK_PROP);
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(value)) {
            // The loaders already merge base-project packs and strip the additive marker.
            Collections.addAll(result, SPACE_PATTERN.split(value.trim()));
        }
        return result;
    }

    public void saveMessage(Module module, String messagePack, LocMessage message) {
        saveMessages(module, messagePack, Collections.singletonList(message));
    }

    /**
     * When the screen extends an ancestor and has no pack of its own, or shares the ancestor's
     * pack, the screen's pack is set to the package of its descriptor. Outside the GUI module, the
     * save goes to the GUI module instead, but only if it already holds messages.properties for
     * this pack. The ancestor's pack becomes the @include of every locale file written.
     */
    public void saveMessage(Screen screen, LocMessage message) {
        Screen ancestor = screen.getAncestorScreen();
        if (ancestor != null && screen.getReference() != null
                && (StringUtils.isBlank(screen.getMessagesPack())
                || screen.getMessagesPack().equals(ancestor.getMessagesPack()))) {
            screen.setMessagesPack(ClassName.fromFile(screen.getReference()).getPackage());
        }

        Module module = screen.getModule();
        if (module != null && !(module instanceof Module.Gui) && project.isGui()) {
            Module.Gui guiModule = project.getModuleOrNull(Module.Gui.class);
            if (guiModule != null && Files.exists(
                    getMessagePackDir(guiModule, screen.getMessagesPack(), false).resolve(DEFAULT_FILE_NAME))) {
                module = guiModule;
            }
        }
        saveMessages(module, screen.getMessagesPack(), ancestor == null ? null : ancestor.getMessagesPack(),
                Collections.singletonList(message));
    }

    /**
     * First a file is found or created for every available locale. Then the values are applied: a
     * null value removes the key, a value equal to the inherited one is not written. Last, if every
     * file ended up empty, all of them are deleted, so removing the last key leaves no empty
     * properties files behind. A save where every value is null creates nothing.
     */
    public void saveMessages(Module module, String messagePack, Collection<LocMessage> messages) {
        saveMessages(module, messagePack, null, messages);
    }

    private void saveMessages(Module module, String messagePack, @Nullable String includePack,
                              Collection<LocMessage> messages) {
        Path messagePackDir = getMessagePackDir(module, messagePack, false);
        if (!Files.isDirectory(messagePackDir)) {
            if (messages.stream().flatMap(m -> m.getValues().values().stream()).allMatch(Objects::isNull)) {
                return;
            }
            messagePackDir = getMessagePackDir(module, messagePack, true);
        }

        Map<String, PropertiesConfiguration> files = new LinkedHashMap<>();
        for (String locale : getAvailableLocales().keySet()) {
            String fileName = getFileName(locale);
            if (!files.containsKey(fileName)) {
                PropertiesConfiguration properties = openProperties(messagePackDir.resolve(fileName));
                addIncludePack(properties, includePack);
                files.put(fileName, properties);
            }
        }

        for (LocMessage message : messages) {
            for (Map.Entry<String, String> value : message.getValues().entrySet()) {
                PropertiesConfiguration properties = files.get(getFileName(value.getKey()));
                if (properties == null) {
                    // Values for locales outside the available list are not written anywhere.
                    log.debug("Try to save loc message with unknown locale {}", value.getKey());
                    continue;
                }
                String key = message.getKey();
                if (value.getValue() == null) {
                    properties.clearProperty(key);
                    continue;
                }
                String ancestorValue = message.getAncestorValues().get(value.getKey());
                Object current = properties.getProperty(key);
                if (current == null || !Objects.equals(current, value.getValue())) {
                    if (current != null || ancestorValue == null || !Objects.equals(ancestorValue, value.getValue())) {
                        properties.setProperty(key, value.getValue());
                    }
                }
            }
        }

        boolean allEmpty = files.values().stream().allMatch(PropertiesConfiguration::isEmpty);
        for (Map.Entry<String, PropertiesConfiguration> entry : files.entrySet()) {
            Path file = messagePackDir.resolve(entry.getKey());
            try {
                if (allEmpty) {
                    Files.deleteIfExists(file);
                } else {
                    entry.getValue().save(file.toFile());
                }
            } catch (IOException | ConfigurationException e) {
                throw new RuntimeException("Unable to save messages file " + file, e);
            }
        }
        messagesCache.invalidate(module, messagePack);
    }

    /**
     * Adds the pack to the @include entry of the screen's messages file for the locale (null for
     * the default file), unless it is already there.
     */
    public void addInclude(Screen screen, String includePack, @Nullable String locale) {
        Module module = screen.getModule();
        Path file = getMessagePackDir(module, screen.getMessagesPack(), true)
                .resolve(getFileName(locale == null ? LocMessage.DEF_LOC : locale));
        PropertiesConfiguration properties = openProperties(file);
        if (!addIncludePack(properties, includePack)) {
            return;
        }
        try {
            properties.save(file.toFile());
        } catch (ConfigurationException e) {
            throw new RuntimeException("Unable to save messages file " + file, e);
        }
        messagesCache.invalidate(module, screen.getMessagesPack());
    }

    /**
     * @return false when the pack is blank or already included
     */
    private boolean addIncludePack(PropertiesConfiguration properties, @Nullable String includePack) {
        if (StringUtils.isBlank(includePack)) {
            return false;
        }
        String includes = properties.getString(MESSAGE_PACK_INCLUDE);
        if (StringUtils.isBlank(includes)) {
            properties.setProperty(MESSAGE_PACK_INCLUDE, includePack);
        } else if (Arrays.stream(StringUtils.split(includes, ",")).map(String::trim).noneMatch(includePack::equals)) {
            properties.setProperty(MESSAGE_PACK_INCLUDE, includes + ", " + includePack);
        } else {
            return false;
        }
        return true;
    }

    private PropertiesConfiguration openProperties(Path file) {
        try {
            PropertiesConfiguration properties = new StudioPropertiesConfiguration();
            if (Files.exists(file)) {
                properties.load(file.toFile());
            }
            return properties;
        } catch (ConfigurationException e) {
            throw new RuntimeException("Unable to read messages file " + file, e);
        }
    }

    private static String getFileName(String locale) {
        return LocMessage.DEF_LOC.equals(locale) ? DEFAULT_FILE_NAME : "messages_" + locale + ".properties";
    }

    /**
     * Every available locale is set to null, so the key is deleted from each locale file.
     */
    public void removeMessage(Module module, String messagePack, String key) {
        LocMessage locMessage = new LocMessage(key);
        for (String locale : getAvailableLocales().keySet()) {
            locMessage.getValues().put(locale, null);
        }
        saveMessage(module, messagePack, locMessage);
    }

    public void removeMessages(Module module, String messagePack, @Nonnull String keyPrefix) {
        Objects.requireNonNull(keyPrefix);
        TreeMap<String, LocMessage> messages = loadMessages(module, messagePack);
        Map<String, LocMessage> filteredMessages = Maps.filterKeys(messages,
                key -> key != null && key.startsWith(keyPrefix));

        // Only the locales present in each message are cleared.
        Collection<LocMessage> deleteMessageList = new ArrayList<>(Collections2.transform(filteredMessages.values(),
                message -> {
                    LocMessage result = new LocMessage(message.getKey());
                    for (String locale : message.getValues().keySet()) {
                        result.getValues().put(locale, null);
                    }
                    return result;
                }));

        saveMessages(module, messagePack, deleteMessageList);
    }

    /**
     * Only the default text can be overridden. Other locales are copied from the source.
     */
    public void copyMessage(Module module, String messagePack, String sourceKey,
                            String newKey, @Nullable String newDefaultMessage) {
        LocMessage sourceMessage = loadMessage(module, messagePack, sourceKey);

        LocMessage newMessage = new LocMessage(newKey);

        String defaultValue = newDefaultMessage != null ? newDefaultMessage : sourceMessage.getValues().get(LocMessage.DEF_LOC);
        newMessage.getValues().put(LocMessage.DEF_LOC, defaultValue);

        for (Map.Entry<String, String> locale : sourceMessage.getValues().entrySet()) {
            if (!LocMessage.DEF_LOC.equals(locale.getKey())) {
                newMessage.getValues().put(locale.getKey(), locale.getValue());
            }
        }

        saveMessage(module, messagePack, newMessage);
    }

    /**
     * Writes messages files as UTF-8 text: values keep their non-ASCII characters instead of
     * \\uXXXX escapes. Backslashes, line breaks and leading blanks are still escaped, so that the
     * file reads back to the same values.
     */
    public static class MessagesWriter extends PropertiesConfiguration.PropertiesWriter {

        public MessagesWriter(Writer writer, char delimiter) {
            super(writer, delimiter);
        }

        @Override
        public void writeProperty(String key, Object value, boolean forceSingleLine) throws IOException {
            if (value instanceof List) {
                super.writeProperty(key, value, forceSingleLine);
                return;
            }
            write(escape(key, true));
            write(fetchSeparator(key, value));
            write(escape(String.valueOf(value), false));
            writeln(null);
        }

        private static String escape(String text, boolean isKey) {
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    case ' ':
                        sb.append(isKey || i == 0 ? "\\ " : " ");
                        break;
                    case '=':
                    case ':':
                    case '#':
                    case '!':
                        sb.append(isKey ? "\\" + c : String.valueOf(c));
                        break;
                    default:
                        sb.append(c);
                }
            }
            return sb.toString();
        }
    }
}
