/*
 * A property panel for a screen template. It adds a module combo and a package field above the
 * inherited template fields, a collapsible list of message-key fields, and, for projects with
 * Groovy support, a controller-language choice. `bind` fills the panel from a template. A module
 * change, or a value change reported by `fieldsLayout`, recomputes the package through
 * `computeScreenId`, and a module change also refreshes the choices of SCREEN-typed combos.
 * `afterSave` copies messages opened through the message fields into the template's overridden
 * messages. `fieldsByProperty`, `screenEditor`, `templateProcessor` and `logger2` are shared with
 * `MessagePromptListener`.
 */
package com.telsaria.studio.ui.sd.dialogs;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.sd.template.ScreenGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.component.BaseModule;
import com.telsaria.studio.common.model.component.BaseModuleType;
import com.telsaria.studio.common.model.component.ExtendedScreenDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.palette.template.AbstractPropertyPanel;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTemplatePropertiesLayout extends AbstractPropertyPanel {

    /**
     * Package-private so that `MessagePromptListener` can log through it.
     */
    Logger logger2 = LoggerFactory.getLogger(getClass());

    private ClassNameField packageNameField;
    private ComboBox moduleCombo;
    private StudioButton toggleButton;
    private FormGridLayout messagesLayout;

    /**
     * A single editor window shared by all message-key fields; the listener sets its flags before
     * each use.
     */
    final LocMessageEditor screenEditor;

    private FormGridLayout fieldsLayout2;

    /**
     * Renders expression values of template messages with property values as parameters.
     */
    TemplateEngine templateProcessor;

    public ScreenTemplatePropertiesLayout(Messages messages, Project entityClass, App app, LocMessageEditor screenEditor,
                                          TemplateEngine templateProcessor) {
        super(messages, entityClass, app);

        this.screenEditor = screenEditor;
        this.templateProcessor = templateProcessor;
    }

    /**
     * Fills the fields from the given template and the given default module and package.
     */
    public void bind(@Nullable  Template template, Module defaultModule, String packageName) {
        // `initialize` must have run before this, since `moduleCombo`, `packageNameField` and the
        // message widgets are created there. A module or package the user already chose is kept;
        // defaults fill only empty fields.
        boolean visible = template != null;
        if (visible) {
            if (moduleCombo.getValue() == null) {
                moduleCombo.setValue(defaultModule);
                packageNameField.setModule(defaultModule);
            }
            if (StringUtils.isBlank(packageNameField.getValue())) {
                packageNameField.setValue(packageName);
            }
        }
        moduleCombo.setVisible(visible);
        packageNameField.setVisible(visible);

        // The language choice is rebuilt only for projects with Groovy support; otherwise none is
        // ever added, and `applyDefaults` returns null.
        if (entityClass.isGroovySupport()) {
            updateLanguageSelect(template);
        }

        fillFields(template);
        populateMessages(template);
        // When the combo is still empty (no template was given), choices are refreshed for
        // `defaultModule` instead.
        refreshScreenChoices(moduleCombo.getValue() == null ? defaultModule : (Module) moduleCombo.getValue());
    }

    private void populateMessages(Template template) {
        messagesLayout.removeAllComponents();
        List<Message> messages = template != null ? template.getMessages() : new ArrayList<>();
        // The show/hide button is hidden when there are no messages, including when the template
        // is null.
        toggleButton.setVisible(!messages.isEmpty());
        if (messages.isEmpty())
            return;

        for (Message message : messages) {
            MessageKeyField field = new MessageKeyField(this, message);
            messagesLayout.addField(field);
        }
    }

    @Override
    protected void initialize() {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setWidth("100%");

        fieldsLayout2 = new FormGridLayout();
        moduleCombo = new ComboBox(messages.getMessage("ScreenDesignPage.module"));
        moduleCombo.setImmediate(true);
        moduleCombo.setWidth("100%");
        // Only modules with a screen configuration can be chosen.
        for (Module module : entityClass.getModules()) {
            if (module.getScreenConfig() != null) {
                moduleCombo.addItem(module);
            }
        }
        moduleCombo.setRequired(true);
        moduleCombo.setRequiredError(messages.format("fieldRequiredMsg", moduleCombo.getCaption()));
        moduleCombo.setNullSelectionAllowed(false);
        // At this point the combo already holds the new module, so `computeScreenId(false)`
        // derives the package for it. The field's module is updated only afterwards, and screen
        // choices are then narrowed to that module.
        moduleCombo.addValueChangeListener((Serializable & Property.ValueChangeListener) event -> {
            packageNameField.setValue(computeScreenId(false));
            Module newValue = (Module) moduleCombo.getValue();
            packageNameField.setModule(newValue);
            refreshScreenChoices(newValue);
        });
        fieldsLayout2.addField(moduleCombo);

        packageNameField = new ClassNameField(app);
        packageNameField.setCaption(messages.getMessage("TemplatePropertiesLayout.packageName"));
        packageNameField.setBasePath(entityClass.getRootPackage().replace('.', '/'));
        packageNameField.setWidth("100%");
        packageNameField.setImmediate(true);
        packageNameField.setRequired(true);
        packageNameField.setRequiredError(messages.format("fieldRequiredMsg", packageNameField.getCaption()));
        fieldsLayout2.addField(packageNameField);

        verticalLayout.addComponent(fieldsLayout2);

        // Inserted at the index of `fieldsLayout`, so the module and package fields sit directly
        // above the inherited template fields.
        formLayout.addComponent(verticalLayout, formLayout.getComponentIndex(fieldsLayout));
        // Passing true keeps a package that already ends with the selected entity's package name,
        // so editing a template field does not undo it.
        fieldsLayout.addValueChangeHandler(ev -> packageNameField.setValue(computeScreenId(true)));

        // Creates the toggle button and the message layout, which `populateMessages` and
        // `afterSave` rely on.
        validateFields();
    }

    private void validateFields() {
        toggleButton = new StudioButton(messages.getMessage("TemplatePropertiesLayout.showLocMsg"));
        toggleButton.addStyleName("toggle-advanced-btn");
        toggleButton.addStyleName("borderless");
        toggleButton.setIcon(FontAwesome.CARET_RIGHT);
        toggleButton.setVisible(false);
        toggleButton.addClickListener((Serializable & Button.ClickListener) event -> {
            // The button flips the message list's visibility, and its caption and caret follow the
            // new state.
            messagesLayout.setVisible(!messagesLayout.isVisible());
            if (messagesLayout.isVisible()) {
                toggleButton.setCaption(messages.getMessage("TemplatePropertiesLayout.hideLocMsg"));
                toggleButton.setIcon(FontAwesome.CARET_DOWN);
            } else {
                toggleButton.setCaption(messages.getMessage("TemplatePropertiesLayout.showLocMsg"));
                toggleButton.setIcon(FontAwesome.CARET_RIGHT);
            }
        });
        fieldsLayout.addComponent(toggleButton);

        messagesLayout = new FormGridLayout();
        messagesLayout.setSizeFull();
        messagesLayout.setVisible(false);
        fieldsLayout.addComponent(messagesLayout);
    }

    @Override
    protected void afterSave(Template template) {
        // The overridden messages are rebuilt from scratch on each save. A message is kept only if
        // its field was opened (its message is non-null) and it has a non-blank "default" value.
        template.getOverriddenMessages().clear();
        for (Component component : messagesLayout) {
            if (component instanceof MessageKeyField) {
                Message message = ((MessageKeyField)component).getMessage();
                if (message != null && StringUtils.isNotBlank(message.getValues().get("default")))
                    template.getOverriddenMessages().add(message);
            }
        }
    }

    /**
     * Refresh list of "screen" fields.
     *
     * @param module module
     */
    protected void refreshScreenChoices(Module module) {
        // collect screen property fields
        List<ComboBox> screenPropertyFields = new ArrayList<>();
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            if (entry.getKey().getPropertyType() == PropertyType.SCREEN
                    && entry.getValue() instanceof ComboBox) {
                screenPropertyFields.add((ComboBox) entry.getValue());
            }
        }

        // Nothing to do when the template has no SCREEN properties shown as combos.
        if (screenPropertyFields.isEmpty())
            return;

        // With no module, every screen combo is emptied rather than left with choices from an
        // earlier module.
        if (module == null) {
            // clear all possible choices
            screenPropertyFields.forEach(AbstractSelect::removeAllItems);
            return;
        }

        // Because `&&` binds tighter than `||`, a screen qualifies if its module equals the chosen
        // one, or if the chosen module is an `ApplicationMenu` or `DesktopModule` and the screen's
        // module is a `DataModuleDependencies`.
        List<Screen> allScreens = entityClass.getScreens().stream()
                .filter(screen -> Objects.equals(screen.getModule(), module) ||
                        (module instanceof ApplicationMenu || module instanceof DesktopModule)
                                && screen.getModule() instanceof DataModuleDependencies)
                .collect(Collectors.toList());

        entityClass.getSubProjects().forEach(subProject ->
                subProject.getScreens().forEach(subScreen -> {
                    // From sub-projects, only `ExtendedScreenDescriptor` screens with a base
                    // module are taken. They qualify if the base module matches, or if the chosen
                    // module is a menu or desktop module and the base module is a
                    // `BaseModuleType`.
                    if ((Object) subScreen instanceof ExtendedScreenDescriptor) {
                        BaseModule baseModule = ((ExtendedScreenDescriptor) (Object) subScreen).getBaseModule();
                        if (baseModule != null
                                && ( baseModule.matches(module)
                                || (module instanceof ApplicationMenu || module instanceof DesktopModule)
                                && (Object) baseModule instanceof BaseModuleType)) {
                            allScreens.add(subScreen);
                        }
                    }
                })
        );

        for (ComboBox screenPropertyField : screenPropertyFields) {
            // New choices are added first; then choices outside the new list are removed. The
            // removal loops over a copy of the item ids, because the loop removes from the live
            // collection.
            screenPropertyField.addItems(allScreens);

            for (Object item : new ArrayList<>(screenPropertyField.getItemIds())) {
                if (!allScreens.contains(item))
                    screenPropertyField.removeItem(item);
            }
        }
    }

    @Override
    protected void beforeValidate() {
        // These two fields are created here and not in the inherited part, so they are validated
        // explicitly.
        moduleCombo.validate();
        packageNameField.validate();
    }

    public String applyPreviousValues() {
        // Returns the current package text, which may be null or blank.
        return packageNameField.getValue();
    }

    public Module rememberValues() {
        // Returns the selected module, or null if none is chosen.
        return (Module) moduleCombo.getValue();
    }

    /**
     * Derives a package name for the selected module. With no module, the text is returned
     * unchanged. With an entity, the result is the screen package for that entity and module,
     * unless `compareEntityName` is true and the text already ends with "." plus the entity
     * package name.
     */
    public String computeScreenId(boolean compareEntityName) {
        Module module = (Module) moduleCombo.getValue();
        String packageName = packageNameField.getValue();
        if (module == null) {
            return packageName;
        }
        EntityModel entity = getEntityValue();
        if (entity != null && compareEntityName &&
                StringUtils.endsWith(packageName, "." + ScreenGenerator.getEntityPackageName(entityClass, entity))) {
            return packageName;
        }

        // With no entity, the text is rebased from whichever project module's package it starts
        // with. For example, root "a.b", module "web" and text "a.b.web.screens.x" give subPackage
        // ".screens.x". If the setting is "screens", that becomes ".x", and the result is the
        // selected module's package name plus ".x".
        if (entity == null) {
            String rootPackage = entityClass.getRootPackage();

            for (Module currentModule : entityClass.getModules()) {
                String currentModulePackage = rootPackage + "." + currentModule.getName();
                if (StringUtils.startsWith(packageName, currentModulePackage)) {
                    String subPackage = packageName.substring(currentModulePackage.length(), packageName.length());
                    String entityFolderName = ScreenGenerator.getModulePackageName(entityClass, module.getName());
                    String screenPackages = entityClass.getSetting("settingsDefaultPackageForScreen");
                    if (StringUtils.isNotBlank(screenPackages) &&
                            StringUtils.startsWith(subPackage, "." + screenPackages)) {
                        // Drops the leading dot plus the setting's length, so ".screens.x" (8
                        // characters) loses ".screens" and keeps ".x".
                        subPackage = subPackage.substring(screenPackages.length() + 1);
                    }

                    return entityFolderName + subPackage;
                }
            }

           // A package outside every module's package is returned as typed.
           return packageName;
        }

        return ScreenGenerator.getScreenPackageName(entityClass, entity, module.getName());
    }

    @Nullable
    public ScriptLanguage applyDefaults() {
        for (Component component : fieldsLayout2) {
            if (component instanceof ControllerLanguageSelect) {
                return (ScriptLanguage) ((ControllerLanguageSelect) component).getValue();
            }
        }
        return null;
    }

    private void updateLanguageSelect(Template template) {
        // Any earlier select is removed first, so rebinding never leaves two selects.
        for (Component component : fieldsLayout2) {
            if (component instanceof ControllerLanguageSelect) {
                fieldsLayout2.removeField(component);
            }
        }

        if (template == null)
            return;

        // A select is added only if some controller file of the template has the extension
        // "groovy", and it starts at JAVA.
        if (template.getFiles("controller")
                .stream().anyMatch(file -> "groovy".equals(file.getFileExt()))) {
            ControllerLanguageSelect ct = new ControllerLanguageSelect(this);
            ct.setValue(ScriptLanguage.JAVA);

            fieldsLayout2.addField(ct);
        }
    }
}
