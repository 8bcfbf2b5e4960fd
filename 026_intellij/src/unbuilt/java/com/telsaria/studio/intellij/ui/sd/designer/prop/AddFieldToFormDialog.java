/*
 * A dialog that adds fields to a form in the screen designer, one field for each chosen property
 * of a chosen data container. init() fills the container combo box from the root window's data
 * sets and preselects the form's own container. Each change of selection rebuilds the property
 * list, leaving out properties the form already binds for that container. doValidateAll() and
 * doOKAction() use the same chain of getters (container, entity, selected names, attributes),
 * which signals a bad choice with IllegalArgumentException. On OK, an XML tag is built for each
 * attribute and turned into a component model and an editable component, which is then inserted
 * into the form.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.ed.attr.FormFieldGenerationHelper;
import com.telsaria.studio.backend.ed.attr.FormFieldGenerationInfo;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.dd.RequiredComponentPropertiesDialog;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractData;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog for adding entity attribute fields to a form
 */
public class AddFieldToFormDialog extends RequiredComponentPropertiesDialog {

    /**
     * Supplies component ids, the drop handler that inserts new fields, and the selection of
     * inserted components.
     */
    private final ComponentHierarchy componentHierarchy;
    /**
     * Used only to reach the current designer in doOKAction().
     */
    private ObjectInspector tools;

    /**
     * Must be a Form or a FormColumn, because getForm() casts it to one of the two.
     */
    private ComponentContainer componentContainer;
    /**
     * Holds only data containers with a non-blank id, so every item can be matched by id and
     * written into XML.
     */
    private ComboBox<AbstractData> containerField;
    /**
     * Its selected values become the attribute names that getAttributeNames() returns.
     */
    private JBList<String> propertiesList;

    /**
     * The fields are set before init(), because init() and the panel it builds read
     * componentContainer and the project services.
     */
    public AddFieldToFormDialog(Project project, ComponentContainer componentContainer) {
        super(project);

        this.componentHierarchy = ComponentHierarchy.getInstance(project);
        this.tools = ObjectInspector.getInstance(project);

        this.componentContainer = componentContainer;

        setResizable(false);

        init();

        setTitle(SdResourceBundle.message("AddFieldToFormDialog.caption"));
    }

    @Override
    protected void init() {
        // The base init() calls createCenterPanel(), so containerField and propertiesList exist
        // only after this call.
        super.init();

        Collection<AbstractData> allDataContainers = getAllDataContainers();
        // Adding items can already fire the item listener, but the selection made below decides
        // which list the user finally sees.
        allDataContainers.forEach(dataContainer -> containerField.addItem(dataContainer));

        String formDataContainer = getFormDataContainer();
        // With no form container, the selection is cleared, which makes the listener empty the
        // property list.
        if (StringUtils.isBlank(formDataContainer)) {
            containerField.setSelectedItem(null);
        } else {
            // For example, a form bound to "orderDc" preselects the data set whose id is
            // "orderDc". If no such data set exists, the result is null and nothing is selected.
            AbstractData selectedItem = StreamEx.of(allDataContainers)
                    .findFirst(dataContainer -> formDataContainer.equals(dataContainer.getComponentId()))
                    .orElse(null);

            containerField.setSelectedItem(selectedItem);
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // A two-column grid that wraps after every second cell, so each label sits beside its
        // field. The second column takes the extra width.
        JPanel massPane = new StudioMigPanel(
                new LC().insets("0px")
                        .width("360px")
                        .fill()
                        .wrapAfter(2),
                new AC().growPrio(200, 1));

        massPane.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.container")));
        containerField = new ComboBox<>();
        // Fires for every item event, and each call rebuilds the property list for the current
        // selection.
        containerField.addItemListener(e -> updateProperties((AbstractData) containerField.getSelectedItem()));
        massPane.add(containerField, new CC().growX());

        massPane.add(new JBLabel(SdResourceBundle.message("AddFieldToFormDialog.properties")));

        propertiesList = new JBList<>(JBList.createDefaultListModel(Collections.emptyList()));
        // Lets the user type to jump to a property in a long list.
        new ListSpeedSearch(propertiesList);
        propertiesList.setEmptyText(SdResourceBundle.message("AddFieldToFormDialog.noAttributes"));

        // All toolbar actions are disabled, so the decorator only gives the list a framed,
        // scrollable area 250 pixels high.
        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(propertiesList)
                .disableRemoveAction()
                .disableAddAction()
                .disableUpDownActions()
                .setPreferredSize(new Dimension(-1, 250));
        massPane.add(toolbarDecorator.createPanel(), new CC().growX());

        return massPane;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return containerField;
    }

    /**
     * Data sets without an id are dropped, since a field cannot refer to them.
     */
    private Collection<AbstractData> getAllDataContainers() {
        return StreamEx.of(RootWindow.getInstance(componentContainer).getAllDataSet())
                .filter(dataContainer -> StringUtils.isNotBlank(dataContainer.getComponentId())).toList();
    }

    @Nullable
    private String getFormDataContainer() {
        Form form = getForm();
        // May be null or blank when the form has no data container of its own.
        return form.getDataContainer();
    }

    @NotNull
    private Form getForm() {
        // Any other container type fails here with a ClassCastException.
        Form form = componentContainer instanceof Form ? (Form) componentContainer : ((FormColumn)componentContainer).getForm();

        return form;
    }

    private void updateProperties(@Nullable AbstractData dataContainer) {
        // With no usable container, there is nothing to offer, so the list is cleared.
        if (dataContainer == null || StringUtils.isBlank(dataContainer.getComponentId())) {
            propertiesList.setListData(new String[0]);
            return;
        }

        // Properties that already have a field for this container are left out of the candidates
        // below.
        Set<String> propertyNames = getFieldPropertyExists(dataContainer);

        Form form = getForm();
        List<String> dataProperties = ComponentPropertyHelper.getDataProperties(project, dataContainer, form, GuiComponentProperties.PROPERTY);

        // Duplicates are dropped and the order of getDataProperties() is kept.
        List<String> filteredProperties = StreamEx.of(dataProperties)
                .filter(property -> !propertyNames.contains(property))
                .distinct()
                .toList();

        propertiesList.setListData(filteredProperties.toArray(new String[0]));
    }

    /**
     * Gathers the properties that form fields already bind for the given container. A field counts
     * when its data id equals the container id, or when it has no data id and the container is the
     * form's own. Example: with a form on "orderDc", a field with an empty data id and property
     * "date" hides "date" when "orderDc" is chosen, but not when "customerDc" is chosen.
     */
    private Set<String> getFieldPropertyExists(@NotNull AbstractData abstractData) {
        Form form = getForm();

        Set<String> publishedProperties = new HashSet<>();

        String containerId = abstractData.getComponentId();
        boolean containerIsFormDataSource = Objects.equals(containerId, form.getDataContainer());

        UiWrapper.runComponent(form, () -> {
            // Visits every grid cell, column by column, and keeps only components that expose a
            // data id and a property.
            for (int col = 0; col < form.getColumns(); col++) {
                for (int row = 0; row < form.getRows(); row++) {
                    Component component = form.getComponent(col, row);
                    if (component instanceof AttributeDataAware) {
                        String dataContainer = ((AttributeDataAware) component).getDataId();
                        if (Objects.equals(containerId, dataContainer)
                                || (StringUtil.isEmpty(dataContainer) && containerIsFormDataSource)) {
                            String property = ((AttributeDataAware) component).getProperty();
                            // Fields with no property bind nothing, so they exclude nothing.
                            if (StringUtil.isNotEmpty(property)) {
                                publishedProperties.add(property);
                            }
                        }
                    }
                }
            }
        });

        return publishedProperties;
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Keeps the base dialog's messages and adds at most one more, attached to the property
        // list.
        ArrayList<ValidationInfo> validationInfos = new ArrayList<>(super.doValidateAll());
        try {
            // Run only for its checks: the first failing step (no container, no entity, empty
            // selection, unknown attribute) throws, and its message becomes the validation error.
            getAttributes();
        } catch (IllegalArgumentException e) {
            validationInfos.add(new ValidationInfo(e.getMessage(), propertiesList));
        }

        return validationInfos;
    }

    @NotNull
    private AbstractData getDataContainer() {
        AbstractData dataContainer = (AbstractData) containerField.getSelectedItem();
        if (dataContainer == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.container.required"));
        }

        return dataContainer;
    }

    @NotNull
    private Entity getEntity() {
        AbstractData dataContainer = getDataContainer();
        // A data container without an entity cannot produce typed fields, so validation fails and
        // names the container.
        Entity entity = ComponentPropertyHelper.getEntity(project, dataContainer);
        if (entity == null) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.dataContainerWithoutEntity", dataContainer.getComponentId()));
        }

        return entity;
    }

    @NotNull
    private List<String> getAttributeNames() {
        List<String> attributeNames = propertiesList.getSelectedValuesList();
        if (attributeNames.isEmpty()) {
            throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.property.required"));
        }

        return attributeNames;
    }

    @NotNull
    private List<EntityAttribute> getAttributes() {
        Entity entity = getEntity();
        List<EntityAttribute> attributes = new ArrayList<>();
        for (String attributeName : getAttributeNames()) {
            // Each selected name must resolve on the entity, otherwise the whole selection is
            // rejected and names both the entity and the attribute.
            EntityAttribute attribute = entity.getAttributeEx(attributeName);
            if (attribute == null) {
                throw new IllegalArgumentException(SdResourceBundle.message("AddFieldToFormDialog.entityWithoutAttr", entity.getName(), attributeName));
            }

            attributes.add(attribute);
        }

        return attributes;
    }

    @Override
    protected void doOKAction() {
        // Without an open designer, there is no model mapper to build components with.
        ScreenLayoutDesigner designer = tools.getDesigner();
        if (designer == null) {
            throw new IllegalStateException("Screen Designer is null");
        }

        AbstractData dataContainer = getDataContainer();
        Entity entity = getEntity();

        ComponentModelMapper mapper = designer.getComponentModelMapper();

        // Read once here and passed to each tag, so that fields on the form's own container can
        // leave out the dataContainer attribute.
        String formDataContainer = getFormDataContainer();

        // Tags are created and parsed into models inside a read action, and the editable
        // components are made afterwards, outside it.
        Map<ComponentModel, Component> createdComponentModelMap = StreamEx.of(ReadAction.compute(() -> {
            List<ComponentModel> componentModels = new ArrayList<>();
            for (EntityAttribute attribute : getAttributes()) {

                // An embedded attribute becomes one field for each of its sub-properties in the
                // container's view, not a single field.
                if (attribute.isEmbedded()) {
                    List<XmlTag> xmlTags = getEmbeddedFieldTags(attribute);
                    StreamEx.of(xmlTags).map(xmlTag -> {
                        ComponentModel componentModel = mapper._createModel(xmlTag);
                        componentModel.fromXml(xmlTag, mapper);
                        return componentModel;
                    }).forEach(componentModel -> componentModels.add(componentModel));

                } else {
                    XmlTag xmlTag = getAttributeTag(dataContainer, entity, formDataContainer, attribute);

                    ComponentModel componentModel = mapper._createModel(xmlTag);
                    componentModel.fromXml(xmlTag, mapper);
                    componentModels.add(componentModel);
                }
            }

            return componentModels;
        })).collect(Collectors.toMap(model -> model, mapper::createEditableComponent, (a, b) -> a, LinkedHashMap::new));

        for (Map.Entry<ComponentModel, Component> entry : createdComponentModelMap.entrySet()) {
            String componentId = entry.getKey().getId();

            // Ids are registered only for components that can carry one and whose model has a
            // non-blank id.
            if (entry.getValue() instanceof Identifiable && StringUtils.isNotBlank(componentId)) {
                componentHierarchy.setComponentId(entry.getValue(), componentId, true);
            }
        }

        UiWrapper.runComponent(componentContainer, () -> {
            Form form = getForm();

            int columnIdx;

            // Dropping on the form itself targets its last column, or column 0 when it has none.
            // Dropping on a column targets that column.
            if (componentContainer instanceof Form) {
                List<FormColumn> formColumns = ((Form) componentContainer).getFormColumns();

                if (formColumns.isEmpty()) {
                    columnIdx = 0;
                } else {
                    // For example, a form with 3 columns gives index 2.
                    columnIdx = formColumns.size() - 1;
                }
            } else if (componentContainer instanceof FormColumn) {
                List<FormColumn> formColumns = form.getFormColumns();
                columnIdx = formColumns.indexOf(componentContainer);
            } else {
                CubaNotificationsManager.showNotification("Incorrect container type: " + componentContainer.getClass());
                return;
            }

            for (Component component : createdComponentModelMap.values()) {
                // The components are inserted one by one into the same column, in map order.
                componentHierarchy.getDropHandler().insertLazy(form, columnIdx, component);

                ModelHelper.setCaptionLocalized((AbstractComponent) component);
                componentHierarchy.selectValue(component);
            }
        });

        // Reached only when no step above threw, so a failure leaves the dialog open.
        super.doOKAction();
    }

    /**
     * A top-level attribute uses its own name for both the id prefix and the property.
     */
    private XmlTag getAttributeTag(AbstractData dataContainer, Entity entity, String formDataContainer, EntityAttribute attribute) {
        return getAttributeTag(dataContainer, entity, formDataContainer, attribute, null, null);
    }

    private @NotNull XmlTag getAttributeTag(AbstractData dataContainer, Entity entity,
                                            String formDataContainer, EntityAttribute attribute, String prefixId, String property) {
        FormFieldGenerationHelper generationHelper = FormFieldGenerationHelper.getInstance(project);

        XmlElementFactory elementFactory = XmlElementFactory.getInstance(project);

        // The generation helper picks the tag name for the attribute's type.
        FormFieldGenerationInfo fieldInfo = generationHelper.getFieldInfo(entity, attribute);

        XmlTag component = elementFactory.createTagFromText("<" + fieldInfo.tagName + "/>");

        String attributeName = attribute.getName();

        // Example: attribute "customer" gives id "customerField" and property "customer". An
        // embedded sub-field with prefix "addressCity" gives id "addressCityField" and property
        // "address.city".
        component.setAttribute("id", (prefixId != null? prefixId : attributeName) + "Field");
        component.setAttribute("property", property != null? property : attributeName);

        // Picker fields get lookup and clear actions so they can be used as soon as they are
        // added.
        if (fieldInfo.tagName.equals("pickerField")) {
            addLookupActions(component);
        }

        // the data container is written only when it differs from the form's one
        if (!Objects.equals(formDataContainer, dataContainer.getComponentId())) {
            component.setAttribute("dataContainer", dataContainer.getComponentId());
        }

        return component;
    }

    private void addLookupActions(XmlTag component) {
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(project);

        // The built element is an actions tag holding a lookup action followed by a clear action.
        XmlTag actionsElement = elementFactory.createTagFromText("<actions>");
        XmlTag lookupAction = elementFactory.createTagFromText("<action id=\"lookup\" type=\"picker_lookup\"/>");
        XmlTag clearAction = elementFactory.createTagFromText("<action id=\"clear\" type=\"picker_clear\"/>");

        // The lookup action goes in first and the clear action is appended after it, so lookup
        // comes before clear.
        actionsElement.addSubTag(lookupAction, true);
        actionsElement.addSubTag(clearAction, false);

        // The actions element becomes the first child of the field tag.
        component.addSubTag(actionsElement, true);
    }

    /**
     * Builds one tag for each sub-property that the container's view lists under the embedded
     * attribute. It returns an empty list when there is no view or the view lacks the attribute.
     * Sub-properties whose entity or attribute cannot be resolved map to null and are then
     * dropped.
     */
    private List<XmlTag> getEmbeddedFieldTags(EntityAttribute attribute) {
        AbstractData dataContainer = getDataContainer();
        Entity entity = getEntity();

        View view = dataContainer.getView(entity);
        if (view != null) {
            Optional<View.Property> optional = StreamEx.of(view.getProperties())
                    .findFirst(p -> p.getName().equals(attribute.getName()));

            if (optional.isPresent()) {

                View.Property property = optional.get();
                return StreamEx.of(property.getSubProperties())
                        .map(subProperty -> {
                            Entity propertyEntity = property.getEntity();

                            if (propertyEntity != null) {
                                EntityAttribute propertyAttribute = propertyEntity.getAttribute(subProperty.getName());

                                if (propertyAttribute != null) {
                                    // Example: embedded "address" with sub-attribute "city" gives
                                    // prefix "addressCity" and path "address.city".
                                    String idPrefix = attribute.getName() + StringUtil.capitalize(propertyAttribute.getName());
                                    String propertyPath = attribute.getName() + "." + propertyAttribute.getName();

                                    // The outer container and entity are passed on, so the
                                    // dataContainer rule still compares the outer container with
                                    // the form's own.
                                    return getAttributeTag(dataContainer, entity, getFormDataContainer(),
                                            propertyAttribute, idPrefix, propertyPath);
                                }
                            }

                            return null;
                        })
                        .nonNull()
                        .toList();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Both arguments are ignored. The result is true only when the dialog closes with OK.
     */
    @Override
    public boolean activateAndShow(@NotNull com.vaadin.ui.Component layout, @NotNull com.vaadin.ui.Component component) {
        return showAndGet();
    }
}
