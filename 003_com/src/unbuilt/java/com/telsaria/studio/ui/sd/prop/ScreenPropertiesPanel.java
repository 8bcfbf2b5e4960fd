/*
 * Shows and edits the descriptor properties of one screen in a Vaadin panel: module, reference,
 * id, ancestor, controller class and the class it extends, script language, message pack, caption,
 * icon, focus/datasource/lookup components, agent and multiple-open flag. The constructor builds a
 * fixed two-column grid of labelled fields once, and activate then fills them from a given Screen.
 * activate also sets the mainWindow, loginWindow and locked flags, which decide which rows are
 * shown and which base classes and ancestors are offered. The extends field is swapped between a
 * ComboBox of known base classes and a free TextField, depending on extendsOption. commit
 * validates the required values and the controller names, copies the field values into the Screen
 * through writeToScreen, refreshes it, and asks screenManager to save the controller with the
 * chosen base class.
 */
package com.telsaria.studio.ui.sd.prop;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.telsaria.studio.backend.sd.ControllerDescriptor;
import com.telsaria.studio.backend.sd.DatasourceRegistry;
import com.telsaria.studio.backend.sd.ScreenController;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.sd.ScreenFactory;
import com.telsaria.studio.backend.sd.ScreenProcessor;
import com.telsaria.studio.backend.ast.source.EntitySourceStore;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseModuleScreen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ChooseCallback;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.TestIds;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.screendesigner.ScreenDesignPage;
import com.telsaria.studio.ui.screendesigner.ScreenPart;
import com.telsaria.studio.ui.sd.layout.IconSelectAction;
import com.vaadin.data.Validator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenPropertiesPanel extends StudioPanel implements ScreenPart {

	/**
	 * Design page passed to the most recent activate call.
	 */
	ScreenDesignPage owner;
    /**
     * Screen being edited, assigned in activate. The refresh methods, writeToScreen and the
     * resource select handlers all read it, so they must not run before the first activate.
     */
    Screen screen;
    protected App app;
    protected Project project;
    ScreenFactory screenSynchronizer;
    ScreenProcessor screenHelper;
    ScreenController screenManager;
    Messages messages;
	private LocMessageEditor resourceChooser;
	private DatasourceRegistry screenStorage;

    /**
     * True only while activate is filling the fields, then reset to false at its end.
     */
    boolean activating;
    /**
     * Set in activate from the screen id: true only for the id "mainWindow".
     */
    private boolean mainWindow;
    private boolean loginWindow;
    /**
     * Copied from the page's isReadOnly2 in activate. It decides whether ordinary screens show
     * their ancestor and whether the module can change.
     */
    private boolean locked;

    protected ComboBox moduleField;
    // ancestor/descriptorExtends
    protected Label descriptorExtendsLabel;
    /**
     * Holds either ancestorCombo or ancestorText. updateAncestorInfo clears it and adds the one
     * that fits the screen.
     */
    protected Layout extendsLayout;
    protected ComboBox ancestorCombo;
    protected TextField ancestorText;
    // просто значение ref
    protected ClassNameField referenceField;

    protected TextField idField;
    protected TextField controllerField;
    /**
     * Two items, abstractCaption and existingCaption. The selected item decides whether
     * extendsField is a ComboBox of candidates or a free TextField.
     */
    protected OptionGroup extendsOption;
    protected Layout extendsContainer;
    /**
     * Current base-class field, either a ComboBox or a TextField, replaced inside extendsContainer
     * by updateExtendsField. Callers read its value as a String and must re-read this field after
     * a swap, because the old component is discarded.
     */
    protected Field extendsField;
    protected TextField messagePackField;
    protected Label captionLabel;
    protected LocalizableTextField captionField;
    protected ComboBox focusField;
    protected Label datasourceLabel;
    protected ComboBox datasourceField;
    protected Label lookupLabel;
    protected ComboBox lookupField;
    protected Label agentLabel;
    protected ComboBox agentField;
    protected Label multipleOpenLabel;
    protected CheckBox multipleOpenField;
    protected OptionGroup languageOption;
    protected Label iconLabel;
    protected LocalizableTextField iconField;
    protected IconSelectAction iconAction;

	/**
	 * Common width applied to every wide input in the grid.
	 */
	private static String FIELD_WIDTH = "450px";
	/**
	 * Both captions are loaded in the constructor and used as item ids of extendsOption, so the
	 * option's value is one of these two strings.
	 */
	private String abstractCaption;
	String existingCaption;
    /**
     * Snapshot of the extends value, taken each time setExtendsFieldsVisible runs.
     */
    String extendsValue;
	boolean changed = false;

	Logger logger = LoggerFactory.getLogger(getClass());
	protected Label extendsLabel;
	/**
	 * Worked out in activate from the controller descriptor and handed to saveController in
	 * commit; stays true until the first activate.
	 */
	private boolean controllerEditable = true;
	/**
	 * Controllers offered by the ancestor screen, filled by fillControllerFields and merged into
	 * the base-class ComboBox by updateExtendsField.
	 */
	private List<String> ancestorControllers;

    /**
     * Stores the collaborators, then loads the two extends captions before buildLayout. The order
     * is needed because createExtendsLayout adds those captions as option items and selects the
     * abstract one.
     */
    public ScreenPropertiesPanel(App app,
								 Project project,
								 ScreenFactory screenSynchronizer,
								 ScreenProcessor screenHelper,
								 ScreenController screenManager,
								 Messages messages,
								 LocMessageEditor resourceChooser,
								 DatasourceRegistry screenStorage) {
    	this.app = app;
		this.project = project;
        this.screenSynchronizer = screenSynchronizer;
        this.screenHelper = screenHelper;
        this.screenManager = screenManager;
        this.messages = messages;
		this.resourceChooser = resourceChooser;
		this.screenStorage = screenStorage;

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("light");
        setContent(layout);
        setSizeFull();
        setStyleName("light-bg");

		abstractCaption = messages.getMessage("ScreenPropertiesPanel.extends.abstract");
		existingCaption = messages.getMessage("ScreenPropertiesPanel.extends.existing");

        buildLayout();
    }

    /**
     * Lays out label/field pairs in a 2 x 16 grid: module, reference, id, ancestor, controller,
     * extends, language, message pack, caption, icon, focus, datasource, lookup, agent, multiple
     * open and a button row. That makes 16 rows (0 to 15), which fill the grid exactly. Rows whose
     * components are later hidden collapse because empty rows are hidden.
     */
    private void buildLayout() {
        // One listener instance is shared by most editable fields, so each of their value changes
        // reaches the same handler.
        ScreenSwitchListener switchListener = new ScreenSwitchListener(this);

        int row = 0;
        GridLayout layout = new GridLayout(2, 16);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setHideEmptyRowsAndColumns(true);
        addComponent(layout);

        final Label moduleLabel = new Label(messages.getMessage("ScreenPropertiesPanel.module"));
        layout.addComponent(moduleLabel, 0, row);
        layout.setComponentAlignment(moduleLabel, Alignment.MIDDLE_RIGHT);

        moduleField = new ComboBox();
        moduleField.setRequired(true);
        moduleField.setNullSelectionAllowed(false);
        moduleField.setImmediate(true);
        layout.addComponent(moduleField, 1, row);
        moduleField.addValueChangeListener(switchListener);
        // The module combo carries both the shared switch listener and a module-specific listener.
        moduleField.addValueChangeListener(new ModuleChangeListener(this));

        row++;
		final Label referenceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.reference"));
		layout.addComponent(referenceLabel, 0, row);
		layout.setComponentAlignment(referenceLabel, Alignment.MIDDLE_RIGHT);

        referenceField = new ClassNameField(app);
        referenceField.setShowPackages(false);
        referenceField.setShowCustom(true);
        referenceField.setImmediate(true);
        referenceField.setRequired(true);
		referenceField.setWidth(FIELD_WIDTH);
        referenceField.addValueChangeListener(new ComponentChangeListener(this));
        layout.addComponent(referenceField, 1, row);

		row++;
        final Label idLabel = new Label(messages.getMessage("ScreenPropertiesPanel.id"));
        layout.addComponent(idLabel, 0, row);
        layout.setComponentAlignment(idLabel, Alignment.MIDDLE_RIGHT);

        idField = new TextField();
        idField.setRequired(true);
        idField.setWidth(FIELD_WIDTH);
        idField.setImmediate(true);
        idField.addValueChangeListener(switchListener);
        layout.addComponent(idField, 1, row);

        row++;
        descriptorExtendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.descriptorExtends"));
        layout.addComponent(descriptorExtendsLabel, 0, row);
        layout.setComponentAlignment(descriptorExtendsLabel, Alignment.MIDDLE_RIGHT);

		extendsLayout = new VerticalLayout();

        // Both ancestor widgets are built up front but not added here; updateAncestorInfo adds the
        // one that fits the screen type.
        buildAncestorCombo();
        buildAncestorText();

        layout.addComponent(extendsLayout, 1, row);

        row++;
        final Label controllerLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controller"));
        layout.addComponent(controllerLabel, 0, row);
        layout.setComponentAlignment(controllerLabel, Alignment.MIDDLE_RIGHT);

        controllerField = new TextField();
        controllerField.setRequired(true);
        controllerField.setWidth(FIELD_WIDTH);
        controllerField.setImmediate(true);
        layout.addComponent(controllerField, 1, row);
        controllerField.addValueChangeListener(switchListener);
        controllerField.addValueChangeListener(new ControllerEditableListener(this));

        row++;
        extendsLabel = new Label(messages.getMessage("ScreenPropertiesPanel.extends"));
        layout.addComponent(extendsLabel, 0, row);
        layout.setComponentAlignment(extendsLabel, Alignment.MIDDLE_RIGHT);

        extendsContainer = createExtendsLayout();
        layout.addComponent(extendsContainer, 1, row);
        // Runs while extendsOption still holds abstractCaption and mainWindow/loginWindow are
        // false, so the first extends field is a ComboBox of the four abstract base classes.
        updateExtendsField();

        row++;
        final Label languageLabel = new Label(messages.getMessage("ScreenPropertiesPanel.controllerLanguage"));
        // The language row is visible only when the project has Groovy support; the option stays
        // in the grid either way.
        languageLabel.setVisible(project.isGroovySupport());
        layout.addComponent(languageLabel, 0, row);
        layout.setComponentAlignment(languageLabel, Alignment.MIDDLE_RIGHT);

        languageOption = new OptionGroup();
        languageOption.setVisible(project.isGroovySupport());
        languageOption.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        languageOption.setStyleName("horizontal");
        languageOption.addValueChangeListener(new ControllerSelectListener(this));
        layout.addComponent(languageOption, 1, row);

        row++;
        final Label messagePackLabel = new Label(messages.getMessage("ScreenPropertiesPanel.messagePack"));
        layout.addComponent(messagePackLabel, 0, row);
        layout.setComponentAlignment(messagePackLabel, Alignment.MIDDLE_RIGHT);

        messagePackField = new TextField();
        messagePackField.setWidth(FIELD_WIDTH);
        messagePackField.setImmediate(true);
        layout.addComponent(messagePackField, 1, row);
        messagePackField.addValueChangeListener(switchListener);

        row++;
        captionLabel = new Label(messages.getMessage("ScreenPropertiesPanel.caption"));
        layout.addComponent(captionLabel, 0, row);
        layout.setComponentAlignment(captionLabel, Alignment.MIDDLE_RIGHT);

        // Caption and icon use the same resource-field factory, so both open the message editor
        // against the current message pack.
        captionField = createResourceField();
		TestIds.setComponentId(captionField, "ScreenPanel");
        captionField.setWidth(FIELD_WIDTH);
        layout.addComponent(captionField, 1, row);
        captionField.addValueChangeListener(switchListener);

        row++;
        iconLabel = new Label(messages.getMessage("ScreenPropertiesPanel.icon"));
        layout.addComponent(iconLabel, 0, row);
        layout.setComponentAlignment(iconLabel, Alignment.MIDDLE_RIGHT);

        iconField = createResourceField();
        // Maps the ellipsis icon to the icon chooser. The chooser starts with no module; activate
        // supplies one for ordinary screens.
        Map iconActions = new HashMap<>();
        iconAction = new IconSelectAction(app, null, iconField);
        iconActions.put(FontAwesome.ELLIPSIS_H, iconAction);
        iconField.setActions(iconActions);
        iconField.setWidth(FIELD_WIDTH);
        layout.addComponent(iconField, 1, row);
        iconField.addValueChangeListener(switchListener);

		row++;
		Label focusLabel = new Label(messages.getMessage("ScreenPropertiesPanel.focusComponent"));
		layout.addComponent(focusLabel, 0, row);
		layout.setComponentAlignment(focusLabel, Alignment.MIDDLE_RIGHT);

		focusField = new ComboBox();
		focusField.setFilteringMode(FilteringMode.CONTAINS);
        focusField.setImmediate(true);
		focusField.setWidth(FIELD_WIDTH);
		layout.addComponent(focusField, 1, row);
        focusField.addValueChangeListener(switchListener);

        row++;
        datasourceLabel = new Label(messages.getMessage("ScreenPropertiesPanel.datasource"));
        layout.addComponent(datasourceLabel, 0, row);
        layout.setComponentAlignment(datasourceLabel, Alignment.MIDDLE_RIGHT);

        datasourceField = new ComboBox();
        datasourceField.setFilteringMode(FilteringMode.CONTAINS);
        datasourceField.setImmediate(true);
        datasourceField.setWidth(FIELD_WIDTH);
        layout.addComponent(datasourceField, 1, row);
        datasourceField.addValueChangeListener(switchListener);

        row++;
        lookupLabel = new Label(messages.getMessage("ScreenPropertiesPanel.lookupComponent"));
        layout.addComponent(lookupLabel, 0, row);
        layout.setComponentAlignment(lookupLabel, Alignment.MIDDLE_RIGHT);

        lookupField = new ComboBox();
		lookupField.setFilteringMode(FilteringMode.CONTAINS);
        lookupField.setImmediate(true);
        lookupField.setWidth(FIELD_WIDTH);
        layout.addComponent(lookupField, 1, row);
        lookupField.addValueChangeListener(switchListener);

        row++;
        agentLabel = new Label(messages.getMessage("ScreenPropertiesPanel.agent"));
        layout.addComponent(agentLabel, 0, row);
        layout.setComponentAlignment(agentLabel, Alignment.MIDDLE_RIGHT);

        agentField = new ComboBox();
        agentField.setTextInputAllowed(false);
        agentField.setImmediate(true);
        agentField.setWidth(FIELD_WIDTH);
        agentField.addValueChangeListener(switchListener);
        agentField.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        layout.addComponent(agentField, 1, row);

        row++;
        multipleOpenLabel = new Label(messages.getMessage("ScreenPropertiesPanel.multipleOpen"));
        layout.addComponent(multipleOpenLabel, 0, row);
        layout.setComponentAlignment(multipleOpenLabel, Alignment.MIDDLE_RIGHT);

        multipleOpenField = new CheckBox();
        layout.addComponent(multipleOpenField, 1, row);
        layout.setComponentAlignment(multipleOpenField, Alignment.MIDDLE_LEFT);
        multipleOpenField.addValueChangeListener(switchListener);

        row++;
        // The last grid row holds three buttons, each with its own click listener, side by side in
        // one horizontal layout.
        final Button actionsButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.actions"));
        actionsButton.addClickListener(new ActionsEditorClickListener(this));

        final Button timersButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.timers"));
        timersButton.addClickListener(new TimersClickListener(this));

        final Button dialogModeButton = new StudioButton(messages.getMessage("ScreenPropertiesPanel.dialogMode"));
        dialogModeButton.addClickListener(new DialogModeClickListener(this));

        HorizontalLayout buttonsLayout = new HorizontalLayout(actionsButton, timersButton, dialogModeButton);
        buttonsLayout.setSpacing(true);
        layout.addComponent(buttonsLayout, 1, row);
    }

    /**
     * Ancestor selector, used only for main and login windows; its items are screens, not strings.
     */
    private void buildAncestorCombo() {
        ancestorCombo = new ComboBox();
        ancestorCombo.setImmediate(true);
        ancestorCombo.setFilteringMode(FilteringMode.CONTAINS);
        ancestorCombo.setWidth(FIELD_WIDTH);
        ancestorCombo.addValueChangeListener(new AncestorScreenListener(this));
    }

    /**
     * Disabled, so it only displays the ancestor of a locked ordinary screen.
     */
    private void buildAncestorText() {
        ancestorText = new TextField();
        ancestorText.setEnabled(false);
        ancestorText.setImmediate(true);
        ancestorText.setWidth(FIELD_WIDTH);
    }

    /**
     * Builds a localizable field whose select handler reads screen and messagePackField when it is
     * invoked, not when it is built. It opens the message editor with the screen's module, the
     * pack and the field's text. It refreshes the app's messages only when the editor reports a
     * change.
     */
    private LocalizableTextField createResourceField() {
        LocalizableTextField field = new LocalizableTextField(null, null);
        field.setSelectHandler((l, text) -> {
			boolean changed = resourceChooser.openMessage(screen.getModule(), (String)messagePackField.getValue(), text, false, true, new ChooseCallback(field));
			if (changed) {
				app.refreshMessages(resourceChooser);
			}
        });
        return field;
    }

    /**
     * Creates the abstract/existing option group, starting on abstractCaption, inside a vertical
     * container. updateExtendsField later adds the field below it.
     */
    private Layout createExtendsLayout() {
        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);

        extendsOption = new OptionGroup();
        extendsOption.setStyleName("horizontal");
        extendsOption.setImmediate(true);
        extendsOption.addItem(abstractCaption);
        extendsOption.addItem(existingCaption);
        extendsOption.select(abstractCaption);
        extendsOption.addValueChangeListener(new RefreshListener(this));

        layout.addComponent(extendsOption);
        return layout;
    }

    /**
     * Keeps extendsField in step with extendsOption. In existing mode a ComboBox, or no field at
     * all, is replaced by an empty required TextField; if the field is already a TextField nothing
     * happens. Any other mode always rebuilds the ComboBox from the candidates plus any ancestor
     * controllers not yet listed. It keeps the old value only if that value is one of the new
     * items, and keeps the old visibility. Example: a typed "com.x.Custom" is lost on switching
     * back unless a candidate has that exact string.
     */
    final void updateExtendsField() {
		if (extendsOption.getValue() == existingCaption &&
			(extendsField == null || extendsField instanceof ComboBox)) {
			final TextField textField = new TextField();
			textField.setRequired(true);
			textField.setWidth(FIELD_WIDTH);
			textField.setImmediate(true);

			if (extendsField != null) {
				extendsContainer.replaceComponent(extendsField, textField);
			} else {
				extendsContainer.addComponent(textField);
			}
			extendsField = textField;

			// Each new component gets a fresh ExtendsChangeListener; the discarded one is not
			// reused.
			extendsField.addValueChangeListener(new ExtendsChangeListener(this));
		} else if(extendsOption.getValue() != existingCaption) {
			final ComboBox box = new ComboBox();
			box.setFilteringMode(FilteringMode.CONTAINS);
			box.setImmediate(true);
			box.setNullSelectionAllowed(false);
			box.setRequired(true);
			box.setWidth(FIELD_WIDTH);
			for (String item : getControllerCandidates()) {
				box.addItem(item);
			}

			if (ancestorControllers != null) {
				// Adds ancestor controllers after the candidates, skipping duplicates, so the
				// candidates come first in the list.
				ancestorControllers.stream().filter(item -> !box.getItemIds().contains(item)).forEach(box::addItem);
			}

			if (extendsField != null) {
				String value = (String) extendsField.getValue();
				if (box.getItemIds().contains(value)) {
					box.setValue(value);
				}
				box.setVisible(extendsField.isVisible());
			}

			if (extendsField != null) {
				extendsContainer.replaceComponent(extendsField, box);
			} else {
				extendsContainer.addComponent(box);
			}
			extendsField = box;

			extendsField.addValueChangeListener(new ExtendsChangeListener(this));
		}
    }

	/**
	 * mainWindow is checked before loginWindow. Main and login windows get candidates built from
	 * the project's screens with that id; every other screen gets the fixed abstract set.
	 */
	private Set<String> getControllerCandidates() {
		Set<String> candidates;
		if (mainWindow) {
			candidates = AbstractController.mainWindowValues(project, screenSynchronizer);
		} else if (loginWindow) {
			candidates = AbstractController.loginWindowValues(project, screenSynchronizer);
		} else {
			candidates = AbstractController.abstractValues();
		}
		return candidates;
	}

	/**
	 * Lists the component names from screenHelper. Unlike the datasource and lookup lists, a saved
	 * focus component missing from that list is still appended, so it can be selected rather than
	 * dropped.
	 */
	final void refreshFocusComponents() {
		focusField.removeAllItems();
		List<String> items = screenHelper.getComponentNames(screen);
		for (String name : items) {
			focusField.addItem(name);
		}
		if (!Strings.isNullOrEmpty(screen.getFocusComponent())) {
			if (!focusField.containsId(screen.getFocusComponent())) {
				focusField.addItem(screen.getFocusComponent());
			}
		}
		if (!Strings.isNullOrEmpty(screen.getFocusComponent())) {
			focusField.select(screen.getFocusComponent());
		} else {
			focusField.select(null);
		}
	}

	/**
	 * Lists the screen's datasource ids and selects the saved one only if it is listed, otherwise
	 * nothing. The language is pushed to screenManager before the ancestor name is resolved. The
	 * row is enabled only when the resolved name equals the editor base class.
	 */
	final void refreshDatasources() {
        datasourceField.removeAllItems();
        List<Datasource> datasources = screen.getDatasources();
        for (Datasource ds : datasources) {
            datasourceField.addItem(ds.getId());
        }
        if (!Strings.isNullOrEmpty(screen.getDatasource()) && datasourceField.containsId(screen.getDatasource())) {
            datasourceField.select(screen.getDatasource());
        } else {
            datasourceField.select(null);
        }
		applyLanguage();
        String controllerClass = screenManager.resolveAncestorName((String) extendsField.getValue(), project);
        boolean isEditor = AbstractController.EDITOR_ANCESTOR.getFqn().equals(controllerClass);
        datasourceLabel.setEnabled(isEditor);
        datasourceField.setEnabled(isEditor);
	}

	/**
	 * Same pattern as refreshDatasources for lookup names. The row is enabled only when the
	 * resolved ancestor equals the lookup base class.
	 */
	final void refreshLookupComponents() {
		lookupField.removeAllItems();
		List<String> names = screenHelper.getLookupNames(screen);
		for (String name : names) {
			lookupField.addItem(name);
		}
		if (!Strings.isNullOrEmpty(screen.getLookupComponent()) && lookupField.containsId(screen.getLookupComponent())) {
			lookupField.select(screen.getLookupComponent());

		} else {
			lookupField.select(null);
		}
		applyLanguage();
        String controllerClass = screenManager.resolveAncestorName((String) extendsField.getValue(), project);
        boolean isLookup = AbstractController.LOOKUP_ANCESTOR.getFqn().equals(controllerClass);
        lookupLabel.setEnabled(isLookup);
        lookupField.setEnabled(isLookup);
	}

    /**
     * Fills the panel for a screen. The flags and controllerEditable are set first, because later
     * steps read them. The ancestor is shown before fillControllerFields, which needs the ancestor
     * screen's controllers. Main and login windows skip the component lists and get fixed defaults
     * instead.
     */
    @Override
    public void activate(ScreenDesignPage page, Screen screen) {
        activating = true;

		ControllerDescriptor descriptor = ScreenControllerResolver.findDescriptor(screen.getModule(), screen.getControllerName());
		// Editable when no descriptor is found for the module and controller name, or when the
		// found one is editable.
		controllerEditable = ((descriptor != null) && descriptor.editable) || (descriptor == null);

        owner = page;
        this.screen = screen;
        mainWindow = "mainWindow".equals(screen.getId());
		loginWindow = "loginWindow".equals(screen.getId());
        locked = page.isReadOnly2();

        for (ScriptLanguage lang : ScriptLanguage.values()) {
            languageOption.addItem(lang);
        }

        languageOption.setValue(screen.getControllerLang());
		applyLanguage();

		// Value checked for language switching is the screen's controller, or the descriptor name
		// when that is blank.
		String language = screen.getController();
		if (StringUtils.isBlank(language) && descriptor != null) {
			language = descriptor.name;
		}
		languageOption.setEnabled(screenManager.isLanguageSwitchable(language));

        Set<Module> set = screen.getModule().getProject().getModules();
        for (Module m : set) {
            // Only modules that have a screen configuration can be chosen.
            if (m.getScreenConfig() != null) {
                moduleField.addItem(m);
            }
        }
        moduleField.setValue(screen.getModule());
        referenceField.setModule(screen.getModule());

        // A read-only page locks the module unless the ancestor comes from a base module or a GUI
        // dependency group.
        if (locked && !checkAncestorModule(screen)) {
            moduleField.setEnabled(false);
        }

        updateAncestorInfo(screen);
        referenceField.setValue(screen.getReference());
        idField.setValue(screen.getId());
        controllerField.setValue(screen.getControllerName());
		fillControllerFields(screen);
        messagePackField.setValue(screen.getMessagesPack());
        captionField.setText(screen.getCaption());
        multipleOpenField.setValue(screen.getMultipleOpen());

        if (!mainWindow && !loginWindow) {
			refreshFocusComponents();

			refreshDatasources();
			refreshLookupComponents();
			iconAction.setModule(screen.getModule());
        } else {
			applyMainWindowDefaults();
        }

        // Agent and icon are filled only when the project's base group enables them; otherwise
        // both rows are hidden.
        if (ProjectGroups.isEnabledFor(project.getBaseProjectsGroup())) {
            agentField.addItems(Arrays.asList(Screen.Agent.values()));
            agentField.setValue(screen.getAgent());
            iconField.setText(screen.getIcon());
        } else {
            agentLabel.setVisible(false);
            agentField.setVisible(false);

            iconLabel.setVisible(false);
            iconField.setVisible(false);
        }

		updateInheritanceStyles();

        activating = false;
    }

    // the module stays editable only when the ancestor comes from a base module or a GUI dependency
    private boolean checkAncestorModule(Screen screen) {
        boolean result;
        if (screen.getAncestorScreen() instanceof BaseModuleScreen) {
            result = (((BaseModuleScreen) screen.getAncestorScreen()).getBaseModule() instanceof BaseModule);
        } else {
            // A screen without an ancestor yields false here, so on a locked page its module is
            // disabled.
            result = screen.getAncestorScreen() != null ? screen.getAncestorScreen().getModule() instanceof GuiDependencyGroup : false;
        }
        return result;
    }

    /**
     * Forces the web module, creating it if absent, and disables the choice, hiding rows that do
     * not apply. updateExtendsField runs again because mainWindow/loginWindow are now set. This
     * rebuilds the ComboBox from main/login candidates, keeping the value set by
     * fillControllerFields only if it is one of them.
     */
    private void applyMainWindowDefaults() {
        moduleField.setValue(project.getOrCreateModule(WebModule.class));
        referenceField.setModule(project.getOrCreateModule(WebModule.class));
        moduleField.setEnabled(false);

        lookupLabel.setVisible(false);
        lookupField.setVisible(false);

        datasourceLabel.setVisible(false);
        datasourceField.setVisible(false);

        multipleOpenLabel.setVisible(false);
        multipleOpenField.setVisible(false);

        captionLabel.setVisible(false);
        captionField.setVisible(false);

        iconLabel.setVisible(false);
        iconField.setVisible(false);

        updateExtendsField();
    }

    /**
     * Three cases. An unlocked ordinary screen hides the ancestor row and stops. A locked ordinary
     * screen shows the read-only text. Main and login windows show a combo of project screens with
     * the same id. After that, the stored ancestorRef, when not blank, is looked up and shown.
     */
    private void updateAncestorInfo(Screen screen) {
    	extendsLayout.removeAllComponents();
        if (!(mainWindow || loginWindow)) {
            if (!locked) {
                descriptorExtendsLabel.setVisible(false);
                extendsLayout.setVisible(false);
                return;
            }
            extendsLayout.addComponent(ancestorText);
        } else {
            ancestorCombo.removeAllItems();
			ancestorCombo.addItems(ScreenControllerResolver.findScreens(project, mainWindow ? "mainWindow" : "loginWindow"));
            extendsLayout.addComponent(ancestorCombo);
        }

        // actual update
        if (StringUtils.isNotBlank(screen.getAncestorRef())) {
            Screen ancestorScreen = ScreenControllerResolver.findScreen(screen.getAncestorRef(), project);
            // An unresolved ancestor shows a warning and leaves the combo or text unset.
            if (ancestorScreen == null) {
                app.showWarning(messages.getMessage("ScreenPropertiesPanel.ancestorNotFound", screen));
                return;
            }
            if (mainWindow || loginWindow) {
                // The ancestor is added when absent, so it can be selected even if the search did
                // not return it.
                if (!ancestorCombo.containsId(ancestorScreen)) {
                    ancestorCombo.addItem(ancestorScreen);
                }
                ancestorCombo.setValue(ancestorScreen);
            } else {
                ancestorText.setValue(ancestorScreen.toString());
            }
        }
    }

	/**
	 * Required follows visibility, so commit's required check on the extends value applies only
	 * while the row is shown.
	 */
	private void setExtendsFieldsVisible(boolean value) {
		extendsOption.setVisible(value);
		extendsLabel.setVisible(value);
		extendsField.setVisible(value);
		extendsField.setRequired(value);
        extendsValue = (String) extendsField.getValue();
	}

	private boolean isKnownController(String controller) {
		Set<String> knownControllers = getControllerCandidates();
		return knownControllers.contains(controller);
	}

    /**
     * Makes the extends row visible and required, then reads the screen's current base class and
     * its ancestor's controllers. A class that is a candidate or an ancestor controller selects
     * abstract mode; anything else, null included, selects existing mode. The class is added to a
     * ComboBox if missing and then set. Finally, visibility follows screen.isControllerEditable.
     */
    private void fillControllerFields(Screen screen) {
		setExtendsFieldsVisible(true);
		applyLanguage();
		String className = screenManager.getAncestorController(this.screen);
		ancestorControllers = screenManager.getAncestorControllers(screen.getAncestorScreen());
		if (isKnownController(className) || ancestorControllers.contains(className)) {
			extendsOption.select(abstractCaption);
		} else {
			extendsOption.select(existingCaption);
		}

		if (className != null) {
			if (extendsField instanceof ComboBox) {
				ComboBox extendsBox = (ComboBox)extendsField;
				// On a locked page every ancestor controller is added as well, not only the
				// current class.
				if (locked) {
					ancestorControllers.stream().filter(item -> !extendsBox.getItemIds().contains(item)).forEach(extendsBox::addItem);
				}
				if (!extendsBox.getItemIds().contains(className)) {
					((ComboBox)extendsField).addItem(className);
				}
			}
			extendsField.setValue(className);
		}

		setExtendsFieldsVisible(screen.isControllerEditable());
    }


    /**
     * Dot-separated identifiers made of ASCII letters, digits, underscore and dollar, with no
     * leading digit. Example: "com.app.Browse" matches, while "1x", "a..b" and "a." do not.
     */
    private final static String CONTROLLER_NAME_PATTERN = "([a-zA-Z_$][a-zA-Z\\d_$]*\\.)*[a-zA-Z_$][a-zA-Z\\d_$]*";

    /**
     * Passes when the whole name matches the pattern and no dot-separated segment is reported as
     * reserved by EntitySourceStore. The name must be non-null, since the matcher throws on null.
     */
    public static boolean isValidControllerName(String controllerName) {
        if (!Pattern.compile(CONTROLLER_NAME_PATTERN).matcher(controllerName).matches()) {
            return false;
        }
        String[] split = controllerName.split("\\.");
        for (String item : split) {
            if (EntitySourceStore.isReservedWord(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates in order and stops at the first failure with a warning and false, leaving the
     * screen untouched. The checks are: the id validators, required values, the controller name, a
     * clash between the controller and extends names, and the existing-class name. Only after all
     * of them pass does it write, refresh and save.
     */
    @Override
    public boolean commit(Screen screen) {
        try {
            if (idField.isEnabled()) {
                idField.validate();
            }
        } catch (Validator.InvalidValueException e) {
            app.showWarning(e.getMessage());
            return false;
        }
        // && binds tighter than ||, so an empty extends value fails only when the extends field is
        // required.
        if (Strings.isNullOrEmpty(referenceField.getValue())
                || Strings.isNullOrEmpty(idField.getValue())
                || Strings.isNullOrEmpty(controllerField.getValue())
                || extendsField.isRequired() && Strings.isNullOrEmpty((String) extendsField.getValue())) {
            app.showWarning(messages.getMessage("ScreenPropertiesPanel.required"));
            return false;
        }
        String controllerName = controllerField.getValue();
        if (!isValidControllerName(controllerName)) {
            app.showWarning(messages.getMessage("ScreenPropertiesPanel.wrongControllerName"));
            return false;
        }


        String controllerExtends = (String) extendsField.getValue();
        // Rejects an extends value that differs from the controller name as a string but has the
        // same ClassName name. Equal strings pass this check.
        if (StringUtils.isNotBlank(controllerExtends)
                && !java.util.Objects.equals(controllerName, controllerExtends)
                && Objects.equals(ClassName.of(controllerName).getName(), ClassName.of(controllerExtends).getName())) {
            app.showWarning(messages.getMessage("ScreenPropertiesPanel.controllerNameMatchControllerExtends"));
            return false;
        }

        // The free-text base class is validated only when existing mode is chosen and the field is
        // enabled and visible.
        if (extendsOption.getValue() == existingCaption && extendsField.isEnabled() && extendsField.isVisible() &&
				!isValidControllerName((String)extendsField.getValue())) {
			app.showWarning(messages.getMessage("ScreenPropertiesPanel.wrongExistingControllerName"));
			return false;
		}

        // Screen fields are written before the refresh, and the language is re-applied before
        // saving. The controller is saved with the current extends value and the editability found
        // at activation.
        writeToScreen();
        screenHelper.refresh(screen);
        applyLanguage();
		screenManager.saveController(screen, (String) extendsField.getValue(), controllerEditable);
        return true;
    }

    /**
     * Pushes the selected language, possibly null, into screenManager, which the ancestor
     * resolution and controller save then use.
     */
    final void applyLanguage() {
        screenManager.setControllerLanguage((ScriptLanguage) languageOption.getValue());
    }

    /**
     * Copies the field values into the screen. Caption and icon become null when empty, and combos
     * with no selection write null.
     */
    final void writeToScreen() {
        screen.setModule((Module) moduleField.getValue());
        // Only the main and login windows take their ancestor from the combo; other screens keep
        // their existing ancestorRef.
        if ((mainWindow || loginWindow) && ancestorCombo.getValue() != null) {
            String ancestorRef = ((Screen) ancestorCombo.getValue()).getReference();
            screen.setAncestorRef(ancestorRef);
        }
        screen.setReference(referenceField.getValue());
        screen.setId(idField.getValue());
        screen.setControllerName(controllerField.getValue());
        screen.setMessagesPack(messagePackField.getValue());
        screen.setCaption(Strings.emptyToNull(captionField.getText()));
        screen.setFocusComponent((String) focusField.getValue());
        screen.setDatasource((String) datasourceField.getValue());
        screen.setLookupComponent((String) lookupField.getValue());
        screen.setAgent((Screen.Agent) agentField.getValue());
        screen.setMultipleOpen(multipleOpenField.getValue());
        screen.setControllerLang((ScriptLanguage) languageOption.getValue());
        screen.setIcon(Strings.emptyToNull(iconField.getText()));
    }

    @Override
    public void deactivate() {
        // do nothing
    }

    /**
     * Focuses the module if editable, else the controller if editable, else the panel itself.
     */
    @Override
    public void openingFocus() {
        if (moduleField != null && FormHelper.isEditable(moduleField)) {
            moduleField.focus();
        } else if (controllerField != null && FormHelper.isEditable(controllerField)) {
            controllerField.focus();
        } else {
            focus();
        }
    }

	/**
	 * Each string is the key looked up in the screen's inheritance map for that field.
	 */
	final void updateInheritanceStyles() {
		applyInheritanceStyle(idField, "id");
		applyInheritanceStyle(moduleField, "module");
		applyInheritanceStyle(controllerField, "controllerName");
		applyInheritanceStyle(messagePackField, "messagesPack");
		applyInheritanceStyle(captionField, "caption");
		applyInheritanceStyle(focusField, "focusComponent");
		applyInheritanceStyle(datasourceField, "datasource");
		applyInheritanceStyle(lookupField, "lookupComponent");
		applyInheritanceStyle(agentField, "agent");
		applyInheritanceStyle(iconField, "icon");
	}

	/**
	 * When refresh is true the processed XML is regenerated from the screen before it is stored.
	 */
	private void saveScreen(boolean refresh) {
        if (refresh) {
            screen.setProcessedXml(screenHelper.toXml(screen));
        }
		screenStorage.store(screen, true);
	}

	/**
	 * Both styles are removed first, so repeated calls do not pile up. PARENT adds "inherited",
	 * MODIFIED adds "modified", and any other state or a missing entry leaves the field unstyled.
	 */
	private void applyInheritanceStyle(Component component, String field) {
		InheritanceState state = screen.getInheritanceMap().get(field);
		component.removeStyleName("inherited");
		component.removeStyleName("modified");
		if (state != null) {
			switch (state) {
				case PARENT:
					component.addStyleName("inherited");
					break;
				case MODIFIED:
					component.addStyleName("modified");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Unlike activate, this uses the controller name currently typed, not the one stored on the
	 * screen.
	 */
	final boolean isControllerEditable() {
		ControllerDescriptor descriptor = ScreenControllerResolver.findDescriptor(screen.getModule(), controllerField.getValue());
		return descriptor == null || descriptor.editable;
	}

	/**
	 * Null when the controller text is blank, no module is selected, or no descriptor matches the
	 * pair.
	 */
	@Nullable
	public Path getControllerPath() {
		String controller = controllerField.getValue();
		Module module = (Module) moduleField.getValue();
		if (StringUtils.isBlank(controller) || module == null) {
			return null;
		}

		ControllerDescriptor controllerDescriptor = ScreenControllerResolver.findDescriptor(module, controller);
		return controllerDescriptor == null ? null : controllerDescriptor.path;
	}

    /**
     * Base controller classes known to the designer, each tied to its fully qualified name.
     */
    public enum AbstractController {
        FRAME_ANCESTOR("com.telsaria.cuba.gui.components.AbstractFrame"),
        WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractWindow"),
        LOOKUP_ANCESTOR("com.telsaria.cuba.gui.components.AbstractLookup"),
        EDITOR_ANCESTOR("com.telsaria.cuba.gui.components.AbstractEditor"),
        APP_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.mainwindow.AppMainWindow"),
        ABSTRACT_MAIN_WINDOW_ANCESTOR("com.telsaria.cuba.gui.components.AbstractMainWindow"),
        APP_LOGIN_WINDOW_ANCESTOR("com.telsaria.cuba.web.app.loginwindow.AppLoginWindow");

        private String fqn;
        AbstractController(String fqn) {
            this.fqn = fqn;
        }

        /**
         * A hash set, so its iteration order, and thus the ComboBox order, is unspecified. The
         * same instance is returned on every call.
         */
        private static final Set<String> abstractValues = Sets.newHashSet(
                FRAME_ANCESTOR.fqn,
                WINDOW_ANCESTOR.fqn,
                LOOKUP_ANCESTOR.fqn,
                EDITOR_ANCESTOR.fqn
        );

        /**
         * Syncs each project screen with id "loginWindow" before reading its controller name, then
         * appends the two login base classes. Insertion order is kept and duplicates collapse.
         */
        public static Set<String> loginWindowValues(Project project, ScreenFactory controller) {
            Set<String> result = new LinkedHashSet<>();

            List<Screen> loginWindows = ScreenControllerResolver.findScreens(project, "loginWindow");
            for (Screen screen : loginWindows) {
                controller.sync(screen);
                result.add(screen.getControllerName());
            }

            result.add(APP_LOGIN_WINDOW_ANCESTOR.fqn);
            result.add(WINDOW_ANCESTOR.fqn);

            return result;
        }

        /**
         * Same scheme as loginWindowValues for "mainWindow" screens, ending with the two
         * main-window base classes.
         */
        public static Set<String> mainWindowValues(Project project, ScreenFactory controller) {
            Set<String> result = new LinkedHashSet<>();

            List<Screen> mainWindows = ScreenControllerResolver.findScreens(project, "mainWindow");
            for (Screen screen : mainWindows) {
                controller.sync(screen);
                result.add(screen.getControllerName());
            }

            result.add(APP_MAIN_WINDOW_ANCESTOR.fqn);
            result.add(ABSTRACT_MAIN_WINDOW_ANCESTOR.fqn);

            return result;
        }

        public static Set<String> abstractValues() {
            return abstractValues;
        }

        public String getFqn() {
            return fqn;
        }
    }
}
