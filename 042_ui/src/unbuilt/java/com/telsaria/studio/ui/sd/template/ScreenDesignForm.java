/*
 * Adds a module combo box and a package field above the inherited property fields, and derives a
 * suggested package name from the selected module, the project root package, two project settings
 * and any entity returned by findEntity. updateFields relies on initFields having already created
 * moduleBox and packageField. It shows or hides them depending on whether a template is selected,
 * rebuilds per-file language choices when Groovy support is on, and then passes the template to
 * the superclass. TemplateBrowser later reads the chosen module through validateFields and the
 * package through applyParentValue.
 */
package com.telsaria.studio.ui.sd.template;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScreenTemplate;
import com.telsaria.studio.common.model.SourceFileItem;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.PackageSelectField;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.template.browse.LanguageOptionGroup;
import com.telsaria.studio.ui.template.browse.PropertyFieldsPanel;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenDesignForm extends PropertyFieldsPanel {

    private FormGridLayout formLayout;
    ComboBox moduleBox;
    PackageSelectField packageField;

    public ScreenDesignForm(Messages messages, Project project, App app) {
        super(messages, project, app);
    }

    /**
     * With a null template the module and package values are left as they were and only hidden.
     * addSourceFileFields still runs, so language choices from an earlier template are removed.
     */
    public void updateFields(@Nullable ScreenTemplate template, Module module, String packageName) {
        boolean makeVisible = template != null;
        if (makeVisible) {
            moduleBox.setValue(module);
            packageField.setValue(packageName);
            packageField.setModule(module);
        }
        moduleBox.setVisible(makeVisible);
        packageField.setVisible(makeVisible);
        // Language choices are rebuilt only for Groovy-enabled projects; otherwise none are ever
        // added.
        if (metadata.isGroovySupport()) {
            addSourceFileFields(template);
        }

        super.showTemplate(template);
    }

    @Override
    protected void initFields() {
        VerticalLayout fieldsLayout = new VerticalLayout();
        fieldsLayout.setWidth("100%");
        formLayout = new FormGridLayout();
        // module
        moduleBox = new ComboBox(messages.getMessage("ScreenDesignPage.module"));
        moduleBox.setImmediate(true);
        moduleBox.setWidth("100%");
        // Only modules that have a screen configuration are offered, so every selectable module
        // can host screens.
        for (Module module : metadata.getModules()) {
            if (module.getScreenConfig() != null) {
                moduleBox.addItem(module);
            }
        }
        moduleBox.setRequired(true);
        moduleBox.setRequiredError(messages.getMessage("fieldRequiredMsg", moduleBox.getCaption()));
        // Together with setRequired, the user cannot clear the module once one is chosen.
        moduleBox.setNullSelectionAllowed(false);
        moduleBox.addValueChangeListener(new ModuleChangeListener(this));
        formLayout.addField(moduleBox);
        // package
        packageField = new PackageSelectField(app);
        packageField.setCaption(messages.getMessage("TemplatePropertiesLayout.packageName"));
        // The picker works on paths, so the root package becomes a path prefix, for example
        // "com.acme" becomes "com/acme".
        packageField.setPathPrefix(metadata.getRootPackage().replace('.', '/'));
        packageField.setWidth("100%");
        packageField.setImmediate(true);
        packageField.setRequired(true);
        packageField.setRequiredError(messages.getMessage("fieldRequiredMsg", packageField.getCaption()));
        formLayout.addField(packageField);
        fieldsLayout.addComponent(formLayout);

        // Inserting at the field container's current index puts the module and package form above
        // the inherited fields. Any later change in those fields overwrites the package with
        // computePackageName.
        contentLayout.addComponent(fieldsLayout, contentLayout.getComponentIndex(fieldContainer));
        // update package on change field
        fieldContainer.onValueChange(event -> packageField.setValue(computePackageName()));
    }

    @Override
    protected void beforeValidate() {
        // Vaadin's validate throws when a required field is empty, so an unselected module or a
        // blank package stops validation here.
        moduleBox.validate();
        packageField.validate();
    }

    @Override
    protected void afterCommit() {
        // Only the language option groups are committed here; the module and package values are
        // read directly by callers.
        for (Component field : formLayout) {
            if (field instanceof LanguageOptionGroup) {
                ((LanguageOptionGroup) field).commit();
            }
        }
    }

    /**
     * Returns the package text as it is currently shown, including any edits the user made by
     * hand.
     */
    public String applyParentValue() {
        return packageField.getValue();
    }

    /**
     * Returns the selected module, or null if none is selected.
     */
    public Module validateFields() {
        return (Module) moduleBox.getValue();
    }

    /**
     * With no module selected the current package is returned unchanged. Without an entity, the
     * first module in list order whose root prefix starts the current package is swapped for the
     * selected module. For example, with root "com.acme", a blank default-package setting, current
     * value "com.acme.core.screens" and module "web" selected, the result is
     * "com.acme.web.screens". With an entity, the package is built from scratch by
     * buildEntityPackage.
     */
    public String computePackageName() {
        Module module = (Module) moduleBox.getValue();
        String parent = packageField.getValue();

        if (module == null) {
            return parent;
        }

        Entity entity = findEntity();
        String rootPackage = metadata.getRootPackage();
        if (entity == null) {
            // move the package from its current module into the selected one
            for (Module mdl : metadata.getModules()) {
                String nextRoot = rootPackage + "." + mdl.getName();
                if (StringUtils.startsWith(parent, nextRoot)) {
                    String packageName = parent.substring(
                            nextRoot.length(), parent.length());
                    return findRelatedFields(module.getName()) + packageName;
                }
            }
            // If no module prefix matches, the user's package is kept as typed.
            return parent;
        } else {
            return buildEntityPackage(entity, module.getName());
        }
    }

    /**
     * Builds root.module and, if the "settingsDefaultPackageForScreen" setting is non-blank,
     * appends it with slashes and backslashes turned into dots. For example, "com.acme", "web" and
     * "screens/main" give "com.acme.web.screens.main".
     */
    private String findRelatedFields(String moduleName) {
        String defaultPackage = metadata.getSetting("settingsDefaultPackageForScreen");
        String modulePackage = metadata.getRootPackage() + "." + moduleName;
        if (StringUtils.isNotBlank(defaultPackage)) {
            modulePackage = modulePackage + "." + defaultPackage
                    .replace('\\', '.')
                    .replace('/', '.');
        }
        return modulePackage;
    }

    /**
     * Starts from the module's screen package and can repeat the entity's own subpackages. For
     * example, with "repeatEntityPackageForScreen" set to true, root "com.acme", entity package
     * "com.acme.entity.sales", class "Order" and module "web", the result is
     * "com.acme.web.sales.order". With the setting absent or false it is "com.acme.web.order".
     */
    private String buildEntityPackage(Entity entity, String moduleName) {
        String rootPackage = metadata.getRootPackage();
        StringBuilder modulePackage = new StringBuilder(findRelatedFields(moduleName));
        boolean repeatEntityPackage = Boolean.parseBoolean(metadata.getSetting("repeatEntityPackageForScreen", "false"));
        if (repeatEntityPackage) {
            String entityPackage = entity.getPackageName().trim()
                    .replaceFirst(rootPackage.replace(".", "\\.") + "(\\.)?", "");
            if (StringUtils.isNotBlank(entityPackage)) {
                Iterable<String> packages = Splitter.on('.').omitEmptyStrings().splitToList(entityPackage);
                for (String part : packages) {
                    // Segments named "entity" or "entities" are dropped so screen packages do not
                    // repeat them.
                    if (!part.equals("entity") && !part.equals("entities")) {
                        modulePackage.append('.').append(part);
                    }
                }
            }
        }
        // The lowercased entity class name is always the last segment, whatever the setting says.
        modulePackage.append('.').append(entity.getClassName().toLowerCase());
        return modulePackage.toString();
    }

    private void addSourceFileFields(ScreenTemplate template) {
        // Iterates over a copy because fields are removed from formLayout during the loop.
        for (Component component : Lists.newArrayList(formLayout)) {
            if (component instanceof LanguageOptionGroup) {
                formLayout.removeField(component);
            }
        }
        if (template == null) {
            return;
        }

        // one language choice for every source file that exists in several variants
        ListMultimap<String, SourceFileItem> multimap = ArrayListMultimap.create();
        // Groups the template's source files by name so that variants of the same file collect
        // under one key.
        List<SourceFileItem> fileItems = template.getSourceFileItems();
        for (SourceFileItem sourceFileItem : fileItems) {
            multimap.put(sourceFileItem.getName(), sourceFileItem);
        }
        Set<Map.Entry<String, Collection<SourceFileItem>>> entries = multimap.asMap().entrySet();
        for (Map.Entry<String, Collection<SourceFileItem>> e : entries) {
            // A name with only one variant needs no choice, so no field is created for it.
            if (e.getValue().size() < 2) {
                continue;
            }
            LanguageOptionGroup field = new LanguageOptionGroup(e.getValue());
            // The Groovy variant is preselected whenever one exists among the variants.
            field.selectByFileExt("groovy");

            formLayout.addField(field);
        }
    }

}
