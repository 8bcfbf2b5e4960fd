/*
 * Builds and fills a two-column form of project properties. Name, namespace, path and root package
 * are read-only; base project group, components, IDE, VCS, Tomcat path, database fields, locales,
 * an optional theme row and a row of branding, Java headers and folders pane controls follow. The
 * constructor builds the layout first and only then calls populateFields, which sets values on
 * controls that exist only after buildMainLayout. One shared value change listener raises the
 * modified flag, and populateFields clears it last so loaded values do not count as edits. Callers
 * read the state through validateInputs and isModified.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.backend.config.AppPropertyKeys;
import com.telsaria.studio.backend.config.AppSettings;
import com.telsaria.studio.backend.config.ConfigStorage;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.project.ProjectInfo;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.ProjectManager;
import com.telsaria.studio.common.VcsRegistry;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.base.BaseProjectGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.CaptionField;
import com.telsaria.studio.ui.common.LocMessageEditor;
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
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Fields are package-private or protected so listeners in this package, such as
 * BrandingButtonListener, can read window, localeField, project and app directly.
 */
public class ProjectPropertiesPanel extends Panel implements ProjectPanel {
    final ProjectManager studioContext;
    protected final Messages messages;
    protected final Project project;
    protected final App app;
    protected final LocMessageEditor window;
    protected final ConfigStorage configStore;
    protected final Notifier projectContext;
    private final DataStore dataStore;
    final ProjectInfo serviceLocator;

    protected ComboBox baseProjectBox;
    protected OptionGroup componentOptions;
    protected LicenseHeader headerInfo;
    protected CheckBox ideIdeaCheck;
    protected CheckBox ideEclipseCheck;
    protected ComboBox vcsBox;
    protected ComboBox themeBox;
    protected TextField tomcatPathField;
    protected DbPropertiesPanel dbPropertiesPanel;
    protected CheckBox foldersPaneCheck;
    protected CaptionField localeField;
    protected CheckBox localesCheck;
    /**
     * Set for the duration of populateFields and cleared in its finally block, so an exception
     * while loading still resets it.
     */
    protected boolean loadingValues;

    public static final String PLATFORM = "platform";
    /**
     * Filled by loadEntityTypes; keys from PropertyNames.ENTITY_TYPES that have no message in
     * either model are left out.
     */
    protected final Map<String, LocalizedMessage> entityTypes = new HashMap<>();

    private PopupButton brandingPopup;

    protected CheckBox fontIconsCheck;

    protected ComponentSelector componentSelector;

    /**
     * Programmatic setValue calls fire Vaadin value change events too, so loading values trips
     * this listener; populateFields resets modified afterwards for that reason.
     */
    private final Property.ValueChangeListener changeListener = e -> modified = true;

    protected boolean modified = false;

    public ProjectPropertiesPanel(ProjectManager studioContext, Messages messages, Project project, App app,
                                  LocMessageEditor window,
                                  ConfigStorage configStore, Notifier projectContext,
                                  DataStore dataStore, ProjectInfo serviceLocator) {
        this.studioContext = studioContext;
        this.messages = messages;
        this.project = project;
        this.app = app;
        this.window = window;
        this.configStore = configStore;
        this.projectContext = projectContext;
        this.dataStore = dataStore;
        this.serviceLocator = serviceLocator;

        // Created before buildMainLayout, which calls dbPropertiesPanel.addFields to place its
        // rows; it gets the shared listener so database edits also set modified.
        dbPropertiesPanel = new DbPropertiesPanel(this.project, this.app,
                this.messages, this.projectContext, changeListener, false);

        setStyleName("light-bg");
        setSizeFull();
        setContent(buildMainLayout());

        // Must follow setContent(buildMainLayout()), because every control it writes to is created
        // there and is null before.
        populateFields();

        // Returns focus to the branding popup when the message editor opened from one of its links
        // is closed.
        window.addCloseListener(e -> {
            if (brandingPopup != null) {
                brandingPopup.focus();
            }
        });
    }

    /**
     * Refilled from scratch on each call so a reload leaves no stale entries. Each key is looked
     * up in the BeanSource model first and in the BaseProjectsGroupModel only if that returns
     * null; keys found in neither are skipped.
     */
    private void loadEntityTypes() {
        entityTypes.clear();
        for (String entityType : PropertyNames.ENTITY_TYPES) {
            LocalizedMessage entityName = dataStore.findMessage(project.getModel(BeanSource.class), entityType);
            if (entityName == null) {
                entityName = dataStore.findMessage(project.getModel(BaseProjectsGroupModel.class), entityType);
            }
            if (entityName == null) {
                continue;
            }

            entityTypes.put(entityType, entityName);
        }
    }

    private GridLayout buildMainLayout() {
        // Column 0 holds labels, column 1 the controls; rows left empty, such as the theme row
        // when themes are unsupported, are hidden.
        GridLayout mainLayout = new GridLayout(2, 17);
        mainLayout.setHideEmptyRowsAndColumns(true);
        mainLayout.setWidth(650, Sizeable.Unit.PIXELS);
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        mainLayout.setColumnExpandRatio(1, 1);

        // Index of the grid row being filled; each section advances it once it has placed its
        // label and control.
        int row = 0;

        Label l = new Label(messages.getMessage("ProjectPropertiesPage.name"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        // Name and namespace share one cell: the name field takes the spare width and the
        // namespace field stays at 80px.
        HorizontalLayout hb = new HorizontalLayout();
        hb.setWidth("100%");
        hb.setSpacing(true);

        TextField tf = new TextField();
        tf.setValue(project.getName());
        tf.setReadOnly(true);
        tf.setWidth("100%");
        hb.addComponent(tf);
        hb.setExpandRatio(tf, 1);

        Label namespaceL = new Label(messages.getMessage("ProjectPropertiesPage.namespace"));
        namespaceL.setWidth("-1px");
        hb.addComponent(namespaceL);
        hb.setComponentAlignment(namespaceL, Alignment.MIDDLE_LEFT);

        tf = new TextField();
        tf.setValue(project.getNamespace());
        tf.setReadOnly(true);
        tf.setWidth("80px");
        hb.addComponent(tf);
        mainLayout.addComponent(hb, 1, row);

        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.path"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        tf = new TextField();
        tf.setValue(project.getPath());
        tf.setReadOnly(true);
        tf.setWidth("100%");
        mainLayout.addComponent(tf, 1, row);

        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.rootPackage"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        tf = new TextField();
        tf.setValue(project.getRootPackage());
        tf.setReadOnly(true);
        tf.setWidth("100%");
        mainLayout.addComponent(tf, 1, row);

        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.platformVersion"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        baseProjectBox = new ComboBox();
        baseProjectBox.setImmediate(true);
        baseProjectBox.setRequired(true);
        baseProjectBox.setWidth("100%");
        baseProjectBox.setNullSelectionAllowed(false);

        // Only groups whose name equals the project's current group name are added, so the choice
        // is matched by name and not by object identity.
        for (BaseProjectGroup baseProjectGroup : serviceLocator.getBaseProjectGroups()) {
            if (baseProjectGroup.getName().equals(project.getBaseProjectsGroup().getName())) {
                baseProjectBox.addItem(baseProjectGroup);
            }
        }

        baseProjectBox.addValueChangeListener(changeListener);
        baseProjectBox.addValueChangeListener(new BaseProjectChangeListener(this));
        mainLayout.addComponent(baseProjectBox, 1, row);

        row++;

        // addComponentsRow returns nothing, so the caller advances row itself.
        addComponentsRow(mainLayout, row);
        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.ideLab"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        Component ideComp = buildIdeRow();
        mainLayout.addComponent(ideComp, 1, row);

        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.vcs"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        vcsBox = new ComboBox();
        vcsBox.setWidth("100%");
        vcsBox.setImmediate(true);
        // Null selection is allowed so a project can be set to no VCS; project.getVcs() is written
        // straight into this box.
        vcsBox.setNullSelectionAllowed(true);
        vcsBox.setFilteringMode(FilteringMode.OFF);

        for (VcsType vcsType : VcsRegistry.getVcsTypes()) {
            vcsBox.addItem(vcsType);
        }

        vcsBox.addValueChangeListener(changeListener);
        mainLayout.addComponent(vcsBox, 1, row);

        row++;

        l = new Label(messages.getMessage("ProjectPropertiesPage.tomcatPath"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        tomcatPathField = new TextField();
        tomcatPathField.setImmediate(true);
        tomcatPathField.setRequired(true);
        tomcatPathField.setWidth("100%");
        tomcatPathField.addValueChangeListener(changeListener);
        mainLayout.addComponent(tomcatPathField, 1, row);

        row++;

        // DbPropertiesPanel places its own rows starting at row and returns a row index; the
        // increment after it starts the locales row below.
        row = dbPropertiesPanel.addFields(mainLayout, row);

        row++;

        Label localesL = new Label(messages.getMessage("ProjectPropertiesPage.localesLab"));
        localesL.setWidthUndefined();
        mainLayout.addComponent(localesL, 0, row);
        mainLayout.setComponentAlignment(localesL, Alignment.MIDDLE_LEFT);

        localesCheck = new CheckBox();
        localesCheck.setImmediate(true);
        localesCheck.addValueChangeListener(changeListener);

        // The CaptionField is bound to this panel through LocaleChangeListener;
        // BrandingButtonListener later reads its locales to set up the message editor.
        localeField = new CaptionField(new LocaleChangeListener(this));
        localeField.setImmediate(true);
        localeField.setRequired(true);
        localeField.setWidth("100%");
        localeField.addValueChangeListener(changeListener);
        mainLayout.addComponent(localeField, 1, row);

        // The same supportsThemes test guards the theme code in populateFields, since themeBox and
        // fontIconsCheck are only created here and stay null otherwise.
        if (ProjectGroupUtils.supportsThemes(project.getBaseProjectsGroup())) {
            row++;
            row = buildThemeRow(mainLayout, row);
        }

        row++;
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        Component brandingComponent = buildBrandingButton();
        buttonsLayout.addComponent(brandingComponent);
        buttonsLayout.setComponentAlignment(brandingComponent, Alignment.MIDDLE_LEFT);

        Button jhButton = new StudioButton(messages.getMessage("ProjectPropertiesPage.javaHeaders"));
        jhButton.addClickListener(new JavaHeadersClickListener(this));

        buttonsLayout.addComponent(jhButton);
        buttonsLayout.setComponentAlignment(jhButton, Alignment.MIDDLE_LEFT);

        foldersPaneCheck = new CheckBox(messages.getMessage("ProjectPropertiesPage.foldersPane"));
        buttonsLayout.addComponent(foldersPaneCheck);
        buttonsLayout.setComponentAlignment(foldersPaneCheck, Alignment.MIDDLE_LEFT);

        mainLayout.addComponent(buttonsLayout, 1, row);

        return mainLayout;
    }

    /**
     * Puts the multi-select componentOptions in a fixed 120 px column beside a ComponentSelector
     * that takes the remaining width; the selector is given the same option group.
     */
    private void addComponentsRow(GridLayout mainLayout, int row) {
        Label l;
        Panel selectPanel;
        l = new Label(messages.getMessage("ProjectPropertiesPage.components"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        selectPanel = new Panel();
        selectPanel.setStyleName("border-panel");
        selectPanel.setWidth("100%");

        HorizontalLayout componentsRow = new HorizontalLayout();
        componentsRow.setMargin(true);
        componentsRow.setSpacing(true);
        componentsRow.setSizeFull();
        selectPanel.setContent(componentsRow);

        VerticalLayout vb = new VerticalLayout();
        vb.setSpacing(true);
        vb.setWidth(120, Sizeable.Unit.PIXELS);
        componentsRow.addComponent(vb);

        componentOptions = new OptionGroup();
        componentOptions.setMultiSelect(true);
        componentOptions.setImmediate(true);
        componentOptions.addValueChangeListener(changeListener);
        vb.addComponent(componentOptions);
        vb.setExpandRatio(componentOptions, 1);

        componentSelector = new ComponentSelector(messages, app, componentOptions);
        componentsRow.addComponent(componentSelector);
        componentsRow.setExpandRatio(componentSelector, 1);

        mainLayout.addComponent(selectPanel, 1, row);
    }

    /**
     * Writes project and configuration values into the controls built by buildMainLayout, so it
     * must not run before them.
     */
    protected void populateFields() {
        loadingValues = true;
        try {
            // Only optional components are selected: the base project list minus the core
            // components. Example: base projects [a, b, c] and core [a] leave [b, c] selected.
            if (!project.getBaseProjects().isEmpty()) {
                baseProjectBox.setValue(project.getBaseProjectsGroup());
                List<String> optionalComps = new ArrayList<>(project.getBaseProjects());
                List<String> coreComps = project.getComponents(true);
                optionalComps.removeAll(coreComps);

                componentOptions.setValue(optionalComps);
            }

            ideIdeaCheck.setValue(project.isIdeIdea());
            ideEclipseCheck.setValue(project.isIdeEclipse());

            vcsBox.setValue(project.getVcs());

            // The field may already be read-only from an earlier load, so the value is written
            // through setValueReadOnlySafe.
            setValueReadOnlySafe(tomcatPathField, project.getTomcatPath());
            // A stored path of "<unknown>" locks the field against editing.
            if ("<unknown>".equals(project.getTomcatPath())) {
                tomcatPathField.setReadOnly(true);
            }

            DbProperties mainDb = project.getMainDbProperties();
            dbPropertiesPanel.setProperties(mainDb, false);

            // Locales come from the global "cuba.availableLocales" property; clearing the field's
            // own modified state marks the loaded value as unedited.
            localeField.setLocales(configStore.getProperty(AppPropertyKeys.GLOBAL, "cuba.availableLocales"));
            localeField.setModified(false);

            loadEntityTypes();

            String localesVisible = configStore.getProperty(AppPropertyKeys.GLOBAL, "cuba.localeSelectVisible");
            // Blank or missing means visible; otherwise parseBoolean decides, so "TRUE" gives true
            // and "yes" gives false.
            localesCheck.setValue(StringUtils.isBlank(localesVisible) || Boolean.parseBoolean(localesVisible));

            AppSettings settings = app.getBean(AppSettings.class);

            if (ProjectGroupUtils.supportsThemes(project.getBaseProjectsGroup())) {
                // by default
                themeBox.setValue("havana");
                // A configured cuba.web.theme replaces the havana default and is added as an item
                // first if missing, so a theme absent from cuba.themeConfig still shows as
                // selected.
                String baseTheme = settings.getProperty("cuba.web.theme");
                if (baseTheme != null) {
                    if (!themeBox.containsId(baseTheme))
                        themeBox.addItem(baseTheme);
                    themeBox.setValue(baseTheme);
                }
                String fontIcons = settings.getProperty("cuba.web.useFontIcons");
                // Same rule as the locale check: blank or missing turns font icons on.
                fontIconsCheck.setValue(StringUtils.isBlank(fontIcons) || Boolean.parseBoolean(fontIcons));
            }

            // The selector gets the full component list from getComponents(false), unlike the
            // filtered selection above.
            componentSelector.setComponents(project.getComponents(false));

            String foldersPane = configStore.getProperty(AppPropertyKeys.WEB, "cuba.web.foldersPaneEnabled");
            // Only a missing key defaults to enabled here; an empty string goes to Boolean.valueOf
            // and yields false.
            foldersPaneCheck.setValue(foldersPane == null || Boolean.valueOf(foldersPane));

            headerInfo = new LicenseHeader(project.getCopyright(), project.getClassComment());

            // Cleared last, after every setValue above has fired the shared listener.
            modified = false;
        } finally {
            loadingValues = false;
        }
    }

    @Override
    public void setInitialFocus() {
        // Focus goes to the first editable of base project box, VCS box and the database panel's
        // first field, falling back to the panel itself.
        if (FormHelper.isEditable(baseProjectBox)) {
            baseProjectBox.focus();
        } else if (vcsBox != null && FormHelper.isEditable(vcsBox)) {
            vcsBox.focus();
        } else if (dbPropertiesPanel.focusFirstField()) {
            // DbPropertiesPanel focused itself
        } else
            focus();
    }

    private Component buildIdeRow() {
        HorizontalLayout lb = new HorizontalLayout();
        lb.setSpacing(true);

        ideIdeaCheck = new CheckBox("IntelliJ IDEA");
        lb.addComponent(ideIdeaCheck);

        ideEclipseCheck = new CheckBox("Eclipse");
        lb.addComponent(ideEclipseCheck);

        return lb;
    }

    /**
     * Uses a single grid row and returns the index unchanged; the caller advances past it.
     */
    private int buildThemeRow(GridLayout mainLayout, int row) {
        Label l = new Label(messages.getMessage("ProjectPropertiesPage.Theme"));
        l.setWidthUndefined();
        mainLayout.addComponent(l, 0, row);
        mainLayout.setComponentAlignment(l, Alignment.MIDDLE_LEFT);

        HorizontalLayout hbox = new HorizontalLayout();
        hbox.setSpacing(true);
        hbox.setWidth(100, Sizeable.Unit.PERCENTAGE);
        mainLayout.addComponent(hbox, 1, row);

        themeBox = new ComboBox();
        themeBox.setImmediate(true);
        themeBox.setRequired(true);
        themeBox.setWidth("100%");
        themeBox.addValueChangeListener(changeListener);

        // cuba.themeConfig is split on whitespace into theme paths, each reduced to a base name.
        // Example: "a/havana-theme.properties b/halo-theme.properties" adds havana and halo; a
        // blank setting falls back to those two names.
        String themesConfig = app.getBean(AppSettings.class).getProperty("cuba.themeConfig");
        if (StringUtils.isBlank(themesConfig)) {
            // default
            themeBox.addItem("havana");
            themeBox.addItem("halo");
        } else {
            String[] tokens = new StrTokenizer(themesConfig).getTokenArray();
            for (String s : tokens) {
                String themeBaseName = getThemeBaseName(s);
                if (StringUtils.isNotBlank(themeBaseName))
                    themeBox.addItem(themeBaseName);
            }
        }

        hbox.addComponent(themeBox);
        hbox.setExpandRatio(themeBox, 1);

        fontIconsCheck = new CheckBox(messages.getMessage("ProjectPropertiesPage.useFontIcons"));
        fontIconsCheck.setImmediate(true);
        fontIconsCheck.addValueChangeListener(changeListener);
        hbox.addComponent(fontIconsCheck);
        hbox.setComponentAlignment(fontIconsCheck, Alignment.MIDDLE_LEFT);

        return row;
    }

    /**
     * FilenameUtils.getBaseName drops directories and the extension, then a trailing "-theme" is
     * cut. Example: "com/x/halo-theme.properties" gives "halo-theme" and then "halo"; a name
     * without that suffix is returned unchanged.
     */
    public String getThemeBaseName(String themePath) {
        String baseName = FilenameUtils.getBaseName(themePath);
        if (baseName.endsWith("-theme")) {
            return baseName.substring(0, baseName.lastIndexOf("-theme"));
        }
        return baseName;
    }

    /**
     * Each link opens the message editor on one fixed message key; the popup is kept in a field so
     * the window close listener can return focus to it.
     */
    private Component buildBrandingButton() {
        brandingPopup = new PopupButton(messages.getMessage("ProjectPropertiesPage.branding"));
        com.vaadin.ui.VerticalLayout content = new com.vaadin.ui.VerticalLayout();
        content.setWidthUndefined();
        brandingPopup.setContent(content);

        Button b = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.appCaption"));
        b.setStyleName("link");
        b.addClickListener(new BrandingButtonListener(this, brandingPopup, "application.caption"));
        content.addComponent(b);

        b = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.appLogo"));
        b.setStyleName("link");
        b.addClickListener(new BrandingButtonListener(this, brandingPopup, "application.logoImage"));
        content.addComponent(b);

        b = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginCaption"));
        b.setStyleName("link");
        b.addClickListener(new BrandingButtonListener(this, brandingPopup, "loginWindow.caption"));
        content.addComponent(b);

        b = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginWelcome"));
        b.setStyleName("link");
        b.addClickListener(new BrandingButtonListener(this, brandingPopup, "loginWindow.welcomeLabel"));
        content.addComponent(b);

        b = new StudioButton(messages.getMessage("ProjectPropertiesPage.branding.loginLogo"));
        b.setStyleName("link");
        b.addClickListener(new BrandingButtonListener(this, brandingPopup, "loginWindow.logoImage"));
        content.addComponent(b);

        return brandingPopup;
    }

    /**
     * Vaadin's validate throws on the first invalid or empty required field, so fields later in
     * this order are not checked once one fails.
     */
    public void validateInputs() {
        tomcatPathField.validate();
        dbPropertiesPanel.validateFields();
        localeField.validate();
        baseProjectBox.validate();
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Vaadin refuses setValue on a read-only field, so read-only is lifted for the write and the
     * field's earlier state is put back afterwards.
     */
    private void setValueReadOnlySafe(AbstractField field, Object value) {
        boolean readOnly = field.isReadOnly();
        field.setReadOnly(false);
        field.setValue(value);
        field.setReadOnly(readOnly);
    }
}
