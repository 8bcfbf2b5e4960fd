/*
 * Shows a project's settings as a two-column Vaadin form and records whether the user has changed
 * any of them. The constructor builds every widget in createComponents, then initComponents fills
 * them from the Project, the application properties and the web app properties, and finally clears
 * the modified flag. Most editable fields, and DbComponents, share one value-change listener that
 * sets `modified` to true; callers read it through isModified and call validate before using the
 * values. Picking a platform version in the version combo rebuilds the components option group:
 * required projects stay checked, earlier picks carry over, and platform-group items are added.
 * The branding popup opens the shared message editor on the main message pack.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.CCPaymentsProject;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.common.model.base.WorkflowProject;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.projectprops.OpenLocalesWindowAction;
import com.telsaria.studio.ui.projectprops.OpenWindowListener;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.vaadin.hene.popupbutton.PopupButton;

public class MainProjectPropertiesPanel extends Panel implements ProjectPropertiesPanel {

    /**
     * Name of the base projects group that holds the platform itself; after a version change, a
     * group with any other name gets the matching platform group's items added to the option
     * group.
     */
    public static final String PLATFORM_GROUP_NAME = "platform";

    private final Config config;
    public final Messages msg;

    protected final Project project;
    public final App app;
    protected final LocMessageEditor messageEditor;
    protected final AppPropertiesFacade appPropertiesFacade;
    protected final Console console;
    private final LocMessageLoader messageLoader;
    private final BaseProjectsRepo baseProjectsRepo;

    /**
     * Holds the base project groups (platform versions). A change runs
     * BaseGroupsValueChangeListener, and createComponents hands this combo to the repository
     * field.
     */
    protected CubaVersionField baseGroupsCombo;
    protected RepositoryField repositoryField;
    /**
     * Multi-select of the chosen group's BaseProject items; its value is the collection of checked
     * BaseProject objects, which the group listener reads back as the previous selection.
     */
    protected OptionGroup baseProjectsField;
    public JavaHeaders javaHeaders;
    protected CheckBox ideaCheckbox;
    protected CheckBox eclipseCheckbox;
    protected ComboBox vcsCombo;
    protected ComboBox themeField;

    protected Label tomcatPathLab;
    public TextField tomcatPathField;

    protected DbComponents dbComponents;
    protected CheckBox foldersPaneCheckbox;

    public LocalizableTextField localesField;

    public CheckBox localeSelectVisibleField;

    /**
     * True only while initComponents runs; its finally block clears it even when loading throws.
     */
    protected boolean initializing;
    /**
     * Maps a LocalesEditor.DATA_FORMAT_KEYS key to its message; loadDataFormats rebuilds it, and
     * keys with no message in either module are left out.
     */
    public final Map<String, LocMessage> dataFormats = new HashMap<String, LocMessage>();

    /**
     * Kept so the message editor's close listener can give focus back to the branding popup
     * button; null until createBrandingComponent runs.
     */
    private PopupButton popupButton;

    protected CheckBox useFontIconsField;
    protected ComponentBaseProjectsLayout componentBaseProjectsLayout;

    /**
     * One listener shared by most editable fields and passed to DbComponents, so a change in any
     * of them marks the panel modified.
     */
    private final Property.ValueChangeListener modifiedChangeListener;
    /**
     * Set by any value change, including the programmatic ones made in initComponents, which is
     * why initComponents resets it as its last step.
     */
    protected boolean modified = false;

    public MainProjectPropertiesPanel(Config config, Messages msg, Project project, App app, LocMessageEditor messageEditor,
                                      AppPropertiesFacade appPropertiesFacade, Console console, LocMessageLoader messageLoader,
                                      BaseProjectsRepo baseProjectsRepo) {
        this.config = config;
        this.msg = msg;
        this.project = project;
        this.app = app;
        this.messageEditor = messageEditor;
        this.appPropertiesFacade = appPropertiesFacade;
        this.console = console;
        this.messageLoader = messageLoader;
        this.baseProjectsRepo = baseProjectsRepo;

        // The intersection cast with Serializable makes the lambda serializable, because Vaadin
        // stores components and their listeners in the serializable session.
        modifiedChangeListener = (Property.ValueChangeListener & Serializable) event -> {
            modified = true;
        };

        // Must exist before createComponents, which calls dbComponents.create to lay out the DBMS
        // rows.
        dbComponents = new DbComponents(this.project, this.app, this.msg, this.console,
                modifiedChangeListener, false);

        setStyleName("light-bg");
        setSizeFull();
        // Order matters: createComponents assigns every field that initComponents writes to, so
        // swapping these calls would fail on null fields.
        setContent(createComponents());
        initComponents();

        // When the message editor window closes, focus returns to the branding popup button; the
        // null check covers a close that happens before the button is built.
        messageEditor.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (popupButton != null) {
                popupButton.focus();
            }
        });
    }

    /**
     * For each data format key the Core module's main message is tried first, and the Web module's
     * only if Core gave nothing. A project with neither module ends with an empty map; a key found
     * in Web only is still stored.
     */
    private void loadDataFormats() {
        dataFormats.clear();
        for (String dataFormatKey : LocalesEditor.DATA_FORMAT_KEYS) {
            // The ternary skips the lookup entirely when the project has no core module, leaving
            // the message null.
            LocMessage locMessage = !project.isCore() ? null :
                    messageLoader.loadMainMessage(project.getModule(Module.Core.class), dataFormatKey);

            if (locMessage == null) {
                locMessage = !project.isWebClient() ? null :
                        messageLoader.loadMainMessage(project.getModule(Module.Web.class), dataFormatKey);
            }

            if (locMessage == null)
                continue;

            dataFormats.put(dataFormatKey, locMessage);
        }
    }

    private GridLayout createComponents() {
        // Two columns (captions, fields) and room for 18 rows; hidden empty rows collapse, so rows
        // this method never fills leave no gaps.
        GridLayout grid = new GridLayout(2, 18);
        grid.setHideEmptyRowsAndColumns(true);
        grid.setWidth(650, Sizeable.Unit.PIXELS);
        grid.setMargin(true);
        grid.setSpacing(true);
        // The field column takes all width left over after the caption column inside the 650px
        // grid.
        grid.setColumnExpandRatio(1, 1);

        int row = 0;

        // Project name
        Label nameLab = new Label(msg.get("ProjectPropertiesPage.name"));
        nameLab.setWidthUndefined();
        grid.addComponent(nameLab, 0, row);
        grid.setComponentAlignment(nameLab, Alignment.MIDDLE_LEFT);

        HorizontalLayout projectNameLayout = new HorizontalLayout();
        projectNameLayout.setWidth("100%");
        projectNameLayout.setSpacing(true);

        TextField nameField = new TextField();
        nameField.setValue(project.getName());
        // Name, namespace, path and root package are read-only, so they are shown here but never
        // edited.
        nameField.setReadOnly(true);
        nameField.setWidth("100%");
        projectNameLayout.addComponent(nameField);
        projectNameLayout.setExpandRatio(nameField, 1);

        Label namespaceLab = new Label(msg.get("ProjectPropertiesPage.namespace"));
        namespaceLab.setWidth("-1px");
        projectNameLayout.addComponent(namespaceLab);
        projectNameLayout.setComponentAlignment(namespaceLab, Alignment.MIDDLE_LEFT);
        TextField namespaceField = new TextField();
        namespaceField.setValue(project.getNamespace());
        namespaceField.setReadOnly(true);
        namespaceField.setWidth("80px");
        projectNameLayout.addComponent(namespaceField);

        grid.addComponent(projectNameLayout, 1, row);
        row++;

        // Project path
        Label pathLab = new Label(msg.get("ProjectPropertiesPage.path"));
        pathLab.setWidthUndefined();
        grid.addComponent(pathLab, 0, row);
        grid.setComponentAlignment(pathLab, Alignment.MIDDLE_LEFT);

        TextField pathField = new TextField();
        pathField.setValue(project.getPath());
        pathField.setReadOnly(true);
        pathField.setWidth("100%");
        grid.addComponent(pathField, 1, row);
        row++;

        // Root package
        Label rootPackageLab = new Label(msg.get("ProjectPropertiesPage.rootPackage"));
        rootPackageLab.setWidthUndefined();
        grid.addComponent(rootPackageLab, 0, row);
        grid.setComponentAlignment(rootPackageLab, Alignment.MIDDLE_LEFT);

        TextField rootPackageField = new TextField();
        rootPackageField.setValue(project.getRootPackage());
        rootPackageField.setReadOnly(true);
        rootPackageField.setWidth("100%");
        grid.addComponent(rootPackageField, 1, row);
        row++;

        // Repository
        Label repositoryLab = new Label(msg.get("NewProjectWindow.repository"));
        repositoryLab.setWidthUndefined();
        grid.addComponent(repositoryLab, 0, row);
        grid.setComponentAlignment(repositoryLab, Alignment.MIDDLE_LEFT);

        repositoryField = new RepositoryField(app, msg);
        // Immediate mode sends each change to the server at once, so the shared listener and
        // validation react without a form submit.
        repositoryField.setImmediate(true);
        repositoryField.setRequired(true);
        // The required error names the field by filling its caption into the fieldRequiredMsg
        // pattern.
        repositoryField.setRequiredError(msg.format("fieldRequiredMsg",
                new Object[]{msg.get("NewProjectWindow.repository")}));
        repositoryField.setWidth("100%");

        grid.addComponent(repositoryField, 1, row);
        row++;

        // Base project group
        Label platformVersionLab = new Label(msg.get("ProjectPropertiesPage.platformVersion"));
        platformVersionLab.setWidthUndefined();
        grid.addComponent(platformVersionLab, 0, row);
        grid.setComponentAlignment(platformVersionLab, Alignment.MIDDLE_LEFT);

        baseGroupsCombo = new CubaVersionField(baseProjectsRepo);
        baseGroupsCombo.setImmediate(true);
        baseGroupsCombo.setRequired(true);
        baseGroupsCombo.setRequiredError(msg.format("fieldRequiredMsg",
                new Object[]{msg.get("ProjectPropertiesPage.platformVersion")}));
        baseGroupsCombo.setWidth("100%");
        // With null selection off, a chosen platform version cannot be cleared back to empty.
        baseGroupsCombo.setNullSelectionAllowed(false);
        baseGroupsCombo.addValueChangeListener(modifiedChangeListener);
        // The second listener rebuilds the components option group whenever the version changes,
        // including when initComponents sets it.
        baseGroupsCombo.addValueChangeListener(new BaseGroupsValueChangeListener());

        // Links the repository field to the version combo; this must follow creation of both
        // fields.
        repositoryField.setCubaVersionField(baseGroupsCombo);
        grid.addComponent(baseGroupsCombo, 1, row);
        row++;

        // Base projects
        createBaseProjectsPanel(grid, row);
        row++;

        // IDEs
        Label ideLab = new Label(msg.get("ProjectPropertiesPage.ideLab"));
        ideLab.setWidthUndefined();
        grid.addComponent(ideLab, 0, row);
        grid.setComponentAlignment(ideLab, Alignment.MIDDLE_LEFT);
        grid.addComponent(createIdeComponent(), 1, row);
        row++;

        // VCS
        Label vcsLab = new Label(msg.get("ProjectPropertiesPage.vcs"));
        vcsLab.setWidthUndefined();
        grid.addComponent(vcsLab, 0, row);
        grid.setComponentAlignment(vcsLab, Alignment.MIDDLE_LEFT);

        vcsCombo = new ComboBox();
        vcsCombo.setWidth("100%");
        vcsCombo.setImmediate(true);
        // The VCS may be left empty; with filtering off, typing does not narrow the item list.
        vcsCombo.setNullSelectionAllowed(true);
        vcsCombo.setFilteringMode(FilteringMode.OFF);

        for (Vcs vcs : Studio.getVcsList()) {
            vcsCombo.addItem(vcs);
        }
        vcsCombo.addValueChangeListener(modifiedChangeListener);

        grid.addComponent(vcsCombo, 1, row);
        row++;

        // Tomcat
        tomcatPathLab = new Label(msg.get("ProjectPropertiesPage.tomcatPath"));
        tomcatPathLab.setWidthUndefined();
        grid.addComponent(tomcatPathLab, 0, row);
        grid.setComponentAlignment(tomcatPathLab, Alignment.MIDDLE_LEFT);

        tomcatPathField = new TextField();
        tomcatPathField.setImmediate(true);
        tomcatPathField.setRequired(true);
        tomcatPathField.setWidth("100%");
        tomcatPathField.addValueChangeListener(modifiedChangeListener);
        grid.addComponent(tomcatPathField, 1, row);
        row++;

        // DBMS
        row = dbComponents.create(grid, row);
        row++;

        // Locales
        Label localesLab = new Label(msg.get("ProjectPropertiesPage.localesLab"));
        localesLab.setWidthUndefined();
        grid.addComponent(localesLab, 0, row);
        grid.setComponentAlignment(localesLab, Alignment.MIDDLE_LEFT);

        localeSelectVisibleField = new CheckBox();
        localeSelectVisibleField.setImmediate(true);
        localeSelectVisibleField.addValueChangeListener(modifiedChangeListener);

        // The locales field gets an action bound to this panel, which opens the locales window
        // instead of accepting free text.
        localesField = new LocalizableTextField(new OpenLocalesWindowAction(this));
        localesField.setImmediate(true);
        localesField.setRequired(true);
        localesField.setWidth("100%");
        localesField.addValueChangeListener(modifiedChangeListener);
        grid.addComponent(localesField, 1, row);
        row++;

        // Theme
        row = createThemeBox(grid, row);
        row++;

        // Branding and folders checkbox
        HorizontalLayout brandingAndFoldersLayout = new HorizontalLayout();
        brandingAndFoldersLayout.setSpacing(true);

        Component brandingComponent = createBrandingComponent();
        brandingAndFoldersLayout.addComponent(brandingComponent);
        brandingAndFoldersLayout.setComponentAlignment(brandingComponent, Alignment.MIDDLE_LEFT);

        Button javaHeaderButton = new StudioButton(msg.get("ProjectPropertiesPage.javaHeaders"));
        // The Java headers button's listener receives this panel.
        javaHeaderButton.addClickListener(new OpenWindowListener(this));
        brandingAndFoldersLayout.addComponent(javaHeaderButton);
        brandingAndFoldersLayout.setComponentAlignment(javaHeaderButton, Alignment.MIDDLE_LEFT);

        foldersPaneCheckbox = new CheckBox(msg.get("ProjectPropertiesPage.foldersPane"));
        foldersPaneCheckbox.addValueChangeListener(modifiedChangeListener);
        brandingAndFoldersLayout.addComponent(foldersPaneCheckbox);
        brandingAndFoldersLayout.setComponentAlignment(foldersPaneCheckbox, Alignment.MIDDLE_LEFT);

        grid.addComponent(brandingAndFoldersLayout, 1, row);

        return grid;
    }

    /**
     * Builds the components row: a bordered panel with the option group in a 120px column on the
     * left and ComponentBaseProjectsLayout filling the rest. The layout is given the option group
     * and the repository field, so this must run after the repository row is built.
     */
    private void createBaseProjectsPanel(GridLayout grid, int row) {
        Label baseProjectsLab = new Label(msg.get("ProjectPropertiesPage.components"));
        baseProjectsLab.setWidthUndefined();
        grid.addComponent(baseProjectsLab, 0, row);
        grid.setComponentAlignment(baseProjectsLab, Alignment.MIDDLE_LEFT);

        Panel baseProjectsPanel = new Panel();
        baseProjectsPanel.setStyleName("border-panel");
        baseProjectsPanel.setWidth("100%");

        HorizontalLayout baseProjectsLayout = new HorizontalLayout();
        baseProjectsLayout.setMargin(true);
        baseProjectsLayout.setSpacing(true);
        baseProjectsLayout.setSizeFull();

        baseProjectsPanel.setContent(baseProjectsLayout);

        VerticalLayout basePlatformGroupsLayout = new VerticalLayout();
        basePlatformGroupsLayout.setSpacing(true);
        basePlatformGroupsLayout.setWidth(120, Sizeable.Unit.PIXELS);
        baseProjectsLayout.addComponent(basePlatformGroupsLayout);
        baseProjectsField = new OptionGroup();
        baseProjectsField.setMultiSelect(true);
        baseProjectsField.setImmediate(true);
        baseProjectsField.addValueChangeListener(modifiedChangeListener);

        basePlatformGroupsLayout.addComponent(baseProjectsField);
        basePlatformGroupsLayout.setExpandRatio(baseProjectsField, 1);

        componentBaseProjectsLayout = new ComponentBaseProjectsLayout(
                msg, app, baseProjectsField, repositoryField);
        baseProjectsLayout.addComponent(componentBaseProjectsLayout);
        baseProjectsLayout.setExpandRatio(componentBaseProjectsLayout, 1);

        grid.addComponent(baseProjectsPanel, 1, row);
    }

    /**
     * Copies project state into the widgets, then clears the modified flag that those programmatic
     * writes set.
     */
    protected void initComponents() {
        initializing = true;
        try {

            // Skipped for a project with no own base projects. Setting the combo fires the group
            // listener, which first fills the option group's items, so the later setValue has
            // items to select.
            if (!project.getOwnBaseProjects().isEmpty()) {
                repositoryField.setRepositories(project.getRepositories());
                baseGroupsCombo.setValue(project.getBaseProjectsGroup());
                List<BaseProject> baseProjects = new ArrayList<>(project.getOwnBaseProjects());
                // Component base projects are dropped from this selection because
                // componentBaseProjectsLayout shows them, and it receives them further down.
                baseProjects.removeAll(project.getComponentBaseProjects(true));
                baseProjectsField.setValue(baseProjects);
            }

            ideaCheckbox.setValue(project.isIdeIdea());
            eclipseCheckbox.setValue(project.isIdeEclipse());

            vcsCombo.setValue(project.getVcs());

            // setValueSafe writes even if the field is already read-only; a path equal to the
            // literal "<unknown>" then locks the field.
            setValueSafe(tomcatPathField, project.getTomcatPath());
            if ("<unknown>".equals(project.getTomcatPath())) {
                tomcatPathField.setReadOnly(true);
            }
            // The Tomcat and DBMS rows show only when project.isCore() is true.
            tomcatPathLab.setVisible(project.isCore());
            tomcatPathField.setVisible(project.isCore());

            DbProperties dbProperties = project.getMainDbProperties();
            dbComponents.setVisible(project.isCore());
            dbComponents.setValues(dbProperties, false);

            localesField.setValue(appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));
            // Typing is disabled, so locale changes go through the window opened by
            // OpenLocalesWindowAction.
            localesField.setTextInputAllowed(false);

            loadDataFormats();

            String localeSelectVisibleValue = appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            // A blank or missing property counts as true; otherwise Boolean.parseBoolean decides,
            // so "TRUE" gives true while "yes" or "0" give false.
            localeSelectVisibleField.setValue(StringUtils.isBlank(localeSelectVisibleValue) || Boolean.parseBoolean(localeSelectVisibleValue));

            WebAppPropertiesLoader webAppPropertiesLoader = app.getBean(WebAppPropertiesLoader.class);

            // The default theme is set first. A cuba.web.theme value then overrides it and is
            // added as an item if the list lacks it, so a theme missing from cuba.themeConfig
            // still shows.
            themeField.setValue(ThemeManager.getDefaultTheme(project));
            String curTheme = webAppPropertiesLoader.getProperty("cuba.web.theme");
            if (curTheme != null) {
                if (!themeField.containsId(curTheme)) {
                    themeField.addItem(curTheme);
                }
                themeField.setValue(curTheme);
            }

            String useFontIconsValue = webAppPropertiesLoader.getProperty("cuba.web.useFontIcons");
            // Same rule as the locale selector: blank means true, otherwise only a
            // case-insensitive "true" gives true.
            useFontIconsField.setValue(StringUtils.isBlank(useFontIconsValue) || Boolean.parseBoolean(useFontIconsValue));

            componentBaseProjectsLayout.setValue(project.getComponentBaseProjects(false));

            // When the web-scope property is absent, the folders pane defaults to on for versions
            // below 6.1 and off for 6.1 and later. When it is present, Boolean.valueOf decides, so
            // any text other than "true" in any case means off.
            boolean defaultFoldersPanel = !BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup());
            String foldersPaneEnabled = appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.foldersPaneEnabled");
            boolean folderPaneValue = foldersPaneEnabled != null ? Boolean.valueOf(foldersPaneEnabled) : defaultFoldersPanel;
            foldersPaneCheckbox.setValue(folderPaneValue);

            javaHeaders = new JavaHeaders(project.getCopyright(), project.getClassComment());

            // Every setValue above fired the shared listener, so the flag is cleared to report
            // only user changes.
            modified = false; // reset
        } finally {
            initializing = false;
        }
    }

    @Override
    public void openingFocus() {
        if (FormHelper.isEditable(baseGroupsCombo)) {
            baseGroupsCombo.focus();
            return;
        }

        // The cast lets FormHelper.isEditable accept the combo as a Field.
        if (vcsCombo != null && FormHelper.isEditable((Field) vcsCombo)) {
            vcsCombo.focus();
            return;
        }

        if (dbComponents.focus()) {
            return;
        }

        focus();
    }

    private Component createIdeComponent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        ideaCheckbox = new CheckBox("IntelliJ IDEA");
        ideaCheckbox.addValueChangeListener(modifiedChangeListener);
        layout.addComponent(ideaCheckbox);

        eclipseCheckbox = new CheckBox("Eclipse");
        eclipseCheckbox.addValueChangeListener(modifiedChangeListener);
        layout.addComponent(eclipseCheckbox);
        return layout;
    }

    /**
     * Theme choices come from cuba.themeConfig when it has text: each whitespace-separated file
     * path, split by StrTokenizer's default splitter, is passed to parseThemeName. If the property
     * is blank, the list is havana and halo, plus hover for 6.10 and later. Label and box are
     * added even when hidden for non-web-client projects.
     */
    private int createThemeBox(GridLayout grid, int row) {
        Label themeLabel = new Label(msg.get("ProjectPropertiesPage.Theme"));
        themeLabel.setVisible(project.isWebClient());
        themeLabel.setWidthUndefined();
        grid.addComponent(themeLabel, 0, row);
        grid.setComponentAlignment(themeLabel, Alignment.MIDDLE_LEFT);

        HorizontalLayout themeBox = new HorizontalLayout();
        themeBox.setVisible(project.isWebClient());
        themeBox.setSpacing(true);
        themeBox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(themeBox, 1, row);

        themeField = new ComboBox();
        themeField.setImmediate(true);
        themeField.setRequired(true);
        themeField.setWidth("100%");
        themeField.addValueChangeListener(modifiedChangeListener);

        WebAppPropertiesLoader webAppPropertiesLoader = app.getBean(WebAppPropertiesLoader.class);

        String themeConfigProperty = webAppPropertiesLoader.getProperty("cuba.themeConfig");

        if (StringUtils.isBlank(themeConfigProperty)) {
            themeField.addItem("havana");
            themeField.addItem("halo");
            if (BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup())) {
                themeField.addItem("hover");
            }
        } else {
            // StrTokenizer's default splitter breaks on spaces, tabs and line breaks and skips
            // empty tokens.
            StrTokenizer tokenizer = new StrTokenizer(themeConfigProperty);
            for (String fileName : tokenizer.getTokenArray()) {
                String themeName = parseThemeName(fileName);
                // Blank names are skipped so no empty theme item is added.
                if (StringUtils.isNotBlank(themeName)) {
                    themeField.addItem(themeName);
                }
            }
        }

        themeBox.addComponent(themeField);
        themeBox.setExpandRatio(themeField, 1);

        useFontIconsField = new CheckBox(msg.get("ProjectPropertiesPage.useFontIcons"));
        useFontIconsField.setImmediate(true);
        useFontIconsField.addValueChangeListener(modifiedChangeListener);
        themeBox.addComponent(useFontIconsField);
        themeBox.setComponentAlignment(useFontIconsField, Alignment.MIDDLE_LEFT);

        return row;
    }

    /**
     * Strips the directory and extension, then a trailing "-theme". For example
     * "web/havana-theme.xml" gives base name "havana-theme" and then "havana", while
     * "custom.properties" gives "custom".
     */
    public String parseThemeName(String fileName) {
        String name = FilenameUtils.getBaseName(fileName);
        if (name.endsWith("-theme")) {
            // endsWith guarantees the suffix is at the end, so lastIndexOf finds that occurrence:
            // "a-theme-theme" becomes "a-theme".
            int dashIndex = name.lastIndexOf("-theme");
            return name.substring(0, dashIndex);
        } else {
            return name;
        }
    }

    /**
     * Builds a popup button, hidden unless the project is a web client, holding five link-styled
     * buttons. Each button edits one branding message key in the message editor.
     */
    private Component createBrandingComponent() {
        popupButton = new PopupButton(msg.get("ProjectPropertiesPage.branding"));
        popupButton.setVisible(project.isWebClient());

        VerticalLayout content = new VerticalLayout();
        content.setWidthUndefined();
        popupButton.setContent(content);

        Button appCaptionLab = new StudioButton(msg.get("ProjectPropertiesPage.branding.appCaption"));
        appCaptionLab.setStyleName("link");
        appCaptionLab.addClickListener(new BrandingMessageClickListener(popupButton, "application.caption"));
        content.addComponent(appCaptionLab);

        Button appLogoLab = new StudioButton(msg.get("ProjectPropertiesPage.branding.appLogo"));
        appLogoLab.setStyleName("link");
        appLogoLab.addClickListener(new BrandingMessageClickListener(popupButton, "application.logoImage"));
        content.addComponent(appLogoLab);

        Button loginCaptionLab = new StudioButton(msg.get("ProjectPropertiesPage.branding.loginCaption"));
        loginCaptionLab.setStyleName("link");
        loginCaptionLab.addClickListener(new BrandingMessageClickListener(popupButton, "loginWindow.caption"));
        content.addComponent(loginCaptionLab);

        Button loginWelcomeLab = new StudioButton(msg.get("ProjectPropertiesPage.branding.loginWelcome"));
        loginWelcomeLab.setStyleName("link");
        loginWelcomeLab.addClickListener(new BrandingMessageClickListener(popupButton, "loginWindow.welcomeLabel"));
        content.addComponent(loginWelcomeLab);

        Button loginLogoLab = new StudioButton(msg.get("ProjectPropertiesPage.branding.loginLogo"));
        loginLogoLab.setStyleName("link");
        loginLogoLab.addClickListener(new BrandingMessageClickListener(popupButton, "loginWindow.logoImage"));
        content.addComponent(loginLogoLab);

        return popupButton;
    }

    /**
     * Opens the message editor on one branding key, looked up in the GUI module's main message
     * pack first and the Web module's second.
     */
    private class BrandingMessageClickListener implements Button.ClickListener {

        private final PopupButton popupButton;
        private String messageKey;

        public BrandingMessageClickListener(PopupButton popupButton, String messageKey) {
            this.popupButton = popupButton;
            this.messageKey = messageKey;
        }

        @Override
        public void buttonClick(Button.ClickEvent event) {
            // Passes the locales field's current value, so locale changes not yet saved already
            // apply in the editor.
            messageEditor.setAvailableLocales(localesField.getValue());

            Module guiModule = project.getModuleOrNull(Module.Gui.class);
            Module webModule = project.getModuleOrNull(Module.Web.class);

            String guiMainMsgPack = messageLoader.getMainMessagePack(guiModule);
            String webMainMsgPack = messageLoader.getMainMessagePack(webModule);

            // The editor window is shown only when editMessage returns true; a null pack skips
            // that module. Because of the else-if, the Web pack is tried only if the GUI attempt
            // did not open the editor.
            if (guiMainMsgPack != null &&
                    messageEditor.editMessage(guiModule, guiMainMsgPack, "msg://" + messageKey, (String) null)) {
                app.showWindow(messageEditor);
            } else if (webMainMsgPack != null &&
                    messageEditor.editMessage(webModule, webMainMsgPack, "msg://" + messageKey, (String) null)) {
                app.showWindow(messageEditor);
            }

            // The popup closes whether or not the editor opened.
            popupButton.setPopupVisible(false);
        }
    }

    /**
     * Validation stops at the first invalid field and throws its InvalidValueException, checking
     * in this order: Tomcat path, DBMS fields, locales, platform version, repository.
     */
    public void validate() throws Validator.InvalidValueException {
        tomcatPathField.validate();
        dbComponents.validate();

        localesField.validate();
        baseGroupsCombo.validate();
        repositoryField.validate();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Vaadin's setValue throws on a read-only field, so the flag is lifted for the write and then
     * restored to its earlier state.
     */
    private void setValueSafe(AbstractField field, Object value) {
        boolean readonly = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(readonly);
    }

    /**
     * Rebuilds the components option group for the newly chosen base projects group and shows or
     * hides database connection parameters according to its version.
     */
    private class BaseGroupsValueChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            BaseProjectsGroup group = (BaseProjectsGroup) baseGroupsCombo.getValue();
            // A null group leaves the option group as it is.
            if (group == null)
                return;

            // Captured before removeAllItems, which clears both the items and the selection.
            Collection prevBaseProjects = (Collection) baseProjectsField.getValue();
            baseProjectsField.removeAllItems();

            List<BaseProject> value = new ArrayList<>();
            for (BaseProject baseProject : group.getBaseProjects()) {
                baseProjectsField.addItem(baseProject);
                // Required projects are always checked and disabled, so the user cannot uncheck
                // them.
                if (baseProject.isRequired()) {
                    value.add(baseProject);
                    baseProjectsField.setItemEnabled(baseProject, false);
                }

                // The new group's items are different objects, so earlier picks carry over by
                // matching artifact group and name. The contains check stops a required project
                // from being added twice, and component base projects are left to
                // componentBaseProjectsLayout.
                for (Object prev : prevBaseProjects) {
                    if (baseProject.getArtifactGroup().equals(((BaseProject)prev).getArtifactGroup())
                            && baseProject.getName().equals(((BaseProject)prev).getName())
                            && !value.contains(baseProject)
                            && !(baseProject instanceof ComponentBaseProject)) {
                        value.add(baseProject);
                    }
                }
            }
            baseProjectsField.setValue(value);

            // For a group other than the platform group, the repository's platform group whose
            // version equals group.getPlatformVersion() is looked up. Its projects are added as
            // unchecked items unless some project in the chosen group lists them in getDependsOn.
            if (!PLATFORM_GROUP_NAME.equals(group.getName())) {
                BaseProjectsGroup platformBaseProjectGroup = null;
                for (BaseProjectsGroup baseProjectsGroup : baseProjectsRepo.getGroups(project, project.getCubaRepositoryNN())) {
                    if (PLATFORM_GROUP_NAME.equals(baseProjectsGroup.getName()) &&
                            baseProjectsGroup.getVersion().equals(group.getPlatformVersion())) {
                        platformBaseProjectGroup = baseProjectsGroup;
                        break;
                    }
                }

                if (platformBaseProjectGroup != null) {
                    Set<BaseProject> dependsOnProjects = new HashSet<>();
                    for (BaseProject baseProject : group.getBaseProjects()) {
                        dependsOnProjects.addAll(baseProject.getDependsOn());
                    }

                    for (BaseProject platformBaseProject : platformBaseProjectGroup.getBaseProjects()) {
                        if (!dependsOnProjects.contains(platformBaseProject)) {
                            baseProjectsField.addItem(platformBaseProject);
                        }
                    }
                }
            }

            // Connection parameter fields show only for 6.1 and later groups.
            dbComponents.setConnectionParamsVisible(BaseProjectVersions.platform_6_1_plus(group));

            // For 6.0 and later groups, the workflow item is dropped unless a WorkflowProject was
            // among the previous picks. When nothing was checked, as on the first fill from
            // initComponents, the project's allBaseProjects() are checked instead.
            if (BaseProjectVersions.platform_6_0_plus(group)) {
                boolean workflowToRemove = true;
                for (Object prevBaseProject : prevBaseProjects.isEmpty() ? project.allBaseProjects() : prevBaseProjects) {
                    if (WorkflowProject.class.isAssignableFrom(prevBaseProject.getClass())) {
                        workflowToRemove = false;
                        break;
                    }
                }

                if (workflowToRemove) {
                    BaseProject groupWorkflowProject = group.getBaseProject(WorkflowProject.class);
                    baseProjectsField.removeItem(groupWorkflowProject);
                }

                // The CC payments item follows the same rule, but only when
                // config.getUseCcpayments() is false; otherwise it is always kept.
                if (!config.getUseCcpayments()) {
                    boolean ccpToRemove = true;
                    for (Object prevBaseProject : prevBaseProjects.isEmpty() ? project.allBaseProjects() : prevBaseProjects) {
                        if (CCPaymentsProject.class.isAssignableFrom(prevBaseProject.getClass())) {
                            ccpToRemove = false;
                            break;
                        }
                    }

                    if (ccpToRemove) {
                        BaseProject groupCcpProject = group.getBaseProject(CCPaymentsProject.class);
                        baseProjectsField.removeItem(groupCcpProject);
                    }
                }
            }
        }
    }
}
