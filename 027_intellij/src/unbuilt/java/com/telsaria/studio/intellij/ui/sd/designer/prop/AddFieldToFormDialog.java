/*
 * Adds a field bound to an entity attribute into a form in the screen designer. The container
 * combo lists every data container of the root window that has an id and starts on the form's own
 * container. Choosing a container refills the property combo. Validation runs the same getter
 * chain that OK uses and turns each IllegalArgumentException into a message. On OK a field XML tag
 * is built in a read action and turned into a model and an editable component, which is inserted
 * into the form and selected.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.ed.attr.FormFieldGenerationHelper;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.dd.RequiredComponentPropertiesDialog;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBLabel;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddFieldToFormDialog extends RequiredComponentPropertiesDialog {

    private final ComponentHierarchy componentHierarchy;
    private ObjectInspector tools;
    /**
     * Either a Form or a FormColumn; getForm resolves both to the owning Form, and the OK action
     * picks the insert column from it.
     */
    private ComponentContainer componentContainer;

    private ComboBox<AbstractData> containerField;
    private ComboBox<String> propertyField;


    public AddFieldToFormDialog(Project project, ComponentContainer componentContainer) {
        super(project);
        componentHierarchy = ComponentHierarchy.getInstance(project);
        tools = ObjectInspector.getInstance(project);
        this.componentContainer = componentContainer;

        // init reads componentContainer to fill the combos, so it must run after the field is
        // assigned.
        init();
        setTitle(SdResourceBundle.message("AddFieldToFormDialog.caption"));
    }

    @Override
    protected void init() {
        // The combos are created only in createCenterPanel, reached through super.init(), so they
        // are filled after this call.
        super.init();
        Collection<AbstractData> containers = getAllDataContainers();
        // Adding the first item to an empty Swing combo selects it, which fires the item listener;
        // the selection is then set explicitly below.
        containers.forEach(container -> containerField.addItem(container));
        String formDataContainerName = getFormDataContainer();
        if (StringUtils.isBlank(formDataContainerName)) {
            // Clearing the automatic first selection also fires a deselect event, and the listener
            // then empties the property list.
            containerField.setSelectedItem(null);
        } else {
            // Matches by component id; if no listed container has the form's id, the selection is
            // cleared as in the blank case.
            AbstractData formDataContainer = StreamEx.of(containers).findFirst(it -> formDataContainerName.equals(it.getComponentId())).orElse(null);
            containerField.setSelectedItem(formDataContainer);
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Two columns with wrapAfter(2) give one label-and-combo row per setting; growPrio(200, 1)
        // raises the grow priority of the second column, the combos.
        JPanel mainPanel = new JPanel(new StudioMigLayout(new LC().insets("0px").width("360px")
                .fill().wrapAfter(2), new AC().growPrio(200,1)));

        mainPanel.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.container")));
        containerField = new ComboBox<>();
        // Item events fire on both deselect and select. The list is refilled for the selected
        // item and cleared when the selection becomes empty.
        containerField.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateProperties((AbstractData) e.getItem());
            } else if (containerField.getSelectedItem() == null) {
                updateProperties(null);
            }
        });
        mainPanel.add(containerField, new CC().growX());

        mainPanel.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.property")));
        propertyField = new ComboBox<>();
        mainPanel.add(propertyField, new CC().growX());

        return mainPanel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return containerField;
    }

    /**
     * Containers without an id are left out because selection matches by id and updateProperties
     * ignores id-less containers.
     */
    private Collection<AbstractData> getAllDataContainers() {
        RootWindow root = RootWindow.getInstance(componentContainer);
        return StreamEx.of(root.getAllDataSet())
                .filter(it -> StringUtils.isNotBlank(it.getComponentId()))
                .toList();
    }

    @Nullable
    private String getFormDataContainer() {
        Form form = getForm();
        return form.getDataContainer();
    }

    @NotNull
    private Form getForm() {
        // Any container that is not a Form is cast to FormColumn.
        if (componentContainer instanceof Form) {
            return (Form) componentContainer;
        } else {
            return ((FormColumn) componentContainer).getForm();
        }
    }

    private void updateProperties(@Nullable AbstractData data) {
        // Cleared first, so a null or id-less container leaves the list empty rather than stale.
        propertyField.removeAllItems();
        if (data == null || StringUtils.isBlank(data.getComponentId())) {
            return;
        }
        GuiComponentProperties.PROPERTY
                .getDataProperties(project, data, getForm(), data.getComponentId())
                .forEach(propertyField::addItem);
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> validations = new ArrayList<>(super.doValidateAll());
        try {
            // The first missing piece sets the single message: no container, then a container
            // without an entity, then no property, then a property the entity lacks. Every message
            // is shown on the container combo.
            getAttribute();
        } catch (IllegalArgumentException e) {
            validations.add(new ValidationInfo(e.getMessage(), containerField));
        }
        return validations;
    }


    @SuppressWarnings("NullableProblems,ConstantConditions")
    @NotNull
    private AbstractData getDataContainer() {
        AbstractData container = containerField.getSelectedItem();
        if (container == null) {
            throw new IllegalArgumentException(
                    SdResourceBundle.message("AddFieldToFormDialog.container.required"));
        }
        return container;
    }

    @SuppressWarnings("NullableProblems,ConstantConditions")
    @NotNull
    private Entity getEntity() {
        AbstractData container = getDataContainer();
        Entity entity = GuiComponentProperties.PROPERTY.getEntity(project, container);
        if (entity == null) {
            throw new IllegalArgumentException(
                    SdResourceBundle.message("AddFieldToFormDialog.dataContainerWithoutEntity", container.getComponentId()));
        }
        return entity;
    }

    @SuppressWarnings("NullableProblems,ConstantConditions")
    @NotNull
    private String getAttributeName() {
        String attributeName = propertyField.getSelectedItem();
        if (attributeName == null) {
            throw new IllegalArgumentException(
                    SdResourceBundle.message("AddFieldToFormDialog.property.required"));
        }
        return attributeName;
    }

    @SuppressWarnings("NullableProblems,ConstantConditions")
    @NotNull
    private EntityAttribute getAttribute() {
        Entity entity = getEntity();
        String attributeName = getAttributeName();
        // A null result means the selected name is not an attribute of the entity, and the getter
        // throws.
        EntityAttribute attribute = entity.getAttributeEx(attributeName);
        if (attribute == null) {
            throw new IllegalArgumentException(
                    SdResourceBundle.message("AddFieldToFormDialog.entityWithoutAttr", entity.getName(), attributeName));
        }
        return attribute;
    }

    @Override
    protected void doOKAction() {
        // The field model and component are built through the designer's mapper, so OK cannot go
        // on without a designer.
        ScreenLayoutDesigner designer = tools.getDesigner();
        if (designer == null)
            throw new IllegalStateException("Screen Designer is null");

        // These getters repeat the chain checked in doValidateAll; each throws
        // IllegalArgumentException if its part of the selection is missing or invalid.
        AbstractData dataContainer = getDataContainer();
        Entity entity = getEntity();
        String attributeName = getAttributeName();
        EntityAttribute attribute = getAttribute();

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        // Creating PSI tags and reading models happens inside ReadAction.compute, which returns
        // the built model.
        ComponentModel fieldModel = ReadAction.compute(() -> {
            FormFieldGenerationInfo fieldInfo = FormFieldGenerationHelper.getInstance(project).getFieldInfo(entity, attribute);
            XmlTag tag = XmlElementFactory.getInstance(project).createTagFromText("<" + fieldInfo.tagName + "/>");
            // For attribute "name" the tag gets id "nameField" and property "name".
            tag.setAttribute("id", attributeName + "Field");
            tag.setAttribute("property", attributeName);
            // The tag gets a dataContainer attribute only when it differs from the form's own. If
            // the form uses "customerDc" and that container is chosen, nothing is written.
            if (!Objects.equals(getFormDataContainer(), dataContainer.getComponentId())) {
                tag.setAttribute("dataContainer", dataContainer.getComponentId());
            }
            // The model is created for the tag, then filled from the tag's attributes; the set
            // passed in starts empty.
            ComponentModel newModel = componentModelMapper._createModel(tag);
            newModel.fromXml(tag, componentModelMapper, new HashSet<>());
            return newModel;
        });

        Component newComponent = componentModelMapper.createEditableComponent(fieldModel);
        String componentId = fieldModel.getId();

        // The id is registered in the hierarchy only for Identifiable components with a non-blank
        // id.
        if (newComponent instanceof Identifiable && StringUtils.isNotBlank(componentId)) {
            componentHierarchy.setComponentId(newComponent, componentId, true);
        }

        UiWrapper.runComponent(componentContainer, () -> {
            Form form = getForm();
            int index;
            if (componentContainer instanceof Form) {
                List<FormColumn> existingColumns = ((Form) componentContainer).getFormColumns();
                // Targeting the whole form inserts at the last column, for example index 2 of
                // three columns, or 0 when there are none.
                index = existingColumns.isEmpty() ? 0 : existingColumns.size() - 1;
            } else if (componentContainer instanceof FormColumn) {
                // Targeting a column inserts at that column's position in the form.
                index = form.getFormColumns().indexOf(componentContainer);
            } else {
                CubaNotificationsManager.showNotification("Incorrect container type: " + componentContainer.getClass());
                // This return leaves only the lambda, so super.doOKAction below still runs and the
                // dialog closes without inserting.
                return;
            }

            componentHierarchy.getDropHandler().insertLazy(form, index, newComponent);

            // The cast requires the created component to be an AbstractComponent.
            ModelHelper.setCaptionLocalized(((AbstractComponent) newComponent));

            componentHierarchy.selectValue(newComponent);
        });

        super.doOKAction();
    }

    @Override
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component component) {
        // Both arguments are ignored; the result is whether the modal dialog ended with OK.
        return showAndGet();
    }
}
