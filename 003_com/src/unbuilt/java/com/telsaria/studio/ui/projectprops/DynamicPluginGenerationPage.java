/*
 * Builds a page where the user names a plugin and one UI component, ticks standard properties and
 * edits a table of custom properties, then generates the plugin on save. The constructor lays out
 * the widgets first and then attaches validators and listeners, which need those widgets to exist.
 * On save, afterSave validates the id and name fields, collectComponentInfo turns the form into a
 * UiComponentInfo, and generatePlugin writes it under the plugins directory, asking first if that
 * folder already exists. The default-value editors of the custom-property table are kept outside
 * the table's container, keyed by item id, and are replaced when a row's type changes.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.plugin.dynamic.CustomPropertyInfo;
import com.telsaria.studio.backend.plugin.dynamic.UiComponentInfo;
import com.telsaria.studio.backend.plugin.dynamic.UiComponentInfo.UiComponentCustomPropertyType;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.BackendService;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.plugin.dynamic.PluginGenerator;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.validator.RegexpValidator;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPluginGenerationPage extends AbstractPage {

    protected static final String PAGE_ID = "dynamic_plugin_generation";
    protected static final String FIELD_WIDTH = "400px";
    protected static final String DEFAULT_NAMESPACE_PREFIX = "app";

    protected Config environment;
    protected Project pluginModel;
    protected BackendService backendService;
    protected AppProperties appProperties;
    protected AppSettings appSettings;

    private PluginGenerator pluginGenerator;

    protected TextField pluginIdField;

    protected static final Logger logger = LoggerFactory.getLogger(DynamicPluginGenerationPage.class);
    protected TextField uiComponentNameField;
    protected TextField uiComponentClassNameField;
    protected TextField uiComponentModelClassNameField;
    protected TextField namespaceUriField;
    protected TextField namespacePrefixField;
    protected boolean classNameAutoFill = true;
    protected boolean modelNameAutoFill = true;
    // Non-zero while the class name fields are filled from the component name
    protected int programmaticUpdateDepth = 0;
    protected CheckBox editableCheckBox;
    protected CheckBox iconCheckBox;
    protected CheckBox captionCheckBox;
    protected CheckBox datasourceCheckBox;
    protected CheckBox propertyCheckBox;
    protected GridLayout propertiesLayout;
    protected Table customPropertiesTable;
    protected VerticalLayout mainLayout;
    /**
     * Default-value editor for each table item id. createDefaultValueEditor fills this map and
     * onTypeChanged swaps its entries. collectComponentInfo reads default values from here, not
     * from the container's defaultValue property.
     */
    protected Map<Object, AbstractField> customPropertyFields = new HashMap<>();
    protected Button addPropertyButton;
    protected Button removePropertyButton;


    public DynamicPluginGenerationPage(Messages messages,
                                       App app,
                                       Config environment,
                                       Project project,
                                       BackendService backendService,
                                       PageNavigator pageNavigator,
                                       EditorSettings editorSettings,
                                       AppProperties appProperties,
                                       AppSettings appSettings,
                                       PluginGenerator pluginGenerator) {
        super(app, pageNavigator, messages, editorSettings);

        this.environment = environment;
        this.pluginModel = project;
        this.backendService = backendService;
        this.appProperties = appProperties;
        this.appSettings = appSettings;

        this.pluginGenerator = pluginGenerator;

        // initUI must run first, because bindValidatorsAndListeners attaches to the fields and
        // buttons that it creates and would otherwise hit null references.
        initUI();
        bindValidatorsAndListeners();
    }


    protected void initUI() {
        
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        // The plugin id panel is added to contentLayout before the wrapper below, so it sits above
        // the component panel.
        createPluginIdPanel();

        VerticalLayout layout = new VerticalLayout();
        layout.setHeight("100%");
        contentLayout.addComponent(layout);
        // Ratio 1 lets the wrapper take the height that is left after the id panel.
        contentLayout.setExpandRatio(layout, 1);

        createUiComponentPanel();

        // mainLayout exists only after createUiComponentPanel has run, so this add must follow
        // that call.
        layout.addComponent(mainLayout);
        addButtonBeforeClose(createOkButton());
    }

    protected void createUiComponentPanel() {
        mainLayout = new VerticalLayout();
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);
        mainLayout.setStyleName("border-panel");
        mainLayout.setHeight("100%");

        FormGridLayout layout = new FormGridLayout();
        uiComponentNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentName"));
        // Immediate mode sends each change to the server as soon as the field loses focus, instead
        // of waiting for a form commit.
        uiComponentNameField.setImmediate(true);
        uiComponentNameField.setWidth(FIELD_WIDTH);
        layout.addField(uiComponentNameField);

        uiComponentClassNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentClassName"));
        uiComponentClassNameField.setImmediate(true);
        uiComponentClassNameField.setWidth(FIELD_WIDTH);
        layout.addField(uiComponentClassNameField);

        uiComponentModelClassNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentModelClassName"));
        uiComponentModelClassNameField.setImmediate(true);
        uiComponentModelClassNameField.setWidth(FIELD_WIDTH);
        layout.addField(uiComponentModelClassNameField);

        namespaceUriField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentNamespaceUri"));
        namespaceUriField.setImmediate(true);
        namespaceUriField.setWidth(FIELD_WIDTH);
        // Prefilled from the project's root package and namespace; see getDefaultNamespaceUri.
        namespaceUriField.setValue(getDefaultNamespaceUri());
        layout.addField(namespaceUriField);

        namespacePrefixField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentNamespacePrefix"));
        namespacePrefixField.setImmediate(true);
        namespacePrefixField.setWidth(FIELD_WIDTH);
        namespacePrefixField.setValue(DEFAULT_NAMESPACE_PREFIX);
        layout.addField(namespacePrefixField);

        mainLayout.addComponent(layout);
        mainLayout.addComponent(new Label(messages.getMessage("PluginGenerationWindow.standardProperties")));

        propertiesLayout = new GridLayout();
        propertiesLayout.setSpacing(true);
        propertiesLayout.setColumns(2);
        // Five checkboxes fill this 2-by-3 grid row by row, with i as the row: (0,0) editable,
        // (1,0) icon, (0,1) caption, (1,1) datasource, (0,2) property.
        propertiesLayout.setRows(3);

        int i = 0;
        editableCheckBox = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyEditable"));
        propertiesLayout.addComponent(editableCheckBox, 0, i);

        iconCheckBox = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyIcon"));
        propertiesLayout.addComponent(iconCheckBox, 1, i);

        i++;
        captionCheckBox = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyCaption"));
        propertiesLayout.addComponent(captionCheckBox, 0, i);

        datasourceCheckBox = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyDatasource"));
        propertiesLayout.addComponent(datasourceCheckBox, 1, i);

        i++;
        propertyCheckBox = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyProperty"));
        propertiesLayout.addComponent(propertyCheckBox, 0, i);

        mainLayout.addComponent(propertiesLayout);
        mainLayout.addComponent(new Label(messages.getMessage("PluginGenerationWindow.customProperties")));

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        mainLayout.addComponent(buttonLayout);

        addPropertyButton = new StudioButton(messages.getMessage("PluginGenerationWindow.addCustomProperty"));
        removePropertyButton = new StudioButton(messages.getMessage("PluginGenerationWindow.removeCustomProperty"));
        buttonLayout.addComponent(addPropertyButton);
        buttonLayout.addComponent(removePropertyButton);

        customPropertiesTable = new Table();
        customPropertiesTable.setEditable(true);
        customPropertiesTable.setSelectable(true);
        customPropertiesTable.setImmediate(true);
        customPropertiesTable.setWidth("600px");
        mainLayout.addComponent(customPropertiesTable);

        // Each new row starts with an empty name, type STRING and an empty default value, taken
        // from these container defaults.
        IndexedContainer container = new IndexedContainer();
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("type", UiComponentCustomPropertyType.class, UiComponentCustomPropertyType.STRING);
        container.addContainerProperty("defaultValue", Object.class, "");
        customPropertiesTable.setContainerDataSource(container);

        // The generated columns show editors in place of the raw container values, and the name
        // field writes straight into the item's name property.
        customPropertiesTable.addGeneratedColumn("name", (Table.ColumnGenerator & Serializable) (table, itemId, columnId) -> {
            TextField field = new TextField();
            field.setWidth("100%");
            field.setImmediate(true);
            field.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
            return field;
        });
        customPropertiesTable.addGeneratedColumn("type", (Table.ColumnGenerator & Serializable) this::createTypeComboBox);
        // The default-value column is not bound to the container. Its editor is kept in
        // customPropertyFields so that it can change kind when the row's type changes.
        customPropertiesTable.addGeneratedColumn("defaultValue", (Table.ColumnGenerator & Serializable) this::createDefaultValueEditor);
        // Only these three columns are shown, in this order, and the headers below follow the same
        // order.
        customPropertiesTable.setVisibleColumns("name", "type", "defaultValue");
        customPropertiesTable.setColumnHeaders(
                messages.getMessage("PluginGenerationWindow.customPropertiesTable.name"),
                messages.getMessage("PluginGenerationWindow.customPropertiesTable.type"),
                messages.getMessage("PluginGenerationWindow.customPropertiesTable.defaultValue")
        );
        customPropertiesTable.setHeight("100%");
        // Expand ratio 1 lets the table take up the panel's spare height.
        mainLayout.setExpandRatio(customPropertiesTable, 1f);
    }

    protected void createPluginIdPanel() {
        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setStyleName("border-panel");
        contentLayout.addComponent(layout);

        FormGridLayout formLayout = new FormGridLayout();
        layout.addComponent(formLayout);

        pluginIdField = new TextField(messages.getMessage("DynamicPluginGenerationWindow.id"));
        pluginIdField.setImmediate(true);
        pluginIdField.setWidth(FIELD_WIDTH);
        formLayout.addField(pluginIdField);
    }

    @Override
    protected void afterSave(boolean continueEditing) {
        try {

            // The plugin id is checked before the component name, so only the first failing
            // field's warning is shown. setRequired also makes an empty field fail isValid.
            if (!pluginIdField.isValid()) {
                app.showNotification(messages.getMessage("PluginGenerationPage.warnPluginId"));
                return;
            }

            if (!uiComponentNameField.isValid()) {
                app.showNotification(messages.getMessage("PluginGenerationPage.warnUiComponentName"));
                return;
            }

            // Reached only when both fields are valid.
            generatePlugin();

        } catch (Exception e) {
            // Shows the error to the user and then rethrows, so the caller still sees the failure.
            app.showErrorNotification("Unable to create plugin", e.getMessage());
            throw e;
        }
    }

    private void generatePlugin() {
        // null means a notification has already been shown and nothing should be generated.
        UiComponentInfo componentInfo = collectComponentInfo();

        if (componentInfo == null) {
            return;
        }

        // The target is the plugin id resolved under the plugins directory, so an id of gauges
        // gives a folder named gauges inside it.
        Path pluginFolder = AppDirectories.getPluginsDir().resolve(componentInfo.getPluginId());
        if (Files.exists(pluginFolder)) {
            // Ask before overwriting an existing plugin folder
            app.showOptionDialog(
                    messages.getMessage("PluginGenerationPage.warning"),
                    messages.format("PluginGenerationPage.overwritePluginFolder", new Object[]{componentInfo.getPluginId()}),
                    new String[]{messages.get(Messages.Common.YES), messages.get(Messages.Common.NO)},
                    i -> {
                        // The dialog reports the index of the chosen option, so 0 is Yes. On No
                        // nothing is generated and the page stays open.
                        if (i == 0) {
                            pluginGenerator.generate(componentInfo);
                            app.showNotification(messages.getMessage("PluginGenerationWindow.pluginGeneratedInfo"));
                            // This runs inside the dialog callback, so the page closes only after
                            // the user confirms and generation has run.
                            pageManager.closePage(true);
                        }
                    }
            );
        } else {
            pluginGenerator.generate(componentInfo);
            app.showNotification(messages.getMessage("PluginGenerationWindow.pluginGeneratedInfo"));
            pageManager.closePage(true);
        }
    }

    @Nullable
    private UiComponentInfo collectComponentInfo() {
        // Each checked box adds its property name. With no box checked the set is empty.
        Set<String> stdProperties = new HashSet<>();

        if (captionCheckBox.getValue()) {
            stdProperties.add("caption");
        }
        if (datasourceCheckBox.getValue()) {
            stdProperties.add("datasource");
        }
        if (propertyCheckBox.getValue()) {
            stdProperties.add("property");
        }
        if (editableCheckBox.getValue()) {
            stdProperties.add("editable");
        }
        if (iconCheckBox.getValue()) {
            stdProperties.add("icon");
        }

        List<CustomPropertyInfo> customProperties = new ArrayList<>();
        // Rows are read in the table's item order.
        for (Object itemId : customPropertiesTable.getItemIds()) {
            Item item = customPropertiesTable.getItem(itemId);
            String name = (String) item.getItemProperty("name").getValue();
            UiComponentCustomPropertyType type = (UiComponentCustomPropertyType) item.getItemProperty("type").getValue();
            // The default comes from the row's current editor, either a String from a text field
            // or a Boolean from a checkbox.
            Object defaultValue = customPropertyFields.get(itemId).getValue();

            // Blank text becomes null, so a STRING row with an empty default is stored with a null
            // default.
            if (defaultValue instanceof String && Strings.isNullOrEmpty((String) defaultValue)) {
                defaultValue = null;
            }

            // Numeric properties need a default value
            if ((type == UiComponentCustomPropertyType.INTEGER || type == UiComponentCustomPropertyType.DOUBLE)
                    && Strings.isNullOrEmpty((String) defaultValue)) {
                // One numeric row without a default aborts the whole collection, including rows
                // already read. An example is an INTEGER row whose preset 0 was erased.
                app.showNotification(messages.getMessage("PluginGenerationPage.setDefaultValuesForCustomProps"));
                return null;
            }

            customProperties.add(new CustomPropertyInfo(name, type, defaultValue));
        }

        UiComponentInfo componentInfo = new UiComponentInfo();
        // For example, a root package of a.b yields a.b.component.
        String componentPackage = getDefaultComponentPackage();

        // Text values are trimmed before they are stored, so "  Gauge " is stored as "Gauge".
        componentInfo.setPluginId(pluginIdField.getValue().trim())
                .setClassName(uiComponentClassNameField.getValue().trim())
                .setPackageName(componentPackage)
                .setName(uiComponentNameField.getValue().trim())
                .setModelClassName(uiComponentModelClassNameField.getValue().trim())
                .setNamespaceUri(namespaceUriField.getValue().trim())
                .setNamespacePrefix(namespacePrefixField.getValue().trim())
                .setStandardProperties(stdProperties)
                .setCustomProperties(customProperties);

        return componentInfo;
    }

    protected void bindValidatorsAndListeners() {
        // The value must be a run of letters followed by word characters, so myPlugin1 passes and
        // 1plugin fails.
        pluginIdField.addValidator(
                new RegexpValidator("\\b[A-Za-z]+[\\w]*",
                        messages.getMessage("PluginGenerationPage.warnPluginId")));
        pluginIdField.setRequired(true);

        uiComponentNameField.addValidator(
                new RegexpValidator("\\w+",
                        messages.getMessage("PluginGenerationPage.warnUiComponentName")));
        uiComponentNameField.setRequired(true);
        // The text-change listener reacts while the user is still typing, not only when the value
        // is committed.
        uiComponentNameField.addTextChangeListener(new UiNameTextChangeListener(this));

        // Value changes of these two fields go to ClassNameChangeListener and
        // ModelNameChangeListener. Those listeners clear an auto-fill flag only when the page's
        // auto-modification counter is zero.
        uiComponentClassNameField.addValueChangeListener(new ClassNameChangeListener(this));
        uiComponentModelClassNameField.addValueChangeListener(new ModelNameChangeListener(this));
        // The Serializable intersection casts make the method-reference listeners serializable
        // together with the rest of the Vaadin UI.
        addPropertyButton.addClickListener((Button.ClickListener & Serializable) this::addCustomProperty);
        removePropertyButton.addClickListener((Button.ClickListener & Serializable) this::removeCustomProperty);

        // The default id is the project name with hyphens removed and lowercased, so My-Plugin
        // becomes myplugin. selectAll lets the user replace it by typing.
        pluginIdField.setValue(pluginModel.getName().replace("-", "").toLowerCase());
        pluginIdField.selectAll();
    }

    @Override
    public void onShow() {
        // Points the help context at this page's topic each time the page is shown.
        eventBus.publish(new HelpContextChangeEvent(this, "dynamic_plugin_generation_page", null, null));
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("DynamicPluginGenerationPage.caption");
    }

    protected String getDefaultNamespaceUri() {
        // Builds the schema host from the first two root package parts in reverse order
        String[] packageParts = pluginModel.getRootPackage().split("\\.");
        String schemesUrl;
        // For example, a.b.c splits into three parts and gives b.a, while a single part such as
        // demo is used alone.
        if (packageParts.length > 1) {
            schemesUrl = packageParts[1] + "." + packageParts[0];
        } else {
            schemesUrl = packageParts[0];
        }
        // The project namespace and a fixed 0.1 version segment follow the host part.
        return "http://schemas." + schemesUrl + "/" + pluginModel.getNamespace() + "/0.1/ui-component.xsd";
    }

    protected String getDefaultComponentPackage() {
        return pluginModel.getRootPackage() + ".component";
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        return messages.getMessage("LocalHistory.applyDynamicPlugin");
    }

    private void removeCustomProperty(Button.ClickEvent clickEvent) {
        // In a selectable table the value is the selected item id. It is null when no row is
        // selected, and then nothing is removed.
        Object itemId = customPropertiesTable.getValue();
        if (itemId == null) {
            return;
        }
        customPropertiesTable.removeItem(itemId);
    }

    private void addCustomProperty(Button.ClickEvent clickEvent) {
        // addItem creates a row with a generated id and the container defaults, and the table
        // builds that row's editors through the column generators.
        customPropertiesTable.addItem();
    }

    private Object createDefaultValueEditor(Table table, Object itemId, Object columnId) {
        HorizontalLayout layout = new HorizontalLayout();
        // The generator can run again for a row it has already built, so an existing editor is
        // reused to keep what the user typed.
        AbstractField field = customPropertyFields.get(itemId);
        if (field != null) {
            // Adding the reused field to this new layout moves it, so its parent becomes the
            // layout of the current cell.
            layout.addComponent(field);
        } else {
            field = new TextField();
            field.setWidth("100%");
            layout.addComponent(field);
            // A new editor is a plain text field, which matches the STRING type every new row
            // starts with.
            customPropertyFields.put(itemId, field);
        }
        return layout;
    }

    private Object createTypeComboBox(Table table, Object itemId, Object columnId) {
        // Every enum constant is offered. CONTAINS filtering matches typed text anywhere in an
        // option's caption.
        List<UiComponentCustomPropertyType> items = Arrays.asList(UiComponentCustomPropertyType.values());
        ComboBox comboBox = new ComboBox("", items);
        // Bound to the item's type property, so a choice is written back to the container, where
        // collectComponentInfo reads it.
        comboBox.setPropertyDataSource(table.getItem(itemId).getItemProperty(columnId));
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        comboBox.setImmediate(true);
        // itemId is captured so that the handler knows which row's editor to replace.
        comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> onTypeChanged(itemId, event));
        return comboBox;
    }

    // Replaces the default value editor with one matching the selected type
    private void onTypeChanged(Object itemId, Property.ValueChangeEvent event) {
        // The editor's parent is the HorizontalLayout made by createDefaultValueEditor. When it is
        // null the editor is not placed yet and nothing is swapped.
        HorizontalLayout parent = (HorizontalLayout) customPropertyFields.get(itemId).getParent();
        if (parent != null) {
            UiComponentCustomPropertyType type = (UiComponentCustomPropertyType) event.getProperty().getValue();
            // A cleared selection keeps the current editor.
            if (type == null) {
                return;
            }
            AbstractField field;
            switch (type) {
                case BOOLEAN: {
                    field = new CheckBox();
                    break;
                }
                case INTEGER:
                case DOUBLE: {
                    field = new TextField();
                    field.setWidth("100%");
                    // Numeric editors start at 0, so the default-value check in
                    // collectComponentInfo passes unless the user erases it.
                    field.setValue("0");
                    break;
                }
                default: {
                    field = new TextField();
                    field.setWidth("100%");
                    field.setValue("");
                }
            }
            // The map is updated before the swap so that later reads, including
            // collectComponentInfo, use the new editor. The old value is dropped, so a STRING row
            // holding abc that is switched to INTEGER shows 0.
            customPropertyFields.put(itemId, field);
            parent.removeAllComponents();
            parent.addComponent(field);
        }
    }
}
