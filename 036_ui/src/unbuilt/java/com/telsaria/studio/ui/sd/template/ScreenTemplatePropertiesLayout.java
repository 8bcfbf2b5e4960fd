/*
 * Builds the module and package fields shown before the template browser. It keeps them, an
 * optional controller-language choice and every SCREEN-typed template property in step with the
 * chosen template and module. refreshFields runs on each template selection: it seeds empty module
 * and package fields, rebuilds the language selector when the project supports Groovy, passes the
 * template to the base class and refills the screen options. Changing the module recomputes the
 * package name and narrows the screen choices. Changing the template recomputes the package but
 * keeps one that already ends in the entity part. The getters supply module, package and language
 * for screen generation.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.backend.sd.template.ScreenTemplateGenerator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ControllerLanguage;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MessagePack;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.AppModuleType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.TemplatePropertyType;
import com.telsaria.studio.common.model.base.AbstractScreenModule;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.ScreenWithBaseModule;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ReferenceSelector;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.templates.base.TemplatePropertiesLayout;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenTemplatePropertiesLayout extends TemplatePropertiesLayout {
    private FormGridLayout fieldLayout;

    private ReferenceSelector packageNameField;
    private ComboBox moduleComboBox;

    public ScreenTemplatePropertiesLayout(Messages messages,
                                           Project project,
                                           App app) {
        super(messages, project, app);
    }

    /**
     * Initial values only fill fields that are still empty, so the user's module and package
     * survive switching templates. With no template, both fields are hidden and left as they are.
     */
    public void refreshFields(@Nullable Template template, Module initialModule, String initialPackageName) {
        boolean isTemplateSelected = template != null;
        if (isTemplateSelected) {
            if (moduleComboBox.getValue() == null) {
                moduleComboBox.setValue(initialModule);
                packageNameField.setModule(initialModule);
            }
            if (StringUtils.isBlank(packageNameField.getValue())) {
                packageNameField.setValue(initialPackageName);
            }
        }
        moduleComboBox.setVisible(isTemplateSelected);
        packageNameField.setVisible(isTemplateSelected);

        if (project.isGroovySupport()) {
            updateLanguageSelector(template);
        }
        super.setTemplate(template);
        // When the combo is still empty, for example because no template was ever selected, screen
        // options are built for initialModule.
        Module m = moduleComboBox.getValue() == null ? initialModule : (Module) moduleComboBox.getValue();
        updateScreenOptions(m);
    }

    @Override
    protected void initCommonProperties() {
        VerticalLayout commonPropertiesLayout = new VerticalLayout();
        commonPropertiesLayout.setWidth("100%");

        fieldLayout = new FormGridLayout();
        moduleComboBox = new ComboBox(messages.getMessage("ScreenDesignPage.module"));
        moduleComboBox.setImmediate(true);
        moduleComboBox.setWidth("100%");
        for (Module module : project.getModules()) {
            if (module.getScreenConfig() != null)
                moduleComboBox.addItem(module);
        }
        moduleComboBox.setRequired(true);
        moduleComboBox.setRequiredError(messages.formatMessage("fieldRequiredMsg", moduleComboBox.getCaption()));
        moduleComboBox.setNullSelectionAllowed(false);
        moduleComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onModuleChanged);
        fieldLayout.addField(moduleComboBox);

        packageNameField = new ReferenceSelector(itemStore);
        packageNameField.setCaption(messages.getMessage("TemplatePropertiesLayout.packageName"));
        packageNameField.setRootPath(project.getRootPackage().replace('.','/'));
        packageNameField.setWidth("100%");
        packageNameField.setImmediate(true);
        packageNameField.setRequired(true);
        packageNameField.setRequiredError(messages.formatMessage("fieldRequiredMsg", packageNameField.getCaption()));
        fieldLayout.addField(packageNameField);

        commonPropertiesLayout.addComponent(fieldLayout);
        parentLayout.addComponent(commonPropertiesLayout, parentLayout.getComponentIndex(templateBrowser));

        // Each browser selection recomputes the package with saveUnchanged true, so a package
        // already ending in the entity part is kept.
        templateBrowser.addValueChangeConsumer((Consumer<Property.ValueChangeEvent>) (event) -> {
            packageNameField.setValue(computePackageName(true));
        });
    }

    /**
     * Collects the combo boxes bound to SCREEN properties and returns at once when there are none;
     * a null module empties them all. Otherwise the suggestions are the project's screens in that
     * module. When the module is a BaseProjectsGroupModel or AppModuleType, screens whose module
     * is a MessagePack are suggested too. && binds tighter than ||, so the type test applies only
     * to that second alternative.
     */
    protected void updateScreenOptions(Module module) {
        List<ComboBox> screenPropertiesSelectors = new ArrayList<>();
        for (Map.Entry<TemplateProperty, Component> entry : propertyComponents.entrySet()) {
            if (entry.getKey().getPropertyType() != TemplatePropertyType.SCREEN)
                continue;
            if (entry.getValue() instanceof ComboBox) {
                screenPropertiesSelectors.add((ComboBox) entry.getValue());
            }
        }

        if (screenPropertiesSelectors.isEmpty()) {
            return;
        }

        if (module == null) {
            screenPropertiesSelectors.forEach(AbstractSelect::removeAllItems);
            return;
        }

        List<Screen> suggestedScreens = project.getScreens().stream().filter(screen ->
                        Objects.equals(screen.getModule(), module)
                                || (module instanceof BaseProjectsGroupModel || module instanceof AppModuleType)
                                && screen.getModule() instanceof MessagePack
        ).collect(Collectors.toList());

        // A base-project screen qualifies only if it is a ScreenWithBaseModule with a non-null
        // base module. That base module must match the given module or, for group or app modules,
        // be an AbstractScreenModule.
        project.getBaseProjects().forEach(baseProject -> baseProject.getScreens().forEach(screen -> {
            if (screen instanceof ScreenWithBaseModule) {
                BaseModule baseModule = ((ScreenWithBaseModule) screen).getBaseModule();
                if (baseModule != null && (baseModule.matches(module)
                        || (module instanceof BaseProjectsGroupModel || module instanceof AppModuleType)
                        && baseModule instanceof AbstractScreenModule)) {
                    suggestedScreens.add(screen);
                }
            }
        }));

        // Each selector gets every suggestion added and then loses any item not among them. The
        // item ids are copied first, so removing items does not alter the collection being
        // iterated.
        for (ComboBox screenPropertySelector : screenPropertiesSelectors) {
            screenPropertySelector.addItems(suggestedScreens);
            for (Object idx : new ArrayList<>(screenPropertySelector.getItemIds())) {
                if (!suggestedScreens.contains(idx)) {
                    screenPropertySelector.removeItem(idx);
                }
            }
        }
    }

    @Override
    protected void validateFields() {
        // Vaadin's validate() throws when a required field is empty, so an unset module or package
        // stops validation here.
        moduleComboBox.validate();
        packageNameField.validate();
    }

    public String getPackageName() {
        return packageNameField.getValue();
    }

    public Module getModule() {
        return (Module) moduleComboBox.getValue();
    }

    /**
     * Returns the package name for the current module and entity. With no module, the field value
     * is returned unchanged. With saveUnchanged set and a package already ending in "." plus the
     * entity part, that package is kept. With an entity, the generator's entity package for the
     * selected module is returned.
     */
    public String computePackageName(boolean saveUnchanged) {
        Module module = (Module) moduleComboBox.getValue();
        String packageName = packageNameField.getValue();

        if (module == null) {
            return packageName;
        }

        Entity entity = getEntity();
        if (entity != null && saveUnchanged && StringUtils.endsWith(packageName, "." + ScreenTemplateGenerator.getEntityPackagePart(project, entity))) {
            return packageName;
        }

        if (entity == null) {
            // move the part after the module package into the selected module's package
            String modulePackage = project.getRootPackage();
            // Example: root com.acme, modules web and core, field com.acme.web.screens.order,
            // default-package option screens. The name com.acme.web matches, and the suffix
            // .screens.order drops .screens to leave .order. The result is core's module package
            // plus .order. The first module in list order whose name prefixes the field wins; with
            // no match, the field value is returned.
            for (Module mod : project.getModules()) {
                String name = modulePackage + "." + mod.getName();
                if (StringUtils.startsWith(packageName, name)) {
                    String suffix = packageName.substring(name.length(), packageName.length());
                    String pkg = ScreenTemplateGenerator.getModulePackage(project, module.getName());

                    String defaultPkg = project.getOption("settingsDefaultPackageForScreen");
                    if (!StringUtils.isBlank(defaultPkg) && StringUtils.startsWith(suffix, "." + defaultPkg)) {
                        suffix = suffix.substring(defaultPkg.length() + 1);
                    }
                    return pkg + suffix;
                }
            }
            return packageName;
        }

        return ScreenTemplateGenerator.getEntityPackage(project, entity, module.getName());
    }

    @Nullable
    public ControllerLanguage getControllerLanguage()  {
        for (Component componentIterator : fieldLayout)
            if (componentIterator instanceof ControllerLanguageSelector)
                return (ControllerLanguage) ((ControllerLanguageSelector) componentIterator).getValue();

        return null;
    }

    private void updateLanguageSelector(Template template) {
        // Any existing selector is removed before deciding whether to add a new one, so each
        // template selection starts without one.
        for (Component component : fieldLayout) {
            if (component instanceof ControllerLanguageSelector) {
                fieldLayout.removeField(component);
            }
        }

        if (template == null) {
            return;
        }

        // a language choice is offered only when the template has two controller variants
        if (template.getVariants("controller").size() == 2) {
            ControllerLanguageSelector languageSelector = new ControllerLanguageSelector(this);
            // Java is preselected, and the selector itself offers every enum value.
            languageSelector.setValue(ControllerLanguage.JAVA);
            fieldLayout.addField(languageSelector);
        }
    }

    /**
     * The combo already holds the new module here, so the package is recomputed for it with
     * saveUnchanged false. The reference selector and the screen options then follow the new
     * module.
     */
    private void onModuleChanged(Property.ValueChangeEvent event) {
        packageNameField.setValue(computePackageName(false));
        Module module = (Module) moduleComboBox.getValue();
        packageNameField.setModule(module);
        updateScreenOptions(module);
    }
}
