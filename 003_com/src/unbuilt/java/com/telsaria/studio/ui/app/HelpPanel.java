/*
 * A side help panel that shows an accordion of HelpContentLayout tabs: the project's README when
 * one exists, menu help, keyboard shortcuts and context help. Static help is read as HTML
 * classpath resources from a locale-specific folder, falling back to the default locale. The
 * ${...} placeholders in that help are replaced with documentation links and project values, which
 * are computed once at construction. The panel listens on the event bus: each PageSelectedEvent
 * builds a page/section/element key, assembles context help for it, caches the result per key and
 * shows it.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.pm.GradleVersions;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.FileOperations;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioEnvironment;
import com.telsaria.studio.common.events.PageSelectedEvent;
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
import org.pegdown.ToHtmlSerializer;
import org.pegdown.ast.RootNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPanel extends Panel {

    public static final String PANEL_ID = "helpPanel";

    public static final String MANUAL_KEY = "manual";
    public static final String FTS_KEY = "fts";
    public static final String CHARTS_KEY = "charts";

    public static final int HELP_WIDTH = 350;

    /**
     * Splits platform versions on dots and hyphens; for example, "7.2-SNAPSHOT" becomes 7, 2,
     * SNAPSHOT.
     */
    private static final Pattern VERSION_SEPARATOR_PATTERN = Pattern.compile("[\\.-]");

    private final HelpContentLayout contextHelp;
    private final Accordion tabs;

    private Logger log = LoggerFactory.getLogger(getClass());

    private ServletContext servletContext;

    /**
     * Assembled context help, keyed by the joined key path such as "page/section". No method shown
     * removes entries, so each key is built only once for the panel's lifetime.
     */
    private Map<String, String> contextHelpCache = new ConcurrentHashMap<>();
    /**
     * Filled once by initPlaceholders. Help text refers to each entry as ${key}.
     */
    private Map<String, String> placeholders = new HashMap<>();

    private EventBus eventBus;
    private Project project;
    private Messages messages;
    private Locale locale;
    private Locale defaultLocale;

    public HelpPanel(App app, EventBus eventBus, StudioEnvironment studioEnvironment, Project project, Messages messages) {
        this.eventBus = eventBus;
        this.project = project;
        this.locale = studioEnvironment.getLocale();
        this.defaultLocale = studioEnvironment.getDefaultLocale();
        this.messages = messages;

        addStyleName("help-panel-container");

        servletContext = VaadinServlet.getCurrent().getServletContext();

        // Placeholders have to be ready before the static tabs below load their content and
        // substitute into it.
        initPlaceholders();

        VerticalLayout verticalLayout = new VerticalLayout();
        setContent(verticalLayout);

        verticalLayout.setHeight("100%");
        verticalLayout.setMargin(false);

        setStyleName("help-panel");
        setHeight("100%");

        tabs = new Accordion();
        tabs.setStyleName("navigator");
        tabs.addStyleName("help-panel");
        tabs.setHeight("100%");
        tabs.setWidth("100%");

        // The README tab is created only when a non-blank README was found.
        HelpContentLayout readmeContent = null;
        String readmeContentHtml = findReadme();
        if (StringUtils.isNotBlank(readmeContentHtml)) {
            readmeContent = new HelpContentLayout(app);
            readmeContent.addContentStyle("pegdown-content");
            readmeContent.setContentHtml(readmeContentHtml);
        }

        HelpContentLayout mainHelp = new HelpContentLayout(app);
        mainHelp.setContentHtml(replacePlaceholders(loadHelpContent(locale, Collections.singletonList("main_menu"))));

        HelpContentLayout keyboardShortcuts = new HelpContentLayout(app);
        keyboardShortcuts.setContentHtml(replacePlaceholders(loadHelpContent(locale, Collections.singletonList("keyboard"))));

        // Context help starts empty and is filled by onContextHelp.
        contextHelp = new HelpContentLayout(app);

        if (readmeContent != null) {
            tabs.addTab(readmeContent, "README", null);
        }
        tabs.addTab(mainHelp, "MENU HELP", null);
        tabs.addTab(keyboardShortcuts, "KEYBOARD SHORTCUTS", null);
        tabs.addTab(contextHelp, "CONTEXT HELP", null);

        tabs.addSelectedTabChangeListener(new HelpTabChangeListener(this));

        if (readmeContent != null) {
            tabs.setSelectedTab(readmeContent);
            // Stores the README HTML in the session at once, so the tab shown first is stored even
            // without a tab change event.
            readmeContent.storeContentInSession();
        } else {
            tabs.setSelectedTab(contextHelp);
        }

        verticalLayout.addComponent(tabs);
        verticalLayout.setExpandRatio(tabs, 1);

        // Registering last means events only arrive once all tabs exist. onDestroy undoes this
        // registration.
        eventBus.register(this);
    }

    @PreDestroy
    public void onDestroy() {
        eventBus.unregister(this);
    }

    private void initPlaceholders() {
        boolean newDocs = ProjectGroups.hasNewDocumentation(project.getBaseProjectsGroup());

        String version;
        // Example: "7.2.5" gives segments 7, 2, 5 and the version "7.2". A value with no
        // separator, such as "8", gives "latest".
        String[] segments = VERSION_SEPARATOR_PATTERN.split(project.getBaseProjectsGroup().getPlatformVersion());
        if (segments.length < 2) {
            version = "latest";
        } else {
            version = segments[0] + "." + segments[1];
        }

        String manual = ExceptionFormatter.getDocumentationUrl(project, MANUAL_KEY, version, locale);
        // With the new documentation, the property reference URL ends in a page name plus #, so
        // any text placed after the placeholder becomes the anchor. Otherwise it is simply the
        // manual URL.
        String appPropertiesReferenceUrl = newDocs ? manual + "app_properties_reference.html#" : manual;

        String fts = ExceptionFormatter.getDocumentationUrl(project, FTS_KEY, version, locale);
        String ftsProperties = newDocs ? fts + "fts_properties.html#" : fts;

        String charts = ExceptionFormatter.getDocumentationUrl(project, CHARTS_KEY, version, locale);

        placeholders.put(MANUAL_KEY, manual);
        placeholders.put(MANUAL_KEY + "_app_properties", appPropertiesReferenceUrl);
        placeholders.put(FTS_KEY, fts);
        placeholders.put(FTS_KEY + "_properties", ftsProperties);
        placeholders.put(CHARTS_KEY, charts);

        // The new documentation names the component Frame, the old one IFrame; these two entries
        // let help text pick the right name.
        placeholders.put("frameName", newDocs ? "Frame" : "IFrame");
        placeholders.put("frameXmlName", newDocs ? "frame" : "iframe");

        placeholders.put("tomcatShutdownPort", project.getTomcatShutdownPort());

        placeholders.put("gradleVersion", GradleVersions.getGradleVersion(project.getBaseProjectsGroup()));
    }

    @Subscribe
    public void onContextHelp(PageSelectedEvent event) {
        List<String> keys = buildKeyPath(event);

        String key = Joiner.on("/").join(keys);
        String content = contextHelpCache.get(key);

        if (content == null) {
            // Content carried by the event is used as is, with no placeholder substitution, and it
            // is cached under the key as well.
            if (event.getContent() != null) {
                content = event.getContent();
            } else {

                StringBuilder help = new StringBuilder();
                // Each prefix of the key path contributes its own file, from the most general to
                // the most specific. For example, the keys [editor, tab1, field] load editor.html,
                // then editor/tab1.html, then editor/tab1/field.html. Missing files are skipped,
                // and if none exist the content is empty.
                for (int i = 1; i <= keys.size(); i++) {
                    String commonKey = loadHelpContent(locale, keys.subList(0, i));
                    if (commonKey != null) {
                        help.append(replacePlaceholders(commonKey));
                    }
                }
                content = help.toString();
            }

            contextHelpCache.put(key, content);
        }

        contextHelp.setContentHtml(content);
        // The session is updated only while the context tab is selected. Otherwise the tab change
        // listener stores the content when that tab is chosen.
        if (tabs.getSelectedTab() == contextHelp) {
            contextHelp.storeContentInSession();
        }

        if (isVisible()) {
            log.debug("Opening context help for key: " + key);
        }
    }

    private String replacePlaceholders(String content) {
        String result = content;

        boolean newDocs = ProjectGroups.hasNewDocumentation(project.getBaseProjectsGroup());

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String key = entry.getKey();
            String url = entry.getValue();
            // This regex step has to run before the plain replacement below, because that
            // replacement removes the ${key} marker the regex looks for.
            if (newDocs
                    && (key.equals(HelpPanel.MANUAL_KEY)
                    || key.equals(HelpPanel.FTS_KEY)
                    || key.equals(HelpPanel.CHARTS_KEY))) {
                // quoted links like "${manual}page" become links to page.html
                result = result.replaceAll("\"\\$\\{" + key + "\\}([\\w|\\.]+?)\"", "\"" + url + "$1.html\"");
            }

            // The closing brace is part of the search text, so replacing ${manual} cannot touch
            // ${manual_app_properties}. That makes the HashMap's iteration order irrelevant.
            result = result.replace("${" + key + "}", url);
        }

        return result;
    }

    private String loadHelpContent(Locale locale, List<String> keys) {
        // Examples: with the default locale, [main_menu] gives "/help/main_menu.html"; with a
        // German locale, [a, b] gives "/help_de/a/b.html".
        StringBuilder path = new StringBuilder(getHelpPath(locale));
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            path.append(iterator.next());
            if (iterator.hasNext()) {
                path.append("/");
            } else {
                path.append(".html");
            }
        }

        InputStream inputStream = null;
        try {
            // The leading slash makes the lookup absolute on the classpath rather than relative to
            // this class's package.
            inputStream = HelpPanel.class.getResourceAsStream(path.toString());
            if (inputStream != null) {
                try (InputStreamReader reader = new InputStreamReader(inputStream, "utf-8")) {
                    return CharStreams.toString(reader);
                } catch (IOException e) {
                    log.error("Error reading help content " + keys, e);
                    return null;
                }
            } else if (!locale.equals(defaultLocale)) {
                return loadHelpContent(defaultLocale, keys);
            } else {
                return null;
            }
        } finally {
            // Closes the raw stream on every path, including when it is null or the reader has
            // already closed it.
            Closeables.closeQuietly(inputStream);
        }
    }

    private String getHelpPath(Locale locale) {
        // Only an exact match with the default locale maps to /help/. Any other locale uses just
        // its language code, so fr_CA reads from /help_fr/.
        if (defaultLocale.equals(locale)) {
            return "/help/";
        } else {
            String country = locale.getLanguage();
            return "/help_" + country + "/";
        }
    }

    private List<String> buildKeyPath(PageSelectedEvent event) {
        List<String> keys = new ArrayList<>();

        // The page is always the first key. An element is added only when a section is present.
        keys.add(event.getPage());

        if (event.getSection() != null) {
            keys.add(event.getSection());

            if (event.getElement() != null) {
                keys.add(event.getElement());
            }
        }

        return keys;
    }

    @Nullable
    public String findReadme() {
        // Only the project's top-level directory is scanned. If the path is not a readable
        // directory, listFiles gives null and no README is found.
        File projectPath = new File(project.getPath());

        File[] files = projectPath.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                String lowerCase = file.getName().toLowerCase();
                // The name check ignores case, so README.md and Readme.txt both qualify, while
                // readme.markdown does not. The first non-blank match wins, in the order listFiles
                // returns, which the file system decides.
                if (StringUtils.defaultString(FilenameUtils.getBaseName(lowerCase)).equals("readme")
                        && (lowerCase.endsWith(".txt") || lowerCase.endsWith(".md"))) {

                    String content = readHelpFile(file);
                    if (StringUtils.isNotBlank(content)) {
                        return content;
                    }
                }
            }
        }

        return null;
    }

    private String readHelpFile(File file) {
        String content = FileOperations.readText(file.toPath());

        String html;
        // Content of a .txt file is passed on unchanged and then shown in an HTML-mode label.
        if (file.getName().toLowerCase().endsWith(".md")) {
            html = markdownToHtml(content);
        } else {
            html = content;
        }

        return html;
    }

    private String markdownToHtml(String content) {
        PegDownProcessor processor = new PegDownProcessor(6291608);

        RootNode rootNode = processor.parseMarkdown(content.toCharArray());

        // HelpHtmlSerializer makes links open in a new window and turns images that are not data:
        // URLs into links.
        ToHtmlSerializer serializer = new HelpHtmlSerializer(this);

        return serializer.toHtml(rootNode);
    }

    /**
     * This only switches the tab; the selection listener then stores the context help in the
     * session.
     */
    public void selectContextHelp() {
        tabs.setSelectedTab(contextHelp);
    }
}
