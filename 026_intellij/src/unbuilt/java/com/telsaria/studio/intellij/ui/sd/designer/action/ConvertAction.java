/*
 * Replaces one selected component in the screen layout designer with a new component of another
 * model class and component class, keeping its place, id, XML tag and some datasource links.
 * update shows the action only when exactly one component is selected, hierarchy.isComponentParent
 * is false for the selection and convertInfo accepts the component. actionPerformed then converts
 * that component through UiWrapper.runComponent. convertComponentTo removes the old component
 * (grid layouts excepted), builds the new one, copies settings onto it and puts it back where the
 * old one was. It calls itself to turn a group table's datasource into a group datasource.
 */
package com.telsaria.studio.intellij.ui.sd.designer.action;

import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ConvertComponentInfo;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.AbstractDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.GroupDatasourceComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.nogui.GroupDatasourceComponentModel;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HasComponents;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Objects;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ConvertAction extends DumbAwareAction {
    /**
     * Gives the target model class and component class, and the check that decides if the action
     * applies to a component.
     */
    private final ConvertComponentInfo convertInfo;
    private final Icon icon;

    /**
     * Holds the selection and the designer, and performs every add, delete, id and selection
     * change made here.
     */
    private ComponentHierarchy hierarchy;

    public ConvertAction(String actionName, ConvertComponentInfo convertInfo, ComponentHierarchy hierarchy) {
        super(actionName);

        this.convertInfo = convertInfo;
        this.hierarchy = hierarchy;

        // Uses the designer icon of the target component class, or the folder icon when there is
        // no target class.
        icon = convertInfo.getCastToComponentClass() == null ? AllIcons.Nodes.Folder :
                CubaIcons.loadSmallDesignerIcon(convertInfo.getCastToComponentClass(), AllIcons.Nodes.Folder);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // converts the first of the selected components

        Collection<Component> components = hierarchy.getSelectedComponents();
        // With nothing selected the action does nothing.
        if (components.isEmpty()) {
            return;
        }

        // Only the first selected component is converted; any others are ignored.
        Component component = components.iterator().next();

        UiWrapper.runComponent(component, () ->
                convertComponentTo(component, convertInfo.getCastToModelClass(), convertInfo.getCastToComponentClass()));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The action starts hidden, so each early return below leaves it hidden.
        e.getPresentation().setVisible(false);

        Collection<Component> components = hierarchy.getSelectedComponents();
        if (components.size() != 1) {
            return;
        }
        Component component = components.iterator().next();

        // The checks run through UiWrapper.computeComponent with the selected component.
        Boolean visible = UiWrapper.computeComponent(component,
                () -> !hierarchy.isComponentParent(components) && convertInfo.isValid(component, hierarchy.getScreen()));

        e.getPresentation().setVisible(visible);
        e.getPresentation().setIcon(icon);
    }

    public void convertComponentTo(Component component, Class<? extends ComponentModel> modelClass,
                                   Class<? extends Component> componentClass) {
        ScreenLayoutDesigner designer = hierarchy.getDesigner();
        // With no designer there is no model mapper, so the call stops without changes.
        if (designer == null) {
            return;
        }

        ComponentModelMapper componentModelMapper = designer.getComponentModelMapper();
        ComponentModel oldComponentModel = componentModelMapper.getModel(component);
        // A component with no mapped model is left unchanged.
        if (oldComponentModel == null) {
            return;
        }
        // The new model is cast from the old one, and its id becomes the new component's id below.
        ComponentModel componentModel = oldComponentModel.castTo(modelClass);

        HasComponents parent = component.getParent();

        // Stays -1 unless the parent is an ordered layout; the value is passed to addComponent to
        // keep the old position.
        int index = -1;
        if (parent instanceof AbstractOrderedLayout) {
            index = ((AbstractOrderedLayout) parent).getComponentIndex(component);
        }

        // Read before the old component is deleted, so that an expand setting naming it can be
        // written back at the end.
        String expandValue = (String) GuiComponentProperties.EXPAND.getValue(parent);

        // Taken before deletion; a null tag tells deleteComponent, through its second argument,
        // that the component had no tag.
        XmlTag oldComponentTag = component instanceof XmlTagOwner ? ((XmlTagOwner) component).getWritableTag() : null;

        // In a grid layout the old component stays until replaceComponent swaps the new one into
        // the same cell.
        if (!(parent instanceof GridLayout)) {
            hierarchy.deleteComponent(component, oldComponentTag == null);
        }

        Component uiComponent = componentModelMapper.createEditableComponent(componentModel, componentClass);

        if (uiComponent instanceof Identifiable) {
            ((Identifiable) uiComponent).setComponentId(componentModel.getId());
        }

        if (uiComponent instanceof Table) {
            // Columns are rebuilt only when the old component was already a table.
            if (component instanceof AbstractTable) {
                ((Table) uiComponent).updateColumns();
            }

            PropertyValue tableDatasourceProp = componentModel.getProperty(GuiComponentProperties.TABLE_DATASOURCE);

            if (uiComponent instanceof GroupTable && tableDatasourceProp != null && tableDatasourceProp.getValue() != null) {
                String datasourceId = (String) tableDatasourceProp.getValue();

                // a group table needs a group datasource
                for (AbstractDatasourceComponent ds : ModelHelper.findRootWindowNN(parent).getAllDatasources()) {
                    // Only the first datasource with the table's id that is not yet a group
                    // datasource is converted; if it already is one, nothing happens.
                    if (Objects.equals(ds.getComponentId(), datasourceId)
                            && !(ds instanceof GroupDatasourceComponent)) {
                        convertComponentTo(ds, GroupDatasourceComponentModel.class, GroupDatasourceComponent.class);
                        break;
                    }
                }
            }

        } else if (uiComponent instanceof HasOptionsDatasource &&
                component instanceof HasOptionsDatasource) {
            String optionsDatasourceId = ((HasOptionsDatasource) uiComponent).getOptionsData();
            String optionsDatasourceOld = ((HasOptionsDatasource) component).getOptionsData();

            // The old options datasource is copied only when the new component has none; if that
            // fails, a warning is logged and the conversion goes on.
            if (StringUtils.isBlank(optionsDatasourceId)
                    && StringUtils.isNotBlank(optionsDatasourceOld)) {
                try {
                    GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY.setValue(uiComponent, optionsDatasourceOld);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    ConvertComponentActionGroup.log.warn("Unable to set optionsDatasource property to cast component");
                }
            }
        }

        // When the old component had an XML tag, the new one gets the user data flag isAddTag set
        // to false before it is added.
        if (oldComponentTag != null) {
            if (uiComponent instanceof AbstractComponent) {
                FormHelper.putUserData((AbstractComponent) uiComponent, "isAddTag", false);
            }
        }

        DesignerComponentProcessor componentProcessor = hierarchy.getComponentProcessor();

        // Grid parents get a replacement in the same cell; any other parent gets an insert at the
        // saved index.
        if (parent instanceof GridLayout) {
            componentProcessor.replaceComponent((GridLayout) parent, component, uiComponent);
        } else {
            hierarchy.addComponent(uiComponent, index, parent, componentModel);
        }

        // After the new component is in place, the componentProcessor converts the old component's
        // tag for it.
        if (oldComponentTag != null) {
            if (component instanceof XmlTagOwner) {
                componentProcessor.convertComponent((XmlTagOwner) component, uiComponent);
            }
        }

        hierarchy.expandItemsUp(uiComponent);

        hierarchy.selectValue(uiComponent);

        // The old component's id is dropped before the new component registers the same id and
        // takes it as its name.
        if (uiComponent instanceof Identifiable) {
            String id = ((Identifiable) uiComponent).getComponentId();
            if (id != null) {
                hierarchy.deleteComponentId(component);
                hierarchy.setComponentId(uiComponent, id);
                hierarchy.setComponentNameAsId(uiComponent);
            }
        }

        // Example: when the parent expanded "table1" and the new component's id is "table1", the
        // parent's expand is set to "table1" again.
        if (StringUtils.isNotBlank(expandValue) && uiComponent instanceof Identifiable) {
            String newId = ((Identifiable) uiComponent).getComponentId();
            if (Objects.equals(expandValue, newId)) {
                try {
                    GuiComponentProperties.EXPAND.setValue(parent, newId);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    ConvertComponentActionGroup.log.warn("Unable to set expand property to parent");
                }
            }
        }

        // Runs last, once every change to the layout and ids is done.
        hierarchy.screenChanged();
    }
}
