/*
 * Builds the main project-properties tab and fills it from the project and application properties.
 * buildMainLayout lays out a two-column grid of labels and editors for name, path, repository,
 * platform version, components, IDE, VCS, Tomcat path, database, locales, theme, branding, Java
 * headers and folders pane; loadProjectValues then writes current values into those fields, so it
 * must run after the layout exists. A single value-change listener, registered on most editors and
 * passed to the database panel, sets the modified flag, and loading resets that flag at its end.
 * validateFields and isModified expose validation and that dirty state to callers.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.DbComponents;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Also a SelectableTab; onTabSelected moves focus to the first editable control.
 */
@SuppressWarnings("serial")
public class MainProjectPropertiesPanel extends Panel implements SelectableTab {

    public static final String PLATFORM_KEY = "platform";

    final Config environment;
    protected final Messages messages;
    protected final Project project;
    protected final App app;
    protected final LocMessageEditor window;
    protected final AppPropertiesFacade appProperties;
    protected final ConfigurationStore settings;
    final DataService dataService;
    final BaseProjectsRepo projectsRepo;
    protected VersionComboBox baseProjectSelect;
    protected RepositoryPickerField repositorySelect;
    protected OptionGroup componentOptions;
    protected JavaFileHeaders javaHeader;
    protected CheckBox ideaCheckBox;
    protected CheckBox eclipseCheckBox;
    protected ComboBox vcsCombo;
    protected ComboBox themeCombo;
    protected Label tomcatPathLabel;
    protected TextField tomcatPathField;
    protected DbComponents dbSettingsPanel;
    protected CheckBox foldersPaneCheck;
    protected LocalizableTextField localesField;
    protected CheckBox localeSelectCheck;
    /**
     * True only while loadProjectValues runs; cleared in its finally block even when loading
     * throws.
     */
    protected boolean loading;
    /**
     * Message key to the message found in the project modules; keys with no message are left out.
     * Rebuilt by loadBaseProjects.
     */
    protected final Map<String, LocalizedMessage> baseProjects = new HashMap<>();
    /**
     * Kept so the window close listener can move focus back to it; null until createBrandingButton
     * runs.
     */
    private PopupButton brandingPopup;
    protected CheckBox fontIconsCheck;
    protected OtherComponentsLayout componentSelector;


    /**
     * Any field that registers this listener marks the tab modified on every value change,
     * programmatic ones included.
     */
    private final Property.ValueChangeListener changeListener = event -> modified = true;
    protected boolean modified = false;

    public MainProjectPropertiesPanel(Config environment, Messages messages, Project project,
                                      App app, LocMessageEditor window, AppPropertiesFacade appProperties,
                                      ConfigurationStore settings, DataService dataService,
                                      BaseProjectsRepo projectsRepo) {
        this.environment = environment;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.window = window;
        this.appProperties = appProperties;
        this.settings = settings;
        this.dataService = dataService;
        this.projectsRepo = projectsRepo;
        // Created before the layout is built because buildMainLayout hands it the grid for its
        // database rows; it gets changeListener so database edits set modified too.
        dbSettingsPanel = new DbComponents(project, app, messages, settings, changeListener, false);

        setStyleName("light-bg");
        setSizeFull();

        setContent(buildMainLayout());

        // Must follow buildMainLayout: it writes into fields such as ideaCheckBox, themeCombo and
        // componentSelector that exist only once the layout is built.
        loadProjectValues();

        // When the message editor window closes, focus returns to the branding popup if it exists;
        // the intersection cast makes the lambda Serializable like the Vaadin components around
        // it.
        window.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (brandingPopup != null) {
                brandingPopup.focus();
            }
        });
    }


    /**
     * Clears and refills baseProjects from LocalesEditorWindow.messageKeys. A core project is
     * searched in its BeanAnnotation module first; only when that finds nothing and the project is
     * a web client is the WebModule searched. Keys found in neither are skipped, so the map can
     * hold fewer entries than there are keys.
     */
    private void loadBaseProjects() {
        baseProjects.clear();
        for (String key : LocalesEditorWindow.messageKeys) {
            LocalizedMessage baseMessage = null;
            if (project.isCore()) {
                baseMessage = dataService.findMessage(project.getModule(BeanAnnotation.class), key);
            }
            if (baseMessage == null && project.isWebClient()) {
                baseMessage = dataService.findMessage(project.getModule(WebModule.class), key);
            }
            if (baseMessage == null)
                continue;

            baseProjects.put(key, baseMessage);
        }
    }

    private GridLayout buildMainLayout() {
        // Two columns by 18 rows; rows left empty collapse because of setHideEmptyRowsAndColumns,
        // and column 1 takes all spare width so labels keep their natural size.
        final GridLayout layout = new GridLayout(2, 18);
        layout.setHideEmptyRowsAndColumns(true);
        layout.setWidth(650, Sizeable.Unit.PIXELS);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setColumnExpandRatio(1, 1);

        int row = 0;
        Label label;
        TextField field;

        // Each row pairs a natural-width label, centred vertically in column 0, with its editor in
        // column 1; row is advanced after each pair.
        label = new Label(messages.getMessage("ProjectPropertiesPage.name"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        // Name and namespace share row 0's editor cell: the name field expands while the namespace
        // field stays 80px wide.
        HorizontalLayout nameLayout = new HorizontalLayout();
        nameLayout.setWidth("100%");
        nameLayout.setSpacing(true);

        // Name, namespace, path and root package are filled straight from the project and made
        // read-only, so this tab only displays them.
        field = new TextField();
        field.setValue(project.getName());
        field.setReadOnly(true);
        field.setWidth("100%");
        nameLayout.addComponent(field);
        nameLayout.setExpandRatio(field, 1);

        label = new Label(messages.getMessage("ProjectPropertiesPage.namespace"));
        label.setWidth("-1px");
        nameLayout.addComponent(label);
        nameLayout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        field = new TextField();
        field.setValue(project.getNamespace());
        field.setReadOnly(true);
        field.setWidth("80px");
        nameLayout.addComponent(field);

        layout.addComponent(nameLayout, 1, row);
        row++;

        label = new Label(messages.getMessage("ProjectPropertiesPage.path"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        field = new TextField();
        field.setValue(project.getPath());
        field.setReadOnly(true);
        field.setWidth("100%");
        layout.addComponent(field, 1, row);
        row++;

        label = new Label(messages.getMessage("ProjectPropertiesPage.rootPackage"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        field = new TextField();
        field.setValue(project.getRootPackage());
        field.setReadOnly(true);
        field.setWidth("100%");
        layout.addComponent(field, 1, row);
        row++;

        label = new Label(messages.getMessage("NewProjectWindow.repository"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        // Repository and platform version are required, so their validate() calls in
        // validateFields fail while they are empty.
        repositorySelect = new RepositoryPickerField(app, messages);
        repositorySelect.setImmediate(true);
        repositorySelect.setRequired(true);
        repositorySelect.setRequiredError(messages.format("fieldRequiredMsg",
                new Object[]{messages.getMessage("NewProjectWindow.repository")}));
        repositorySelect.setWidth("100%");
        layout.addComponent(repositorySelect, 1, row);
        row++;

        label = new Label(messages.getMessage("ProjectPropertiesPage.platformVersion"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        baseProjectSelect = new VersionComboBox(projectsRepo);
        baseProjectSelect.setImmediate(true);
        baseProjectSelect.setRequired(true);
        baseProjectSelect.setRequiredError(messages.format("fieldRequiredMsg",
                new Object[]{messages.getMessage("ProjectPropertiesPage.platformVersion")}));
        baseProjectSelect.setWidth("100%");
        baseProjectSelect.setNullSelectionAllowed(false);
        // Besides the shared modified listener, a BaseProjectChangeListener bound to this panel
        // hears version changes, and the version combo is registered as the repository picker's
        // listener.
        baseProjectSelect.addValueChangeListener(changeListener);
        baseProjectSelect.addValueChangeListener(new BaseProjectChangeListener(this));
        repositorySelect.setListener(baseProjectSelect);
        layout.addComponent(baseProjectSelect, 1, row);
        row++;

        // Must come after repositorySelect is created, since OtherComponentsLayout receives it;
        // the section fills one row, which the caller then steps past.
        addComponentsSection(layout, row);
        row++;

        label = new Label(messages.getMessage("ProjectPropertiesPage.ideLab"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        final Component idePanel = createIdePanel();
        layout.addComponent(idePanel, 1, row);
        row++;

        label = new Label(messages.getMessage("ProjectPropertiesPage.vcs"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        vcsCombo = new ComboBox();
        vcsCombo.setWidth("100%");
        vcsCombo.setImmediate(true);
        // Null selection is allowed, so no VCS may be chosen.
        vcsCombo.setNullSelectionAllowed(true);
        vcsCombo.setFilteringMode(FilteringMode.OFF);

        List<VcsType> vcsTypes = AppDirectories.getVcsTypes();
        for (VcsType t : vcsTypes) {
            vcsCombo.addItem(t);
        }

        vcsCombo.addValueChangeListener(changeListener);
        layout.addComponent(vcsCombo, 1, row);
        row++;

        // Label and field are kept in fields because loadProjectValues shows both only for core
        // projects.
        tomcatPathLabel = new Label(messages.getMessage("ProjectPropertiesPage.tomcatPath"));
        tomcatPathLabel.setWidthUndefined();
        layout.addComponent(tomcatPathLabel, 0, row);
        layout.setComponentAlignment(tomcatPathLabel, Alignment.MIDDLE_LEFT);

        tomcatPathField = new TextField();
        tomcatPathField.setImmediate(true);
        tomcatPathField.setRequired(true);
        tomcatPathField.setWidth("100%");
        tomcatPathField.addValueChangeListener(changeListener);
        layout.addComponent(tomcatPathField, 1, row);
        row++;

        // db

        row = dbSettingsPanel.buildLayout(layout, row);
        // dbSettingsPanel placed its rows from row on and returned a row index; this increment
        // steps past it, the same pattern used after createThemeRow below.
        row++;

        // locales
        Label localeLabel = new Label(messages.getMessage("ProjectPropertiesPage.localesLab"));
        localeLabel.setWidthUndefined();
        layout.addComponent(localeLabel, 0, row);
        layout.setComponentAlignment(localeLabel, Alignment.MIDDLE_LEFT);

        localeSelectCheck = new CheckBox();
        localeSelectCheck.setImmediate(true);
        localeSelectCheck.addValueChangeListener(changeListener);

        // The field's action opens the locales editor through OpenLocalesWindowAction, which
        // receives this panel.
        localesField = new LocalizableTextField(new OpenLocalesWindowAction(this));
        localesField.setImmediate(true);
        localesField.setRequired(true);
        localesField.setWidth("100%");
        localesField.addValueChangeListener(changeListener);
        layout.addComponent(localesField, 1, row);
        row++;

        // createThemeRow returns the row it was given, so the theme section takes exactly one row.
        row = createThemeRow(layout, row);
        row++;

        // The last row has no label: the branding popup, Java headers button and folders-pane
        // checkbox sit side by side in column 1.
        HorizontalLayout hlayout = new HorizontalLayout();
        hlayout.setSpacing(true);

        final Component brandingButton = createBrandingButton();
        hlayout.addComponent(brandingButton);
        hlayout.setComponentAlignment(brandingButton, Alignment.MIDDLE_LEFT);

        Button javaHeadersButton = new StudioButton(messages.getMessage("ProjectPropertiesPage.javaHeaders"));
        javaHeadersButton.addClickListener(new OpenWindowListener(this));
        hlayout.addComponent(javaHeadersButton);
        hlayout.setComponentAlignment(javaHeadersButton, Alignment.MIDDLE_LEFT);


        foldersPaneCheck = new CheckBox(messages.getMessage("ProjectPropertiesPage.foldersPane"));
        foldersPaneCheck.addValueChangeListener(changeListener);
        hlayout.addComponent(foldersPaneCheck);
        hlayout.setComponentAlignment(foldersPaneCheck, Alignment.MIDDLE_LEFT);
        layout.addComponent(hlayout, 1, row);

        return layout;
    }

    /**
     * Builds the components row: a bordered panel holding a 120px column with the multi-select
     * componentOptions, and an OtherComponentsLayout that takes the remaining width and is given
     * componentOptions and repositorySelect. Does not advance row; the caller does.
     */
    private void addComponentsSection(GridLayout layout, int row) {
        Label label;
        label = new Label(messages.getMessage("ProjectPropertiesPage.components"));
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);


        Panel panel = new Panel();
        panel.setStyleName("border-panel");
        panel.setWidth("100%");

        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setMargin(true);
        hLayout.setSpacing(true);
        hLayout.setSizeFull();
        panel.setContent(hLayout);
        VerticalLayout vl = new VerticalLayout();
        vl.setSpacing(true);
        vl.setWidth(120, Sizeable.Unit.PIXELS);
        hLayout.addComponent(vl);

        componentOptions = new OptionGroup();
        componentOptions.setMultiSelect(true);
        componentOptions.setImmediate(true);
        componentOptions.addValueChangeListener(changeListener);
        vl.addComponent(componentOptions);
        vl.setExpandRatio(componentOptions, 1);


        componentSelector = new OtherComponentsLayout(messages, app, componentOptions, repositorySelect);
        hLayout.addComponent(componentSelector);
        hLayout.setExpandRatio(componentSelector, 1);

        layout.addComponent(panel, 1, row);
    }

    /**
     * Writes project and property values into the fields. Each setValue fires changeListener, so
     * modified is reset to false at the end; if a read throws, loading is still cleared but
     * modified keeps whatever the listener set.
     */
    protected void loadProjectValues() {
        loading = true;
        try {
            // Repository, version and component choices are loaded only when the project has own
            // base projects; otherwise those fields stay empty.
            if (!project.getOwnBaseProjects().isEmpty()) {
                repositorySelect.setRepositories(project.getRepositories());
                baseProjectSelect.setValue(project.getBaseProjectsGroup());

                // Selected components are the own base projects minus getDependencies(true); for
                // example own [a, b, c] with dependencies [b] selects [a, c].
                List<String> selectedComponents = new ArrayList<>(project.getOwnBaseProjects());
                selectedComponents.removeAll(project.getDependencies(true));
                componentOptions.setValue(selectedComponents);
            }
            ideaCheckBox.setValue(project.isIdeIdea());
            eclipseCheckBox.setValue(project.isIdeEclipse());
            vcsCombo.setValue(project.getVcs());

            // Written through setValueIgnoringReadOnly so a field locked by an earlier load still
            // takes the value; the exact text "<unknown>" then locks it again.
            setValueIgnoringReadOnly(tomcatPathField, project.getTomcatPath());
            if ("<unknown>".equals(project.getTomcatPath())) {
                tomcatPathField.setReadOnly(true);
            }
            // Tomcat path and database fields are shown only for core projects.
            tomcatPathLabel.setVisible(project.isCore());
            tomcatPathField.setVisible(project.isCore());

            DbProperties mainDbProperties = project.getMainDbProperties();
            dbSettingsPanel.setFieldsVisible(project.isCore());
            dbSettingsPanel.loadDbProperties(mainDbProperties, false);

            localesField.setText(appProperties.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));
            localesField.setDirty(false);

            loadBaseProjects();

            String localesVisible = appProperties.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible");
            // A blank or missing value counts as visible; otherwise Boolean.parseBoolean decides,
            // so "TRUE" gives true and "yes" gives false.
            localeSelectCheck.setValue(StringUtils.isBlank(localesVisible) || Boolean.parseBoolean(localesVisible));

            // The AppProperties bean, distinct from the appProperties facade field that reads
            // scoped properties above.
            AppProperties appProperties1 = app.getBean(AppProperties.class);

            // The project's default theme is selected first; a non-null cuba.web.theme overrides
            // it and is added as an item when the combo lacks it, so a theme missing from
            // cuba.themeConfig can still be selected.
            themeCombo.setValue(ProjectDescriptors.getDefaultTheme(project));

            String themeNameValue = appProperties1.getValue("cuba.web.theme");
            if (themeNameValue != null) {
                if (!themeCombo.containsId(themeNameValue)) {
                    themeCombo.addItem(themeNameValue);
                }
                themeCombo.setValue(themeNameValue);
            }

            String fontIconValue = appProperties1.getValue("cuba.web.useFontIcons");
            // Same rule as locale visibility: a blank value means on.
            fontIconsCheck.setValue(StringUtils.isBlank(fontIconValue) || Boolean.parseBoolean(fontIconValue));

            componentSelector.setDependencies(project.getDependencies(false));

            // An explicit cuba.web.foldersPaneEnabled in web scope wins, and Boolean.valueOf makes
            // any text other than "true" in any case false; with no value the pane is on unless
            // the platform version hides it by default.
            boolean defValue = !BaseProjectVersions.isFoldersPaneHiddenByDefault(project.getBaseProjectsGroup());
            String foldersPaneValue = appProperties.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.foldersPaneEnabled");
            boolean foldersPaneEnabled = foldersPaneValue != null ? Boolean.valueOf(foldersPaneValue) : defValue;
            foldersPaneCheck.setValue(foldersPaneEnabled);


            String copyright = project.getCopyright();
            String classComment = project.getClassComment();
            javaHeader = new JavaFileHeaders(copyright, classComment);

            // Reset last so the listener calls triggered by the setValue calls above do not count
            // as user edits.
            modified = false;
        } finally {
            loading = false;
        }
    }

    /**
     * Focuses the first editable control in order: platform version, VCS, then the database type;
     * if none takes focus, the panel itself is focused.
     */
    @Override
    public void onTabSelected() {
        if (FormHelper.isEditable(baseProjectSelect)) {
            baseProjectSelect.focus();
            return;
        }

        if (vcsCombo != null && FormHelper.isEditable((Field) vcsCombo)) {
            vcsCombo.focus();
            return;
        }

        // A true result means the database panel took focus, which ends the search.
        if (dbSettingsPanel.focusDbType()) {
            return;
        }

        focus();
    }

    private Component createIdePanel() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        // Both IDE checkboxes are stored in fields for loadProjectValues and mark the tab modified
        // on change.
        ideaCheckBox = new CheckBox("IntelliJ IDEA");
        ideaCheckBox.addValueChangeListener(changeListener);
        layout.addComponent(ideaCheckBox);

        eclipseCheckBox = new CheckBox("Eclipse");
        eclipseCheckBox.addValueChangeListener(changeListener);
        layout.addComponent(eclipseCheckBox);

        return layout;
    }

    /**
     * Builds the theme row, visible only for web-client projects, with a required theme combo and
     * the font-icons checkbox. Theme names come from cuba.themeConfig split on whitespace and
     * passed through getThemeName; a blank config gives just havana and halo. Returns row
     * unchanged since only one row is used.
     */
    private int createThemeRow(GridLayout layout, int row) {
        Label label;
        label = new Label(messages.getMessage("ProjectPropertiesPage.Theme"));
        label.setVisible(project.isWebClient());
        label.setWidthUndefined();
        layout.addComponent(label, 0, row);
        layout.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        HorizontalLayout thTmplLayout = new HorizontalLayout();
        thTmplLayout.setVisible(project.isWebClient());
        thTmplLayout.setSpacing(true);
        thTmplLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.addComponent(thTmplLayout, 1, row);

        themeCombo = new ComboBox();
        themeCombo.setImmediate(true);
        themeCombo.setRequired(true);
        themeCombo.setWidth("100%");
        themeCombo.addValueChangeListener(changeListener);

        AppProperties appProperties = app.getBean(AppProperties.class);
        String libsConfig = appProperties.getValue("cuba.themeConfig");
        if (StringUtils.isBlank(libsConfig)) {
            themeCombo.addItem("havana");
            themeCombo.addItem("halo");
        } else {
            String[] themes = new StrTokenizer(libsConfig).getTokenArray();
            for (String theme : themes) {
                String name = getThemeName(theme);
                // Blank names are skipped, e.g. an entry ending in a path separator, whose base
                // name is empty.
                if (StringUtils.isNotBlank(name)) {
                    themeCombo.addItem(name);
                }
            }
        }
        thTmplLayout.addComponent(themeCombo);
        thTmplLayout.setExpandRatio(themeCombo, 1);

        fontIconsCheck = new CheckBox(messages.getMessage("ProjectPropertiesPage.useFontIcons"));
        fontIconsCheck.setImmediate(true);
        fontIconsCheck.addValueChangeListener(changeListener);
        thTmplLayout.addComponent(fontIconsCheck);
        thTmplLayout.setComponentAlignment(fontIconsCheck, Alignment.MIDDLE_LEFT);

        return row;
    }

    /**
     * Drops the directory and extension with FilenameUtils.getBaseName, then cuts from the last
     * "-theme" when the name ends with it: "themes/halo-theme.properties" gives "halo-theme", then
     * "halo"; "custom.xml" gives "custom".
     */
    public String getThemeName(String theme) {
        String name = FilenameUtils.getBaseName(theme);
        if (name.endsWith("-theme")) {
            return name.substring(0, name.lastIndexOf("-theme"));
        } else {
            return name;
        }
    }

    /**
     * Returns a popup button, visible only for web-client projects, whose content is five link
     * buttons; each one hands SendMessageClickListener this panel, the popup and the message key
     * it edits. The popup is also kept in brandingPopup for the close listener's refocus.
     */
    private Component createBrandingButton() {
        brandingPopup = new PopupButton(messages.getMessage("ProjectPropertiesPage.branding"));
        brandingPopup.setVisible(project.isWebClient());

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthUndefined();

        brandingPopup.setContent(layout);

        Button btn;

        btn = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.appCaption"));
        btn.setStyleName("link");
        btn.addClickListener(new SendMessageClickListener(this, brandingPopup, "application.caption"));
        layout.addComponent(btn);

        btn = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.appLogo"));
        btn.setStyleName("link");
        btn.addClickListener(new SendMessageClickListener(this, brandingPopup, "application.logoImage"));
        layout.addComponent(btn);

        btn = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginCaption"));
        btn.setStyleName("link");
        btn.addClickListener(new SendMessageClickListener(this, brandingPopup, "loginWindow.caption"));
        layout.addComponent(btn);

        btn = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginWelcome"));
        btn.setStyleName("link");
        btn.addClickListener(new SendMessageClickListener(this, brandingPopup, "loginWindow.welcomeLabel"));
        layout.addComponent(btn);

        btn = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginLogo"));
        btn.setStyleName("link");
        btn.addClickListener(new SendMessageClickListener(this, brandingPopup, "loginWindow.logoImage"));
        layout.addComponent(btn);

        return brandingPopup;
    }

    /**
     * Validates in a fixed order; each Vaadin validate() call throws when its field is invalid, so
     * the first failure stops the method and later fields go unchecked.
     */
    public void validateFields() {
        tomcatPathField.validate();
        dbSettingsPanel.validateFields();
        localesField.validate();
        baseProjectSelect.validate();
        repositorySelect.validate();
    }

    /**
     * True after any change seen by changeListener since the last loadProjectValues.
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Clears read-only so setValue does not throw Property.ReadOnlyException, then restores the
     * field's earlier read-only state.
     */
    private void setValueIgnoringReadOnly(AbstractField field, Object value) {
        boolean ro = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(ro);
    }
}
