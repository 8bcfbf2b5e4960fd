/*
 * Builds and drives the add-ons dialog, which has a tab row for Marketplace, Installed and
 * Updates, one shared search field, and a card panel. The card panel switches between the tab
 * lists, the search result cards and an add-on details view. The constructor wires model events
 * and the search listener. AppComponentsDialog then calls createMainDialogPanel, which builds the
 * header and the card panel and selects the starting tab. List contents load on pooled threads
 * through the controller and are added to the panels inside invokeLater blocks with
 * ModalityState.any(), so they arrive while the modal dialog is open. The active search panel is
 * kept in myCurrentSearchPanel and changes with the tab, and typing is debounced through
 * mySearchUpdateAlarm before any search runs.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.google.common.collect.Lists;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.account.service.StoreUrlManager;
import com.telsaria.studio.intellij.account.ui.LoginAction;
import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceGroupDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.pm.InstallAddonManuallyDialog;
import com.intellij.CommonBundle;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.CardLayoutPanel;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.ui.RelativeFont;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.OpaquePanel;
import com.intellij.util.Alarm;
import com.intellij.util.BooleanFunction;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBEmptyBorder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLEditorKit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves one dialog: createMainDialog caches the dialog, and most UI fields stay null
 * until createMainDialogPanel and the panel factory methods have run.
 */
public class AppComponentsUiManager {

    /**
     * Light and dark color pairs: JBColor uses the first value under a light theme and the second
     * under a dark one.
     */
    static final Color DISABLED_COLOR = new JBColor(0xb1b1b1, 0x696969);
    static final Color GRAY_COLOR = new JBColor(Gray._120, Gray._135);
    /**
     * Uses the list background in light themes and a fixed dark gray otherwise; it fills the
     * search field's editor.
     */
    static final Color MAIN_BG_COLOR = new JBColor(UIUtil.getListBackground(), new Color(0x313335));

    /**
     * The tab last chosen, kept for the run: the IDE core's PropertiesComponent keeps only flags.
     */
    private static int ourStoredSelectionTab;
    /**
     * Most add-ons a marketplace group asks the search for; a larger set is reached through the
     * group's Show All link.
     */
    private static final int ITEMS_PER_GROUP = 9;

    /**
     * Indices 0 to 2 are both header positions and card panel keys; 3 to 5 key the search result
     * cards, and createSearchPanels pairs each with the tab it returns to (3 with 0, 4 with 1, 5
     * with 2).
     */
    public static final int MARKETPLACE_TAB = 0;
    public static final int INSTALLED_TAB = 1;
    public static final int UPDATES_TAB = 2;
    static final int MARKETPLACE_SEARCH_TAB = 3;
    static final int INSTALLED_SEARCH_TAB = 4;
    static final int UPDATES_SEARCH_TAB = 5;

    /**
     * Source of all add-on data and pending changes; its model also holds the open details panel
     * and the installed groups.
     */
    final AddonsDialogController controller;

    /**
     * Created lazily by createMainDialog and read by applyChanges and
     * updateInstalledTabChangedStatement, so model events must not reach those before the dialog
     * exists.
     */
    private AppComponentsDialog mainDialog;
    JPanel myMainDialogPanel;
    TabHeaderComponent myTabHeaderComponent;
    private TabNameWithChangesSymbol myInstalledTabName;
    CountTabName myUpdatesTabName;
    CardLayoutPanel<Object, Object, JComponent> myCardPanel;
    private AppComponentsPanelWithLoading myMarketplacePanel;
    AppComponentsPanel myInstalledPanel;
    private AppComponentsPanelWithLoading myUpdatesPanel;
    /**
     * Search panel of the selected tab, reassigned by updateSearchForSelectedTab; every search
     * path reads it, so it must be set before the field receives text.
     */
    SearchResultPanel myCurrentSearchPanel;
    SearchResultPanel myMarketplaceSearchPanel;
    SearchResultPanel myInstalledSearchPanel;
    SearchResultPanel myUpdatesSearchPanel;
    LinkListener<String> mySearchListener;
    /**
     * Debounce timer for typing in the search field; each text change cancels the requests still
     * pending.
     */
    final Alarm mySearchUpdateAlarm = new Alarm();
    /**
     * One field serves all three tabs; its hint text, history key and text are swapped whenever
     * the tab changes.
     */
    final AbstractAppComponentsSearchTextField mySearchTextField;
    /**
     * Kept in fields so the links in the panels' empty text can rerun loading after the panel
     * exists.
     */
    private Runnable myUpdatesPanelRefreshFunction;
    private Runnable myMarketplaceRefreshFunction;
    private LinkListener<AppComponentDescriptor> myNameLinkListener;
    boolean myIgnoreFocusFromBackButton = true;
    JPanel myWestTabPanel;
    /**
     * Platform version used to build the map of compatible marketplace add-ons; it starts as the
     * controller's current version.
     */
    PlatformVersion mySelectedPlatformVersion;

    public AppComponentsUiManager(AddonsDialogController controller) {
        this.controller = controller;
        // An install or uninstall only refreshes the pending-change marker, while an update event
        // also recomputes the Updates count.
        this.controller.appComponentsModel.setOnInstallUninstallEvent(this::updateInstalledTabChangedStatement);
        this.controller.appComponentsModel.setOnUpdateEvent(() -> {
            updateInstalledTabChangedStatement();
            updateUpdatesCount();
        });
        mySearchTextField = createSearchTextField();
        myNameLinkListener = new MyNameLinkListener(this);
        // Serves tag and Show All links and programmatic queries. It closes any details view and
        // puts the query into the field without firing the document listener. It refocuses the
        // field once focus settles, then empties the current search panel so showSearchPanel
        // switches to that panel's card before running the query.
        mySearchListener = (source, query) -> {
            removeDetailsPanel();
            mySearchTextField.setTextIgnoreEvents(query);
            IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance()
                    .requestFocus(mySearchTextField, true));
            myCurrentSearchPanel.setEmpty();
            showSearchPanel(query);
        };
        mySelectedPlatformVersion = this.controller.currPlatformVersion();
    }

    /**
     * Moves both the card and the header highlight; unlike a header click it neither stores the
     * tab nor swaps the active search panel.
     */
    void selectTab(int index) {
        myCardPanel.select(index, true);
        myTabHeaderComponent.setSelection(index);
    }

    /**
     * When the search card holds a query, returns to its back tab and clears the query; the popup
     * is hidden in either case if the panel has a popup controller.
     */
    final void hideSearchPanel() {
        if (!myCurrentSearchPanel.isEmpty()) {
            myCardPanel.select(myCurrentSearchPanel.backTabIndex, true);
            myCurrentSearchPanel.setQuery("");
        }

        if (myCurrentSearchPanel.controller != null) {
            myCurrentSearchPanel.controller.hidePopup();
        }
    }

    /**
     * Exactly one selected cell names the add-on in the prompt; any other count uses the plural
     * form with the number.
     */
    static boolean showUninstallDialog(@NotNull List<AppComponentCell> selection) {
        int size = selection.size();
        return showUninstallDialog(size == 1 ? selection.get(0).myAppComponent.getName() : null, size);
    }

    /**
     * Returns the Messages code of the button pressed, which applyChanges switches on.
     */
    private int showConfirmUninstallDialog() {
        return Messages.showOkCancelDialog(
                PmResourceBundle.message("AppComponents.prompt.confirm.dialog"),
                PmResourceBundle.message("AppComponents.title.confirm.dialog"),
                CommonBundle.getContinueButtonText(),
                CommonBundle.getCancelButtonText(),
                Messages.getInformationIcon()
        );
    }

    /**
     * Returns the Messages code of the button pressed; the caller decides what OK means.
     */
    static int showConfirmInstallCommercialAddonDialog() {
        return Messages.showOkCancelDialog(
                PmResourceBundle.message("AppComponents.prompt.install.commercial"),
                PmResourceBundle.message("AppComponents.title.install.commercial"),
                PmResourceBundle.message("AppComponents.ok.install.commercial"),
                PmResourceBundle.message("AppComponents.cancel.install.commercial"),
                Messages.getInformationIcon()
        );
    }

    /**
     * OK applies the pending changes through the controller and then falls through to close the
     * dialog. Cancel closes it without applying. Any other return value leaves the dialog open.
     */
    final void applyChanges() {
        switch (showConfirmUninstallDialog()) {
            case Messages.OK:
                controller.applyChanges();
                // after applying, the dialog is closed as well
            case Messages.CANCEL:
                mainDialog.close(1);
            default:
                break;
        }

    }

    /**
     * Any answer other than Yes, including closing the prompt, gives false.
     */
    private static boolean showUninstallDialog(@Nullable String componentName, int size) {
        String message;
        if (componentName == null) {
            message = PmResourceBundle.message("AppComponents.prompt.uninstallSeveralComponents", size);
        } else {
            message = PmResourceBundle.message("AppComponents.prompt.uninstallPlugin", componentName);
        }
        return Messages.showYesNoDialog(
                message,
                PmResourceBundle.message("AppComponents.title.componentUninstall"),
                Messages.getQuestionIcon()) == Messages.YES;
    }

    @NotNull
    private static JComponent createScrollPane(@NotNull AppComponentsPanel panel, boolean selectInitially) {
        // Initial selection is requested only when asked, because the marketplace and updates
        // panels select their first item after their data arrives.
        JBScrollPane toAppComponentsScrollPane = new JBScrollPane(panel);
        toAppComponentsScrollPane.setBorder(JBUI.Borders.empty());
        if (selectInitially) {
            panel.initialSelection();
        }

        return toAppComponentsScrollPane;
    }

    /**
     * Puts the marketplace grid in a scroll pane and pins the compatibility note below it, outside
     * the scrolled area.
     */
    private JPanel createMarketplaceParentPane(AppComponentsPanel panel) {
        final JBPanel jbPanel = new JBPanel(new BorderLayout());
        jbPanel.add(createScrollPane(panel, false));
        jbPanel.add(createMarketplaceHelpMessage(), BorderLayout.SOUTH);
        return jbPanel;
    }

    private JComponent createMarketplaceHelpMessage() {
        JEditorPane helpMessageComponent = new JEditorPane();
        helpMessageComponent.setEditorKit(UIUtil.getHTMLEditorKit());
        Color color = JBUI.CurrentTheme.Link.linkColor();
        // Copies the theme's link color into the HTML style sheet; for example, a link color of
        // (88, 157, 246) yields the rule a {color: rgb(88, 157, 246)}.
        String linkStyle = String.format("a {color: rgb(%d, %d, %d)}", color.getRed(), color.getGreen(), color.getBlue());
        ((HTMLEditorKit) helpMessageComponent.getEditorKit()).getStyleSheet().addRule(linkStyle);
        String marketplaceHelpMessage = "<html><div style='text-align: center'>Only add-ons compatible with current <b>CUBA %s</b> version are shown. <br/>" +
                "Visit <a href='%s'>CUBA Marketplace</a> to get the full list of available add-ons.</div></html>";
        // Fills the two %s slots with the current platform's clean version and the marketplace URL
        // from StoreUrlManager.
        helpMessageComponent.setText(String.format(marketplaceHelpMessage, controller.currPlatformVersion().getCleanVersion(), StoreUrlManager.getInstance().getMarketplaceUrl()));
        helpMessageComponent.setAlignmentX(0.5F);
        helpMessageComponent.setEditable(false);
        helpMessageComponent.setFocusable(false);
        helpMessageComponent.setOpaque(false);
        helpMessageComponent.setBorder(JBUI.Borders.empty(5));
        helpMessageComponent.setForeground(JBColor.GRAY);
        // Activating the link opens the marketplace URL in the browser; entering or leaving it
        // switches between the hand and the default cursor.
        helpMessageComponent.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                BrowserUtil.browse(StoreUrlManager.getInstance().getMarketplaceUrl());
            } else {
                helpMessageComponent.setCursor(new Cursor(event.getEventType() == HyperlinkEvent.EventType.ENTERED ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
        return helpMessageComponent;
    }

    @NotNull
    public AppComponentsDialog createMainDialog(AddonsDialogTab tab) {
        // Creates the dialog only once; later calls return the cached instance and ignore their
        // tab argument.
        if (mainDialog == null) {
            this.mainDialog = new AppComponentsDialog(this, tab);
        }
        return mainDialog;
    }

    @NotNull
    final JPanel createMainDialogPanel(int selectedTab) {
        myMainDialogPanel = initMainDialogPane();

        myMainDialogPanel.add(createNorthPanel(), BorderLayout.NORTH);
        myMainDialogPanel.add(createCenterPanel(), BorderLayout.CENTER);
        selectInitialTab(selectedTab);
        return myMainDialogPanel;
    }

    private JBPanel initMainDialogPane() {
        final JBPanel jbPanel = new JBPanel(new BorderLayout());
        // JBDimension values scale with the IDE's UI scale, so these sizes grow on high-density
        // screens.
        jbPanel.setMinimumSize(new JBDimension(765, 400));
        jbPanel.setPreferredSize(new JBDimension(830, 750));
        return jbPanel;
    }

    /**
     * Stacks the tab row above the search field.
     */
    private JPanel createNorthPanel() {
        JPanel center = new OpaquePanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        createTabPanel(center);
        center.add(mySearchTextField);
        return center;
    }

    /**
     * Holds the Back button while a details view is open; removeDetailsPanel empties it again.
     */
    private void createWestTabPanel(JPanel center) {
        myWestTabPanel = new JPanel(new HorizontalLayout(0));
        myWestTabPanel.setBorder(JBUI.Borders.empty());
        center.add(myWestTabPanel, BorderLayout.WEST);
    }

    private JComponent createCenterPanel() {
        // The card panel is created before the search panels, and both must exist before any tab
        // is selected.
        myCardPanel = new AppComponentCardPanel(this);
        createSearchPanels();
        return myCardPanel;
    }

    private void createSearchPanels() {
        myMarketplaceSearchPanel = createMarketplaceSearchPanel();
        myInstalledSearchPanel = createInstalledSearchPanel();
        // The supplier defers reading myUpdatesPanel, which createUpdatesPanel assigns rather than
        // this method.
        myUpdatesSearchPanel = new UpdatesSearchPanel(() -> myUpdatesPanel,
                createLocalSearchPanel(true),
                UPDATES_SEARCH_TAB,
                UPDATES_TAB);
    }

    /**
     * Lays out the row as header in the center, login toolbar on the east and the Back button area
     * on the west.
     */
    private void createTabPanel(JPanel center) {
        JPanel tabPanel = new JPanel(new BorderLayout());
        createTabHeaderComponent(tabPanel);
        tabPanel.add(createTabHeaderEastComponent(), BorderLayout.EAST);

        createWestTabPanel(tabPanel);
        center.add(tabPanel);
    }

    private JComponent createTabHeaderEastComponent() {
        // Glue above and below centers the login toolbar vertically in the row.
        JComponent toolbarComponent = createToolbar(Lists.newArrayList(new LoginAction()));
        Box verticalBox = Box.createVerticalBox();
        verticalBox.add(Box.createVerticalGlue());
        verticalBox.add(toolbarComponent);
        verticalBox.add(Box.createVerticalGlue());
        return verticalBox;
    }

    /**
     * Unlike a header click, the initial selection is not stored as the remembered tab.
     */
    private void selectInitialTab(int initialTab) {
        myTabHeaderComponent.setSelection(initialTab);
        myCardPanel.select(initialTab, true);
        updateSearchForSelectedTab(initialTab);
    }

    /**
     * Falls back to the Marketplace tab when the stored value is outside 0 to 2.
     */
    static int getStoredSelectionTab() {
        int storedSelectionTab = ourStoredSelectionTab;
        return storedSelectionTab >= MARKETPLACE_TAB && storedSelectionTab <= UPDATES_TAB ? storedSelectionTab : MARKETPLACE_TAB;
    }

    private void createTabHeaderComponent(JPanel tabPanel) {
        // Runs on a header click. It closes any details view, switches the card, remembers the tab
        // and swaps the active search panel. If that panel still holds a query, it shows the
        // result card instead of the plain tab.
        myTabHeaderComponent = new TabHeaderComponent(Lists.newArrayList(createInstallManuallyAction()), selection -> {
            removeDetailsPanel();
            myIgnoreFocusFromBackButton = false;
            myCardPanel.select(selection, true);
            storeSelectionTab(selection);
            updateSearchForSelectedTab(selection);
            if (!myCurrentSearchPanel.isEmpty()) {
                myCardPanel.select(myCurrentSearchPanel.tabIndex, true);
            }
        });

        // Tabs must be added in the order of MARKETPLACE_TAB, INSTALLED_TAB and UPDATES_TAB,
        // because the header's selection index doubles as the card key.
        myTabHeaderComponent.addTab("Marketplace");
        myTabHeaderComponent.addTab(myInstalledTabName = new TabNameWithChangesSymbol(myTabHeaderComponent, "Installed"));
        myTabHeaderComponent.addTab(myUpdatesTabName = new CountTabName(myTabHeaderComponent,
                "Updates"));

        tabPanel.add(myTabHeaderComponent, BorderLayout.CENTER);

        // Counts updatable add-ons on a background task once the controller has loaded the
        // descriptors. The count is posted to the UI thread with ModalityState.any(), so it lands
        // while the modal dialog is open.
        ProgressManager.getInstance().run(new Task.Backgroundable(controller.project,
                "Check for add-on updates",
                false, null) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                controller.runWithLoadedAddonDescriptors(() -> {
                    int count = controller.getUpdatableComponents().size();
                    ApplicationManager.getApplication().invokeLater(() ->
                            myUpdatesTabName.setCount(count), ModalityState.any());
                });
            }
        });
    }

    /**
     * Opens the manual install dialog and queues the returned project for installation; a
     * cancelled dialog queues nothing.
     */
    private AnAction createInstallManuallyAction() {
        return new DumbAwareAction(PmResourceBundle.message("AppComponents.installByCoordinates.text"),
                PmResourceBundle.message("AppComponents.installByCoordinates.description"),
                CubaIcons.AppComponents.InstallAddonManuallyLogo) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                myIgnoreFocusFromBackButton = true;
                BaseProject project = showCustomAppComponentEditor();
                if (project != null) {
                    controller.addAppComponentToInstall(project);
                }
            }
        };
    }

    /**
     * Only the three main tabs are remembered; search card indices 3 to 5 are ignored, so the
     * stored value stays in the range getStoredSelectionTab accepts.
     */
    static void storeSelectionTab(int selection) {
        if (selection >= MARKETPLACE_TAB && selection <= UPDATES_TAB) {
            ourStoredSelectionTab = selection;
        }
    }

    @NotNull
    static JComponent createToolbar(@NotNull List<AnAction> actions) {
        DefaultActionGroup group = new DefaultActionGroup();
        ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar("NavBarToolbar", group, true);
        toolbar.setReservePlaceAutoPopupIcon(false);
        toolbar.setLayoutPolicy(ActionToolbar.NOWRAP_LAYOUT_POLICY);
        JComponent toolbarComponent = toolbar.getComponent();
        group.addAll(actions);
        return toolbarComponent;
    }

    @NotNull
    final JPanel createComponentDetailsPanel(Pair<AppComponentDescriptor, Integer> appComponentDescriptorIntegerPair) {
        controller.appComponentsModel.detailPanel =
                new AppComponentDetailPanel(appComponentDescriptorIntegerPair.first,
                        mySearchListener,
                        controller,
                        this::applyChanges,
                        appComponentDescriptorIntegerPair.second);
        mySearchTextField.setVisible(false);
        return controller.appComponentsModel.detailPanel;
    }

    /**
     * Does nothing when no details panel is open. Otherwise it restores the search field, clears
     * the Back button area and removes the last card, which must be the details panel.
     */
    final void removeDetailsPanel() {
        if (controller.appComponentsModel.detailPanel != null) {
            mySearchTextField.setVisible(true);
            controller.appComponentsModel.detailPanel = null;
            myWestTabPanel.removeAll();
            myCardPanel.remove(myCardPanel.getComponentCount() - 1);
        }
    }

    /**
     * Any index other than 0 and 1 gets the Updates hint, panel and history key.
     */
    private void updateSearchForSelectedTab(int selectedTab) {
        String emptyText;
        SearchResultPanel panel;
        String historyId;
        if (selectedTab == MARKETPLACE_TAB) {
            emptyText = "Search add-ons in marketplace";
            panel = myMarketplaceSearchPanel;
            historyId = "MarketplaceAppComponentsSearchHistory";
        } else if (selectedTab == INSTALLED_TAB) {
            emptyText = "Search installed add-ons";
            panel = myInstalledSearchPanel;
            historyId = "InstalledAppComponentsSearchHistory";
        } else {
            emptyText = "Search available updates";
            panel = myUpdatesSearchPanel;
            historyId = "UpdateAppComponentsSearchHistory";
        }

        // Rebuilds the gray hint shown in the empty field for the selected tab.
        StatusText statusText = mySearchTextField.getTextEditor().getEmptyText();
        statusText.clear();
        statusText.appendText(emptyText, new SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, GRAY_COLOR));
        myCurrentSearchPanel = panel;
        // The current text goes into the previous tab's history before the history key changes.
        // The field then shows the new panel's own query without firing a search.
        mySearchTextField.addCurrentTextToHistory();
        mySearchTextField.setHistoryPropertyName(historyId);
        mySearchTextField.setTextIgnoreEvents(panel.getQuery());
    }

    /**
     * An empty field opens the attribute popup from position 0; typed text opens the popup for
     * that text.
     */
    final void showSearchPopup() {
        if (StringUtil.isEmptyOrSpaces(mySearchTextField.getText())) {
            myCurrentSearchPanel.controller.showAttributesPopup(0, null);
        } else {
            myCurrentSearchPanel.controller.handleShowPopup();
        }
    }

    private AbstractAppComponentsSearchTextField createSearchTextField() {
        AbstractAppComponentsSearchTextField searchTextField = new AppComponentsSearchTextField(this);
        JBTextField editor = searchTextField.getTextEditor();
        // Losing focus hides the active panel's search popup, if it has one.
        editor.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {

            }

            @Override
            public void focusLost(FocusEvent e) {
                if (myCurrentSearchPanel.controller != null) {
                    myCurrentSearchPanel.controller.hidePopup();
                }
            }
        });
        // Clicking the field reopens the popup, with attribute suggestions for an empty field and
        // results for typed text; panels without a popup controller are skipped.
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (myCurrentSearchPanel.controller == null) {
                    return;
                }

                if (StringUtil.isEmptyOrSpaces(searchTextField.getText())) {
                    myCurrentSearchPanel.controller.showAttributesPopup(0);
                } else {
                    myCurrentSearchPanel.controller.handleShowPopup();
                }
            }
        };
        editor.addMouseListener(mouseListener);
        DocumentListener listener = new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Text set through setTextIgnoreEvents is skipped; otherwise only the last change
                // within 100 ms reaches searchOnTheFly.
                if (!mySearchTextField.isSkipDocumentEvents()) {
                    mySearchUpdateAlarm.cancelAllRequests();
                    mySearchUpdateAlarm.addRequest(this::searchOnTheFly,
                            100,
                            ModalityState.any());
                }
            }

            // Clearing the field leaves the search card. For typed text, a panel with a popup
            // controller only refreshes its popup, and the others run the search and show the
            // result card.
            private void searchOnTheFly() {
                String text = mySearchTextField.getText();
                if (StringUtil.isEmptyOrSpaces(text)) {
                    hideSearchPanel();
                } else {
                    if (myCurrentSearchPanel.controller == null) {
                        showSearchPanel(text);
                    } else {
                        myCurrentSearchPanel.controller.handleShowPopup();
                    }
                }
            }
        };
        editor.getDocument().addDocumentListener(listener);
        searchTextField.setBorder(JBUI.Borders.customLine(new JBColor(0xc5c5c5, 0x515151)));
        editor.putClientProperty("JTextField.Search.Gap", JBUI.scale(6));
        editor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1));
        // The empty-field hint is shown only while the field holds no text.
        editor.putClientProperty("StatusVisibleFunction", (BooleanFunction<JBTextField>) field -> field.getText().isEmpty());
        editor.setBorder(JBUI.Borders.empty(0, 6));
        editor.setOpaque(true);
        editor.setBackground(MAIN_BG_COLOR);
        return searchTextField;
    }

    /**
     * The card switches only when the query goes into an empty panel; later queries update the
     * panel that is already shown.
     */
    final void showSearchPanel(@NotNull String searchQuery) {
        if (myCurrentSearchPanel.isEmpty()) {
            myCardPanel.select(myCurrentSearchPanel.tabIndex, true);
        }
        myCurrentSearchPanel.setQuery(searchQuery);
    }

    /**
     * Only the marketplace search has a popup controller of its own and shows a grid with a
     * loading state.
     */
    @NotNull
    private SearchResultPanel createMarketplaceSearchPanel() {
        MarketplaceSearchPopupController controller = new MarketplaceSearchPopupController(mySearchTextField, this.controller, this, myNameLinkListener);
        return new MarketplaceSearchPanel(this,
                controller,
                createSearchPanelWithLoading(),
                MARKETPLACE_SEARCH_TAB,
                MARKETPLACE_TAB);
    }

    private SearchResultPanel createInstalledSearchPanel() {
        SearchPopupController controller = new InstalledSearchPopupController(mySearchTextField,
                this::showSearchPanel);
        return new InstalledSearchPanel(this,
                controller,
                createLocalSearchPanel(false),
                INSTALLED_SEARCH_TAB,
                INSTALLED_TAB);
    }

    /**
     * List panel with multi-selection; the flag chooses update cells, used by the updates search,
     * or installed cells.
     */
    @NotNull
    private AppComponentsPanel createLocalSearchPanel(boolean updates) {
        return new AppComponentsPanel(new AppComponentsListLayout(),
                new MultiSelectionEventHandler(),
                myNameLinkListener,
                mySearchListener,
                updates ? this::createUpdatesComponentCell : this::createInstalledComponentCell);
    }

    private AppComponentsPanelWithLoading createSearchPanelWithLoading() {
        return new AppComponentsPanelWithLoading(new AppComponentsGridLayout(),
                EventHandler.EMPTY,
                myNameLinkListener,
                mySearchListener,
                this::createAppComponentGridCell);
    }

    /**
     * Builds the marketplace grid and starts loading it on a pooled thread. The refresh link in
     * the empty text reloads it by clearing the panel, showing the loading state and resubmitting
     * the same loader.
     */
    final JComponent createMarketplacePanel() {
        myMarketplacePanel = new AppComponentsPanelWithLoading(new AppComponentsGridLayout(),
                EventHandler.EMPTY,
                myNameLinkListener,
                mySearchListener,
                this::createAppComponentGridCell);
        // Runs off the UI thread. After the controller reloads marketplace data, it builds one
        // group per group descriptor from the add-ons compatible with mySelectedPlatformVersion.
        // Only the finished list is handed to the UI thread.
        Runnable panelInitializer = () -> controller.reloadMarketplaceData(() -> {
            List<AppComponentsGroup> groups = new ArrayList<>();
            Map<String, ? extends AppComponentDescriptor> descriptors = controller.getAvailableMarketplaceComponentsMap(mySelectedPlatformVersion);
            HashSet<String> maxGroupItems = new HashSet<>();
            for (MarketplaceGroupDescriptor group : controller.getGroupDescriptors()) {
                addGroup(groups,
                        maxGroupItems,
                        descriptors,
                        group.getName(),
                        group.getUrlQuery(),
                        group.getQuery());
            }
            // Panel changes happen on the UI thread; ModalityState.any() lets them run while the
            // modal dialog is open.
            ApplicationManager.getApplication().invokeLater(() -> {
                myMarketplacePanel.stopLoading();
                // Groups appear in the order of the controller's group descriptors.
                groups.forEach(myMarketplacePanel::addGroup);
                myMarketplacePanel.doLayout();
                myMarketplacePanel.initialSelection();
            }, ModalityState.any());
        });
        myMarketplaceRefreshFunction = () -> {
            myMarketplacePanel.clear();
            myMarketplacePanel.startLoading();
            AppExecutorUtil.getAppExecutorService().submit(panelInitializer);
        };
        // Text shown while the panel has no groups, followed by a refresh link that calls
        // myMarketplaceRefreshFunction.
        StatusText statusText = myMarketplacePanel.getEmptyText().setText("Marketplace plugins are not loaded.");
        statusText
                .appendSecondaryText("Check the internet connection and ",
                        StatusText.DEFAULT_ATTRIBUTES,
                        null)
                .appendSecondaryText("refresh",
                        SimpleTextAttributes.LINK_ATTRIBUTES,
                        (event) -> myMarketplaceRefreshFunction.run());
        AppExecutorUtil.getAppExecutorService().submit(panelInitializer);
        return createMarketplaceParentPane(myMarketplacePanel);
    }

    final JComponent createInstalledPanel() {
        myInstalledPanel = new AppComponentsPanel(new AppComponentsListLayout(),
                new MultiSelectionEventHandler(),
                myNameLinkListener,
                mySearchListener,
                this::createInstalledComponentCell);
        // The model receives the panel before loading starts.
        controller.appComponentsModel.setInstalledPanel(myInstalledPanel);
        // Once descriptors are loaded, splits the installed add-ons by descriptor type:
        // marketplace descriptors go to one group and every other descriptor to the custom
        // repository group.
        Runnable panelInitializer = () -> controller.runWithLoadedAddonDescriptors(() -> {
            Map<InstalledGroup, List<AppComponentDescriptor>> installedComponentsMap = controller
                    .getInstalledComponentsMap()
                    .values()
                    .stream()
                    .collect(Collectors.groupingBy(descriptor -> descriptor instanceof MarketplaceAppComponentDescriptor ?
                            InstalledGroup.INSTALLED_FROM_MARKETPLACE :
                            InstalledGroup.INSTALLED_FROM_CUSTOM_REPO));
            ApplicationManager.getApplication().invokeLater(() -> {
                // Pending install, update and uninstall groups are created first, and each of
                // their cells receives the matching after-action state.
                createInstalledComponentGroup(InstalledGroup.INSTALLING, myInstalledPanel, controller.getComponentsToInstall(), false,
                        AppComponentListCell::updateCellAfterInstall);
                createInstalledComponentGroup(InstalledGroup.UPDATING, myInstalledPanel, controller.getComponentsToUpdate(), false,
                        AppComponentListCell::updateCellAfterUpdate);
                createInstalledComponentGroup(InstalledGroup.UNINSTALLING, myInstalledPanel, controller.getComponentsToUninstall(), false,
                        AppComponentListCell::updateCellAfterUninstall);
                // Add-ons with a pending action are removed from the two installed groups, so none
                // appears twice.
                Set<AppComponentDescriptor> ignoredDescriptors = Stream.of(controller.getComponentsToInstall(),
                        controller.getComponentsToUpdate(),
                        controller.getComponentsToUninstall())
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());

                List<AppComponentDescriptor> marketplaceComponents = installedComponentsMap
                        .getOrDefault(InstalledGroup.INSTALLED_FROM_MARKETPLACE, Collections.emptyList())
                        .stream()
                        .filter(desc -> !ignoredDescriptors.contains(desc))
                        .collect(Collectors.toList());

                createInstalledComponentGroup(InstalledGroup.INSTALLED_FROM_MARKETPLACE,
                        myInstalledPanel,
                        marketplaceComponents,
                        true);

                List<AppComponentDescriptor> customRepoComponents = installedComponentsMap
                        .getOrDefault(InstalledGroup.INSTALLED_FROM_CUSTOM_REPO, Collections.emptyList())
                        .stream()
                        .filter(desc -> !ignoredDescriptors.contains(desc))
                        .collect(Collectors.toList());

                createInstalledComponentGroup(InstalledGroup.INSTALLED_FROM_CUSTOM_REPO,
                        myInstalledPanel,
                        customRepoComponents,
                        true);
                // After the groups are added, the panel is laid out, repainted and given its
                // initial selection.
                myInstalledPanel.doLayout();
                myInstalledPanel.revalidate();
                myInstalledPanel.repaint();
                myInstalledPanel.initialSelection();
            }, ModalityState.any());
        });
        AppExecutorUtil.getAppExecutorService().submit(panelInitializer);
        // This list asks for initial selection at once and again after its groups arrive.
        return createScrollPane(myInstalledPanel, true);
    }

    /**
     * Builds the Updates list, which loads on a pooled thread and can be reloaded from its empty
     * text.
     */
    final JComponent createUpdatesPanel() {
        myUpdatesPanel = new AppComponentsPanelWithLoading(new AppComponentsListLayout(),
                new MultiSelectionEventHandler(),
                myNameLinkListener,
                mySearchListener,
                this::createUpdatesComponentCell);
        Runnable panelLoader = () -> controller.runWithLoadedAddonDescriptors(() -> {
            Set<AppComponentDescriptor> updatableComponents = controller.getUpdatableComponents();
            ApplicationManager.getApplication().invokeLater(() -> {
                myUpdatesPanel.stopLoading();
                // With nothing to update, only the tab count is reset to 0 and the panel stays
                // empty.
                if (updatableComponents.isEmpty()) {
                    myUpdatesTabName.setCount(0);
                } else {
                    AppComponentsGroup group = new AppComponentsGroup("Available Updates") {
                        @Override
                        public void titleWithCount() {
                            int updates = 0;
                            for (AppComponentCell cell : ui.appComponents) {
                                if (((AppComponentListCell) cell).myUpdateButton != null) {
                                    updates++;
                                }
                            }

                            title = myTitlePrefix + " (" + updates + ")";
                            updateTitle();

                            rightAction.setVisible(updates > 0);
                            myUpdatesTabName.setCount(updates);
                        }
                    };
                    group.rightAction = new LinkLabel("Update All", null);
                    // Update All calls updatePlugin on every cell of this group.
                    group.rightAction.setListener((source, linkData) -> {
                        for (AppComponentCell cell : group.ui.appComponents) {
                            ((AppComponentListCell) cell).updatePlugin();
                        }
                    }, null);
                    // Descriptors are sorted by name before the panel builds cells for them.
                    group.descriptors.addAll(updatableComponents);
                    group.sortByName();

                    myUpdatesPanel.addGroup(group);
                    // Called after addGroup because it reads the cells held in group.ui.
                    group.titleWithCount();
                }
                myUpdatesPanel.doLayout();
                myUpdatesPanel.initialSelection();
            }, ModalityState.any());
        });

        // Refresh clears the panel, shows the loading state and reruns the same loader.
        myUpdatesPanelRefreshFunction = () -> {
            myUpdatesPanel.clear();
            myUpdatesPanel.startLoading();
            AppExecutorUtil.getAppExecutorService().submit(panelLoader);
        };
        // The empty text carries a link that reruns the loader.
        StatusText statusText = myUpdatesPanel.getEmptyText().setText("No updates available.");
        statusText
                .appendSecondaryText("Check new updates",
                        SimpleTextAttributes.LINK_ATTRIBUTES,
                        (event) -> myUpdatesPanelRefreshFunction.run());
        AppExecutorUtil.getAppExecutorService().submit(panelLoader);
        return createScrollPane(myUpdatesPanel, false);
    }

    /**
     * Grid cells for the marketplace and its search; apply actions from any cell go through
     * applyChanges.
     */
    private AppComponentGridCell createAppComponentGridCell(AppComponentDescriptor descriptor) {
        return new AppComponentGridCell(descriptor, controller, this::applyChanges);
    }

    /**
     * The last flag is false for installed cells and true for update cells, as in
     * createUpdatesComponentCell.
     */
    private AppComponentListCell createInstalledComponentCell(AppComponentDescriptor descriptor) {
        return new AppComponentListCell(descriptor, controller, this::applyChanges, false);
    }

    private AppComponentListCell createUpdatesComponentCell(AppComponentDescriptor descriptor) {
        return new AppComponentListCell(descriptor, controller, this::applyChanges, true);
    }

    /**
     * Returns null when the dialog is cancelled; the use-local-repository choice is saved only on
     * OK.
     */
    @Nullable
    final BaseProject showCustomAppComponentEditor() {
        InstallAddonManuallyDialog dialog = new InstallAddonManuallyDialog(controller.project,
                controller.studioProject.getOwnBaseProjects(), controller.isUseMavenLocal());
        dialog.show();
        if (dialog.isOK()) {
            controller.setUseMavenLocal(dialog.isUseMavenLocal());
            return dialog.getBaseProject();
        }

        return null;
    }

    private void createInstalledComponentGroup(@NotNull InstalledGroup group,
                                               @NotNull AppComponentsPanel componentPanel,
                                               @NotNull Collection<AppComponentDescriptor> descriptors,
                                               boolean displayCount) {
        createInstalledComponentGroup(group, componentPanel, descriptors, displayCount, null);
    }

    /**
     * The group is always registered with the model, but it is added to the panel only when it has
     * descriptors. Sorting follows addGroup. The optional initializer runs on each list cell the
     * group's UI holds.
     */
    private void createInstalledComponentGroup(@NotNull InstalledGroup group,
                                               @NotNull AppComponentsPanel componentPanel,
                                               @NotNull Collection<AppComponentDescriptor> descriptors,
                                               boolean displayCount,
                                               @Nullable Consumer<AppComponentListCell> initialization) {
        AppComponentsGroup appGroup = new AppComponentsGroup(group.myLabel, group.myForegroundColor, group.myIcon);
        controller.appComponentsModel.addInstalledGroup(group, appGroup);
        appGroup.descriptors.addAll(descriptors);
        if (!appGroup.descriptors.isEmpty()) {
            componentPanel.addGroup(appGroup);
            appGroup.sortByName();
            if (displayCount) {
                appGroup.titleWithCount();
            }

            if (initialization != null) {
                appGroup.ui.appComponents
                        .stream()
                        .map(cell -> (AppComponentListCell) cell)
                        .forEach(initialization);
            }
        }
    }

    /**
     * Builds one marketplace group from a search query part; the rest query part becomes the query
     * behind the group's Show All link.
     */
    private void addGroup(@NotNull List<AppComponentsGroup> groups,
                          @NotNull Set<String> excludeDescriptors,
                          @NotNull Map<String, ? extends AppComponentDescriptor> allDescriptors,
                          @NotNull String name,
                          @NotNull String cublaQueryPart,
                          @NotNull String restQueryPart) {
        List<AppComponentDescriptor> descriptors = loadDescriptors(allDescriptors, excludeDescriptors, cublaQueryPart);
        createGroup(name, descriptors, restQueryPart).ifPresent(groups::add);
    }

    private Optional<AppComponentsGroup> createGroup(@NotNull String title,
                                                     @NotNull List<AppComponentDescriptor> descriptors,
                                                     @NotNull String stedoUrlWithQuery) {
        // Gives an empty Optional when the search found nothing, so addGroup skips the group.
        AppComponentsGroup group = null;
        if (!descriptors.isEmpty()) {
            group = new AppComponentsGroup(title);
            // Show All passes the query string to mySearchListener, which opens the marketplace
            // search with it.
            group.rightAction = new LinkLabel("Show All", null, mySearchListener, stedoUrlWithQuery);
            group.descriptors.addAll(descriptors);
        }
        return Optional.ofNullable(group);
    }

    /**
     * Asks the controller for up to ITEMS_PER_GROUP names matching the query for the current
     * platform version. It drops names found in the exclude set and maps each remaining name to
     * its descriptor in allDescriptors.
     */
    private List<AppComponentDescriptor> loadDescriptors(Map<String, ? extends AppComponentDescriptor> allDescriptors,
                                                         Set<String> excludeDescriptors,
                                                         String cublaQueryPart) {
        return controller.searchDescriptors(controller.currPlatformVersion(), cublaQueryPart, ITEMS_PER_GROUP)
                .stream()
                .filter(name -> !excludeDescriptors.contains(name))
                .map(allDescriptors::get)
                .collect(Collectors.toList());
    }

    /**
     * Counts updatable add-ons not yet queued for update; for example, 5 updatable with 2 queued
     * gives 3.
     */
    private void updateUpdatesCount() {
        Set<AppComponentDescriptor> components = controller.getComponentsToUpdate();
        int updatesCount = (int) controller.getUpdatableComponents()
                .stream()
                .filter(component -> !components.contains(component))
                .count();
        assert updatesCount >= 0;
        myUpdatesTabName.setCount(updatesCount);
    }

    /**
     * Marks the Installed tab and enables Apply only when the controller reports pending changes;
     * mainDialog must already exist.
     */
    private void updateInstalledTabChangedStatement() {
        boolean hasChanges = controller.hasChanges();
        myInstalledTabName.setChanged(hasChanges);
        mainDialog.setOkButtonEnabled(hasChanges);
    }

    public static void notifyTrialAppComponentInstallationError(String message, @Nullable Project project) {
        CubaNotificationsManager.errorReport("Add-On Installation Error", message, project);
    }

    @NotNull
    static TagComponent createTagComponent(String tagName) {
        // Small gray tag that uses the tiny font on macOS.
        return installTiny(new TagComponent(tagName, null, new JBColor(0xeaeaec, 0x4d4d4d)));
    }

    @NotNull
    static <T extends Component> T installTiny(@NotNull T component) {
        return SystemInfo.isMac ? RelativeFont.TINY.install(component) : component;
    }

    /**
     * @return the width of the container, or the width of its viewport parent when that one is narrower
     */
    static int getParentWidth(@NotNull Container parent) {
        // A width of 0 or less is returned without looking at the parent. For example, a panel 800
        // wide inside a 600-wide viewport gives 600.
        int width = parent.getWidth();
        //parent.getParent() is the viewport when the container is inside a scroll pane
        if (width > 0) {
            Container viewport = parent.getParent();
            int viewportWidth = viewport.getWidth();
            if (viewport instanceof JViewport && viewportWidth < width) {
                width = viewportWidth;
            }
        }

        return width;
    }

    /**
     * Five pixels scaled by the IDE's UI scale.
     */
    static int offset5() {
        return JBUI.scale(5);
    }

    /**
     * Modal dialog around the manager's panel; its OK button is renamed Apply and is enabled only
     * while there are pending changes.
     */
    public static class AppComponentsDialog extends CubaDialogWrapper {

        private int myInitialTabSelection;
        final AppComponentsUiManager uiManager;

        /**
         * uiManager and the tab index are set before init(), which builds the content through
         * createCenterPanel.
         */
        AppComponentsDialog(AppComponentsUiManager uiManager, AddonsDialogTab tabToOpen) {
            super(uiManager.controller.project);
            this.uiManager = uiManager;
            myInitialTabSelection = tabToOpen.getIndex();
            init();
        }

        @Override
        protected void init() {
            super.init();
            setTitle(PmResourceBundle.message("AppComponents.mainDialog.title"));
            myOKAction.putValue(Action.NAME, "Apply");
            myOKAction.setEnabled(false);
        }

        @Override
        protected JComponent createCenterPanel() {
            // A requested index of -1 means no explicit tab, so the last tab chosen during this
            // run is used.
            return uiManager.createMainDialogPanel(myInitialTabSelection != -1 ? myInitialTabSelection : getStoredSelectionTab());
        }

        @Override
        protected Border createContentPaneBorder() {
            return new JBEmptyBorder(JBUI.emptyInsets());
        }

        @Override
        protected JComponent createSouthPanel() {
            JComponent button = super.createSouthPanel();
            // Regular panel insets around the button row.
            button.setBorder(new JBEmptyBorder(UIUtil.PANEL_REGULAR_INSETS));
            return button;
        }

        void setOkButtonEnabled(boolean enabled) {
            myOKAction.setEnabled(enabled);
        }

        @Override
        protected void doOKAction() {
            if (uiManager.controller.hasChanges()) {
                uiManager.applyChanges();
            } else {
                super.doOKAction();
            }
        }

        @Override
        public void doCancelAction() {
            // Flags the controller as closed before the dialog closes.
            uiManager.controller.closed = true;
            super.doCancelAction();
        }

        @Nullable
        @Override
        public JComponent getPreferredFocusedComponent() {
            // Focus starts in the search field.
            return uiManager.mySearchTextField.getTextEditor();
        }

        /**
         * Runs the query as if a link with that text had been clicked, with no source label.
         */
        public void executeSearchQuery(@NotNull String query) {
            uiManager.mySearchListener.linkSelected(null, query);
        }

        @Override
        protected void dispose() {
            // The controller is disposed after the dialog's own disposal.
            super.dispose();
            uiManager.controller.dispose();
        }
    }

}
