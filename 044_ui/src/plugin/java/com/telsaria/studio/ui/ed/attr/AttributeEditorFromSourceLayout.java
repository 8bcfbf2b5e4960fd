/*
 * Shows one attribute properties panel in a 400px-wide vertical layout and rebuilds that panel on
 * every activate call. The constructor looks up the project's message loader, datatype manager and
 * entity parser. Each activate passes these to a new panel, together with the model, a bean item
 * wrapping the attribute, the inherited and constructor attribute lists, the qualified name and
 * the JPA flag. Focus, attribute and entity access, and commit all go to the panel from the most
 * recent activate, so activate must run before any of them.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.ed.datatypes.DatatypeManager;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.ed.BeanItemCreator;
import com.intellij.openapi.project.Project;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class AttributeEditorFromSourceLayout extends VerticalLayout implements EditorPanel {

    private Project project;
    private MainUi mainUi;

    private LocMessageLoader messageLoader;
    private DatatypeManager datatypeManager;
    private EntityParser entityParser;

    private AttributePropertiesPanel propertiesPanel;

    public AttributeEditorFromSourceLayout(Project project, MainUi mainUi) {
        this.project = project;
        this.mainUi = mainUi;

        messageLoader = LocMessageLoader.getInstance(project);
        datatypeManager = DatatypeManager.getInstance(project);
        entityParser = EntityParser.getInstance(project);

        setWidth("400px");

        setSpacing(true);
    }

    public void activate(EntityModel entityModel, EntityAttribute attribute, List<EntityAttribute> inheritedAttributes,
                         List<EntityAttribute> constructorAttributes, String entityQualifiedName,
                         AddAttributeToEditedEntityHandler handler, boolean jpa) {
        // Drops the previous panel so that repeated activation leaves only the new one in the
        // layout.
        removeAllComponents();

        BeanItem beanItem = BeanItemCreator.create(attribute);

        propertiesPanel = new AttributePropertiesPanel(project, mainUi, entityModel, beanItem,
                messageLoader, inheritedAttributes, constructorAttributes,
                datatypeManager, entityParser, entityQualifiedName, jpa);
        propertiesPanel.setStyleName("light");
        // The handler is passed on to the panel rather than kept in this layout.
        propertiesPanel.setAddAttributeToEditedEntityHandler(handler);
        addComponent(propertiesPanel);
    }

    /**
     * Does nothing, so the panel stays in place until the next activate replaces it.
     */
    public void deactivate() {
    }

    public void openingFocus() {
        propertiesPanel.focusNameField();
    }

    public MainUi getApp() {
        return mainUi;
    }

    public EntityAttribute getAttribute() {
        return propertiesPanel.getAttribute();
    }

    public Entity getEntity() {
        return propertiesPanel.getEntity();
    }

    public void commit() {
        // Vaadin's accessSynchronously runs the panel's commit while holding the UI session lock.
        mainUi.accessSynchronously(() -> propertiesPanel.commit());
    }
}
