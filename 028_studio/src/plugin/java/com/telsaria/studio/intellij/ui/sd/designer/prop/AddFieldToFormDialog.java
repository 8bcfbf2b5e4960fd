/*
 * Dialog that adds a field for one entity attribute to a form in the screen designer. The user
 * picks a data container and then one of its properties, and each change of container refills the
 * property list. Validation walks the chain container, entity, property, attribute and reports the
 * first failure. On OK, an XML tag for the field is built in a read action and turned into a
 * component model and an editable component. That component goes into the chosen form column, the
 * form's last column, or the form itself.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.ed.attr.FormFieldGenerationHelper;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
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

public class AddFieldToFormDialog extends CubaDialogWrapper {
    private final ComponentHierarchy componentHierarchy;
    private EditorTools tools;
    /**
     * Either a Form or a FormColumn; getForm casts it to one of the two, so any other type fails
     * there.
     */
    private ComponentContainer componentContainer;
    private ComboBox<AbstractData> containerField;
    private ComboBox<String> propertyField;

    public AddFieldToFormDialog(Project project, EditorTools tools, ComponentContainer componentContainer) {
        super(project);

        this.componentHierarchy = tools.getComponentHierarchy();
        this.tools = tools;
        // The fields are assigned before init because init reads componentContainer to list the
        // data containers and to find the form's own container.
        this.componentContainer = componentContainer;

        init();

        setTitle(SdResourceBundle.message("AddFieldToFormDialog.caption"));
    }

    @Override
    protected void init() {
        // super.init builds the center panel, so both combo boxes exist only after this call.
        super.init();

        Collection<AbstractData> allDataContainers = getAllDataContainers();
        // Adding the first item to an empty combo box selects it, which fires the item listener
        // and fills the property list before the selection below is applied.
        allDataContainers.forEach(dataContainer -> containerField.addItem(dataContainer));

        String formDataContainer = getFormDataContainer();
        // If the form names no container, nothing is preselected and the property list ends up
        // empty.
        if (StringUtils.isBlank(formDataContainer))
            containerField.setSelectedItem(null);
        else {
            // Matches by component id; if no listed container has that id, the selection becomes
            // null.
            AbstractData data = StreamEx.of(allDataContainers)
                    .findFirst(dataContainer -> formDataContainer.equals(dataContainer.getComponentId()))
                    .orElse(null);

            containerField.setSelectedItem(data);
        }
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        // Two columns per row, a label and then its field; the second column gets the higher grow
        // priority.
        JPanel panel = new JPanel(new StudioMigLayout(
                new LC().insets("0px").width("360px").fill().wrapAfter(2),
                new AC().growPrio(200, 1))
        );

        panel.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.container")));

        containerField = new ComboBox<>();
        // The listener runs for both the deselected and the selected item. Each call clears and
        // refills the list for the current selection.
        containerField.addItemListener(e -> updateProperties((AbstractData) containerField.getSelectedItem()));

        panel.add(containerField, new CC().growX());

        panel.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.property")));

        propertyField = new ComboBox<>();
        panel.add(propertyField, new CC().growX());

        return panel;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return containerField;
    }

    private Collection<AbstractData> getAllDataContainers() {
        // Only containers with a non-blank id are offered, because the form's container and the
        // generated tag both refer to a container by its id.
        return StreamEx.of(RootWindow.getInstance(componentContainer).getAllDataSet())
                .filter(data -> StringUtils.isNotBlank(data.getComponentId()))
                .toList();
    }

    private @Nullable String getFormDataContainer() {
        return getForm().getDataContainer();
    }

    private @NotNull Form getForm() {
        Form ret = componentContainer instanceof Form
                ? (Form) componentContainer
                : ((FormColumn) componentContainer).getForm();

        return ret;
    }

    private void updateProperties(@Nullable AbstractData data) {
        // Cleared first so that a stale property list never remains after the container changes or
        // is unset.
        propertyField.removeAllItems();

        if (data == null || StringUtils.isBlank(data.getComponentId())) {
            return;
        }

        // A container without an entity has no properties to offer, so the list stays empty.
        if (data.getEntityObj(project) == null) {
            return;
        }

        DataAwarePropertyUtils utils = new DataAwarePropertyUtils(componentContainer, project);

        List<String> options = new ArrayList<>();
        utils.fillPropertyOptions(options, 0, data);

        options.forEach(attr -> propertyField.addItem(attr));
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
        // getAttribute runs every check in order: container chosen, container has an entity,
        // property chosen, entity has that attribute; the first failing check's message is shown
        // next to the container box.
        try {
            getAttribute();
            return null;
        } catch (IllegalArgumentException e) {
            return new ValidationInfo(e.getMessage(), containerField);
        }
    }

    private @NotNull AbstractData getDataContainer() {
        AbstractData dataContainer = (AbstractData) containerField.getSelectedItem();
        if (dataContainer == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.container.required"));
        }

        return dataContainer;
    }

    private @NotNull Entity getEntity() {
        AbstractData dataContainer = getDataContainer();

        Entity entity = dataContainer.getEntityObj(project);
        if (entity == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.dataContainerWithoutEntity",
                    dataContainer.getComponentId()));
        }

        return entity;
    }

    private @NotNull String getAttributeName() {
        String attributeName = (String) propertyField.getSelectedItem();
        if (attributeName == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.property.required"));
        }

        return attributeName;
    }

    private @NotNull EntityAttribute getAttribute() {
        Entity entity = getEntity();
        String attributeName = getAttributeName();

        EntityAttribute attributeEx = entity.getAttributeEx(attributeName);
        if (attributeEx == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.entityWithoutAttr",
                    entity.getName(), attributeName));
        }

        return attributeEx;
    }

    @Override
    protected void doOKAction() {
        // These getters repeat the validation checks and throw IllegalArgumentException if the
        // current selection no longer passes them.
        AbstractData dataContainer = getDataContainer();
        Entity entity = getEntity();
        String attributeName = getAttributeName();
        EntityAttribute attribute = getAttribute();

        ComponentModelMapper componentModelMapper = tools.getDesigner().getComponentModelMapper();

        // Reading the entity model and creating PSI elements require read access, so both run
        // inside a read action.
        ComponentModel model = ReadAction.compute(() -> {
            FormFieldGenerationInfo fieldInfo = FormFieldGenerationHelper.getInstance(project).getFieldInfo(entity, attribute);

            // Example: for attribute name the tag gets id nameField and property name; its tag
            // name comes from the field info returned for this entity and attribute.
            XmlTag rootTag = XmlElementFactory.getInstance(project).createTagFromText("<" + fieldInfo.tagName + "/>");
            rootTag.setAttribute("id", attributeName + "Field");
            rootTag.setAttribute("property", attributeName);
            // The dataContainer attribute is written only when it differs from the form's own
            // container, so a field that uses the form's container carries none of its own.
            if (!Objects.equals(getFormDataContainer(), dataContainer.getComponentId())) {
                rootTag.setAttribute("dataContainer", dataContainer.getComponentId());
            }

            ComponentModel ret = componentModelMapper._createModel(rootTag);
            // fromXml then reads the tag's attributes into the newly created model.
            ret.fromXml(rootTag, componentModelMapper, new HashSet<>());
            return ret;
        });

        Component newComponent = componentModelMapper.createEditableComponent(model);

        String componentId = model.getId();
        if (newComponent instanceof Identifiable && StringUtils.isNotBlank(componentId)) {
            componentHierarchy.setComponentId(newComponent, componentId, true);
        }

        UiWrapper.runComponent(componentContainer, () -> {
            Form form = getForm();
            if (componentContainer instanceof FormColumn) {
                // A chosen column receives the field at that column's index within the form.
                int i = form.getFormColumns().indexOf((FormColumn) componentContainer);
                componentHierarchy.getDropHandler().insertLazy(form, i, newComponent);
            } else {
                List<FormColumn> columns = form.getFormColumns();
                // A form with no columns takes the field directly; otherwise it goes into the last
                // column, e.g. index 2 when there are three.
                if (columns.isEmpty()) {
                    componentHierarchy.componentProcessor.add(newComponent, form);
                } else {
                    componentHierarchy.getDropHandler().insertLazy(form, columns.size() - 1, newComponent);
                }
            }

            ModelHelper.setCaptionLocalized((AbstractComponent) newComponent);

            componentHierarchy.selectValue(newComponent);
        });

        // Closes the dialog with the OK exit code.
        super.doOKAction();
    }
}
