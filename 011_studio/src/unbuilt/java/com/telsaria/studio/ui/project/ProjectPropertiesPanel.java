/*
 * Shows and edits a project's settings in one panel. The constructor builds a two-column grid of
 * labels and fields, then loadValues fills it from the project, the global and web settings and
 * the web app properties. Most editable fields share one value-change listener that sets the
 * modified flag, and loadValues clears that flag when it ends, so isModified reports only edits
 * made after a load. The base-project map, the locales field and the locale-select box are shared
 * with the window opened from the locales field. validateFields checks the required fields in a
 * fixed order.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigScope;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.versions.CubaVersionProvider;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.vaadin.hene.popupbutton.PopupButton;

public class ProjectPropertiesPanel extends Panel implements Refreshable {

    public static final String PLATFORM = "platform";
    final AppSettings projectContext;
    protected final Messages messages;
    protected final Project project;
    protected final App app;
    protected final LocMessageEditor window;
    protected final AppProperties settings;
    protected final Notifier dataSource;
    private final EnumService dataManager;
    final CubaVersionProvider platformVersions;

    protected VersionComboBox platformField;
    protected RepositoryPicker repositoryField;
    protected OptionGroup componentsGroup;
    protected FileHeader fileHeader;
    protected CheckBox ideaCheckBox;
    protected CheckBox eclipseCheckBox;

    protected ComboBox vcsCombo;
    protected ComboBox themeCombo;
    protected TextField tomcatPathField;
    protected DbPropertiesForm dbPropertiesPanel;
    protected CheckBox foldersPaneCheckBox;

    protected LocalizableTextField localesField;
    protected CheckBox localeSelectCheckBox;
    /**
     * True only while loadValues runs; the finally block resets it even when loading throws.
     */
    protected boolean loading;

    /**
     * Holds the base projects that loadBaseProjects could resolve, keyed by name. The same map
     * object reaches BaseProjectsWindow through BaseProjectsAction, and it is cleared and refilled
     * in place rather than replaced, so that reference stays current.
     */
    protected final Map<String, LocalizedMessage> baseProjectsByName = new HashMap<>();

    private PopupButton brandingButton;

    protected CheckBox fontIconsCheckBox;
    protected OtherComponentsLayout componentsPanel;
    /**
     * Shared by most fields and by the database form. It only sets modified and ignores loading,
     * so values written during loadValues also set the flag until loadValues clears it at the end.
     */
    private final Property.ValueChangeListener changeListener;

    /**
     * Read through isModified: false right after a load, true after any change seen by
     * changeListener.
     */
    protected boolean modified = false;

    public ProjectPropertiesPanel(AppSettings projectContext, Messages messages, Project project,
                                  App app, LocMessageEditor window, AppProperties settings,
                                  Notifier dataSource, EnumService dataManager, CubaVersionProvider platformVersions) {
        this.projectContext = projectContext;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.window = window;
        this.settings = settings;
        this.dataSource = dataSource;
        this.dataManager = dataManager;
        this.platformVersions = platformVersions;
        // The intersection cast with Serializable makes the lambda serializable, since Vaadin
        // listeners are kept in the component tree, which may be serialized with the session.
        changeListener = (Property.ValueChangeListener & Serializable) e -> modified = true;

        // Created before buildLayout, because buildLayout asks this form to add its own rows to
        // the grid.
        dbPropertiesPanel = new DbPropertiesForm(this.project, this.app, this.messages, this.dataSource,
                this.changeListener, false);

        setStyleName("light-bg");
        setSizeFull();
        // The layout must come first: loadValues writes into fields that only exist once
        // buildLayout has created them.
        setContent(buildLayout());
        loadValues();

        // When the editor window closes, focus goes back to the branding popup button if it has
        // been built.
        window.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (brandingButton != null) {
                brandingButton.focus();
            }
        });
    }

    /**
     * For each name in BaseProjectsWindow.BASE_PROJECT_NAMES, looks it up first under the
     * project's BeanFileType descriptor and then under its ApplicationMenu descriptor. Names found
     * under neither are left out. Clearing the map first means a reload drops entries that no
     * longer resolve.
     */
    private void loadBaseProjects() {
        baseProjectsByName.clear();
        for (String baseProjectName : BaseProjectsWindow.BASE_PROJECT_NAMES) {
            LocalizedMessage messageValue = dataManager.find(
                    project.getDescriptor(BeanFileType.class),
                    baseProjectName);

            if (messageValue == null) {
                messageValue = dataManager.find(
                        project.getDescriptor(ApplicationMenu.class),
                        baseProjectName);
            }
            if (messageValue == null)
                continue;
            baseProjectsByName.put(baseProjectName, messageValue);
        }
    }

    private GridLayout buildLayout() {
        // Two columns (label, field) and seventeen rows. Rows 0 to 8 are fixed, the database form
        // starts at row 9 and returns its last row, and locales, theme and the toolbar each take
        // the next one, so those three fit only if the form ends by row 13. Empty rows are hidden.
        GridLayout layout = new GridLayout(2, 17);
        layout.setHideEmptyRowsAndColumns(true);

        layout.setWidth(650, Unit.PIXELS);

        layout.setMargin(true);
        layout.setSpacing(true);
        // Column 1 takes all extra width of the 650-pixel grid, so the label column keeps its
        // natural width.
        layout.setColumnExpandRatio(1, 1);

        int rowNum = 0;

        Label nameLabel = new Label(messages.getMessage("ProjectPropertiesPage.name"));
        nameLabel.setWidthUndefined();
        layout.addComponent(nameLabel, 0, rowNum);
        layout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);

        HorizontalLayout nameFieldLayout = new HorizontalLayout();
        nameFieldLayout.setWidth("100%");
        nameFieldLayout.setSpacing(true);
        TextField nameField = new TextField();
        // The value is set before setReadOnly(true) because Vaadin rejects setValue on a read-only
        // field; the same order holds for the namespace, path and root package fields.
        nameField.setValue(project.getName());
        nameField.setReadOnly(true);
        nameField.setWidth("100%");
        nameFieldLayout.addComponent(nameField);
        nameFieldLayout.setExpandRatio(nameField, 1);
        Label namespaceLabel = new Label(messages.getMessage("ProjectPropertiesPage.namespace"));
        namespaceLabel.setWidth("-1px");
        nameFieldLayout.addComponent(namespaceLabel);
        nameFieldLayout.setComponentAlignment(namespaceLabel, Alignment.MIDDLE_LEFT);
        TextField namespaceField = new TextField();
        namespaceField.setValue(project.getNamespace());
        namespaceField.setReadOnly(true);
        namespaceField.setWidth("80px");
        nameFieldLayout.addComponent(namespaceField);
        layout.addComponent(nameFieldLayout, 1, rowNum);

        rowNum++;
        Label pathLabel = new Label(messages.getMessage("ProjectPropertiesPage.path"));
        pathLabel.setWidthUndefined();
        layout.addComponent(pathLabel, 0, rowNum);
        layout.setComponentAlignment(pathLabel, Alignment.MIDDLE_LEFT);

        TextField pathField = new TextField();
        pathField.setValue(project.getPath());
        pathField.setReadOnly(true);
        pathField.setWidth("100%");
        layout.addComponent(pathField, 1, rowNum);

        rowNum++;
        Label rootPackageLabel = new Label(messages.getMessage("ProjectPropertiesPage.rootPackage"));
        rootPackageLabel.setWidthUndefined();
        layout.addComponent(rootPackageLabel, 0, rowNum);
        layout.setComponentAlignment(rootPackageLabel, Alignment.MIDDLE_LEFT);

        TextField rootPackageField = new TextField();
        rootPackageField.setValue(project.getRootPackage());
        rootPackageField.setReadOnly(true);
        rootPackageField.setWidth("100%");
        layout.addComponent(rootPackageField, 1, rowNum);

        rowNum++;

        Label repositoryLabel = new Label(messages.getMessage("NewProjectWindow.repository"));
        repositoryLabel.setWidthUndefined();
        layout.addComponent(repositoryLabel, 0, rowNum);
        layout.setComponentAlignment(repositoryLabel, Alignment.MIDDLE_LEFT);

        repositoryField = new RepositoryPicker(app, messages);
        repositoryField.setImmediate(true);
        repositoryField.setRequired(true);
        // fieldRequiredMsg gets the field's own caption as its argument, so the error names the
        // field; the platform field below uses the same pattern.
        repositoryField.setRequiredError(messages.format("fieldRequiredMsg",
                new Object[]{messages.getMessage("NewProjectWindow.repository")}));
        repositoryField.setWidth("100%");
        layout.addComponent(repositoryField, 1, rowNum);

        rowNum++;
        Label platformLabel = new Label(messages.getMessage("ProjectPropertiesPage.platformVersion"));
        platformLabel.setWidthUndefined();
        layout.addComponent(platformLabel, 0, rowNum);
        layout.setComponentAlignment(platformLabel, Alignment.MIDDLE_LEFT);

        platformField = new VersionComboBox(platformVersions);
        platformField.setImmediate(true);
        platformField.setRequired(true);
        platformField.setRequiredError(messages.format("fieldRequiredMsg",
                new Object[]{messages.getMessage("ProjectPropertiesPage.platformVersion")}));
        platformField.setWidth("100%");
        // With null selection off, a chosen version cannot be cleared back to empty.
        platformField.setNullSelectionAllowed(false);
        platformField.addValueChangeListener(changeListener);
        // Two listeners: the shared one marks the panel modified, and ProjectsRefreshListener gets
        // this panel.
        platformField.addValueChangeListener(new ProjectsRefreshListener(this));

        // The platform combo is handed to the repository picker as its change listener, so it has
        // to be built before this call.
        repositoryField.setChangeListener(platformField);
        layout.addComponent(platformField, 1, rowNum);

        rowNum++;

        // buildComponentsPanel fills one row and returns nothing, so the caller advances rowNum
        // itself.
        buildComponentsPanel(layout, rowNum);
        rowNum++;

        Label ideLabel = new Label(messages.getMessage("ProjectPropertiesPage.ideLab"));
        ideLabel.setWidthUndefined();
        layout.addComponent(ideLabel, 0, rowNum);
        layout.setComponentAlignment(ideLabel, Alignment.MIDDLE_LEFT);
        layout.addComponent(buildIdePanel(), 1, rowNum);

        rowNum++;
        Label vcsLabel = new Label(messages.getMessage("ProjectPropertiesPage.vcs"));
        vcsLabel.setWidthUndefined();
        layout.addComponent(vcsLabel, 0, rowNum);
        layout.setComponentAlignment(vcsLabel, Alignment.MIDDLE_LEFT);
        vcsCombo = new ComboBox();
        vcsCombo.setWidth("100%");
        vcsCombo.setImmediate(true);
        // Null selection lets a project have no VCS. Filtering is off, and the items are the
        // VcsType values from StudioPaths rather than strings.
        vcsCombo.setNullSelectionAllowed(true);
        vcsCombo.setFilteringMode(FilteringMode.OFF);
        for (VcsType vcs : StudioPaths.getVcsTypes()) {
            vcsCombo.addItem(vcs);
        }
        vcsCombo.addValueChangeListener(changeListener);
        layout.addComponent(vcsCombo, 1, rowNum);

        rowNum++;
        Label tomcatPathLabel = new Label(messages.getMessage("ProjectPropertiesPage.tomcatPath"));
        tomcatPathLabel.setWidthUndefined();
        layout.addComponent(tomcatPathLabel, 0, rowNum);
        layout.setComponentAlignment(tomcatPathLabel, Alignment.MIDDLE_LEFT);
        // Whether this field ends up read-only is decided in loadValues from the loaded path.
        tomcatPathField = new TextField();
        tomcatPathField.setImmediate(true);
        tomcatPathField.setRequired(true);
        tomcatPathField.setWidth("100%");
        tomcatPathField.addValueChangeListener(changeListener);
        layout.addComponent(tomcatPathField, 1, rowNum);

        rowNum++;
        // The database form adds its rows from row 9 on and returns the last row it used; the
        // following rows build on that number.
        rowNum = dbPropertiesPanel.buildLayout(layout, rowNum);

        rowNum++;
        Label localesLabel = new Label(messages.getMessage("ProjectPropertiesPage.localesLab"));
        localesLabel.setWidthUndefined();
        layout.addComponent(localesLabel, 0, rowNum);
        layout.setComponentAlignment(localesLabel, Alignment.MIDDLE_LEFT);
        // This check box goes to the base-projects window through BaseProjectsAction, and this
        // method places only the locales field in the grid.
        localeSelectCheckBox = new CheckBox();
        localeSelectCheckBox.setImmediate(true);
        localeSelectCheckBox.addValueChangeListener(changeListener);
        // The locales field's action opens the base-projects window, which works on this panel's
        // fields and map.
        localesField = new LocalizableTextField(new BaseProjectsAction(this));
        localesField.setImmediate(true);
        localesField.setRequired(true);
        localesField.setWidth("100%");
        localesField.addValueChangeListener(changeListener);
        layout.addComponent(localesField, 1, rowNum);

        rowNum++;
        // buildThemeRow fills a single row and hands back the same row number.
        rowNum = buildThemeRow(layout, rowNum);

        rowNum++;
        HorizontalLayout keysToolBar = new HorizontalLayout();
        keysToolBar.setSpacing(true);

        Component brandingWrapper = buildBrandingButton();
        keysToolBar.addComponent(brandingWrapper);
        keysToolBar.setComponentAlignment(brandingWrapper, Alignment.MIDDLE_LEFT);

        Button addHeaders = new StudioButton(messages.getMessage("ProjectPropertiesPage.javaHeaders"));
        // The Java headers button opens its window through OpenCreateWindowClickListener, which
        // gets this panel.
        addHeaders.addClickListener(new OpenCreateWindowClickListener(this));
        keysToolBar.addComponent(addHeaders);
        keysToolBar.setComponentAlignment(addHeaders, Alignment.MIDDLE_LEFT);

        foldersPaneCheckBox = new CheckBox(messages.getMessage("ProjectPropertiesPage.foldersPane"));
        foldersPaneCheckBox.addValueChangeListener(changeListener);
        keysToolBar.addComponent(foldersPaneCheckBox);
        keysToolBar.setComponentAlignment(foldersPaneCheckBox, Alignment.MIDDLE_LEFT);

        layout.addComponent(keysToolBar, 1, rowNum);

        return layout;
    }

    /**
     * Builds the components row: a bordered panel holding a 120-pixel column with the multi-select
     * option group and, beside it, an OtherComponentsLayout that takes the rest of the width and
     * receives the same option group. In multi-select mode the group's value is a collection of
     * the selected items, which loadValues sets.
     */
    private void buildComponentsPanel(GridLayout layout, int rowNum) {
        Label label = new Label(messages.getMessage("ProjectPropertiesPage.components"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, rowNum);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        Panel panel = new Panel();
        panel.setStyleName("border-panel");
        panel.setWidth("100%");

        HorizontalLayout panelLayout = new HorizontalLayout();
        panelLayout.setMargin(true);
        panelLayout.setSpacing(true);
        panelLayout.setSizeFull();
        panel.setContent(panelLayout);

        VerticalLayout groupLayout = new VerticalLayout();
        groupLayout.setSpacing(true);
        groupLayout.setWidth(120, Unit.PIXELS);
        panelLayout.addComponent(groupLayout);

        componentsGroup = new OptionGroup();
        componentsGroup.setMultiSelect(true);
        componentsGroup.setImmediate(true);
        componentsGroup.addValueChangeListener(changeListener);

        groupLayout.addComponent(componentsGroup);
        groupLayout.setExpandRatio(componentsGroup, 1);

        componentsPanel = new OtherComponentsLayout(messages, app, componentsGroup);
        panelLayout.addComponent(componentsPanel);
        panelLayout.setExpandRatio(componentsPanel, 1);

        layout.addComponent(panel, 1, rowNum);
    }

    /**
     * Writes every field while loading is true, then clears modified, because the writes fire the
     * shared change listener. Repository, platform and components are set only when the project
     * has base projects; otherwise those fields keep the state buildLayout gave them.
     */
    protected void loadValues() {
        loading = true;
        try {
            if (!project.getBaseProjects().isEmpty()) {
                repositoryField.setRepository(project.getRepository());
                platformField.setValue(project.getBaseProjectsGroup());

                // The group shows the base projects minus the app components returned for true.
                // For example, base projects [a, b, c] with app component c leave [a, b] selected.
                List<String> componentsValue = new ArrayList<>(project.getBaseProjects());
                componentsValue.removeAll(project.getAppComponents(true));
                componentsGroup.setValue(componentsValue);
            }

            ideaCheckBox.setValue(project.isIdeIdea());
            eclipseCheckBox.setValue(project.isIdeEclipse());
            vcsCombo.setValue(project.getVcs());

            // Written through setValueSilently because an earlier load may have left the field
            // read-only; its earlier read-only state is restored before the next line sets it
            // again.
            setValueSilently(tomcatPathField, project.getTomcatPath());

            // This marker value locks the path field after the value has been written; any other
            // value leaves it editable.
            tomcatPathField.setReadOnly("<unknown>".equals(project.getTomcatPath()));

            DatabaseConnection mainDbProperties = project.getMainDbProperties();
            dbPropertiesPanel.setProperties(mainDbProperties, false);

            // The value comes from the global cuba.availableLocales setting and is then marked
            // unmodified, so the load does not count as an edit of that field.
            localesField.setValueString(settings.getProperty(ConfigScope.GLOBAL, "cuba.availableLocales"));
            localesField.setModified(false);
            // Reloaded on each load, so the map handed to the base-projects window matches the
            // current project.
            loadBaseProjects();

            String localeSelectVisibleValue = settings.getProperty(ConfigScope.GLOBAL, "cuba.localeSelectVisible");
            // A blank or missing value counts as true; otherwise parseBoolean decides, so 'TRUE'
            // checks the box and 'yes' or '0' clears it.
            localeSelectCheckBox.setValue(StringUtils.isBlank(localeSelectVisibleValue) || Boolean.parseBoolean(localeSelectVisibleValue));

            WebAppPropertiesLoader webProperties = app.getBean(WebAppPropertiesLoader.class);
            // havana is selected first as a fallback. A cuba.web.theme value then replaces it, and
            // a theme not yet among the combo's items is added first so it can be selected.
            themeCombo.setValue("havana");
            String selectedTheme = webProperties.getValue("cuba.web.theme");

            if (selectedTheme != null) {
                if (!themeCombo.containsId(selectedTheme)) {
                    themeCombo.addItem(selectedTheme);
                }
                themeCombo.setValue(selectedTheme);
            }

            String useFontIconsValue = webProperties.getValue("cuba.web.useFontIcons");
            // Same rule as the locale box: blank means true, otherwise parseBoolean decides.
            fontIconsCheckBox.setValue(StringUtils.isBlank(useFontIconsValue) || Boolean.parseBoolean(useFontIconsValue));

            // The components panel receives the app components returned for false, while the
            // option group above excludes the list returned for true.
            componentsPanel.setAppComponents(project.getAppComponents(false));

            String foldersPaneEnabledVal = settings.getProperty(ConfigScope.WEB,
                    "cuba.web.foldersPaneEnabled");
            // Here only null counts as the default; an empty string gives false from
            // Boolean.valueOf, unlike the blank checks above.
            foldersPaneCheckBox.setValue(foldersPaneEnabledVal == null || Boolean.valueOf(foldersPaneEnabledVal));

            fileHeader = new FileHeader(project.getCopyright(), project.getClassComment());

            // Set last, after all writes, so that flag changes made by the listener during loading
            // are discarded.
            modified = false;
        } finally {
            loading = false;
        }
    }

    /**
     * Picks the first focus target in order: the platform combo if editable, the VCS combo if
     * built and editable, the database form's type field if focusDbType takes the focus, and
     * otherwise the panel itself.
     */
    @Override
    public void refresh() {
        if (FormHelper.isEditable(platformField)) {
            platformField.focus();
        } else if (vcsCombo != null && FormHelper.isEditable(vcsCombo)) {
            vcsCombo.focus();
        } else if (dbPropertiesPanel.focusDbType()) {
            // the database form has taken the focus
        } else {
            focus();
        }
    }

    /**
     * The two boxes are independent, so both IDEs, one or neither can be set; loadValues fills
     * them from isIdeIdea and isIdeEclipse.
     */
    private Component buildIdePanel() {
        HorizontalLayout hBox = new HorizontalLayout();
        hBox.setSpacing(true);

        ideaCheckBox = new CheckBox("IntelliJ IDEA");
        ideaCheckBox.addValueChangeListener(changeListener);
        hBox.addComponent(ideaCheckBox);

        eclipseCheckBox = new CheckBox("Eclipse");
        eclipseCheckBox.addValueChangeListener(changeListener);
        hBox.addComponent(eclipseCheckBox);

        return hBox;
    }

    /**
     * The theme list comes from the web app's cuba.themeConfig. When that value is blank, only
     * havana and halo are offered. Otherwise StrTokenizer splits it on whitespace and
     * extractThemeName turns each token into a theme name, skipping blank names; for example,
     * 'a/halo-theme.properties b/hover-theme.properties' offers halo and hover. The font-icons box
     * sits beside the combo in the same row.
     */
    private int buildThemeRow(GridLayout layout, int rowNum) {
        Label label = new Label(messages.getMessage("ProjectPropertiesPage.Theme"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, rowNum);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        HorizontalLayout themeLayout = new HorizontalLayout();
        themeLayout.setSpacing(true);
        themeLayout.setWidth(100, Unit.PERCENTAGE);
        layout.addComponent(themeLayout, 1, rowNum);

        themeCombo = new ComboBox();
        themeCombo.setImmediate(true);
        themeCombo.setRequired(true);
        themeCombo.setWidth("100%");
        themeCombo.addValueChangeListener(changeListener);

        WebAppPropertiesLoader webProperties
                = app.getBean(WebAppPropertiesLoader.class);
        String themeConfig = webProperties.getValue("cuba.themeConfig");
        if (StringUtils.isBlank(themeConfig)) {
            themeCombo.addItem("havana");
            themeCombo.addItem("halo");
        } else {
            StrTokenizer tokenizer = new StrTokenizer(themeConfig);
            String[] stringArray = tokenizer.getTokenArray();
            for (String theme : stringArray) {
                String themeName = extractThemeName(theme);
                if (StringUtils.isNotBlank(themeName)) {
                    themeCombo.addItem(themeName);
                }
            }
        }
        themeLayout.addComponent(themeCombo);
        themeLayout.setExpandRatio(themeCombo, 1);

        fontIconsCheckBox = new CheckBox(messages.getMessage("ProjectPropertiesPage.useFontIcons"));
        fontIconsCheckBox.setImmediate(true);
        fontIconsCheckBox.addValueChangeListener(changeListener);
        themeLayout.addComponent(fontIconsCheckBox);
        themeLayout.setComponentAlignment(fontIconsCheckBox, Alignment.MIDDLE_LEFT);

        return rowNum;
    }

    /**
     * Takes the file's base name, without directory or last extension, and cuts a trailing
     * '-theme': 'themes/hover-theme.properties' becomes 'hover', and 'halo.properties' stays
     * 'halo'. Only the last '-theme' is removed, so 'x-theme-theme.xml' gives 'x-theme'.
     */
    public String extractThemeName(String filename) {
        String name = FilenameUtils.getBaseName(filename);
        if (name.endsWith("-theme")) {
            return name.substring(0, name.lastIndexOf("-theme"));
        } else {
            return name;
        }
    }

    /**
     * Builds a popup button whose content lists five link buttons. Each click goes to
     * InsertMessageClickListener with this panel, the popup and one message key: application
     * caption, application logo, login caption, login welcome label or login logo. The popup is
     * kept in brandingButton so the window close listener can return focus to it.
     */
    private Component buildBrandingButton() {
        brandingButton = new PopupButton(messages.getMessage("ProjectPropertiesPage.branding"));
        VerticalLayout vbox = new VerticalLayout();
        vbox.setWidthUndefined();
        brandingButton.setContent(vbox);

        Button appCaptionButton = new StudioButton(
                messages.getMessage("ProjectPropertiesPage.branding.appCaption"));
        appCaptionButton.setStyleName("link");
        appCaptionButton.addClickListener(
                new InsertMessageClickListener(this, brandingButton, "application.caption"));
        vbox.addComponent(appCaptionButton);

        Button appLogoButton = new StudioButton(
                messages.getMessage("ProjectPropertiesPage.branding.appLogo"));
        appLogoButton.setStyleName("link");
        appLogoButton.addClickListener(
                new InsertMessageClickListener(this, brandingButton, "application.logoImage"));
        vbox.addComponent(appLogoButton);

        Button loginCaptionButton = new StudioButton(
                messages.getMessage("ProjectPropertiesPage.branding.loginCaption"));
        loginCaptionButton.setStyleName("link");
        loginCaptionButton.addClickListener(
                new InsertMessageClickListener(this, brandingButton, "loginWindow.caption"));
        vbox.addComponent(loginCaptionButton);

        Button loginWelcomeButton = new StudioButton(
                messages.getMessage("ProjectPropertiesPage.branding.loginWelcome"));
        loginWelcomeButton.setStyleName("link");
        loginWelcomeButton.addClickListener(
                new InsertMessageClickListener(this, brandingButton, "loginWindow.welcomeLabel"));
        vbox.addComponent(loginWelcomeButton);

        Button loginLogoButton = new StudioButton(
                messages.getMessage("ProjectPropertiesPage.branding.loginLogo"));
        loginLogoButton.setStyleName("link");
        loginLogoButton.addClickListener(
                new InsertMessageClickListener(this, brandingButton, "loginWindow.logoImage"));
        vbox.addComponent(loginLogoButton);

        return brandingButton;
    }

    /**
     * Validates in a fixed order: path, database form, locales, platform, repository. Vaadin's
     * validate throws on the first invalid field, so later fields go unchecked and the caller sees
     * only that field's error.
     */
    public void validateFields() {
        tomcatPathField.validate();
        dbPropertiesPanel.validateFields();
        localesField.validate();
        platformField.validate();
        repositoryField.validate();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Lifts read-only only for the write, then restores the earlier state. Value-change listeners
     * still fire, so the shared listener still sets modified.
     */
    private void setValueSilently(AbstractField field, Object value) {
        boolean readOnly = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(readOnly);
    }
}
