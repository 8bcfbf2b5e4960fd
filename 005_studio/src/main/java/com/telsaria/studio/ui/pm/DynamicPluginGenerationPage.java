/*
 * Collects the settings for a new UI component plugin and passes them to a DynamicPluginGenerator.
 * The settings are an id, a component name, class names, a namespace URI and prefix, standard
 * properties picked with checkboxes, and a table of custom properties with typed default values.
 * The constructor builds the widgets in createUI and only then attaches validators, listeners and
 * default values in initUI. On apply, the fields are validated and createUiComponentInfo gathers
 * them into a UiComponentInfo. createUiComponentPlugin then generates the plugin, asking first
 * when the target folder already exists, and closes the page. The defaultValueComponents map is
 * shared by the table's column generators and the info builder, and a counter plus two flags let
 * the class name fields follow the component name until the user edits them.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ScriptRunner;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.plugin.dynamic.DynamicPluginGenerator;
import com.telsaria.studio.backend.plugin.dynamic.UiComponentInfo;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.FieldEvents;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginGenerationPage extends AbstractPage {

    /**
     * Identifier returned by getName for this page.
     */
    protected static final String NAME = "dynamic_plugin_generation";

    protected static final String STANDARD_FIELD_WIDTH = "400px";

    /**
     * Initial value of the namespace prefix field, set when the panel is built; the user may
     * change it before applying.
     */
    protected static final String DEFAULT_NAMESPACE_PREFIX = "app";

    protected Config config;
    protected Project project;
    protected ScriptRunner scriptRunner;
    protected WebAppPropertiesLoader webAppPropertiesLoader;
    protected CoreAppPropertiesLoader coreAppPropertiesLoader;
    /**
     * Invoked from createUiComponentPlugin, either directly or from the overwrite confirmation
     * callback.
     */
    private DynamicPluginGenerator dynamicPluginGenerator;

    protected TextField idField;

    protected static final Logger log = LoggerFactory.getLogger(DynamicPluginGenerationPage.class);

    // UI component properties
    protected TextField uiComponentName;
    protected TextField uiComponentClassName;
    protected TextField uiComponentModelClassName;
    protected TextField uiComponentNamespaceUri;
    protected TextField uiComponentNamespacePrefix;

    /**
     * Both flags start true, so typing a component name rewrites the class and model class fields;
     * each flag turns false once the user edits its field by hand.
     */
    protected boolean componentClassNameModificationNeeded = true;
    protected boolean componentModelClassNameModificationNeeded = true;

    /**
     * Depth counter that is above zero only while ComponentNameTextChangeListener is setting the
     * class name fields itself, so their value change listeners can tell these updates from user
     * edits.
     */
    protected int uiComponentAutoModification = 0;

    protected CheckBox propertyEditableCheckBox;
    protected CheckBox propertyIconCheckBox;
    protected CheckBox propertyCaptionCheckBox;
    protected CheckBox propertyDatasourceCheckBox;
    protected CheckBox propertyDatasourcePropertyCheckBox;

    protected GridLayout uiComponentPropertiesGrid;

    protected Table customPropertiesTable;
    protected VerticalLayout uiComponentPanel;
    /**
     * Keyed by custom property table item id and holding the current default value editor of each
     * row; the defaultValue column generator fills it lazily, the type combo box replaces entries,
     * and createUiComponentInfo reads the values from here rather than from the container.
     */
    protected Map<Object, AbstractField> defaultValueComponents = new HashMap<>();

    protected Button addCustomPropertyBtn;
    protected Button removeCustomPropertyBtn;

    public DynamicPluginGenerationPage(Messages msg, App app, Config config, Project project,
                                       ScriptRunner scriptRunner, PageContainer pageContainer,
                                       StatManager statManager,
                                       WebAppPropertiesLoader webAppPropertiesLoader,
                                       CoreAppPropertiesLoader coreAppPropertiesLoader,
                                       DynamicPluginGenerator dynamicPluginGenerator) {
        super(app, pageContainer, msg, statManager);
        this.config = config;
        this.project = project;
        this.scriptRunner = scriptRunner;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;

        this.dynamicPluginGenerator = dynamicPluginGenerator;

        // createUI must run first, because initUI adds validators and listeners to fields that
        // createUI creates.
        createUI();
        initUI();
    }

    protected void createUI() {
        content.setMargin(true);
        content.setSpacing(true);

        createGeneralPanel();

        VerticalLayout expandedBottomBox = new VerticalLayout();
        expandedBottomBox.setHeight("100%");
        content.addComponent(expandedBottomBox);
        // Expand ratio 1 gives the bottom box all remaining height, which lets the custom
        // properties table stretch.
        content.setExpandRatio(expandedBottomBox, 1F);

        createUiComponentPanel();
        expandedBottomBox.addComponent(uiComponentPanel);

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
    }

    protected void createUiComponentPanel() {
        uiComponentPanel = new VerticalLayout();
        uiComponentPanel.setMargin(true);
        uiComponentPanel.setSpacing(true);
        uiComponentPanel.setStyleName("border-panel");
        uiComponentPanel.setHeight("100%");

        FormGridLayout componentGrid = new FormGridLayout();

        uiComponentName = new TextField(msg.get("PluginGenerationWindow.uiComponentName"));

        uiComponentName.setImmediate(true);
        uiComponentName.setWidth(STANDARD_FIELD_WIDTH);

        componentGrid.addField(uiComponentName);

        uiComponentClassName = new TextField(msg.get("PluginGenerationWindow.uiComponentClassName"));

        uiComponentClassName.setImmediate(true);
        uiComponentClassName.setWidth(STANDARD_FIELD_WIDTH);

        componentGrid.addField(uiComponentClassName);

        uiComponentModelClassName = new TextField(msg.get("PluginGenerationWindow.uiComponentModelClassName"));

        uiComponentModelClassName.setImmediate(true);
        uiComponentModelClassName.setWidth(STANDARD_FIELD_WIDTH);

        componentGrid.addField(uiComponentModelClassName);

        uiComponentNamespaceUri = new TextField(msg.get("PluginGenerationWindow.uiComponentNamespaceUri"));

        uiComponentNamespaceUri.setImmediate(true);
        uiComponentNamespaceUri.setWidth(STANDARD_FIELD_WIDTH);

        // Prefilled from the project's root package and namespace; see getNamespaceUri.
        uiComponentNamespaceUri.setValue(getNamespaceUri());

        componentGrid.addField(uiComponentNamespaceUri);

        uiComponentNamespacePrefix = new TextField(msg.get("PluginGenerationWindow.uiComponentNamespacePrefix"));

        uiComponentNamespacePrefix.setImmediate(true);
        uiComponentNamespacePrefix.setWidth(STANDARD_FIELD_WIDTH);

        uiComponentNamespacePrefix.setValue(DEFAULT_NAMESPACE_PREFIX);

        componentGrid.addField(uiComponentNamespacePrefix);

        uiComponentPanel.addComponent(componentGrid);

        uiComponentPanel.addComponent(new Label(msg.get("PluginGenerationWindow.standardProperties")));

        uiComponentPropertiesGrid = new GridLayout();
        uiComponentPropertiesGrid.setSpacing(true);
        // Two columns by three rows hold the five checkboxes in row-major order, leaving the last
        // cell empty.
        uiComponentPropertiesGrid.setColumns(2);
        uiComponentPropertiesGrid.setRows(3);

        int row = 0;

        propertyEditableCheckBox = new CheckBox(msg.get("PluginGenerationWindow.propertyEditable"));
        uiComponentPropertiesGrid.addComponent(propertyEditableCheckBox, 0, row);
        propertyIconCheckBox = new CheckBox(msg.get("PluginGenerationWindow.propertyIcon"));
        uiComponentPropertiesGrid.addComponent(propertyIconCheckBox, 1, row);
        row ++;
        propertyCaptionCheckBox = new CheckBox(msg.get("PluginGenerationWindow.propertyCaption"));
        uiComponentPropertiesGrid.addComponent(propertyCaptionCheckBox, 0, row);
        propertyDatasourceCheckBox = new CheckBox(msg.get("PluginGenerationWindow.propertyDatasource"));
        uiComponentPropertiesGrid.addComponent(propertyDatasourceCheckBox, 1, row);
        row ++;
        propertyDatasourcePropertyCheckBox = new CheckBox(msg.get("PluginGenerationWindow.propertyProperty"));
        uiComponentPropertiesGrid.addComponent(propertyDatasourcePropertyCheckBox, 0, row);

        uiComponentPanel.addComponent(uiComponentPropertiesGrid);

        uiComponentPanel.addComponent(new Label(msg.get("PluginGenerationWindow.customProperties")));

        HorizontalLayout customPropertiesButtonsHbox = new HorizontalLayout();
        customPropertiesButtonsHbox.setSpacing(true);
        uiComponentPanel.addComponent(customPropertiesButtonsHbox);

        addCustomPropertyBtn = new StudioButton(msg.get("PluginGenerationWindow.addCustomProperty"));
        removeCustomPropertyBtn = new StudioButton(msg.get("PluginGenerationWindow.removeCustomProperty"));

        customPropertiesButtonsHbox.addComponent(addCustomPropertyBtn);
        customPropertiesButtonsHbox.addComponent(removeCustomPropertyBtn);

        customPropertiesTable = new Table();
        customPropertiesTable.setEditable(true);
        customPropertiesTable.setSelectable(true);
        customPropertiesTable.setImmediate(true);
        customPropertiesTable.setWidth("600px");

        uiComponentPanel.addComponent(customPropertiesTable);

        // The container holds the row data; the generated columns added below use the same
        // property ids, so they render editors in place of the plain values.
        IndexedContainer indexedContainer = new IndexedContainer();

        indexedContainer.addContainerProperty("name", String.class, "");
        indexedContainer.addContainerProperty("type", UiComponentInfo.UiComponentCustomPropertyType.class,
                UiComponentInfo.UiComponentCustomPropertyType.STRING);
        // Typed as Object because a row's default value can be a String from a text field or a
        // Boolean from a checkbox, depending on the chosen type.
        indexedContainer.addContainerProperty("defaultValue", Object.class, "");

        customPropertiesTable.setContainerDataSource(indexedContainer);
        // Binding the editor to the item's name property writes typed text straight into the
        // container, which is where createUiComponentInfo reads the name.
        customPropertiesTable.addGeneratedColumn("name", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            TextField textField = new TextField();
            textField.setWidth("100%");
            textField.setImmediate(true);
            textField.setPropertyDataSource(source.getItem(itemId)
                    .getItemProperty(columnId));

            return textField;
        });
        // Offers every UiComponentCustomPropertyType value and is bound to the row's type
        // property, so a new row starts at STRING, the container default.
        customPropertiesTable.addGeneratedColumn("type", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            ComboBox comboBox = new ComboBox("", Arrays.asList(
                    UiComponentInfo.UiComponentCustomPropertyType.values()));

            comboBox.setPropertyDataSource(source.getItem(itemId)
                    .getItemProperty(columnId));
            comboBox.setFilteringMode(FilteringMode.CONTAINS);
            comboBox.setImmediate(true);

            // replace the default value editor to match the selected type
            comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {

                // Looks up the row's current editor only to reach the HorizontalLayout cell that
                // wraps it.
                AbstractField defaultValueComponent = defaultValueComponents.get(itemId);

                HorizontalLayout defaultValueHbox = (HorizontalLayout) defaultValueComponent.getParent();
                // When the editor is not attached to a cell, no swap is made and the existing
                // editor stays in the map.
                if (defaultValueHbox != null) {
                    UiComponentInfo.UiComponentCustomPropertyType type =
                            (UiComponentInfo.UiComponentCustomPropertyType) event.getProperty().getValue();
                    // A null value comes from clearing the selection; the current editor is kept.
                    if (type == null) {
                        return;
                    }

                    AbstractField field;

                    // Selecting INTEGER or DOUBLE yields a text field preset to "0", so the
                    // numeric default check in createUiComponentInfo passes unless the user clears
                    // it; BOOLEAN yields a checkbox whose value is a Boolean.
                    switch (type) {
                        case BOOLEAN:
                            field = new CheckBox();
                            break;
                        case INTEGER:
                        case DOUBLE:
                            field = new TextField();
                            field.setWidth("100%");
                            field.setValue("0");
                            break;
                        case STRING:
                        default:
                            field = new TextField();
                            field.setWidth("100%");
                            field.setValue("");
                            break;
                    }

                    // The map is updated before the cell is redrawn, so a later
                    // createUiComponentInfo reads the new editor and not the discarded one.
                    defaultValueComponents.put(itemId, field);

                    defaultValueHbox.removeAllComponents();
                    defaultValueHbox.addComponent(field);
                }
            });

            return comboBox;
        });

        // Reuses the stored editor when the cell is regenerated, so a table refresh keeps what the
        // user typed; the editor is not bound to the container, so its value lives only in the
        // field and in the map.
        customPropertiesTable.addGeneratedColumn("defaultValue", (Table.ColumnGenerator & Serializable) (source, itemId, columnId) -> {
            HorizontalLayout hbox = new HorizontalLayout();
            // If this row has no stored editor yet, a plain empty text field is created and
            // recorded, matching the STRING default type.
            AbstractField defaultValueComponent = defaultValueComponents.get(itemId);
            if (defaultValueComponent != null) {
                hbox.addComponent(defaultValueComponent);
                return hbox;
            }

            defaultValueComponent = new TextField();
            defaultValueComponent.setWidth("100%");

            hbox.addComponent(defaultValueComponent);

            defaultValueComponents.put(itemId, defaultValueComponent);

            return hbox;
        });

        // Fixes the column order; the headers below must follow the same order.
        customPropertiesTable.setVisibleColumns("name", "type", "defaultValue");
        customPropertiesTable.setColumnHeaders(
                msg.get("PluginGenerationWindow.customPropertiesTable.name"),
                msg.get("PluginGenerationWindow.customPropertiesTable.type"),
                msg.get("PluginGenerationWindow.customPropertiesTable.defaultValue")
        );

        // Together with the expand ratio, this makes the table fill the rest of the panel's
        // height.
        customPropertiesTable.setHeight("100%");
        uiComponentPanel.setExpandRatio(customPropertiesTable, 1F);
    }

    protected void createGeneralPanel() {
        VerticalLayout generalPanel = new VerticalLayout();
        generalPanel.setMargin(true);
        generalPanel.setSpacing(true);
        generalPanel.setStyleName("border-panel");
        content.addComponent(generalPanel);

        FormGridLayout grid = new FormGridLayout();
        generalPanel.addComponent(grid);

        idField = new TextField(msg.get("DynamicPluginGenerationWindow.id"));
        idField.setImmediate(true);
        idField.setWidth(STANDARD_FIELD_WIDTH);
        grid.addField(idField);
    }

    /**
     * Stops at the first failing check, the id before the component name, and shows its warning
     * without generating anything.
     */
    @Override
    protected void apply(boolean close) {
        try {
            // isValid covers both the required flag and the regex validator added in initUI.
            if (!idField.isValid()) {
                app.showWrapNotification(msg.get("PluginGenerationPage.warnPluginId"));
                return;
            }

            if (!uiComponentName.isValid()) {
                app.showWrapNotification(msg.get("PluginGenerationPage.warnUiComponentName"));
                return;
            }

            createUiComponentPlugin();
        } catch (RuntimeException e) {
            // Shows the message to the user, then rethrows the exception so the caller still sees
            // the failure.
            app.showWrapNotification("Unable to create plugin", e.getMessage());
            throw e;
        }
    }

    /**
     * Generates the plugin from the form data, then reports success and closes the page; when a
     * folder for the id already exists, generation waits for the user's answer.
     */
    private void createUiComponentPlugin() {
        UiComponentInfo uiComponentInfo = createUiComponentInfo();
        // A null result means a numeric custom property had no default; the notification has
        // already been shown.
        if (uiComponentInfo == null)
            return;


        // The target folder is the plugin id resolved against the Studio plugins path.
        Path pluginDirPath = Studio.getPluginsPath().resolve(uiComponentInfo.getId());
        if (Files.exists(pluginDirPath)) {
            app.showOptionsDialog(msg.get("PluginGenerationPage.warning"),
                    msg.format("PluginGenerationPage.overwritePluginFolder", uiComponentInfo.getId()),
                    new String[] {msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                    result -> {
                        // Index 0 is the first option, YES; choosing NO leaves the page open and
                        // writes nothing.
                        if (result == 0) {
                            dynamicPluginGenerator.generateUiComponentDynamicPlugin(uiComponentInfo);

                            app.showWrapNotification(msg.get("PluginGenerationWindow.pluginGeneratedInfo"));

                            pageContainer.closePage(true);
                        }
                    });
        } else {
            // No folder with this id exists, so generation runs at once without asking.
            dynamicPluginGenerator.generateUiComponentDynamicPlugin(uiComponentInfo);

            app.showWrapNotification(msg.get("PluginGenerationWindow.pluginGeneratedInfo"));

            pageContainer.closePage(true);
        }
    }

    /**
     * Returns null when any INTEGER or DOUBLE custom property lacks a default value, after showing
     * a notification; otherwise returns an info object with all fields trimmed.
     */
    @Nullable
    private UiComponentInfo createUiComponentInfo() {
        // Each checked box adds one fixed key, so caption and icon checked give {"caption",
        // "icon"}; being a set, it keeps no order.
        Set<String> standardComponentProperties = new HashSet<>();

        if (propertyCaptionCheckBox.getValue()) {
            standardComponentProperties.add("caption");
        }
        if (propertyDatasourceCheckBox.getValue()) {
            standardComponentProperties.add("datasource");
        }
        if (propertyDatasourcePropertyCheckBox.getValue()) {
            standardComponentProperties.add("property");
        }
        if (propertyEditableCheckBox.getValue()) {
            standardComponentProperties.add("editable");
        }
        if (propertyIconCheckBox.getValue()) {
            standardComponentProperties.add("icon");
        }

        List<UiComponentInfo.UiComponentCustomProperty> customComponentProperties = new ArrayList<>();

        // Visits every row in the table's item order, and any invalid numeric row aborts the whole
        // build.
        for (Object itemId : customPropertiesTable.getItemIds()) {
            Item item = customPropertiesTable.getItem(itemId);

            String name = (String) item.getItemProperty("name").getValue();
            UiComponentInfo.UiComponentCustomPropertyType type =
                    (UiComponentInfo.UiComponentCustomPropertyType) item.getItemProperty("type").getValue();
            // The value type depends on the editor: a String from a text field or a Boolean from a
            // checkbox.
            Object defaultValue = defaultValueComponents.get(itemId).getValue();

            // Turns an empty string into null, so defaults left blank reach the generator as null.
            if (defaultValue instanceof String && Strings.isNullOrEmpty((String) defaultValue)) {
                defaultValue = null;
            }

            // numeric properties require a default value
            if (type == UiComponentInfo.UiComponentCustomPropertyType.INTEGER
                    || type == UiComponentInfo.UiComponentCustomPropertyType.DOUBLE) {
                // Runs after the null conversion, so an INTEGER row left at "" is now null; it
                // triggers the warning and generation stops.
                if (Strings.isNullOrEmpty((String) defaultValue)) {
                    app.showWrapNotification(msg.get("PluginGenerationPage.setDefaultValuesForCustomProps"));
                    return null;
                }
            }

            customComponentProperties.add(new UiComponentInfo.UiComponentCustomProperty(name, type, defaultValue));
        }

        UiComponentInfo info = new UiComponentInfo();
        // The package is derived from the project root package and cannot be edited on this page.
        String componentPackageName = getDefaultComponentPackageName();

        // Every text value is trimmed, so " myplugin " is stored as "myplugin".
        info.setId(idField.getValue().trim())
                .setComponentClassName(uiComponentClassName.getValue().trim())
                .setComponentPackage(componentPackageName)
                .setComponentName(uiComponentName.getValue().trim())
                .setComponentModelClassName(uiComponentModelClassName.getValue().trim())
                .setComponentNamespaceUri(uiComponentNamespaceUri.getValue().trim())
                .setComponentNamespacePrefix(uiComponentNamespacePrefix.getValue().trim())
                .setStandardProperties(standardComponentProperties)
                .setCustomProperties(customComponentProperties);
        return info;
    }

    protected void initUI() {
        //Init validations
        idField.addValidator(new RegexpValidator("\\b[A-Za-z]+[\\w]*", msg.get("PluginGenerationPage.warnPluginId")));
        idField.setRequired(true);
        // One or more word characters, so a name with a space or a hyphen fails validation.
        uiComponentName.addValidator(new RegexpValidator("\\w+", msg.get("PluginGenerationPage.warnUiComponentName")));
        uiComponentName.setRequired(true);

        // Text change events fire while the user types, keeping the class name fields in step with
        // the name.
        uiComponentName.addTextChangeListener(new ComponentNameTextChangeListener());

        // These listeners clear the auto-update flags the first time the user edits a class name
        // field.
        uiComponentClassName.addValueChangeListener(new ComponentClassNameChangeLister());
        uiComponentModelClassName.addValueChangeListener(new ComponentModelClassNameChangeLister());

        addCustomPropertyBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // Adds a row under a generated id; the container defaults give it an empty name and
            // the STRING type.
            customPropertiesTable.addItem();
        });

        removeCustomPropertyBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            // The table allows single selection, so its value is the selected item id, or null
            // when no row is selected.
            Object selectedItemId = customPropertiesTable.getValue();
            if (selectedItemId == null)
                return;

            customPropertiesTable.removeItem(selectedItemId);
        });

        //load default values
        idField.setValue(project.getName().replace("-", "").toLowerCase());

        // Selecting the default lets the user replace it by simply typing.
        idField.selectAll();
    }

    @Override
    public void opened() {
        // Points the help system at this page's topic when it opens.
        eventEngine.post(new HelpContextChangeEvent(this, "dynamic_plugin_generation_page", null, null));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPageCaption() {
        return msg.get("DynamicPluginGenerationPage.caption");
    }

    /**
     * Builds the schema URI by reversing the first two root package segments to form the host
     * part: a root package a.b.c splits into [a, b, c] and gives b.a, while a one-part package x
     * gives x. The project namespace and a fixed version path follow.
     */
    protected String getNamespaceUri() {
        String[] parts = project.getRootPackage().split("\\.");
        String rootPackagePart = parts.length > 1 ? parts[1] + "." + parts[0] : parts[0];

        return "http://schemas." +
                rootPackagePart + "/" +
                project.getNamespace() + "/0.1/ui-component.xsd";
    }

    /**
     * Generated component classes go into a component subpackage of the project root package.
     */
    protected String getDefaultComponentPackageName() {
        return project.getRootPackage() + ".component";
    }

    protected class ComponentNameTextChangeListener implements FieldEvents.TextChangeListener {
        @Override
        public void textChange(FieldEvents.TextChangeEvent event) {
            String text = event.getText();

            // The counter is raised around the setValue calls because those calls fire the class
            // name fields' value change listeners synchronously; seeing a nonzero count, those
            // listeners leave the auto-update flags set.
            uiComponentAutoModification ++;

            if (componentClassNameModificationNeeded) {
                // Typing "button" sets the class name to "Button" and, below, the model class to
                // "ButtonModel".
                uiComponentClassName.setValue(StringUtils.capitalize(text));
            }
            if (componentModelClassNameModificationNeeded) {
                uiComponentModelClassName.setValue(StringUtils.capitalize(text) + "Model");
            }

            uiComponentAutoModification --;
        }
    }

    protected class ComponentClassNameChangeLister implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Only a change made while the counter is zero, that is a user edit, turns auto-update
            // off; nothing in this page sets the flag back to true.
            if (uiComponentAutoModification == 0) {
                componentClassNameModificationNeeded = false;
            }
        }
    }

    protected class ComponentModelClassNameChangeLister implements Property.ValueChangeListener {
        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            // Same rule as for the class name, applied to the model class name field.
            if (uiComponentAutoModification == 0) {
                componentModelClassNameModificationNeeded = false;
            }
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        // This page has no tab sheet.
        return null;
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        // Label used for the local history entry recorded when the dynamic plugin is applied.
        return msg.get("LocalHistory.applyDynamicPlugin");
    }
}
