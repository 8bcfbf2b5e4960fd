/*
 * Builds the side help panel: an accordion with an optional project README tab, static menu and
 * keyboard help, and a context help tab whose text follows HelpContextChangeEvents from the event
 * bus. Static help comes from classpath HTML resources under a locale-specific root, falling back
 * to the default locale. Its ${name} placeholders are replaced with documentation URLs and
 * version-dependent names computed once in initVars. Context help is assembled per
 * page/tab/control path and cached by that path, while README files in the project directory are
 * read as plain text or, for .md, converted to HTML with pegdown. The panel registers itself on
 * the event engine when built and unregisters in stop.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Joiner;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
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
import org.pegdown.LinkRenderer;
import org.pegdown.PegDownProcessor;
import org.pegdown.ToHtmlSerializer;
import org.pegdown.ast.AnchorLinkNode;
import org.pegdown.ast.AutoLinkNode;
import org.pegdown.ast.ExpImageNode;
import org.pegdown.ast.ExpLinkNode;
import org.pegdown.ast.MailLinkNode;
import org.pegdown.ast.RefImageNode;
import org.pegdown.ast.RefLinkNode;
import org.pegdown.ast.RootNode;
import org.pegdown.ast.WikiLinkNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPanel extends Panel {
    public static final String NAME = "helpPanel";
    public static final String MANUAL = "manual";
    public static final String FTS = "fts";
    public static final String CHARTS = "charts";
    public static final int WIDTH = 350;

    /**
     * Splits a platform version on dots and hyphens, so "6.10.3" yields "6", "10", "3" and
     * "7.0-SNAPSHOT" yields "7", "0", "SNAPSHOT"; initVars keeps only the first two parts.
     */
    private static final Pattern VERSION_DELIM = Pattern.compile("[\\.-]");

    private final HelpContentScrollable contextScrollable;
    private final Accordion accordion;

    private Logger log = LoggerFactory.getLogger(getClass());

    private ServletContext servletContext;
    /**
     * Context help text keyed by the slash-joined page/tab/control path; a ConcurrentHashMap
     * cannot hold null values, so only found texts are stored.
     */
    private Map<String, String> cache = new ConcurrentHashMap<>();
    /**
     * Maps each placeholder name to its replacement text; filled once by initVars and read by
     * expandVars for every help resource.
     */
    private Map<String, String> vars = new HashMap<>();
    private EventEngine eventEngine;
    private Project project;
    private Messages msg;
    private Locale currentLocale;
    private Locale defaultLocale;

    public HelpPanel(App app, EventEngine eventEngine, Config config, Project project, Messages msg) {
        this.eventEngine = eventEngine;
        this.project = project;
        this.currentLocale = config.getLocale();
        this.defaultLocale = config.getDefaultLocale();
        this.msg = msg;

        addStyleName("help-panel-container");

        servletContext = VaadinServlet.getCurrent().getServletContext();

        // Must run before any help resource is loaded below, because expandVars reads vars; it in
        // turn depends on currentLocale and project being set above.
        initVars();

        VerticalLayout content = new VerticalLayout();
        setContent(content);
        content.setHeight("100%");
        content.setMargin(false);

        setStyleName("help-panel");
        setHeight("100%");

        accordion = new Accordion();
        accordion.setStyleName("navigator");
        accordion.addStyleName("help-panel");
        accordion.setHeight("100%");
        accordion.setWidth("100%");

        HelpContentScrollable readmeScrollable = null;

        // The README tab is added only when the project directory holds a readme file with
        // non-blank content.
        String readmeContent = getReadmeContent(project.getPath());
        if (StringUtils.isNotBlank(readmeContent)) {
            readmeScrollable = new HelpContentScrollable(app);
            readmeScrollable.addLabelStyleName("pegdown-content");
            readmeScrollable.setValue(readmeContent);
        }

        HelpContentScrollable menuScrollable = new HelpContentScrollable(app);
        menuScrollable.setValue(expandVars(getContent(currentLocale, Collections.singletonList("main_menu"))));

        HelpContentScrollable keyboardScrollable = new HelpContentScrollable(app);
        keyboardScrollable.setValue(expandVars(getContent(currentLocale, Collections.singletonList("keyboard"))));

        contextScrollable = new HelpContentScrollable(app);

        if (readmeScrollable != null)
            accordion.addTab(readmeScrollable, "README", null);
        accordion.addTab(menuScrollable, "MENU HELP", null);
        accordion.addTab(keyboardScrollable, "KEYBOARD SHORTCUTS", null);
        accordion.addTab(contextScrollable, "CONTEXT HELP", null);
        // Scrollables are refreshed lazily, when their tab becomes selected; tabs holding other
        // component types are ignored.
        accordion.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                Component selectedTab = event.getTabSheet().getSelectedTab();
                if (!(selectedTab instanceof HelpContentScrollable))
                    return;

                ((HelpContentScrollable) selectedTab).refresh();
            }
        });

        // The readme is refreshed directly so it renders without relying on a tab-change event;
        // with no readme, the context help tab starts selected and stays empty until the first
        // event arrives.
        if (readmeScrollable != null) {
            accordion.setSelectedTab(readmeScrollable);
            readmeScrollable.refresh();
        } else {
            accordion.setSelectedTab(contextScrollable);
        }

        content.addComponent(accordion);
        content.setExpandRatio(accordion, 1f);

        // Registration comes last so no event reaches onHelpContextChange before contextScrollable
        // and the accordion exist.
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    private void initVars() {
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());

        String[] strings = VERSION_DELIM.split(project.getBaseProjectsGroup().getPlatformVersion());
        String version;
        // With fewer than two version parts the "latest" documentation is used; otherwise
        // major.minor, e.g. "6.10.3" becomes "6.10".
        if (strings.length < 2)
            version = "latest";
        else
            version = strings[0] + '.' + strings[1];

        String manual = StudioUtils.getDocumentationUrl(project, MANUAL, version, currentLocale);
        // A help page can append a property name after ${manual_app_properties}, giving manual +
        // "app_properties_reference.html#name" on 6.0+; older platforms get the bare manual URL.
        String manualAppProperties = platform_6_0_plus ? manual + "app_properties_reference.html#" : manual;

        String fts = StudioUtils.getDocumentationUrl(project, FTS, version, currentLocale);
        String ftsProperties = platform_6_0_plus ? fts + "fts_properties.html#" : fts;

        String charts = StudioUtils.getDocumentationUrl(project, CHARTS, version, currentLocale);

        vars.put(MANUAL, manual);
        vars.put(MANUAL + "_app_properties", manualAppProperties);
        vars.put(FTS, fts);
        vars.put(FTS + "_properties", ftsProperties);
        vars.put(CHARTS, charts);

        String frameName = platform_6_0_plus ? "Frame" : "IFrame";
        vars.put("frameName", frameName);

        String frameXmlName = platform_6_0_plus ? "frame" : "iframe";
        vars.put("frameXmlName", frameXmlName);

        vars.put("tomcatShutdownPort", project.getTomcatShutdownPort());
        vars.put("gradleVersion", GradleWorker.getGradleVersion(project.getBaseProjectsGroup()));
    }

    @Subscribe
    public void onHelpContextChange(HelpContextChangeEvent e) {
        // The path is [page], [page, tab] or [page, tab, control], and its joined form, such as
        // "screens/main/save", is the cache key.
        List<String> path = makeParts(e);
        String key = Joiner.on("/").join(path);

        // The first non-null text stored for a key is reused afterwards, so a later event with the
        // same key but its own content still shows the cached text.
        String value = cache.get(key);

        if (value == null) {
            // Priority: content carried by the event, then the frontend module's README for
            // polymer help events, then the bundled help resources.
            if (e.getContent() != null)
                value = e.getContent();
            else if (isFrontendEvent(e))
                value = getReadmeContent(project.getModule(Module.PolymerClient.class).getPath().toAbsolutePath().toString());
            else
                value = readHelpContent(path);
            // readHelpContent returns an empty string rather than null when nothing is found, so
            // such misses are cached too; a null README result is not cached and is looked up
            // again next time.
            if (value != null)
                cache.put(key, value);
        }

        contextScrollable.setValue(value);

        // While the context tab is not selected, the refresh is left to the tab-change listener.
        if (accordion.getSelectedTab() == contextScrollable)
            contextScrollable.refresh();

        if (isVisible())
            log.debug("Opening context help for key: " + key);
    }

    /**
     * Concatenates the help for every prefix of the path, from general to specific: for [page,
     * tab, control] it appends page.html, page/tab.html and page/tab/control.html, skipping any
     * that do not exist.
     */
    private String readHelpContent(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= path.size(); i++) {
            String content = getContent(currentLocale, path.subList(0, i));
            if (content != null)
                sb.append(expandVars(content));
        }
        return sb.toString();
    }

    private String expandVars(String content) {
        String result = content;
        boolean platform_6_0_plus = BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup());
        // The order of vars does not matter, because each match includes the closing brace, so
        // ${manual} never matches inside ${manual_app_properties}.
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // quoted "${key}page" documentation links point to separate html pages
            if (platform_6_0_plus && (key.equals(MANUAL) || key.equals(FTS) || key.equals(CHARTS))) {
                // Example: for key manual, a quoted "${manual}gui_Table" becomes the quoted manual
                // URL followed by gui_Table.html. The lazy match stops at the closing quote and
                // accepts word characters, dots and '|'. The plain replace below then handles
                // unquoted uses.
                result = result.replaceAll("\"\\$\\{" + key + "\\}([\\w|\\.]+?)\"", "\"" + value + "$1.html\"");
            }
            result = result.replace("${" + key + "}", value);
        }
        return result;
    }

    /**
     * Builds a classpath resource name from the locale's help root and the path, e.g. [page, tab]
     * under the default locale gives "/help/page/tab.html".
     */
    private String getContent(Locale locale, List<String> path) {
        StringBuilder sb = new StringBuilder(getHelpRoot(locale));
        for (Iterator<String> iterator = path.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            sb.append(s);
            if (iterator.hasNext())
                sb.append("/");
            else
                sb.append(".html");
        }
        InputStream stream = null;
        try {
            stream = HelpPanel.class.getResourceAsStream(sb.toString());
            if (stream == null) {
                // A missing translated resource falls back to the default locale; the recursion
                // stops there because a miss under the default locale returns null.
                if (!locale.equals(defaultLocale)) {
                    return getContent(defaultLocale, path);
                }
                return null;
            }

            // Resources are decoded as UTF-8; a read error is logged and treated like a missing
            // page.
            try (InputStreamReader reader = new InputStreamReader(stream, "utf-8")) {
                return CharStreams.toString(reader);
            } catch (IOException e) {
                log.error("Error reading help content " + path, e);
                return null;
            }
        } finally {
            Closeables.closeQuietly(stream);
        }
    }

    private String getHelpRoot(Locale locale) {
        // The default locale uses the plain "/help/" root; other locales add their language code,
        // e.g. German gives "/help_de/".
        if (defaultLocale.equals(locale))
            return "/help/";
        return "/help_" + locale.getLanguage() + "/";
    }

    private List<String> makeParts(HelpContextChangeEvent e) {
        List<String> list = new ArrayList<>();
        list.add(e.getPage());
        // A control is added only under a tab, so an event with a control but no tab yields just
        // [page].
        if (e.getTab() != null) {
            list.add(e.getTab());
            if (e.getControl() != null)
                list.add(e.getControl());
        }
        return list;
    }

    @Nullable
    public String getReadmeContent(String path) {
        File projectDir = new File(path);
        // listFiles returns null when the path is not a readable directory, and that case is
        // handled like an empty directory.
        File[] files = projectDir.listFiles();
        if (files == null || files.length == 0)
            return null;

        // Files are scanned in listFiles order, which is unspecified; the first readme.txt or
        // readme.md in any letter case with non-blank content wins, and a blank one is skipped in
        // favour of the next.
        for (File file : files) {
            String fileName = file.getName();
            String nameToLower = fileName.toLowerCase();

            String baseName = StringUtils.defaultString(FilenameUtils.getBaseName(nameToLower));
            if (baseName.equalsIgnoreCase("readme")
                    && (nameToLower.endsWith(".txt") || nameToLower.endsWith(".md"))) {

                String readmeContent = readReadmeContent(file);
                if (StringUtils.isNotBlank(readmeContent))
                    return readmeContent;
            }
        }

        return null;
    }

    private String readReadmeContent(File file) {
        String content = StudioFiles.readString(file.toPath());
        String fileName = file.getName();
        // Only .md files go through markdown conversion; .txt content is returned as is.
        if (fileName.toLowerCase().endsWith(".md")) {
            return markdownToHtml(content);
        }
        return content;
    }

    private String markdownToHtml(String content) {
        PegDownProcessor pegDownProcessor = new PegDownProcessor(6291608);
        char[] markdownSource = content.toCharArray();
        RootNode rootNode = pegDownProcessor.parseMarkdown(markdownSource);

        return new HelpHtmlSerializer(this).toHtml(rootNode);
    }

    private class CustomToHtmlSerializer extends ToHtmlSerializer {
        public CustomToHtmlSerializer() {
            super(new CustomLinkRender(), Collections.emptyMap(), Collections.emptyList());
        }

        // non-inline images are rendered as links instead of being embedded
        @Override
        protected void printImageTag(LinkRenderer.Rendering rendering) {
            String href = rendering.href;
            // data: URIs are still embedded by the base serializer; any other image becomes a link
            // showing an image icon and its text, or "Image" when that text is blank.
            if (StringUtils.startsWith(href, "data:")) {
                super.printImageTag(rendering);
                return;
            }

            printer.print("<a");
            printAttribute("href", href);
            printAttribute("class", "markdown-image");

            // Attributes from the rendering, such as the target added by CustomLinkRender, are
            // copied onto the link.
            for (LinkRenderer.Attribute attr : rendering.attributes) {
                printAttribute(attr.name, attr.value);
            }

            printer.print('>').print(FontAwesome.IMAGE.getHtml()).print(StringUtils.isBlank(rendering.text) ? "Image" : rendering.text).print("</a>");
        }
    }

    /**
     * Only switches tabs; when the selection changes, the tab-change listener refreshes the
     * context help.
     */
    public void selectContextHelp() {
        accordion.setSelectedTab(contextScrollable);
    }

    /**
     * Adds target="_blank" to every link and image rendering produced by the base renderer, so
     * these links open in a new browser window or tab.
     */
    private class CustomLinkRender extends LinkRenderer {
        @Override
        public Rendering render(AnchorLinkNode node) {
            return addTargetAttribute(super.render(node));
        }

        @Override
        public Rendering render(AutoLinkNode node) {
            return addTargetAttribute(super.render(node));
        }

        @Override
        public Rendering render(ExpLinkNode node, String text) {
            return addTargetAttribute(super.render(node, text));
        }

        @Override
        public Rendering render(ExpImageNode node, String text) {
            return addTargetAttribute(super.render(node, text));
        }

        @Override
        public Rendering render(MailLinkNode node) {
            return addTargetAttribute(super.render(node));
        }

        @Override
        public Rendering render(RefLinkNode node, String url, String title, String text) {
            return addTargetAttribute(super.render(node, url, title, text));
        }

        @Override
        public Rendering render(RefImageNode node, String url, String title, String alt) {
            return addTargetAttribute(super.render(node, url, title, alt));
        }

        @Override
        public Rendering render(WikiLinkNode node) {
            return addTargetAttribute(super.render(node));
        }

        private Rendering addTargetAttribute(Rendering render) {
            // A null rendering from the base renderer is passed through unchanged.
            return render == null ? null : render.withAttribute("target", "_blank");
        }
    }

    /**
     * True only for polymer help (page "polymer_page" or tab "polymer_ui") in a project that has a
     * polymer client which is not polymer-based; such events show the client module's README
     * instead of bundled help.
     */
    private boolean isFrontendEvent(HelpContextChangeEvent event) {
        return ("polymer_page".equals(event.getPage()) || "polymer_ui".equals(event.getTab()))
                && project.isPolymerClient() && !project.getPolymerProject().isPolymerBased();
    }
}
