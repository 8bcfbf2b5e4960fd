/*
 * Builds the side help panel as an accordion with up to four tabs: an optional project README,
 * main-menu help, keyboard shortcuts and a context-help tab. The menu, shortcut and context texts
 * are HTML resources on the classpath, looked up in a per-locale folder with fallback to the
 * default locale. `${name}` placeholders in them are filled from helpVariables, which the
 * constructor computes once from the project's platform version and format. The context tab is
 * refilled whenever a ContextHelpEvent arrives on the event registry, with the result cached per
 * key path. The constructor registers the panel and dispose unregisters it.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.telsaria.studio.backend.EventRegistry;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.DocumentationUrls;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.TextFiles;
import com.telsaria.studio.common.UserPreferences;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.model.ProjectInfo;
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

    public static final int SIDEBAR_WIDTH = 350;
    /**
     * Splits on dots and hyphens, so a platform version like 2.5.1 gives [2, 5, 1] and
     * initHelpVariables keeps "2.5".
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("[\\.-]");

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Held as a field because onContextHelpRequested replaces its HTML on every event, while the
     * other tabs are filled once.
     */
    private final HelpContent contextTab;
    private final Accordion tabs;

    private ServletContext servletContext;

    /**
     * Keyed by the "/"-joined page/section/topic path. Once a key is stored, later events with
     * that key reuse the stored text, even if they carry their own HTML.
     */
    private Map<String, String> contextCache = new ConcurrentHashMap<>();
    private Map<String, String> helpVariables = new HashMap<>();

    private EventRegistry eventRegistry;
    private ProjectInfo project;
    private Locale locale;
    private Locale defaultLocale;

    private Messages messages;

    public HelpPanel(App app, EventRegistry eventRegistry, UserPreferences prefs, ProjectInfo project,
                     Messages messages) {
        this.eventRegistry = eventRegistry;
        this.project = project;
        this.locale = prefs.getLocale();
        this.defaultLocale = prefs.getDefaultLocale();
        this.messages = messages;

        addStyleName("help-panel-container");
        servletContext = VaadinServlet.getCurrent().getServletContext();

        // Must run before the tab texts below are loaded, because replaceVariables reads
        // helpVariables and an empty map would leave every `${...}` in place.
        initHelpVariables();

        VerticalLayout outer = new VerticalLayout();
        setContent(outer);
        outer.setHeight("100%");
        outer.setMargin(false);

        setStyleName("help-panel");
        setHeight("100%");

        tabs = new Accordion();
        tabs.setStyleName("navigator");
        tabs.addStyleName("help-panel");
        tabs.setHeight("100%");
        tabs.setWidth("100%");

        HelpContent readmeTab = null;
        // Gives null when no usable README exists, and a blank text also gets no tab, so the
        // readme tab is optional and the code after this checks for null.
        String readmeText = findReadme();
        if (StringUtils.isNotBlank(readmeText)) {
            readmeTab = new HelpContent(app);
            readmeTab.addContentStyle("pegdown-content");
            readmeTab.setHtml(readmeText);
        }

        HelpContent mainMenuTab = new HelpContent(app);
        String menuHelpText = loadHelpContent(locale, Collections.singletonList("main_menu"));
        mainMenuTab.setHtml(replaceVariables(menuHelpText));

        HelpContent shortcutsTab = new HelpContent(app);
        String shortcutsText = loadHelpContent(locale, Collections.singletonList("keyboard"));
        shortcutsTab.setHtml(replaceVariables(shortcutsText));

        contextTab = new HelpContent(app);

        // The README goes first so it is at the top of the accordion, and it is selected below;
        // without it, context help starts selected.
        if (readmeTab != null)
            tabs.addTab(readmeTab, "README", null);

        tabs.addTab(mainMenuTab, "MENU HELP", null);
        tabs.addTab(shortcutsTab, "KEYBOARD SHORTCUTS", null);
        tabs.addTab(contextTab, "CONTEXT HELP", null);

        tabs.addSelectedTabChangeListener(new AccordionTabListener(this));

        if (readmeTab != null) {
            tabs.setSelectedTab(readmeTab);
            readmeTab.refresh();
        } else {
            tabs.setSelectedTab(contextTab);
        }

        outer.addComponent(tabs);
        outer.setExpandRatio(tabs, 1);

        // Registration is what routes ContextHelpEvent posts to the @Subscribe method below. It is
        // undone in dispose.
        eventRegistry.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventRegistry.unregister(this);
    }

    private void initHelpVariables() {
        boolean newFormat = ProjectGroups.isNewFormat(project.getBaseProjectsGroup());

        // Both the version and the new/old format are read from the base projects group, so every
        // link and name variable below follows that group.
        String[] platformVersion = SPLIT_PATTERN.split(project.getBaseProjectsGroup().getPlatformVersion());

        String version;
        // A version with no separator, such as "7", splits into one part, and the help links then
        // use "latest".
        if (platformVersion.length < 2) {
            version = "latest";
        } else {
            version = platformVersion[0] + "." + platformVersion[1];
        }

        String manualUrl = DocumentationUrls.helpUrl(project, MANUAL_KEY, version, locale);
        // In the new format, the properties links point into a specific reference page and end
        // with "#", so the help text can append an anchor. In the old format they are the bare
        // manual or FTS URL.
        String manualAppPropertiesLink = newFormat ? manualUrl + "app_properties_reference.html#" : manualUrl;

        String ftsUrl = DocumentationUrls.helpUrl(project, FTS_KEY, version, locale);
        String ftsPropertiesLink = newFormat ? ftsUrl + "fts_properties.html#" : ftsUrl;

        String chartsUrl = DocumentationUrls.helpUrl(project, CHARTS_KEY, version, locale);

        helpVariables.put(MANUAL_KEY, manualUrl);
        helpVariables.put("manual_app_properties", manualAppPropertiesLink);
        helpVariables.put(FTS_KEY, ftsUrl);
        helpVariables.put("fts_properties", ftsPropertiesLink);
        helpVariables.put(CHARTS_KEY, chartsUrl);

        String frameName = newFormat ? "Frame" : "IFrame";
        helpVariables.put("frameName", frameName);

        String frameXmlName = newFormat ? "frame" : "iframe";
        helpVariables.put("frameXmlName", frameXmlName);

        helpVariables.put("tomcatShutdownPort", project.getTomcatShutdownPort());

        String gradleVersion = GradleVersions.getGradleVersion(project.getBaseProjectsGroup());
        helpVariables.put("gradleVersion", gradleVersion);
    }

    @Subscribe
    public void onContextHelpRequested(ContextHelpEvent event) {
        // For example, page "generate_model_page" with section "mapping" gives the keys
        // [generate_model_page, mapping] and the cache key "generate_model_page/mapping".
        List<String> keys = getContextKeys(event);
        String key = Joiner.on("/").join(keys);

        String text = contextCache.get(key);
        if (text == null) {
            if (event.getHtml() != null) {
                text = event.getHtml();
            } else {
                StringBuilder sb = new StringBuilder();
                // Text is gathered from each key prefix in turn: i=1 loads
                // generate_model_page.html and i=2 loads generate_model_page/mapping.html. Missing
                // files are skipped, so the result may be empty, and it is cached as is.
                for (int i = 1; i <= keys.size(); i++) {
                    List<String> subkeys = keys.subList(0, i);
                    String html = loadHelpContent(locale, subkeys);
                    if (html != null) {
                        sb.append(replaceVariables(html));
                    }
                }
                text = sb.toString();
            }
            contextCache.put(key, text);
        }
        contextTab.setHtml(text);

        // The tab is re-rendered at once only while it is the open tab. Otherwise the new HTML is
        // just stored on it.
        if (tabs.getSelectedTab() == contextTab)
            contextTab.refresh();

        if (isVisible()) {
            logger.debug("Opening context help for key: " + key);
        }
    }

    private String replaceVariables(String s) {
        String res = s;

        // In the new format, quoted links such as "${manual}app_properties" with manual URL U
        // become "Uapp_properties.html". The regex pass runs before the plain replace, which would
        // otherwise consume the ${manual} marker first. Keys cannot clash: `${manual}` does not
        // match `${manual_app_properties}` because of the closing brace.
        boolean newFormat = ProjectGroups.isNewFormat(project.getBaseProjectsGroup());

        for (Map.Entry<String, String> entry : helpVariables.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();

            if (newFormat && (k.equals(MANUAL_KEY) || k.equals(FTS_KEY) || k.equals(CHARTS_KEY))) {
                res = res.replaceAll("\"\\$\\{" + k + "\\}([\\w|\\.]+?)\"", "\"" + v + "$1.html\"");
            }

            res = res.replace("${" + k + "}", v);
        }
        return res;
    }

    @SuppressWarnings("deprecation")
    private String loadHelpContent(Locale locale, List<String> keys) {
        // With the default locale, keys [a, b] give "/help/a/b.html". With a non-default locale
        // such as German they give "/help_de/a/b.html".
        StringBuilder path = new StringBuilder(getHelpFolder(locale));
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            path.append(key);
            if (iterator.hasNext()) {
                path.append("/");
            } else {
                path.append(".html");
            }
        }
        InputStream inputStream = null;
        try {
            inputStream = HelpPanel.class.getResourceAsStream(path.toString());
            if (inputStream == null) {
                // A resource missing for a non-default locale is retried once with the default
                // locale. One missing there gives null.
                if (!locale.equals(defaultLocale)) {
                    return loadHelpContent(defaultLocale, keys);
                } else {
                    return null;
                }
            }
            // Help resources are read as UTF-8 text. A read failure is logged and gives null, like
            // a missing resource.
            try (InputStreamReader reader = new InputStreamReader(inputStream, "utf-8")) {
                return CharStreams.toString(reader);
            } catch (IOException e) {
                logger.error("Error reading help content " + keys, e);
                return null;
            }
        } finally {
            Closeables.closeQuietly(inputStream);
        }
    }

    private String getHelpFolder(Locale locale) {
        return defaultLocale.equals(locale) ? "/help/" : "/help_" + locale.getLanguage() + "/";
    }

    private List<String> getContextKeys(ContextHelpEvent event) {
        List<String> keys = new ArrayList<>();
        keys.add(event.getPage());
        // A topic is added only when a section is present, so the list has one, two or three keys
        // with the page always first.
        if (event.getSection() != null) {
            keys.add(event.getSection());
            if (event.getTopic() != null) {
                keys.add(event.getTopic());
            }
        }
        return keys;
    }

    @Nullable
    public String findReadme() {
        // listFiles gives null when the path is not a readable directory, and there is then no
        // README. Its order is not defined, so with several README files any matching one may win.
        File projectDir = new File(project.getPath());
        File[] files = projectDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // The match is on the lowercased base name, so README.md, Readme.txt and readme.md all
            // qualify. The first one with non-blank text is used.
            if (StringUtils.defaultString(FilenameUtils.getBaseName(name)).equals("readme")) {
                if (name.endsWith(".txt") || name.endsWith(".md")) {
                    String text = readHelpFile(file);
                    if (StringUtils.isNotBlank(text)) {
                        return text;
                    }
                }
            }
        }
        return null;
    }

    private String readHelpFile(File file) {
        String content = TextFiles.readFile(file.toPath());
        // Only .md files are converted to HTML. A .txt README is set as the tab's HTML unchanged.
        if (file.getName().toLowerCase().endsWith(".md")) {
            return convertMarkdown(content);
        } else {
            return content;
        }
    }

    private String convertMarkdown(String md) {
        // pegdown extension flags
        PegDownProcessor pegdown = new PegDownProcessor(6291608);
        RootNode node = pegdown.parseMarkdown(md.toCharArray());
        // The parsed tree is rendered by MarkdownRenderer, given this panel, instead of pegdown's
        // built-in HTML output.
        MarkdownRenderer renderer = new MarkdownRenderer(this);
        return renderer.toHtml(node);
    }

    /**
     * This only opens the tab. Its content is whatever the last ContextHelpEvent set, or empty
     * before any event.
     */
    public void showContextHelp() {
        tabs.setSelectedTab(contextTab);
    }
}
