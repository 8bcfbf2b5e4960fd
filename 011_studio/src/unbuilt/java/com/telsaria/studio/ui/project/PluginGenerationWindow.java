/*
 * Builds a page where the user describes a UI component plugin (id, class and model names,
 * namespace, standard and custom properties) and, on save, turns the form into a PluginDescriptor
 * that is passed to PluginGenerator. The constructor first lays out the widgets and then binds
 * validators and listeners to them. Typing a component name fills the class and model name fields
 * through UiComponentNameListener until the user edits those fields. The autoClassName,
 * autoModelName and programmaticUpdates fields, shared with the three listener classes, track
 * this. Custom properties live in an editable table whose default-value editors are cached per row
 * in valueEditors, swapped when the row's type changes, and read back when the descriptor is
 * built.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ProjectContext;
import com.telsaria.studio.backend.services.TemplateProvider;
import com.telsaria.studio.backend.services.WebAppPropertiesLoader;
import com.telsaria.studio.backend.plugin.generation.PluginDescriptor;
import com.telsaria.studio.backend.plugin.generation.PluginGenerator;
import com.telsaria.studio.backend.plugin.generation.PluginProperty;
import com.telsaria.studio.backend.plugin.generation.PropertyType;
import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.events.ActivePageEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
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

public class PluginGenerationWindow extends AbstractPage {

	protected static final String PAGE_ID = "dynamic_plugin_generation";
	protected static final String FIELD_WIDTH = "400px";
	/**
	 * Initial text of the namespace prefix field.
	 */
	protected static final String DEFAULT_PREFIX = "app";

	protected AppSettings context;
	/**
	 * Supplies the name, root package and namespace used to prefill the plugin id, the namespace
	 * URI and the component package.
	 */
	protected Project module;
	protected ProjectContext settings;
	protected WebAppPropertiesLoader pluginStore;
	
	protected TemplateProvider templates;

	private PluginGenerator generator;
	
	protected TextField pluginIdField;

	protected static final Logger logger = LoggerFactory.getLogger(PluginGenerationWindow.class);

	protected TextField uiComponentNameField;
	protected TextField classNameField;
	protected TextField modelClassNameField;
	protected TextField namespaceUriField;
	protected TextField namespacePrefixField;
	
	/**
	 * While true, each keystroke in the component name field overwrites the class name;
	 * ClassNameChangeListener clears it, and autoModelName below works the same way for the model
	 * name.
	 */
	protected boolean autoClassName = true;
	protected boolean autoModelName = true;
	
	// Non-zero while the name fields are filled in from the component name, so their listeners keep auto-naming on
	protected int programmaticUpdates = 0;

	protected CheckBox editableCheck;
    protected CheckBox iconCheck;
    protected CheckBox captionCheck;
    protected CheckBox datasourceCheck;
    protected CheckBox propertyCheck;
    protected GridLayout propertiesGrid;
    
    protected Table customPropertiesTable;
    
    protected VerticalLayout propertiesPanel;
    
    /**
     * Default-value editor per custom property row, keyed by table item id: created by the
     * defaultValue column generator, replaced by onTypeChanged, and read by buildPluginDescriptor,
     * which looks up only ids still in the table.
     */
    protected Map<Object, AbstractField> valueEditors = new HashMap<>();
	
    protected Button addPropertyButton;
    protected Button removePropertyButton;
    
	/**
	 * The order of the two calls matters: bindListeners attaches validators and listeners to
	 * fields and sets the plugin id, and buildLayout must create those fields first.
	 */
	public PluginGenerationWindow(Messages messages, App app, AppSettings context, Project module, ProjectContext settings,
								  PageNavigator pageNavigator, 
								  PageContext pageContext, WebAppPropertiesLoader pluginStore, 
						   		  TemplateProvider templates, PluginGenerator generator) {
		super(app, pageNavigator, messages, pageContext);
		this.context = context;
		this.module = module;
		this.settings = settings;
		this.pluginStore = pluginStore;
		this.templates = templates;
		this.generator = generator;
		
		buildLayout();
		bindListeners();
	}
	
	/**
	 * Stacks the id panel above a full-height column holding the component panel; the column's
	 * expand ratio of 1 gives it whatever height contentLayout has left.
	 */
	protected void buildLayout() {
		contentLayout.setMargin(true);
		contentLayout.setSpacing(true);
		
		createIdPanel();
		
		VerticalLayout splitVert = new VerticalLayout();
		splitVert.setHeight("100%");
		
		contentLayout.addComponent(splitVert);
		contentLayout.setExpandRatio(splitVert, 1);
		
		createUiComponentPanel();
		
		// propertiesPanel exists only after createUiComponentPanel has run, so this line must
		// follow that call.
		splitVert.addComponent(propertiesPanel);
    	
		addButtonBeforeClose(createOkButton());
	}

	protected void createUiComponentPanel() {
		propertiesPanel = new VerticalLayout();
		propertiesPanel.setMargin(true);
		propertiesPanel.setSpacing(true);
		propertiesPanel.setStyleName("border-panel");

		propertiesPanel.setHeight("100%");

		FormGridLayout fieldsGrid = new FormGridLayout();
		
		uiComponentNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentName"));
		uiComponentNameField.setImmediate(true);
		uiComponentNameField.setWidth(FIELD_WIDTH);
		fieldsGrid.addField(uiComponentNameField);
		
		classNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentClassName"));
		classNameField.setImmediate(true);
		classNameField.setWidth(FIELD_WIDTH);
		fieldsGrid.addField(classNameField);
		
		modelClassNameField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentModelClassName"));
		modelClassNameField.setImmediate(true);
		modelClassNameField.setWidth(FIELD_WIDTH);
		fieldsGrid.addField(modelClassNameField);
		
		namespaceUriField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentNamespaceUri"));
		namespaceUriField.setImmediate(true);
		namespaceUriField.setWidth(FIELD_WIDTH);
		// Prefilled from the project's root package and namespace, as shown in buildNamespaceUri.
		namespaceUriField.setValue(buildNamespaceUri());
		fieldsGrid.addField(namespaceUriField);
		
		namespacePrefixField = new TextField(messages.getMessage("PluginGenerationWindow.uiComponentNamespacePrefix"));
		namespacePrefixField.setImmediate(true);
		namespacePrefixField.setWidth(FIELD_WIDTH);
		namespacePrefixField.setValue(DEFAULT_PREFIX);
		fieldsGrid.addField(namespacePrefixField);
		
		propertiesPanel.addComponent(fieldsGrid);
		
		Label standardPropsLabel = new Label(messages.getMessage("PluginGenerationWindow.standardProperties"));
		propertiesPanel.addComponent(standardPropsLabel);
		
	    // Two columns by three rows: the five standard-property checkboxes fill it in pairs, with
	    // editable/icon, caption/datasource and then property alone in the last row.
	    propertiesGrid = new GridLayout();
	    propertiesGrid.setSpacing(true);
	    propertiesGrid.setColumns(2);
	    propertiesGrid.setRows(3);
	    
	    int row = 0;

        editableCheck = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyEditable"));
	    propertiesGrid.addComponent(editableCheck, 0, row);
	    iconCheck = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyIcon"));
        // row++ after the second column moves on to the next row, so each pair of checkboxes
        // shares one row.
        propertiesGrid.addComponent(iconCheck, 1, row++);

        captionCheck = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyCaption"));
	    propertiesGrid.addComponent(captionCheck, 0, row);
        datasourceCheck = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyDatasource"));
        propertiesGrid.addComponent(datasourceCheck, 1, row++);

        propertyCheck = new CheckBox(messages.getMessage("PluginGenerationWindow.propertyProperty"));
	    propertiesGrid.addComponent(propertyCheck, 0, row);

	    propertiesPanel.addComponent(propertiesGrid);
	    
	    Label customPropsLabel = new Label(messages.getMessage("PluginGenerationWindow.customProperties"));
		propertiesPanel.addComponent(customPropsLabel);
	    
	    HorizontalLayout propButtonsLayout = new HorizontalLayout();
	    propButtonsLayout.setSpacing(true);
	    propertiesPanel.addComponent(propButtonsLayout);

	    addPropertyButton = new StudioButton(messages.getMessage("PluginGenerationWindow.addCustomProperty"));
	    removePropertyButton = new StudioButton(messages.getMessage("PluginGenerationWindow.removeCustomProperty"));
	    
	    propButtonsLayout.addComponent(addPropertyButton);
	    propButtonsLayout.addComponent(removePropertyButton);

	    customPropertiesTable = new Table();
	    customPropertiesTable.setEditable(true);
	    customPropertiesTable.setSelectable(true);
	    customPropertiesTable.setImmediate(true);
	    customPropertiesTable.setWidth("600px");
	    
	    propertiesPanel.addComponent(customPropertiesTable);
	    
	    // These defaults apply to each new row: empty name, STRING type and empty default value.
	    IndexedContainer container = new IndexedContainer();
	    container.addContainerProperty("name", String.class, "");
	    container.addContainerProperty("type", PropertyType.class, PropertyType.STRING);
	    container.addContainerProperty("defaultValue", Object.class, "");
	    
	    customPropertiesTable.setContainerDataSource(container);
	    // The name cell is a TextField bound to the row's name property, so typing writes straight
	    // into the container item that buildPluginDescriptor reads.
	    customPropertiesTable.addGeneratedColumn("name", (Serializable & Table.ColumnGenerator) (source, itemId, columnId) -> {
            TextField nameField = new TextField();
            nameField.setWidth("100%");
            nameField.setImmediate(true);
            nameField.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));

            return nameField;
        });
	    
	    customPropertiesTable.addGeneratedColumn("type", (Serializable & Table.ColumnGenerator) this::createTypeEditor);
	    // Unlike name and type, the default-value cell is not bound to the container; its value is
	    // read back from valueEditors.
	    customPropertiesTable.addGeneratedColumn("defaultValue", (Serializable & Table.ColumnGenerator) this::createValueEditor);

	    // Only the three generated columns are shown, in the same order as the three headers
	    // below.
	    customPropertiesTable.setVisibleColumns(new Object[]{"name", "type", "defaultValue"});
	    customPropertiesTable.setColumnHeaders(
	    		messages.getMessage("PluginGenerationWindow.customPropertiesTable.name"),
	    		messages.getMessage("PluginGenerationWindow.customPropertiesTable.type"), 
	    		messages.getMessage("PluginGenerationWindow.customPropertiesTable.defaultValue"));
	    
	    customPropertiesTable.setHeight("100%");
	    
	    propertiesPanel.setExpandRatio(customPropertiesTable, 1.0f);
	}

	/**
	 * Adds a bordered panel at the top of contentLayout holding the plugin id field; the field's
	 * validator, required flag and initial value are set later in bindListeners.
	 */
	protected void createIdPanel() {
		VerticalLayout propPanel = new VerticalLayout();
		propPanel.setMargin(true);
		propPanel.setSpacing(true);
		propPanel.setStyleName("border-panel");
		
		contentLayout.addComponent(propPanel);

		FormGridLayout propsGrid = new FormGridLayout();
		propPanel.addComponent(propsGrid);

		pluginIdField = new TextField(messages.getMessage("DynamicPluginGenerationWindow.id"));
		pluginIdField.setImmediate(true);
		
		pluginIdField.setWidth(FIELD_WIDTH);
		propsGrid.addField(pluginIdField);
	}
	
	/**
	 * A field that fails validation only shows a notification and returns without generating; the
	 * close flag is not read. Any exception raised while generating is shown as a notification and
	 * then rethrown.
	 */
	@Override
	protected void save(boolean close) {
		try {
			if (!pluginIdField.isValid()) {
				app.showTrayNotification(messages.getMessage("PluginGenerationPage.warnPluginId"));
				return;
			}
			if (!uiComponentNameField.isValid()) {
				app.showTrayNotification(messages.getMessage("PluginGenerationPage.warnUiComponentName"));
				return;
			}
			
			generatePlugin();
		} catch (Exception e) {
			app.showTrayNotificationWithDescription("Unable to create plugin", e.getMessage());
			throw e;
		}
	}

	/**
	 * A null descriptor means buildPluginDescriptor has already notified the user, so nothing is
	 * generated. If a folder named after the plugin id already exists under the plugins directory,
	 * generation waits for the options dialog: index 0 is the first button (Yes), and any other
	 * choice leaves the page open without generating. Both branches generate, notify and close the
	 * page in the same order.
	 */
	private void generatePlugin() {
		PluginDescriptor descriptor = buildPluginDescriptor();
		if (descriptor == null) {
			return;
		}
		
		Path pluginDir = StudioPaths.getPluginsDir().resolve(descriptor.getId());
		
		if (Files.exists(pluginDir)) {
			app.showOptionsDialog(
					messages.getMessage("PluginGenerationPage.warning"),
					messages.getMessage("PluginGenerationPage.overwritePluginFolder", new Object[]{descriptor.getId()}),
					new String[] {
				    		messages.getMessage(MessageKeys.YES),
				    		messages.getMessage(MessageKeys.NO)

				    }, new OptionsDialog.Listener() {
		
						@Override
						public void onOptionSelected(int buttonIndex) {
							if (buttonIndex == 0) {
					    		generator.generate(descriptor);
					    		app.showTrayNotification(messages.getMessage("PluginGenerationWindow.pluginGeneratedInfo"));
					    		
			                    pageNavigator.closePage(true);
					    	}
						}
					});
		} else {
    		generator.generate(descriptor);
    		app.showTrayNotification(messages.getMessage("PluginGenerationWindow.pluginGeneratedInfo"));
    		
            pageNavigator.closePage(true);
		}
	}

	/**
	 * Collects the ticked standard properties under fixed names and one PluginProperty per table
	 * row, then copies the trimmed text fields into a new descriptor through chained setters.
	 * Returns null, after a notification, as soon as a numeric row has no default value.
	 */
	@Nullable
	private PluginDescriptor buildPluginDescriptor() {
		Set<String> standardProperties = new HashSet<>();
		
		if (captionCheck.getValue()) {
			standardProperties.add("caption");
		}
		if (datasourceCheck.getValue()) {
			standardProperties.add("datasource");
		}
		if (propertyCheck.getValue()) {
			standardProperties.add("property");
		}
		if (editableCheck.getValue()) {
			standardProperties.add("editable");
		}
		if (iconCheck.getValue()) {
			standardProperties.add("icon");
		}
		
		List<PluginProperty> customProperties = new ArrayList<>();
		for (Object itemId : customPropertiesTable.getItemIds()) {
			Item item = customPropertiesTable.getItem(itemId);
			String name = (String) item.getItemProperty("name").getValue();
			PropertyType type = (PropertyType) item.getItemProperty("type").getValue();
			// The default comes from the cached editor because that column is not bound to the
			// container; a CheckBox editor yields a Boolean and a TextField yields a String.
			Object defaultValue = valueEditors.get(itemId).getValue();
			
			// Turning empty text into null lets the check below catch blank numbers: an INTEGER
			// row whose field holds "" gets a null default, and the method returns null. A numeric
			// default such as "0" is passed on as the typed string, not parsed.
			if (defaultValue instanceof String && Strings.isNullOrEmpty((String) defaultValue)) {
				defaultValue = null;
			}
			
			if ((type == PropertyType.INTEGER || type == PropertyType.DOUBLE) && Strings.isNullOrEmpty((String) defaultValue)) {
				app.showTrayNotification(messages.getMessage("PluginGenerationPage.setDefaultValuesForCustomProps"));
					
				return null;
			}
			
            PluginProperty customProperty = new PluginProperty(name, type, defaultValue);
            customProperties.add(customProperty);
        }
		
		PluginDescriptor descriptor = new PluginDescriptor();
		// The component package is derived from the project's root package and is not entered by
		// the user.
		String componentPackage = buildComponentPackage();
		
		descriptor.setId(pluginIdField.getValue().trim())
			.setClassName(classNameField.getValue().trim())
			.setComponentPackage(componentPackage)
			.setUiComponentName(uiComponentNameField.getValue().trim())
			.setModelClassName(modelClassNameField.getValue().trim())
			.setNamespaceUri(namespaceUriField.getValue().trim())
			.setNamespacePrefix(namespacePrefixField.getValue().trim())
			.setStandardProperties(standardProperties)
			.setCustomProperties(customProperties);
		
		return descriptor;
	}

	protected void bindListeners() {
		// With this pattern the id must start with a letter and contain only word characters:
		// "core2" passes, while "2core" and "my-plugin" fail.
		pluginIdField.addValidator(new RegexpValidator("\\b[A-Za-z]+[\\w]*", 
				messages.getMessage("PluginGenerationPage.warnPluginId")));
		pluginIdField.setRequired(true);

		uiComponentNameField.addValidator(new RegexpValidator("\\w+", 
				messages.getMessage("PluginGenerationPage.warnUiComponentName")));
		
		// Text-change events fire while typing, so the class and model names follow each
		// keystroke; the two value-change listeners switch auto-naming off once the user edits
		// those fields.
		uiComponentNameField.addTextChangeListener(new UiComponentNameListener(this));
		classNameField.addValueChangeListener(new ClassNameChangeListener(this));
		modelClassNameField.addValueChangeListener(new ModelNameChangeListener(this));

        addPropertyButton.addClickListener((Serializable & Button.ClickListener) this::addCustomProperty);
        removePropertyButton.addClickListener((Serializable & Button.ClickListener) this::removeCustomProperty);

		// The id is prefilled from the project name with hyphens dropped and letters lowercased,
		// for example "My-App" becomes "myapp"; selectAll lets the user type over it.
		pluginIdField.setValue(module.getName().replace("-", "").toLowerCase());
		pluginIdField.selectAll();
	}
	
	/**
	 * On a selectable table, getValue gives the selected row's item id, or null when no row is
	 * selected, in which case nothing is removed.
	 */
	private void removeCustomProperty(Button.ClickEvent event) {
		Object selection = customPropertiesTable.getValue();
		
		if (selection == null) {
			return;
		}
		
		customPropertiesTable.removeItem(selection);
	}
	
	/**
	 * The new row gets the container defaults and a generated id; the table's column generators
	 * then build its editors.
	 */
	private void addCustomProperty(Button.ClickEvent event) {
		customPropertiesTable.addItem();
	}

	/**
	 * The table can call this generator again for the same row when it re-renders. In that case
	 * the editor cached in valueEditors is reused inside a fresh layout, keeping what the user
	 * typed, and that layout becomes the editor's parent, which onTypeChanged relies on. A new row
	 * gets a plain TextField, matching the default STRING type.
	 */
	private Object createValueEditor(Table source, Object itemId, Object columnId) {
		HorizontalLayout container = new HorizontalLayout();
		
		AbstractField field = valueEditors.get(itemId);
		if (field != null) {
			container.addComponent(field);
			
			return container;
		}
		
		
		field = new TextField();
		field.setWidth("100%");
		
		container.addComponent(field);
		
		valueEditors.put(itemId, field);
		
		return container;
	}
	
	/**
	 * The combo box is bound to the row's type property, so a choice is written into the
	 * container; the listener then swaps the row's default-value editor to suit the new type.
	 */
	private Object createTypeEditor(Table source, Object itemId, Object columnId) {
		ComboBox ownerType = new ComboBox("", Arrays.asList(PropertyType.values()));
		ownerType.setPropertyDataSource(source.getItem(itemId).getItemProperty(columnId));
		ownerType.setFilteringMode(FilteringMode.CONTAINS);
		ownerType.setImmediate(true);
		ownerType.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
            onTypeChanged(itemId, event);
        });
		
		return ownerType;
	}

	/**
	 * Reaches the row's layout through the current editor's parent and replaces its content with a
	 * fresh editor for the new type, using STRING when the type is cleared. If the editor has no
	 * parent yet, nothing is swapped. The new editor starts from its type's preset value, so
	 * whatever was entered before is dropped.
	 */
	private void onTypeChanged(Object itemId, Property.ValueChangeEvent event) {
		AbstractField editor = valueEditors.get(itemId);
		HorizontalLayout container = (HorizontalLayout) editor.getParent();
		
		if (container == null) {
			return;
		}
		
		PropertyType type = (PropertyType) event.getProperty().getValue();

		editor = createValueEditor(type != null ? type : PropertyType.STRING);
		
		valueEditors.put(itemId, editor);
		
		container.removeAllComponents();
		container.addComponent(editor);
	}

	/**
	 * BOOLEAN gets a CheckBox. INTEGER and DOUBLE get a text field preset to "0", so a row just
	 * switched to a number type passes the blank check in buildPluginDescriptor. Every other type
	 * gets an empty text field.
	 */
	private AbstractField createValueEditor(PropertyType type) {
		AbstractField field;
		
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
		default:
			field = new TextField();
			field.setWidth("100%");
			field.setValue("");
			break;
		}
		
		return field;
	}

	@Override
	public void onShow() {
		// Publishes an ActivePageEvent for this page on the event bus each time the page is shown.
		eventBus.publish(new ActivePageEvent(this, "dynamic_plugin_generation_page", null, null));
	}

	@Override
	public String getPageId() {
		return PAGE_ID;
	}

	@Override
	public String getCaption() {
		return messages.getMessage("DynamicPluginGenerationPage.caption");
	}

	protected String buildNamespaceUri() {
		String rootPackage = module.getRootPackage();
		String[] packageSegments = rootPackage.split("\\.");
		
		String domain = packageSegments.length > 1 ? packageSegments[1] + "." + packageSegments[0] : packageSegments[0];
		
		return "http://schemas." + domain + "/" + module.getNamespace() + "/0.1/ui-component.xsd";
	}

	/**
	 * For example, root package "org.example.app" gives "org.example.app.component".
	 */
	protected String buildComponentPackage() {
		return module.getRootPackage() + ".component";
	}
	
	@Override
	@Nullable
	public TabSheet getTabSheet() {
		return null;
	}

	@Nullable
    @Override
    protected String getChangeMessage() {
        return messages.getMessage("LocalHistory.applyDynamicPlugin");
    }

}
