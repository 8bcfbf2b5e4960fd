/*
 * Builds a side panel of help tabs in an accordion: an optional project readme, a main menu guide,
 * a keyboard shortcut list and a context help tab refilled by events. Help pages are HTML files
 * read from the servlet context under a locale folder, falling back to the default locale. Their
 * ${name} placeholders are replaced with documentation links and values derived from the project.
 * The constructor fills the placeholder map first, since the static tabs are resolved during
 * construction, and registers with the event bus last. Context help pages are cached per key path
 * in a concurrent map for the panel's lifetime.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Accordion;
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
import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.pegdown.PegDownProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPanel2 extends StudioPanel {

    public static final String helpPanelId = "helpPanel";
    public static final String manualKey = "manual";
    public static final String ftsKey = "fts";

    public static final int defaultWidth = 350;
    private static final Pattern dotPattern = Pattern.compile("[\\.-]");

    private final HelpPanel contextHelpTab;
    private final Accordion accordion;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private ServletContext servletContext;

    /**
     * Resolved HTML per joined key path such as "a/b"; nothing here removes entries, and a hit
     * skips both file loading and the event's own HTML.
     */
    private Map<String, String> topicCache = new ConcurrentHashMap<>();
    /**
     * Placeholder name to replacement value, filled once by putHelpProperties before any content
     * is resolved.
     */
    private Map<String, String> helpProperties = new HashMap<>();

    private IdeInfo settings;
    private Project project;
    private Locale locale;
    private Locale defaultLocale;

    public HelpPanel2(App app, EventEngine eventBus, IdeInfo settings, Project project) {
        this.settings = settings;
        this.project = project;
        this.locale = settings.getLocale();
        this.defaultLocale = settings.getDefaultLocale();
        this.servletContext = VaadinServlet.getCurrent().getServletContext();

        // Must run before the resolvePlaceholders calls below, or the placeholders in the menu and
        // keyboard pages stay unreplaced.
        putHelpProperties();

        VerticalLayout layout = (VerticalLayout) getContent();
        layout.setHeight("100%");
        layout.setMargin(false);

        setStyleName("help-panel");
        setHeight("100%");

        accordion = new Accordion();
        accordion.setStyleName("navigator");
        accordion.addStyleName("help-panel");
        accordion.setHeight("100%");
        accordion.setWidth("100%");

        // Tab indexes count up from zero in add order, so the readme, when present, takes index 0
        // and the other tabs shift up by one.
        int idx = 0;
        HelpPanel readmePanel = null;
        String readme = findReadmeContent();
        if (StringUtils.isNotBlank(readme)) {
            readmePanel = new HelpPanel(app, idx++);
            readmePanel.addLabelStyle("pegdown-content");
            readmePanel.setContentText(readme);
        }

        HelpPanel mainMenuHelp = new HelpPanel(app, idx++);
        String mainMenuContent = loadHelpContent(locale, Collections.singletonList("main_menu"));
        String text = resolvePlaceholders(mainMenuContent);
        mainMenuHelp.setContentText(text);

        HelpPanel keysHelp = new HelpPanel(app, idx++);
        String keysContent = loadHelpContent(locale, Collections.singletonList("keyboard"));
        text = resolvePlaceholders(keysContent);
        keysHelp.setContentText(text);

        this.contextHelpTab = new HelpPanel(app, idx++);

        if (readmePanel != null) {
            accordion.addTab(readmePanel, "README", null);
        }
        accordion.addTab(mainMenuHelp, "MENU HELP", null);
        accordion.addTab(keysHelp, "KEYBOARD SHORTCUTS", null);
        accordion.addTab(contextHelpTab, "CONTEXT HELP", null);

        accordion.addSelectedTabChangeListener(new HelpTabChangeListener(this));
        // The accordion already selects the first tab added, so selecting the readme again raises
        // no change event and its content is saved here directly; otherwise the context help tab,
        // which has no content yet, is selected.
        if (readmePanel != null) {
            accordion.setSelectedTab(readmePanel);
            readmePanel.saveContentToSession();
        } else {
            accordion.setSelectedTab(contextHelpTab);
        }

        layout.addComponent(accordion);
        layout.setExpandRatio(accordion, 1);

        // Registered last, so event handlers see a panel whose tabs all exist.
        eventBus.register(this);
    }

    private void putHelpProperties() {
        boolean isOldVersion = ProjectGroups.isOldVersion(project.getBaseProjectsGroup());

        // The platform version is split on dots and hyphens and cut to major.minor: "7.2.5" and
        // "7.2-beta" both give "7.2", while "7" gives "latest".
        String[] versionTokens = dotPattern.split(project.getBaseProjectsGroup().getPlatformVersion());
        String version;
        if (versionTokens.length < 2) {
            version = "latest";
        } else {
            version = versionTokens[0] + "." + versionTokens[1];
        }

        String manual = CommonUtils.getDocumentationUrl(project, manualKey, version, locale);
        // Old platform versions point each property at an anchor on a single reference page, so
        // that page and the anchor sign are appended here; newer versions use the base URL as is.
        String manualAppProps = isOldVersion ? manual + "app_properties_reference.html#" : manual;
        String fts = CommonUtils.getDocumentationUrl(project, ftsKey, version, locale);
        String ftsProps = isOldVersion ? fts + "fts_properties.html#" : fts;

        helpProperties.put(manualKey, manual);
        helpProperties.put("manual_app_properties", manualAppProps);
        helpProperties.put(ftsKey, fts);
        helpProperties.put("fts_properties", ftsProps);

        String frameName = isOldVersion ? "Frame" : "IFrame";
        helpProperties.put("frameName", frameName);

        String frameXmlName = isOldVersion ? "frame" : "iframe";
        helpProperties.put("frameXmlName", frameXmlName);

        helpProperties.put("tomcatShutdownPort", project.getTomcatShutdownPort());
    }

    @PostConstruct
    public void init() {
    }

    @Subscribe
    public void onContextHelpRequest(ContextHelpEvent event) {
        // The first key must not be null, since Guava's Joiner rejects null parts; keys a, b, c
        // give the cache key "a/b/c".
        List<String> keys = keysFor(event);
        String key = Joiner.on("/").join(keys);
        String html = topicCache.get(key);
        if (html == null) {
            // HTML carried by the event beats files and is cached as is, without placeholder
            // resolution, so a later event with the same keys gets this HTML even if it carries
            // other HTML.
            if (event.getHtml() != null) {
                html = event.getHtml();
            } else {
                StringBuilder buf = new StringBuilder();
                // Every key prefix contributes a page: keys a, b load a.html then a/b.html, joined
                // in that order; missing pages are skipped, so the result may be empty but is
                // never null.
                for (int i = 1; i <= keys.size(); i++) {
                    String fragment = loadHelpContent(locale, keys.subList(0, i));
                    if (fragment != null) {
                        buf.append(resolvePlaceholders(fragment));
                    }
                }
                html = buf.toString();
            }
            topicCache.put(key, html);
        }
        contextHelpTab.setContentText(html);
        // Only the selected tab saves its content now; when it is hidden, the tab change listener
        // saves it once the user opens it.
        if (accordion.getSelectedTab() == contextHelpTab) {
            contextHelpTab.saveContentToSession();
        }
        if (isVisible()) {
            logger.debug("Opening context help for key: " + key);
        }
    }

    private String resolvePlaceholders(String text) {
        String result = text;

        boolean isOldVersion = ProjectGroups.isOldVersion(project.getBaseProjectsGroup());

        for (Map.Entry<String, String> entry : helpProperties.entrySet()) {
            String placeholder = entry.getKey();
            String helpUrl = entry.getValue();

            // For old versions, a quoted manual or fts link such as "${manual}app_properties"
            // becomes the quoted URL plus the name plus .html, and only this quoted form is
            // rewritten for those two keys; other names get plain text replacement of ${name}.
            if (isOldVersion && (placeholder.equals(manualKey) || placeholder.equals(ftsKey))) {
                String regexp = "\"\\$\\{" + placeholder + "\\}([\\w|\\.]+?)\"";
                result = result.replaceAll(regexp, '"' + helpUrl + "$1.html\"");
            } else {
                result = result.replace("${" + placeholder + "}", helpUrl);
            }
        }
        return result;
    }

    private String loadHelpContent(Locale locale, List<String> keys) {
        // Keys a, b in a non-default locale de give "/help_de/a/b.html"; in the default locale the
        // base is "/help/".
        StringBuilder path = new StringBuilder(helpBasePath(locale));
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            path.append(key);
            if (it.hasNext()) {
                path.append("/");
            } else {
                path.append(".html");
            }
        }
        InputStream is = servletContext.getResourceAsStream(path.toString());
        if (is != null) {
            try (InputStream in = is) {
                return CharStreams.toString(new InputStreamReader(in, "utf-8"));
            } catch (IOException e) {
                logger.error("Error reading help content " + keys, e);
                return null;
            }
        } else if (!locale.equals(defaultLocale)) {
            return loadHelpContent(defaultLocale, keys);
        } else
            return null;
    }

    private String helpBasePath(Locale locale) {
        if (defaultLocale.equals(locale)) {
            return "/help/";
        } else {
            return "/help_" + locale.getLanguage() + "/";
        }
    }

    private List<String> keysFor(ContextHelpEvent event) {
        List<String> keys = new ArrayList<>();
        keys.add(event.getFirstKey());
        // A third key is only taken when a second exists, so the key list never has gaps.
        if (event.getSecondKey() != null) {
            keys.add(event.getSecondKey());
            if (event.getThirdKey() != null)
                keys.add(event.getThirdKey());
        }
        return keys;
    }

    @Nullable
    public String findReadmeContent() {
        // listFiles gives null when the path is not a readable directory, which counts as no
        // readme.
        File dir = new File(project.getPath());
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                String fileName = file.getName().toLowerCase();
                String baseName = StringUtils.defaultString(FilenameUtils.getBaseName(fileName));
                // Matching ignores case, so README.md and Readme.txt qualify; listFiles order is
                // unspecified, so which of several readmes wins is not fixed, though a blank one
                // is skipped.
                if (baseName.equals("readme") && (fileName.endsWith(".txt") || fileName.endsWith(".md"))) {
                    String content = readReadme(file);
                    if (StringUtils.isNotBlank(content))
                        return content;
                }
            }
        }
        return null;
    }

    private String readReadme(File file) {
        String content = FileUtils.readToString(file.toPath());
        // Markdown files become HTML whose links open in a new window; .txt files are returned
        // unchanged.
        if (file.getName().toLowerCase().endsWith(".md")) {
            PegDownProcessor processor = new PegDownProcessor(6291608);
            return processor.markdownToHtml(content, new BlankTargetLinkRenderer(this));
        } else
            return content;
    }
}
