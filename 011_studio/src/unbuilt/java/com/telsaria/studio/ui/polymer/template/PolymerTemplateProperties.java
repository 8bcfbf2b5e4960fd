/*
 * Adds Polymer inputs to the template property panel: a path-validated directory field with
 * directory suggestions, and an add-to-menu checkbox read by applyPreviousValues. initialize
 * builds both and registers listeners. When the user picks an entity, view or service method, they
 * fill every COMPONENT_NAME field with a derived name. bindTemplate runs on each template
 * selection. It refills the base fields, fills the directory only when it is still empty, and
 * attaches an exists check to the component name fields. The ComponentFactory supplies default
 * directory names from an entity.
 */
package com.telsaria.studio.ui.polymer.template;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.polymer.ComponentFactory;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Directory;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.NamedItem;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertyType;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.common.model.TemplateProperty;
import com.telsaria.studio.common.model.template.ServiceMethodInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.validation.PathValidator;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.palette.template.AbstractPropertyPanel;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.VerticalLayout;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class PolymerTemplateProperties extends AbstractPropertyPanel {

    /**
     * Package-private, and used only by the entity listener to derive default directory names.
     */
    ComponentFactory nameGenerator;

    private ClassNameField dirNameField;
    private CheckBox addToMenuCheckBox;

    public PolymerTemplateProperties(Messages messages, Project project, App app,
                                     ComponentFactory nameGenerator) {
        super(messages, project, app);
        this.nameGenerator = nameGenerator;
    }

    public void bindTemplate(@Nullable Template template, String dirName) {
        super.fillFields(template);

        // With no template the directory field is hidden. With one, an already filled directory is
        // kept, and dirName only fills a null or empty field.
        boolean folderVisible = template != null;
        if (folderVisible && Strings.isNullOrEmpty(dirNameField.getValue())) {
            dirNameField.setValue(dirName);
        }

        dirNameField.setVisible(folderVisible);

        // Runs after fillFields, so the map holds this template's fields. Each COMPONENT_NAME
        // field gets an ExistsValidator that is given this panel.
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            if (entry.getKey().getPropertyType() == PropertyType.COMPONENT_NAME) {
                addExistsValidator(entry.getValue());
            }
        }
    }

    public String getDirName() {
        return dirNameField.getValue();
    }

    public boolean applyPreviousValues() {
        // isTrue maps a null checkbox value to false, so the result is true only when the box is
        // checked.
        return BooleanUtils.isTrue(this.addToMenuCheckBox.getValue());
    }

    @Override
    protected void initialize() {
        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidth("100%");

        FormGridLayout formGridLayout = new FormGridLayout();

        dirNameField = new ClassNameField(app);
        dirNameField.setCaption(messages.getMessage("PolymerTemplatePropertiesLayout.dirName"));
        // Suggestions are the Directory items from entityClass, fetched once when the panel
        // initializes.
        dirNameField.setSuggestions(entityClass.findAll(Directory.class));
        dirNameField.setClassNameOnly(false);
        dirNameField.setWidth("100%");
        dirNameField.addValidator(
                new PathValidator(messages.getMessage("PolymerComponent.validation.pathMalformed"))
        );
        formGridLayout.addField(dirNameField);

        addToMenuCheckBox = new CheckBox(messages.getMessage("PolymerTemplatePropertiesLayout.addToMenu"));
        // Checked by default, so applyPreviousValues returns true unless the user unchecks it.
        addToMenuCheckBox.setValue(true);
        formGridLayout.addField(addToMenuCheckBox);

        // picking an entity, view or service method suggests names for the component fields
        fieldsLayout.addEntityChangeListener(event -> {
            EntityModel entity = getEntityValue();
            if (entity != null) {
                // Unlike bindTemplate, this overwrites a directory the user typed. The same
                // default directory name is also the base for the component names.
                dirNameField.setValue(nameGenerator.getDefaultDirName(entity));
                findRelatedPickers(nameGenerator.getDefaultDirName(entity));
            }
        });

        fieldsLayout.addViewChangeListener(event -> {
            NamedItem view = (NamedItem) event.getProperty().getValue();
            if (view != null && view.getName() != null) {
                // UPPER_CAMEL to LOWER_HYPHEN turns a view named "UserBrowse" into "user-browse"
                // as the name base.
                findRelatedPickers(CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, view.getName()));
            }
        });

        fieldsLayout.addServiceMethodChangeListener(event -> {
            ServiceMethodInfo method = (ServiceMethodInfo) event.getProperty().getValue();
            // The Java method name is converted the same way, so "loadUsers" becomes "load-users".
            if (method != null && method.getMethod() != null) {
                findRelatedPickers(CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_HYPHEN, method.getMethod().getName()));
            }
        });

        mainLayout.addComponent(formGridLayout);
        formLayout.addComponent(mainLayout);
    }

    private void addExistsValidator(Field field) {
        field.addValidator(
                new ExistsValidator(this, messages.getMessage("PolymerComponent.validation.exist")));
    }

    private void findRelatedPickers(String defaultName) {
        for (Map.Entry<TemplateProperty, Field> entry : fieldsByProperty.entrySet()) {
            TemplateProperty templateProperty = entry.getKey();

            if (templateProperty.getPropertyType() == PropertyType.COMPONENT_NAME) {
                // defaultString turns a null base into "", then the property's default value is
                // appended. For example, base "user-browse" with default "-item" gives
                // "user-browse-item".
                entry.getValue().setValue(StringUtils.defaultString(defaultName) + templateProperty.getDefaultValue());
            }
        }
    }
}
