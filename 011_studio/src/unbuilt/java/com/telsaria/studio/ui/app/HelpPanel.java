/*
 * Shows help for the open project in an accordion of up to four tabs: a README from the project
 * directory, menu help, keyboard shortcuts and context help. Help pages are HTML resources read
 * from the servlet context, under "/help/" for the default locale and "/help_<language>/"
 * otherwise, with a fallback to the default locale. The ${key} placeholders in them are replaced
 * with values computed once from the project. Context help follows ActivePageEvents from the
 * EventBus: each event's key path selects and concatenates pages, and the result is cached per
 * path. The panel registers with the bus in its constructor and unregisters in dispose.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.model.Project;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;
import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.pegdown.PegDownProcessor;
import org.pegdown.ast.RootNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPanel extends Panel {

    public static final String HELP_PANEL_ID = "helpPanel";
    public static final String MANUAL_KEY = "manual";
    public static final String FTS_KEY = "fts";
    public static final String CHARTS_KEY = "charts";
    public static final int DEFAULT_WIDTH = 350;

    /**
     * Splits a platform version on dots and hyphens so its first two parts can be taken.
     */
    private static final Pattern VERSION_SPLIT_PATTERN = Pattern.compile("[\\.-]");

    private final HelpTab contextHelp;
    private final Accordion accordion;

    private Logger log = LoggerFactory.getLogger(getClass());

    private ServletContext servletContext;

    /**
     * Keyed by the "/"-joined key path, such as "editor/fields"; nothing in this class removes
     * entries.
     */
    private Map<String, String> contextHelpCache = new ConcurrentHashMap<>();
    // String values to replace in html help pages
    private Map<String, String> placeholders = new HashMap<>();

    private EventBus eventRegistry;
    private Project project;
    private Messages messages;
    private Locale locale;
    /**
     * Pages for this locale live directly under "/help/" and serve as the fallback for any other
     * locale.
     */
    private Locale defaultLocale;

    public HelpPanel(App app,
                     EventBus eventRegistry,
                     AppSettings appSettings,
                     Project project,
                     Messages messages) {

        this.eventRegistry = eventRegistry;
        this.project = project;
        this.locale = appSettings.getLocale();
        this.defaultLocale = appSettings.getDefaultLocale();
        this.messages = messages;

        addStyleName("help-panel-container");

        servletContext = VaadinServlet.getCurrent().getServletContext();

        // Placeholders must be filled before the tabs below load their pages, because
        // replacePlaceholders reads this map.
        initPlaceholders();

        VerticalLayout layout = new VerticalLayout();
        setContent(layout);
        layout.setHeight("100%");
        layout.setMargin(false);

        setStyleName("help-panel");
        setHeight("100%");

        accordion = new Accordion();
        accordion.setStyleName("navigator");
        accordion.addStyleName("help-panel");
        accordion.setHeight("100%");
        accordion.setWidth("100%");

        // The README tab exists only when findReadme returns non-blank text, which is HTML for
        // Markdown files and raw text otherwise.
        HelpTab readme = null;
        String readmeText = findReadme();
        if (StringUtils.isNotBlank(readmeText)) {
            readme = new HelpTab(app);
            readme.setCssClass("pegdown-content");
            readme.setContent(readmeText);
        }

        HelpTab mainMenuHelp = new HelpTab(app);
        // Menu and keyboard pages are loaded once here; context help stays empty until the first
        // event.
        mainMenuHelp.setContent(replacePlaceholders(loadHelpPage(locale, Collections.singletonList("main_menu"))));

        HelpTab keyboardHelp = new HelpTab(app);
        keyboardHelp.setContent(replacePlaceholders(loadHelpPage(locale, Collections.singletonList("keyboard"))));

        contextHelp = new HelpTab(app);

        if (readme != null)
            accordion.addTab(readme, "README", null);
        accordion.addTab(mainMenuHelp, "MENU HELP", null);
        accordion.addTab(keyboardHelp, "KEYBOARD SHORTCUTS", null);
        accordion.addTab(contextHelp, "CONTEXT HELP", null);

        accordion.addSelectedTabChangeListener(new HelpTabSelectionListener(this));

        // With a README, that tab is selected and refreshed at once; otherwise the context tab is
        // selected.
        if (readme != null) {
            accordion.setSelectedTab(readme);
            readme.refresh();
        } else {
            accordion.setSelectedTab(contextHelp);
        }

        layout.addComponent(accordion);
        layout.setExpandRatio(accordion, 1);

        // Registration comes last, so events arrive only after every tab exists.
        eventRegistry.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventRegistry.unregister(this);
    }

    /**
     * Fills the placeholders once per panel from the project's base group. Modern groups get
     * page-specific link suffixes and different frame names.
     */
    private void initPlaceholders() {
        boolean modern = ProjectGroups.isModernGroup(project.getBaseProjectsGroup());

        String platformVersion;
        String[] tokens = VERSION_SPLIT_PATTERN.split(project.getBaseProjectsGroup().getPlatformVersion());
        // Keeps major.minor: "7.2.5" splits into 7, 2 and 5 and gives "7.2", while a value with no
        // dot or hyphen, such as "7", gives "latest".
        if (tokens.length < 2) {
            platformVersion = "latest";
        } else {
            platformVersion = tokens[0] + "." + tokens[1];
        }

        String manualLink = CaptionFormatter.format(project, HelpPanel.MANUAL_KEY, platformVersion, locale);
        // Modern groups append a page name and "#", so a property anchor can follow; other groups
        // reuse the base link.
        String manualPropertiesLink = modern ? manualLink + "app_properties_reference.html#" : manualLink;

        String ftsLink = CaptionFormatter.format(project, HelpPanel.FTS_KEY, platformVersion, locale);
        String ftsPropertiesLink = modern ? ftsLink + "fts_properties.html#" : ftsLink;

        String chartsLink = CaptionFormatter.format(project, HelpPanel.CHARTS_KEY, platformVersion, locale);

        placeholders.put(HelpPanel.MANUAL_KEY, manualLink);
        placeholders.put(HelpPanel.MANUAL_KEY + "_app_properties", manualPropertiesLink);
        placeholders.put(HelpPanel.FTS_KEY, ftsLink);
        placeholders.put(HelpPanel.FTS_KEY + "_properties", ftsPropertiesLink);
        placeholders.put(HelpPanel.CHARTS_KEY, chartsLink);

        String frameName = modern ? "Frame" : "IFrame";
        placeholders.put("frameName", frameName);
        String frameXmlName = modern ? "frame" : "iframe";
        placeholders.put("frameXmlName", frameXmlName);
        placeholders.put("tomcatShutdownPort", project.getTomcatShutdownPort());

        placeholders.put("gradleVersion", "3.4");
    }

    @Subscribe
    public void onContextHelpRequested(ActivePageEvent pageEvent) {
        // The key path joined with "/" is the cache key. On a miss, the event's override is used
        // as is, without placeholder replacement. Otherwise pages are loaded for every prefix of
        // the path: for [page, section, topic] that is page.html, then page/section.html, then
        // page/section/topic.html, concatenated in that order with missing pages skipped.
        List<String> keyPath = buildKeyPath(pageEvent);
        String cacheKey = Joiner.on("/").join(keyPath);

        String rawContent = contextHelpCache.get(cacheKey);
        if (rawContent == null) {
            if (pageEvent.getHelpOverride() != null) {
                rawContent = pageEvent.getHelpOverride();
            } else {
                StringBuilder helpPage = new StringBuilder();
                for (int i = 1; i <= keyPath.size(); i++) {
                    String h = loadHelpPage(locale, keyPath.subList(0, i));
                    if (h != null) {
                        helpPage.append(replacePlaceholders(h));
                    }
                }
                rawContent = helpPage.toString();
            }

            // Even an empty result is cached, and an override stays cached for later events with
            // the same path that carry none.
            contextHelpCache.put(cacheKey, rawContent);
        }

        contextHelp.setContent(rawContent);

        // Content is pushed to the screen at once only when the context tab is the selected one.
        if (accordion.getSelectedTab() == contextHelp) {
            contextHelp.refresh();
        }

        if (isVisible()) {
            log.debug("Opening context help for key: " + cacheKey);
        }
    }

    /**
     * Works through the placeholders in the map's unordered iteration, replacing every literal
     * ${key} with its value. For modern groups the link keys are first rewritten in their quoted
     * form, so "${manual}gui_Table" in quotes becomes the manual link followed by
     * "gui_Table.html". Other groups get only the literal replacement, which gives the link and
     * page name without ".html".
     */
    private String replacePlaceholders(String res) {
        String r = res;
        boolean modern = ProjectGroups.isModernGroup(project.getBaseProjectsGroup());

        for (Map.Entry<String, String> varVal : placeholders.entrySet()) {
            String key = varVal.getKey();
            String val = varVal.getValue();

            if (modern && (key.equals(MANUAL_KEY) || key.equals(FTS_KEY) || key.equals(CHARTS_KEY))) {
                // quoted "${key}page" links become the key's link followed by "page.html"
                r = r.replaceAll("\"\\$\\{" + key + "\\}([\\w|\\.]+?)\"", "\"" + val + "$1.html\"");
            }

            r = r.replace("${" + key + "}", val);
        }

        return r;
    }

    /**
     * Builds the base path plus the segments joined by "/", with ".html" after the last one: a
     * non-default German locale and [editor, fields] give "/help_de/editor/fields.html". A missing
     * resource is retried once with the default locale, and a page missing there too gives null.
     */
    private String loadHelpPage(Locale locale, List<String> keyPath) {
        StringBuilder sb = new StringBuilder(getHelpBasePath(locale));
        Iterator<String> it = keyPath.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append("/");
            } else {
                sb.append(".html");
            }
        }
        InputStream inputStream = null;
        try {
            inputStream = servletContext.getResourceAsStream(sb.toString());
            if (inputStream == null) {
                if (!locale.equals(defaultLocale)) {
                    return loadHelpPage(defaultLocale, keyPath);
                }
                return null;
            }
            // Content is decoded as UTF-8; a read error is logged and yields null, just like a
            // missing page.
            try (InputStreamReader isReader = new InputStreamReader(inputStream, "utf-8")) {
                return CharStreams.toString(isReader);
            } catch (IOException e) {
                log.error("Error reading help content " + keyPath, e);
                return null;
            }
        } finally {
            // The raw stream is also closed here, which covers the early returns where no reader
            // was created.
            Closeables.closeQuietly(inputStream);
        }
    }

    private String getHelpBasePath(Locale locale) {
        // Locales are compared with equals, so a country variant of the default language still
        // maps to "/help_<language>/".
        if (defaultLocale.equals(locale)) {
            return "/help/";
        } else {
            return "/help_" + locale.getLanguage() + "/";
        }
    }

    /**
     * The page id always comes first, and a topic is used only when a section is present, so the
     * path holds one to three parts.
     */
    private List<String> buildKeyPath(ActivePageEvent event) {
        List<String> keyPath = new ArrayList<>();
        keyPath.add(event.getPageId());
        if (event.getSection() != null) {
            keyPath.add(event.getSection());
            if (event.getTopic() != null) {
                keyPath.add(event.getTopic());
            }
        }
        return keyPath;
    }

    /**
     * Scans only the project directory itself for a file whose lower-cased base name is "readme"
     * and that ends in .txt or .md, returning the first with non-blank text. listFiles gives no
     * set order, so with several matches any of them may win. A missing or empty directory gives
     * null.
     */
    @Nullable
    public String findReadme() {
        File dir = new File(project.getPath());
        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
            return null;

        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (StringUtils.defaultString(FilenameUtils.getBaseName(name)).equals("readme")
                    && (name.endsWith(".txt") || name.endsWith(".md"))) {
                String text = readFileContent(file);
                if (StringUtils.isNotBlank(text)) {
                    return text;
                }
            }
        }

        return null;
    }

    private String readFileContent(File file) {
        String content = FileUtils2.readString(file.toPath());

        // .md files are converted to HTML, and .txt files are returned unchanged.
        if (file.getName().toLowerCase().endsWith(".md"))
            return markdownToHtml(content);
        else
            return content;
    }

    private String markdownToHtml(String content) {
        PegDownProcessor processor =
                new PegDownProcessor(6291608);

        // Parses the text into a node tree, which MarkdownRenderer, given this panel, turns into
        // HTML.
        RootNode node = processor.parseMarkdown(content.toCharArray());
        return new MarkdownRenderer(this).toHtml(node);
    }

    public void selectContextTab() {
        accordion.setSelectedTab(contextHelp);
    }
}
