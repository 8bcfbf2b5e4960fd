/*
 * Extends the template property panel with screen-specific inputs: a module combo, a package
 * field, an optional language choice and a collapsible list of MessageField rows. init creates
 * these widgets, and setTemplate reads them, so init must have run before setTemplate is called.
 * setTemplate fills defaults, shows or hides the inputs and refills the combos of SCREEN-type
 * properties for the chosen module. A change to the module or to any template property recomputes
 * the package through getScreenPackage. afterSave writes the messages edited in the rows back to
 * the template as its overridden messages. The log, panel and templateEngine fields are
 * package-visible and are used by MessagePromptListener.
 */
package com.telsaria.studio.ui.sd.conflict;

import com.telsaria.studio.backend.DatabaseService;
import com.telsaria.studio.backend.sd.template.TemplateApi;
import com.telsaria.studio.backend.sd.template.TemplateFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseModuleInfo;
import com.telsaria.studio.common.model.base.BaseModuleScreen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.ReferencePackageField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.template.browse.TemplatePropertyPanel;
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout for editing properties of screen template: module, package, messages etc.
 */
public class ScreenTemplatePropertiesLayout extends TemplatePropertyPanel {

    Logger log = LoggerFactory.getLogger(getClass());

    private ComboBox moduleField;
    private FormGridLayout formLayout;
    private ReferencePackageField packageField;
    private StudioButton showMessagesButton;
    private FormGridLayout messagesLayout;

    final LocMessageEditor panel;
    DatabaseService templateEngine;


    public ScreenTemplatePropertiesLayout(Messages messages,
                                          Project dataModel,
                                          App app,
                                          LocMessageEditor panel,
                                          DatabaseService templateEngine,
                                          TemplateApi templateApi) {
        super(messages, dataModel, app, templateApi);
        this.panel = panel;
        this.templateEngine = templateEngine;
    }

    /**
     * Defaults only fill empty inputs: the module is set only if none is selected, and the package
     * only if it is blank. This keeps the user's choices when the template changes. With a null
     * template, the module and package fields are hidden and the message rows are cleared.
     */
    public void setTemplate(@Nullable CommonTemplate template, Module defaultModule, String packageName) {
        boolean validTemplate = template != null;
        if (validTemplate) {
            if (moduleField.getValue() == null) {
                moduleField.setValue(defaultModule);
                packageField.setModule(defaultModule);
            }
            if (StringUtils.isBlank(packageField.getValue()))
                packageField.setValue(packageName);
        }

        moduleField.setVisible(validTemplate);
        packageField.setVisible(validTemplate);

        if (dataModel.isGroovySupport())
            updateLanguageField(template);

        super.setTemplate(template);
        fillMessages(template);
        // With a null template no default module was applied above, so defaultModule is passed
        // directly whenever the combo is still empty.
        updateScreenCombos(moduleField.getValue() == null ? defaultModule : (Module) moduleField.getValue());
    }

    /**
     * Rebuilds the rows from scratch. The toggle button is shown only when the template has at
     * least one message, and a null template counts as having none.
     */
    private void fillMessages(CommonTemplate template) {
        messagesLayout.removeAllComponents();
        List<TemplateLocMessage> messages = template != null ? template.getMessages() : new ArrayList<>();

        showMessagesButton.setVisible(!messages.isEmpty());

        if (messages.isEmpty())
            return;

        for (TemplateLocMessage message : messages) {
            MessageField mf = new MessageField(this, message);
            messagesLayout.addField(mf);
        }
    }

    /**
     * Adds the module and package form into contentLayout, and the message toggle and grid into
     * propertiesLayout.
     */
    @Override
    protected void init() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidth("100%");

        formLayout = new FormGridLayout();

        moduleField = new ComboBox(messages.getMessage("ScreenDesignPage.module"));
        moduleField.setImmediate(true);
        moduleField.setWidth("100%");
        // Only modules with a screen config are offered, so a module without one cannot be
        // selected.
        for (Module module : dataModel.getModules()) {
            if (module.getScreenConfig() != null) {
                moduleField.addItem(module);
            }
        }
        moduleField.setRequired(true);
        moduleField.setRequiredError(messages.format("fieldRequiredMsg", moduleField.getCaption()));
        moduleField.setNullSelectionAllowed(false);
        // The package is recomputed in non-strict mode from the new module before packageField and
        // propertiesLayout are switched to that module. Then the SCREEN combos are refilled for
        // it.
        moduleField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            packageField.setValue(getScreenPackage(false));

            Module module = (Module) moduleField.getValue();
            packageField.setModule(module);
            propertiesLayout.setModule(module);
            updateScreenCombos(module);
        });
        formLayout.addField(moduleField);

        packageField = new ReferencePackageField(app);
        packageField.setCaption(messages.getMessage("TemplatePropertiesLayout.packageName"));
        // The base path is the root package with dots replaced by slashes; for example
        // com.acme.app becomes com/acme/app.
        packageField.setBasePath(dataModel.getRootPackage().replace('.', '/'));
        packageField.setWidth("100%");
        packageField.setImmediate(true);
        packageField.setRequired(true);
        packageField.setRequiredError(messages.format("fieldRequiredMsg", packageField.getCaption()));
        formLayout.addField(packageField);

        mainLayout.addComponent(formLayout);

        // Inserted at the current index of propertiesLayout, which places the form directly before
        // the template properties.
        contentLayout.addComponent(mainLayout, contentLayout.getComponentIndex(propertiesLayout));

        // Any template property change recomputes the package in strict mode. In that mode a
        // package that already ends with the selected entity's package is kept as typed.
        propertiesLayout.addValueChangeConsumer((Consumer<Property.ValueChangeEvent>) event ->
                packageField.setValue(getScreenPackage(true)));

        createMessagesLayout();
    }

    /**
     * The toggle button and the message grid both start hidden. fillMessages later shows the
     * button only when there are messages.
     */
    private void createMessagesLayout() {
        showMessagesButton = new StudioButton(messages.getMessage("TemplatePropertiesLayout.showLocMsg"));
        showMessagesButton.addStyleName("toggle-advanced-btn");
        showMessagesButton.addStyleName("borderless");
        showMessagesButton.setIcon(FontAwesome.CARET_RIGHT);
        showMessagesButton.setVisible(false);
        showMessagesButton.addClickListener(
                (Button.ClickListener & Serializable) event -> {
                    // Flips the grid's visibility first, then sets the caption and the caret icon
                    // to match the new state.
                    messagesLayout.setVisible(!messagesLayout.isVisible());

                    if (messagesLayout.isVisible()) {
                        showMessagesButton.setCaption(messages.getMessage("TemplatePropertiesLayout.hideLocMsg"));
                        showMessagesButton.setIcon(FontAwesome.CARET_DOWN);
                    } else {
                        showMessagesButton.setCaption(messages.getMessage("TemplatePropertiesLayout.showLocMsg"));
                        showMessagesButton.setIcon(FontAwesome.CARET_RIGHT);
                    }
                });
        propertiesLayout.addComponent(showMessagesButton);

        messagesLayout = new FormGridLayout();
        messagesLayout.setSizeFull();
        messagesLayout.setVisible(false);
        propertiesLayout.addComponent(messagesLayout);
    }

    @Override
    protected void afterSave(CommonTemplate template) {
        template.getOverriddenMessages().clear();
        for (Component mf : messagesLayout) {
            if (mf instanceof MessageField) {
                TemplateLocMessage message = ((MessageField) mf).getMessage();
                if (message != null && StringUtils.isNotBlank(message.getValues().get("default"))) {
                    template.getOverriddenMessages().add(message);
                }
            }
        }
    }

    /**
     * Collects the ComboBox fields of SCREEN-type properties and restricts their items to screens
     * usable from selectedModule. With a null module every such combo is emptied.
     */
    protected void updateScreenCombos(Module selectedModule) {
        List<ComboBox> screenDescriptorCombos = new ArrayList<>();

        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            if (entry.getKey().getPropertyType() == TemplateProperty.PropertyType.SCREEN &&
                    entry.getValue() instanceof ComboBox)
                screenDescriptorCombos.add((ComboBox) entry.getValue());
        }

        if (screenDescriptorCombos.isEmpty())
            return;

        if (selectedModule == null) {
            //noinspection RedundantCast
            screenDescriptorCombos.forEach((Consumer<ComboBox>) AbstractSelect::removeAllItems);
        } else {
            // A project screen qualifies if it belongs to selectedModule. It also qualifies if
            // selectedModule is a web or desktop module and the screen's module is a
            // GuiDependencyGroup.
            Collection<Screen> screens = dataModel.getScreens().stream()
                    .filter(screen -> Objects.equals(screen.getModule(), selectedModule) ||
                            ((selectedModule instanceof WebModule || selectedModule instanceof DesktopModule) &&
                                    screen.getModule() instanceof GuiDependencyGroup))
                    .collect(Collectors.toList());

            // A base-project screen is added if its base module matches selectedModule. It is also
            // added if the selection is a web or desktop module and its base module is a
            // BaseModule. Screens with no base module are skipped.
            for (BaseProject rootModel : dataModel.getBaseProjects()) {
                for (Screen screen : rootModel.getScreens()) {
                    if (screen instanceof BaseModuleScreen) {
                        BaseModuleInfo baseModule = ((BaseModuleScreen) screen).getBaseModule();
                        if (baseModule != null &&
                                (baseModule.matches(selectedModule) ||
                                        ((selectedModule instanceof WebModule || selectedModule instanceof DesktopModule) &&
                                                baseModule instanceof BaseModule))) {
                            screens.add(screen);
                        }
                    }
                }
            }

            for (ComboBox combo : screenDescriptorCombos) {
                // Adds the qualifying screens, then removes any item not among them. The item ids
                // are copied first because items are removed during the loop.
                combo.addItems(screens);

                for (Object itemId : new ArrayList<>(combo.getItemIds())) {
                    if (!screens.contains(itemId)) {
                        combo.removeItem(itemId);
                    }
                }
            }
        }
    }

    @Override
    protected void onValidate() {
        // If the module fails validation, its exception stops the method before the package is
        // checked.
        moduleField.validate();
        packageField.validate();
    }

    public String getPackageName() {
        return packageField.getValue();
    }

    public Module getModule() {
        return (Module) moduleField.getValue();
    }

    /**
     * Without a module, the package as typed is returned. With an entity selected, the result is
     * TemplateFactory's entity screen package for the module, unless strict mode finds that the
     * typed package already ends with "." plus the entity package. Otherwise, the first project
     * module whose root-prefixed package starts the typed text has that prefix replaced by the
     * selected module's screen package. If no module matches, the typed package is returned.
     */
    public String getScreenPackage(boolean strict) {
        Module module = (Module) moduleField.getValue();
        String pack = packageField.getValue();

        if (module == null) {
            return pack;
        }

        Entity entity = getEntityValue();
        if (entity != null) {
            if (strict && StringUtils.endsWith(pack, "." + TemplateFactory.getEntityPackage(dataModel, entity)))
                return pack;

            return TemplateFactory.getEntityScreenPackage(dataModel, entity, module.getName());
        }

        String rootPack = dataModel.getRootPackage();
        for (Module dmModule : dataModel.getModules()) {
            String modulePackage = rootPack + "." + dmModule.getName();
            if (!StringUtils.startsWith(pack, modulePackage)) continue;

            // Worked example: with root com.acme, typed com.acme.web.screens.orders and setting
            // "screens", the module package is com.acme.web and the tail is .screens.orders. The
            // tail then drops ".screens" to become .orders, which is appended to the base.
            String tail = pack.substring(modulePackage.length(), pack.length());
            String base = TemplateFactory.getModuleScreenPackage(dataModel, module.getName());

            String screenPackage = dataModel.getSetting("settingsDefaultPackageForScreen");
            if (StringUtils.isNotBlank(screenPackage) && StringUtils.startsWith(tail, ("." + screenPackage)))
                tail = tail.substring(screenPackage.length() + 1);

            return base + tail;
        }

        return pack;
    }

    /**
     * Returns the selection of the language group that updateLanguageField may have added to
     * formLayout, or null when no group is present.
     */
    @Nullable
    public ScriptLanguage getScriptLanguage() {
        for (Component field : formLayout) {
            if (field instanceof LanguageOptionGroup)
                return (ScriptLanguage) ((LanguageOptionGroup) field).getValue();
        }

        return null;
    }

    /**
     * Removes any existing language group, then adds a fresh one preselected to GROOVY. The new
     * group is added only when a "controller" file of the template has the extension groovy.
     */
    private void updateLanguageField(CommonTemplate template) {
        for (Component component : formLayout) {
            if (component instanceof LanguageOptionGroup) {
                formLayout.removeField(component);
            }
        }

        if (template == null)
            return;

        boolean groovyFound = template.getFilesByRole("controller")
                .stream()
                .anyMatch(filePath -> "groovy".equals(filePath.getFileExt()));

        if (groovyFound) {
            LanguageOptionGroup optionGroup = new LanguageOptionGroup(this);
            optionGroup.setValue(ScriptLanguage.GROOVY);
            formLayout.addField(optionGroup);
        }
    }
}
