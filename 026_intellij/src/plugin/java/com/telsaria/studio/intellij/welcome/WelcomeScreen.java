/*
 * Builds the welcome panel shown for one project and places it in a scroll pane. It has a caption
 * row, a column of project action buttons, and blocks of getting-started, documentation,
 * community, subscription and product-version entries. initComponents creates the designer panels
 * and fills the holder fields, so it must run before the constructor lays those holders out and
 * fills them. update() rebuilds the parts that depend on the project: the subscription text, the
 * release-notes and manual links, and the version block. It runs once at construction, again after
 * project data is imported, and from a callback registered for the parent disposable.
 */
package com.telsaria.studio.intellij.welcome;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.lc.DisposeCallbackRegistry;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.project.resolve.CubaProjectState;
import com.telsaria.studio.intellij.project.resolve.model.DependencyModel;
import com.telsaria.studio.intellij.ui.license.LicenseManager;
import com.telsaria.studio.intellij.ui.pm.BaseProjectsUpdatesNotifications;
import com.telsaria.studio.intellij.ui.pm.NewReleaseDialog;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.InstalledPluginsState;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.IconUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.swing.MigLayout;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The BorderLayout set in the constructor lets the scroll pane holding all content fill the whole
 * panel.
 */
public class WelcomeScreen extends JPanel {
    private static final Logger log = Logger.getInstance(WelcomeScreen.class);

    /**
     * Width -1 leaves the width to the layout. The height is one and a half times the toolbar's
     * minimum button height, truncated by the int cast. A minimum height of 22 would give 33. The
     * field is package-visible so other classes in this package can read it.
     */
    static final Dimension ACTION_BUTTON_SIZE = new Dimension(-1, (int) (1.5 * ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE.height));

    /**
     * Created with an empty caption and href in the constructor. update() later rewrites it in
     * place, because its caption and target depend on the project's version.
     */
    private final JBLabel releaseNotesLink;
    private ActionManager actionManager;
    private Project project;
    private JPanel projectActionsHolder;
    private JPanel projectSection;
    private JPanel captionBlock;
    private JLabel mainCaption;
    private JLabel byTelsaria;
    private JPanel gettingStartedBlock;
    private JPanel gettingStartedLinksHolder;
    private JPanel documentationLinksHolder;
    private JPanel documentationBlock;
    private JPanel communityHolder;
    private JPanel communityBlock;
    private JPanel subscriptionBlock;
    private JPanel subscriptionHolder;
    private JPanel availableUpdatesBlock;
    private JPanel availableUpdatesHolder;
    private JPanel socialButtons;
    /**
     * Like releaseNotesLink, this is created empty and refilled by update() with a
     * version-specific target.
     */
    private JBLabel developersManualLink;

    /**
     * Holds every button made by createActionButton, so that a mouse press on the content
     * background can repaint the ones on screen.
     */
    List<WelcomeScreenActionButton> buttons;

    /**
     * Set to true by the Disposer callback and read inside runnables queued with invokeLater.
     * Volatile makes the write visible to the thread that runs the queued update.
     */
    private volatile boolean disposed;

    public WelcomeScreen(Project project, Disposable parent) {
        super(new BorderLayout());

        // Must come first: every holder field used below is null until this call assigns it.
        initComponents();

        actionManager = ActionManager.getInstance();
        buttons = new ArrayList<>();

        this.project = project;

        // Three columns with at least 25 px at the outer edges and 25 to 100 px between columns;
        // four rows separated by 8 to 25 px. With "wrap 3" and the span constraints below, the
        // caption fills row one. The project section takes column one of rows two to four. Getting
        // started and the version block fill row two, documentation and subscription fill row
        // three, and community fills row four.
        JPanel content = new JPanel(new MigLayout("fill, wrap 3",
                "25:push[]25:25:100:push[]25:25:100:push[]25:push",
                "25:push[]8:8:25:push[]8:8:25:push[]8:8:25:push[]25:push"));

        JScrollPane cPane = new JBScrollPane(content);
        add(cPane, BorderLayout.CENTER);

        // A press on empty content area repaints each registered action button that is currently
        // showing, so their painted state is drawn again after the click.
        content.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                buttons.forEach(actionButton -> {
                    if (actionButton.isShowing()) {
                        actionButton.repaint();
                    }
                });
            }
        });

        setFocusable(true);
        setRequestFocusEnabled(true);

        // The factor is the scaled caption height divided by the icon width, times 0.8. A 60 px
        // caption and a 16 px wide icon give 60 / 16 * 0.8 = 3.0, so the icon is drawn three times
        // larger.
        mainCaption.setIcon(IconUtil.scale(CubaIcons.Menu.CubaStudio, this,
                (float) JBUI.scale(mainCaption.getPreferredSize().height) / CubaIcons.CubaStudio.getIconWidth() * 0.8f));

        byTelsaria.setForeground(JBColor.LIGHT_GRAY);

        content.add(captionBlock, "spanx 3, grow");
        content.add(projectSection, "top, spany 3");

        content.add(gettingStartedBlock, "top");
        // Replaces the designer's grid layout: flowy stacks the links vertically with no side
        // insets.
        gettingStartedLinksHolder.setLayout(new MigLayout("fill, flowy", "0[]0"));
        gettingStartedLinksHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.quickStartCaption"),
                AppResourceBundle.message("WelcomeScreen.quickStartLink")));
        gettingStartedLinksHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.liveDemoCaption"),
                AppResourceBundle.message("WelcomeScreen.liveDemoLink")));
        gettingStartedLinksHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.guidesCaption"),
                AppResourceBundle.message("WelcomeScreen.guidesLink")));

        content.add(availableUpdatesBlock, "top");
        // Replaces the designer's BorderLayout. The rows of this holder are filled by
        // updateAvailableReleasesBlock, which ends each line with an explicit wrap constraint.
        availableUpdatesHolder.setLayout(new MigLayout("wrap 2, nogrid",
                "0[]0",
                "[]0[]0[]0[]"));

        content.add(documentationBlock, "top");
        documentationLinksHolder.setLayout(new MigLayout("flowy", "0[]", ""));
        // Filled with real text by update(), which runs at the end of the constructor.
        releaseNotesLink = createLink("", "");
        documentationLinksHolder.add(releaseNotesLink);
        developersManualLink = createLink("", "");
        documentationLinksHolder.add(developersManualLink);
        documentationLinksHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.studioUserGuideCaption"),
                AppResourceBundle.message("WelcomeScreen.studioUserGuideLink")));
        documentationLinksHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.allDocumentationCaption"),
                AppResourceBundle.message("WelcomeScreen.allDocumentationLink")));

        content.add(subscriptionBlock, "top");
        // The "push" row keeps the subscription content at the top of its holder.
        subscriptionHolder.setLayout(new MigLayout("", "0[]", "0[]push"));
        subscriptionHolder.add(createSubscriptionBlock());

        content.add(communityBlock, "top");
        communityHolder.setLayout(new MigLayout("flowy", "0[]", ""));
        // A single row of social buttons, 10 px in from the left and 8 px apart.
        socialButtons.setLayout(new MigLayout("aligny center", "10[]8[]8[]8[]8[]", "0[]0"));
        socialButtons.add(createIconLink(CubaIcons.Social.Github,
                "https://github.com/sample-org/sample-project"));
        socialButtons.add(createIconLink(CubaIcons.Social.Linkedin,
                "https://www.linkedin.com/company/sample-company/"));
        socialButtons.add(createIconLink(CubaIcons.Social.Facebook,
                "https://www.facebook.com/SampleCompany"));
        socialButtons.add(createIconLink(CubaIcons.Social.Twitter,
                "https://twitter.com/SampleCompany"));
        socialButtons.add(createIconLink(CubaIcons.Social.Youtube,
                "https://www.youtube.com/channel/SAMPLE_CHANNEL_ID"));

        communityHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.forumCaption"),
                AppResourceBundle.message("WelcomeScreen.forumLink")));
        communityHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.howtoCaption"),
                AppResourceBundle.message("WelcomeScreen.howtoLink")));
        communityHolder.add(createLink(
                AppResourceBundle.message("WelcomeScreen.issueTrackerCaption"),
                AppResourceBundle.message("WelcomeScreen.issueTrackerLink")));

        // flowy with a fill column stacks the action buttons 10 px apart and stretches each one to
        // the column width.
        projectActionsHolder.setLayout(new MigLayout("flowy, gapy 10px", "0[fill]0"));
        // The text and icon passed here replace the wrapped action's own presentation values.
        projectActionsHolder.add(
                createActionButton(Studio.getActionId("newWelcome"), "New", CubaIcons.Menu.Cuba));
        // With no override, the button takes its text and icon from the action's template
        // presentation.
        projectActionsHolder.add(createActionButton(Studio.getActionId("cubaProjectProperties")));
        projectActionsHolder.add(
                createActionButton(Studio.getActionId("cubaMarketplace"), "Add-ons Marketplace...", null));
        projectActionsHolder.add(
                createActionButton(Studio.getActionId("editMainDataStore"),
                        "Main Data Store Settings...", CubaIcons.Tree.DataStores));
        projectActionsHolder.add(createActionButton(Studio.getActionId("generateModel")));

        // First fill of the project-dependent parts; the constructor's listeners repeat it later.
        update();

        // Both callbacks defer update() with invokeLater, so the rebuild always runs on the event
        // thread even when the notification arrives on another thread. Once the parent is
        // disposed, imports no longer rebuild this panel.
        ProjectDataImportedListener.subscribe(project,
                () -> ApplicationManager.getApplication().invokeLater(() -> {
                    if (!disposed) {
                        update();
                    }
                }));
        Disposer.register(parent, () -> disposed = true);
        // This callback queues update() without consulting the disposed flag.
        DisposeCallbackRegistry.register(parent,
                () -> ApplicationManager.getApplication().invokeLater(this::update));
    }

    /**
     * Only the StringBuilder half of the pair is used, and it becomes the label text. A fresh
     * panel is returned on each call, so update() can clear the holder and add a new block. The
     * link below opens the license dialog for this screen's project.
     */
    private JComponent createSubscriptionBlock() {
        Pair<?, StringBuilder> subscriptionInfo =
                AppStudioUtils.getInstance().getSubscriptionDescription();

        JPanel holder = new JPanel(new MigLayout("flowy", "0[]"));

        // Copyable lets the user select the subscription text.
        JBLabel textLabel = new JBLabel(subscriptionInfo.second.toString());
        textLabel.setCopyable(true);
        holder.add(textLabel);

        holder.add(createLinkAction(
                "Manage Subscription",
                () -> LicenseManager.showLicenseDialog(project),
                JBUI.CurrentTheme.Link.Foreground.ENABLED));

        return holder;
    }

    /**
     * Renders the title as an HTML link inside a transparent, read-only editor pane. Clicking it
     * runs the given action instead of following a URL. When foreground is non-null, it overrides
     * the theme link color.
     */
    private JEditorPane createLinkAction(String title, Runnable action, @Nullable Color foreground) {
        JEditorPane linkPane = new JEditorPane();
        linkPane.setContentType("text/html");
        linkPane.setEditable(false);
        linkPane.setBackground(UIUtil.TRANSPARENT_COLOR);
        linkPane.setOpaque(false);
        linkPane.setEditorKit(UIUtil.getHTMLEditorKit());
        linkPane.setBorder(null);

        // The cast holds because the kit installed just above is an HTMLEditorKit.
        HTMLEditorKit htmlEditorKit = (HTMLEditorKit) linkPane.getEditorKit();
        StyleSheet styleSheet = htmlEditorKit.getStyleSheet();

        // Body text follows this panel's foreground and font. A 13 pt font gives "font-size:13pt",
        // and nowrap keeps the link on one line.
        styleSheet.addRule("body, p {" +
                "color:#" + ColorUtil.toHex(WelcomeScreen.this.getForeground()) +
                ";font-family:" + WelcomeScreen.this.getFont().getFamily() +
                ";font-size:" + WelcomeScreen.this.getFont().getSize() + "pt" +
                ";white-space:nowrap" +
                ";}");

        styleSheet.addRule("a {" + createLinkColorStyle() + "}");

        // This rule is added after the theme rule for the same selector, so under CSS ordering it
        // is the one that applies.
        if (foreground != null) {
            styleSheet.addRule(String.format("a {color:#%s;}", ColorUtil.toHex(foreground)));
        }


        // The empty href gives no navigation target; activation is handled entirely by the
        // listener below.
        linkPane.setText(String.format("<html><a href=\"\">%s</a></html>", title));
        linkPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only ACTIVATED (a click) runs the action; ENTERED and EXITED hover events are
                // ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    action.run();
                }
            }
        });

        return linkPane;
    }

    /**
     * Wraps the icon and target in an IconLinkAction and shows it as a toolbar-style button. The
     * button uses the action's template presentation, the welcome-screen action place and the
     * toolbar's minimum button size. The 8 px insets pad the icon inside the button.
     */
    private ActionButton createIconLink(Icon icon, String href) {
        IconLinkAction action = new IconLinkAction(icon, href);
        Presentation presentation = action.getTemplatePresentation();
        ActionButton button = new ActionButton(action,
                presentation, ActionPlace.CUBA_WELCOME_SCREEN.getPlace(), ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);
        ActionButton actionButton = button;
        actionButton.setIconInsets(JBUI.insets(8));

        return actionButton;
    }

    /**
     * Builds the label through updateLink, so new links and links refreshed by update() produce
     * identical markup.
     */
    @NotNull
    private JBLabel createLink(String caption, String href) {
        JBLabel link = new JBLabel();
        updateLink(link, caption, href);
        return link;
    }

    /**
     * Rewrites an existing label in place, which keeps its position in its holder. The inline
     * style gives the anchor the theme link color, and the label is left copyable afterwards so
     * its text can be selected.
     */
    private void updateLink(JBLabel linkLabel, String caption, String href) {
        linkLabel.setCopyable(false);
        linkLabel.setText(String.format(
                "<html><head><style>" +
                        " a {" +
                        createLinkColorStyle() +
                        "}" +
                        "</style></head>" +
                        " <body><a href=\"%s\">%s</a></body></html>", href, caption));
        linkLabel.setCopyable(true);
    }

    /**
     * Formats the theme's enabled link color as a CSS rgb() value, dropping alpha. A color with
     * components 88, 157 and 246 yields "color: rgb(88,157,246)".
     */
    private String createLinkColorStyle() {
        Color color = JBUI.CurrentTheme.Link.Foreground.ENABLED;
        return String.format("color: rgb(%d,%d,%d)",
                color.getRed(), color.getGreen(), color.getBlue());
    }

    private void update() {
        // Null when the project reports no version; in that case the links below use the last
        // known version instead.
        String studioVersion = getProjectVersion();

        String version = studioVersion != null ? studioVersion : PlatformVersion.LAST_KNOWN_VERSION;
        String versionMajorMinor = PlatformVersion.getMajorMinorNN(version);

        // The old subscription block is removed before a fresh one is added, so repeated updates
        // never stack copies.
        subscriptionHolder.removeAll();
        subscriptionHolder.add(createSubscriptionBlock());

        // The caption names the version only when the project supplied one. The link target always
        // uses the major-minor form, falling back to the last known version.
        updateLink(releaseNotesLink,
                studioVersion != null
                        ? AppResourceBundle.message("WelcomeScreen.releaseNotesCaption", versionMajorMinor)
                        : AppResourceBundle.message("WelcomeScreen.releaseNotesCaptionNoVersion"),
                AppResourceBundle.message("WelcomeScreen.releaseNotesLink", versionMajorMinor));
        updateLink(developersManualLink,
                AppResourceBundle.message("WelcomeScreen.developersManualCaption"),
                AppResourceBundle.message("WelcomeScreen.developersManualLink", versionMajorMinor));

        // Rebuilds the product-version rows from scratch on every update.
        updateAvailableReleasesBlock();
    }

    /**
     * Adds up to three rows to the version holder: the project platform version, the plugin
     * version and the IDE version. It also collects the same titles in text for the Copy link. The
     * first two rows appear only when their version is non-blank; the IDE row is always added.
     */
    private void updateAvailableReleasesBlock() {
        // Captured by the Copy action and read at click time, when all rows have been appended.
        // Each call creates a new builder, so the copied text always matches the rows currently
        // shown.
        final StringBuilder text = new StringBuilder();

        availableUpdatesHolder.removeAll();

        String projectVersion = getProjectVersion();

        // A blank or null version skips the platform row completely, including its status.
        if (StringUtils.isNotBlank(projectVersion)) {
            String title = "CUBA Platform version: " + projectVersion;
            text.append(title).append("\n");
            JBLabel cubaVersionLabel = new JBLabel(title);
            cubaVersionLabel.setCopyable(true);

            Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = getReleaseInfo();
            // Null means the release info could not be loaded. In that case the row shows only the
            // version and ends itself with wrap, without any status. An empty map means no newer
            // release, so the status reads up-to-date.
            if (releaseInfo != null) {
                availableUpdatesHolder.add(cubaVersionLabel);
                // The dialog gets its own copy of the map, so it does not share the instance
                // returned here.
                addUpToDateOrUpdateToUpdatesHolder(
                        !releaseInfo.isEmpty(),
                        () -> new NewReleaseDialog(BaseProjectsUpdatesNotifications.getInstance(project), project,
                                new HashMap<>(releaseInfo)).show());
            } else {
                availableUpdatesHolder.add(cubaVersionLabel, "wrap");
            }
        }

        // A blank release number skips the plugin row.
        String buildVersion = StatManager.getInstance(project).getReleaseNumber();

        if (StringUtils.isNotBlank(buildVersion)) {
            String title = PmResourceBundle.message(
                    "ProjectNavigatorContent.currentPluginVersion", buildVersion);

            JBLabel aodVersionLabel = new JBLabel(title);
            aodVersionLabel.setCopyable(true);
            availableUpdatesHolder.add(aodVersionLabel);
            text.append(title).append("\n");
            // hasNewerVersion
            IdeaPluginDescriptor cubaPlugin = StatManager.getCubaPlugin();
            // A newer version is reported only when the plugin descriptor is found and the
            // installed plugins state reports a newer version for its id. Clicking the update link
            // opens the Plugins settings page.
            boolean hasNewVersion = cubaPlugin != null
                    && InstalledPluginsState.getInstance().hasNewerVersion(cubaPlugin.getPluginId());

            addUpToDateOrUpdateToUpdatesHolder(
                    hasNewVersion, () ->
                            ShowSettingsUtil.getInstance()
                                    .showSettingsDialog(project, IdeBundle.message("title.plugins")));
        }

        // kotlin-compiler's ApplicationInfo has no getInstance: name, version and edition are read
        // from the IDE's application info, as Studio reads its vendor there.
        Element appInfo = ApplicationNamesInfo.initAndGetRawData();
        // The edition is appended only when the names element has an edition attribute and the
        // full name does not already contain the marker string checked below.
        String fullApplicationName = Studio.getIdeFullName() + " " + Studio.getIdeVersion();
        String editionName = appInfo.getChild("names", appInfo.getNamespace()).getAttributeValue("edition");
        if (editionName != null && !fullApplicationName.contains("CUBA")) {
            fullApplicationName += " (" + editionName + ")";
        }
        String title = "IntelliJ version: " + fullApplicationName;
        JBLabel itVersionLabel = new JBLabel(title);
        itVersionLabel.setCopyable(true);

        availableUpdatesHolder.add(itVersionLabel, "wrap");
        // No newline follows the last title, so the copied text has one line per row with no
        // trailing line break.
        text.append(title);

        // A click puts the collected lines on the system clipboard and then shows a notification.
        JEditorPane copyEditorPane = this.createLinkAction("Copy", () -> {
            CopyPasteManager.getInstance().setContents(new StringSelection(text.toString()));
            CubaNotificationsManager.showNotification("The text has been copied to the clipboard");
        }, JBUI.CurrentTheme.Link.Foreground.ENABLED);

        availableUpdatesHolder.add(copyEditorPane);
    }

    /**
     * Any exception while loading is logged at debug level and turned into null. Callers treat
     * null as "unknown", which differs from an empty map meaning "no new release".
     */
    @Nullable
    private Map<BaseProjectsUpdates.ReleaseType, String> getReleaseInfo() {
        Map<BaseProjectsUpdates.ReleaseType, String> releaseInfo = null;

        try {
            releaseInfo = BaseProjectsUpdatesNotifications
                    .getInstance(project).getReleaseInfo(false);
        } catch (Exception e) {
            log.debug("Unable to load release info", e);
        }

        return releaseInfo;
    }

    /**
     * Ends the current row with a status. When an update exists, the "[", the link and the "]" sit
     * with zero gaps so they read as one bracketed phrase. Both branches start 2 px after the
     * preceding label and end with wrap, so the next version row starts on a new line.
     */
    private void addUpToDateOrUpdateToUpdatesHolder(boolean hasNewVersion, Runnable onClick) {
        if (hasNewVersion) {
            availableUpdatesHolder.add(new JBLabel("["), "gap 2");
            availableUpdatesHolder.add(createLinkAction(
                    "update is available",
                    onClick, null), "gap 0");
            availableUpdatesHolder.add(new JBLabel("]"), "gap 0, wrap");
        } else {
            availableUpdatesHolder.add(new JBLabel("[up-to-date]"), "wrap, gap 2");
        }
    }


    /**
     * The base projects group version wins. Otherwise the first resolved app component in group
     * "com.telsaria.cuba" supplies the version. The result is null when neither source gives one.
     */
    @Nullable
    private String getProjectVersion() {
        // A base projects group takes precedence even when its version is null; the resolved
        // project state is consulted only when no group exists.
        BaseProjectsGroup baseProjectsGroup = StudioProject.getInstance(project).getBaseProjectsGroup();
        if (baseProjectsGroup != null) {
            return baseProjectsGroup.getVersion();
        } else {
            CubaProjectState cubaProjectState = CubaProjectState.getInstance(project);
            // Without resolved state, the method returns null without looking at any components.
            if (cubaProjectState.hasState) {
                // findFirst returns the first matching component in the order the model lists
                // them.
                return StreamEx.of(cubaProjectState.cubaModelState.getAppComponents())
                        .filter(appComponent -> appComponent.getGroup().equals("com.telsaria.cuba"))
                        .map(DependencyModel::getVersion)
                        .findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * Uses the action's own text and icon for the button.
     */
    private ActionButton createActionButton(String actionId) {
        return createActionButton(actionId, null, null);
    }

    /**
     * The id must resolve to a registered action. Either an icon is passed or the action's
     * template has one, because both values are dereferenced here. A separate Presentation is used
     * so the button's text and icon do not touch the action's shared template.
     */
    private ActionButton createActionButton(String actionId, @Nullable String text, @Nullable Icon icon) {
        Presentation presentation = new Presentation();
        AnAction wrappedAction = actionManager.getAction(actionId);

        // The leading space separates the text from the icon on the button.
        presentation.setText(" " + (text != null ? text : wrappedAction.getTemplatePresentation().getText()));

        Icon buttonIcon = icon != null ? icon : wrappedAction.getTemplatePresentation().getIcon();
        // Scales the icon to a height of 18 px at the current UI scale. A 16 px icon at scale 1
        // gives a factor of 18 / 16 = 1.125.
        presentation.setIcon(IconUtil.scale(buttonIcon, null,
                JBUI.scale(18f) / buttonIcon.getIconHeight()));

        // Registered in buttons so background clicks on the content panel repaint it.
        WelcomeScreenActionButton button = new WelcomeScreenActionButton(wrappedAction, presentation);
        buttons.add(button);

        return button;
    }

    // Groups stay groups so their children remain reachable; other actions are delegated as is.
    @NotNull
    static AnAction wrapAction(@NotNull AnAction action) {
        // Groups are wrapped as groups so menus still see their children. Each wrapper is a new
        // action with its own empty template presentation, so the original's template text and
        // icon are not carried over.
        if (action instanceof ActionGroup) {
            ActionGroup group = (ActionGroup) action;
            return new ActionGroup() {
                @Override
                public AnAction[] getChildren(@Nullable AnActionEvent e) {
                    return group.getChildren(e);
                }
            };
        }

        // Forwards only actionPerformed and update; any other behavior of the original action is
        // not delegated.
        return new AnAction() {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                action.actionPerformed(e);
            }

            @Override
            public void update(@NotNull AnActionEvent e) {
                action.update(e);
            }
        };
    }

    // Builds the designer panels; the constructor re-lays them out in the scrollable content panel.
    private void initComponents() {
        // The grid positions set on contentPanel below do not determine the final layout. Each
        // block is later added to the constructor's content panel, and Swing removes a component
        // from its old parent when it is added to a new one.
        JPanel rootPanel = new JPanel();
        rootPanel.setLayout(new BorderLayout(0, 0));
        rootPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(20, 20, 20, 20), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel contentPanel = new JPanel();
        // Five rows and two columns: caption, getting started, documentation and community,
        // project and subscription, then product versions.
        contentPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, 0, false, false));
        rootPanel.add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(20, 20, 20, 20), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel projectSectionPanel = new JPanel();
        projectSection = projectSectionPanel;
        projectSectionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(projectSectionPanel, new GridConstraints(3, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBLabel projectHeaderLabel = new JBLabel();
        projectHeaderLabel.setEnabled(true);
        // Keeps the label's current font name and style and changes only the size, here 24 for a
        // section header. The null check covers the case where the label has no font.
        Font projectHeaderLabelFont = this.getFormFont(null, -1, 24, projectHeaderLabel.getFont());
        if (projectHeaderLabelFont != null) {
            projectHeaderLabel.setFont(projectHeaderLabelFont);
        }
        projectHeaderLabel.setText("Project");
        projectSectionPanel.add(projectHeaderLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel projectActionsPanel = new JPanel();
        projectActionsHolder = projectActionsPanel;
        projectActionsPanel.setLayout(new BorderLayout(0, 0));
        projectSectionPanel.add(projectActionsPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel captionPanel = new JPanel();
        captionBlock = captionPanel;
        captionPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(captionPanel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel mainCaptionLabel = new JLabel();
        mainCaption = mainCaptionLabel;
        // The main caption uses 48, and the byline below uses 18.
        Font mainCaptionFont = this.getFormFont(null, -1, 48, mainCaptionLabel.getFont());
        if (mainCaptionFont != null) {
            mainCaptionLabel.setFont(mainCaptionFont);
        }
        mainCaptionLabel.setText(" CUBA Studio");
        captionPanel.add(mainCaptionLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel byTelsariaLabel = new JLabel();
        byTelsaria = byTelsariaLabel;
        Font byTelsariaFont = this.getFormFont(null, -1, 18, byTelsariaLabel.getFont());
        if (byTelsariaFont != null) {
            byTelsariaLabel.setFont(byTelsariaFont);
        }
        byTelsariaLabel.setText("by Example Vendor");
        captionPanel.add(byTelsariaLabel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel socialButtonsPanel = new JPanel();
        socialButtons = socialButtonsPanel;
        // The GridBagLayout set here is replaced by a MigLayout in the constructor, as are the
        // layouts of the other holder panels.
        socialButtonsPanel.setLayout(new GridBagLayout());
        captionPanel.add(socialButtonsPanel, new GridConstraints(0, 1, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel gettingStartedPanel = new JPanel();
        gettingStartedBlock = gettingStartedPanel;
        gettingStartedPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(gettingStartedPanel, new GridConstraints(1, 0, 1, 2,
                GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel gettingStartedLabel = new JBLabel();
        Font gettingStartedLabelFont = this.getFormFont(null, -1, 24, gettingStartedLabel.getFont());
        if (gettingStartedLabelFont != null) {
            gettingStartedLabel.setFont(gettingStartedLabelFont);
        }
        gettingStartedLabel.setText("Getting Started");
        gettingStartedPanel.add(gettingStartedLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel gettingStartedLinksPanel = new JPanel();
        gettingStartedLinksHolder = gettingStartedLinksPanel;
        gettingStartedLinksPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        gettingStartedPanel.add(gettingStartedLinksPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel documentationPanel = new JPanel();
        documentationBlock = documentationPanel;
        documentationPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(documentationPanel, new GridConstraints(2, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel documentationHeaderLabel = new JLabel();
        Font documentationHeaderLabelFont = this.getFormFont(null, -1, 24, documentationHeaderLabel.getFont());
        if (documentationHeaderLabelFont != null) {
            documentationHeaderLabel.setFont(documentationHeaderLabelFont);
        }
        documentationHeaderLabel.setText("Documentation");
        documentationPanel.add(documentationHeaderLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel documentationLinksPanel = new JPanel();
        documentationLinksHolder = documentationLinksPanel;
        documentationLinksPanel.setLayout(new GridBagLayout());
        documentationPanel.add(documentationLinksPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel communityPanel = new JPanel();
        communityBlock = communityPanel;
        communityPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(communityPanel, new GridConstraints(2, 1, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel communityHeaderLabel = new JLabel();
        Font communityHeaderLabelFont = this.getFormFont(null, -1, 24, communityHeaderLabel.getFont());
        if (communityHeaderLabelFont != null) {
            communityHeaderLabel.setFont(communityHeaderLabelFont);
        }
        communityHeaderLabel.setText("Community");
        communityPanel.add(communityHeaderLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel communityLinksPanel = new JPanel();
        communityHolder = communityLinksPanel;
        communityLinksPanel.setLayout(new GridBagLayout());
        communityPanel.add(communityLinksPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel subscriptionPanel = new JPanel();
        subscriptionBlock = subscriptionPanel;
        subscriptionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(subscriptionPanel, new GridConstraints(3, 1, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBLabel subscriptionHeaderLabel = new JBLabel();
        subscriptionHeaderLabel.setEnabled(true);
        Font subscriptionHeaderLabelFont = this.getFormFont(null, -1, 24, subscriptionHeaderLabel.getFont());
        if (subscriptionHeaderLabelFont != null) {
            subscriptionHeaderLabel.setFont(subscriptionHeaderLabelFont);
        }
        subscriptionHeaderLabel.setText("Subscription");
        subscriptionPanel.add(subscriptionHeaderLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel subscriptionContentPanel = new JPanel();
        subscriptionHolder = subscriptionContentPanel;
        subscriptionContentPanel.setLayout(new GridBagLayout());
        subscriptionPanel.add(subscriptionContentPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel availableUpdatesPanel = new JPanel();
        availableUpdatesBlock = availableUpdatesPanel;
        availableUpdatesPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPanel.add(availableUpdatesPanel, new GridConstraints(4, 0, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JBLabel updatesHeaderLabel = new JBLabel();
        updatesHeaderLabel.setEnabled(true);
        Font updatesHeaderLabelFont = this.getFormFont(null, -1, 24, updatesHeaderLabel.getFont());
        if (updatesHeaderLabelFont != null) {
            updatesHeaderLabel.setFont(updatesHeaderLabelFont);
        }
        updatesHeaderLabel.setText("Product Versions");
        availableUpdatesPanel.add(updatesHeaderLabel, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel availableUpdatesContentPanel = new JPanel();
        availableUpdatesHolder = availableUpdatesContentPanel;
        // Replaced by the MigLayout in the constructor before updateAvailableReleasesBlock adds
        // any rows.
        availableUpdatesContentPanel.setLayout(new BorderLayout(0, 0));
        availableUpdatesPanel.add(availableUpdatesContentPanel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    private Font getFormFont(String fontName, int style, int size, Font currentFont) {
        // Null when there is no current font, which is why each caller checks the result before
        // calling setFont.
        if (currentFont == null) return null;
        String resultName;
        // Every caller in this class passes a null name, so the current font's name is kept.
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            // A requested name is used only if that font can draw both 'a' and '1'; otherwise the
            // current name is kept.
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        // A negative style or size keeps the current value. A 13 pt plain current font with style
        // -1 and size 24 becomes a 24 pt plain font of the same name.
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        // On macOS a plain Font is created; elsewhere StyleContext supplies the font.
        Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        // Wrapping the font in FontUIResource marks it as a look-and-feel default, which Swing
        // replaces when the look and feel is updated.
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }
}
