/*
 * Compares a tree of component models against the ancestor tree it inherits from and marks every
 * model, property value and nested value model as NEW, PARENT or MODIFIED. processComponent checks
 * a node's properties against its matched ancestor and calls processChildren, which pairs each
 * child with an ancestor child through findComponent and recurses back into processComponent. One
 * inherited set is shared through a whole run so each ancestor node is claimed at most once.
 * updateInheritanceState runs that pass and then walks the model tree and the Vaadin component
 * tree side by side, so the components get matching style names, Inheritable state and properties.
 */
package com.telsaria.studio.ui.sd;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Panel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class InheritanceManager {
    private ComponentModelMapper modelMapper;

    public InheritanceManager(ComponentModelMapper modelMapper) {
        this.modelMapper = modelMapper;
    }

    /**
     * Runs with assignIds false, so children are matched by internal ids already stored on the
     * models, and no ids are copied.
     */
    public void updateInheritanceState(ComponentModel ancestorModel, Component rootComponent) {
        ComponentModel model = modelMapper.getModel(rootComponent);
        processInheritance(model, ancestorModel, false);
        assignInheritanceStateFromModel(model, rootComponent);
    }

    /**
     * Recursive over the model tree. Each child model's component is located under the parent
     * component by findChildComponent, so both trees must have matching shapes. Reflection
     * failures from setComponentProperties are rethrown unchecked.
     */
    public void assignInheritanceStateFromModel(ComponentModel cm, Component component) {
        try {
            // Only MODIFIED and PARENT swap the style name; any other state leaves the component's
            // styles as they are.
            switch (cm.getInheritanceState()) {
                case MODIFIED:
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                    break;
                case PARENT:
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
            }

            if (component instanceof Inheritable)
                ((Inheritable) component).setInheritanceState(cm.getInheritanceState());

            modelMapper.setComponentProperties(cm, component, false);

            for (ComponentModel nestedModel : cm.getChildComponents()) {
                Component nestedComponent = findChildComponent(cm, nestedModel, component);
                assignInheritanceStateFromModel(nestedModel, nestedComponent);
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private Component findChildComponent(ComponentModel parentModel, ComponentModel model,
                                         Component parentComponent) {
        // A non-ScrollBox Panel whose model has exactly one child holds that child directly as its
        // content.
        if (parentComponent instanceof Panel && parentModel.getChildComponents().size() == 1
                && !(parentComponent instanceof ScrollBox))
            return ((Panel) parentComponent).getContent();

        if (parentComponent instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) parentComponent;
            // Grid rows line up with child models by position. For example, the third child model
            // maps to getGridRows().get(2).
            int rowIndex = parentModel.getChildComponents().indexOf(model);
            return gridLayout.getGridRows().get(rowIndex);
        }

        if (parentComponent instanceof GridRow) {
            // A cell is found by the model's GRID_COLUMN and GRID_ROW values on the GridLayout
            // that owns the row. Both must be present and hold Integers.
            PropertyValue columnProperty = model.getProperty(GuiComponentProperties.GRID_COLUMN);
            PropertyValue rowProperty = model.getProperty(GuiComponentProperties.GRID_ROW);
            GridLayout gridLayout = (GridLayout) parentComponent.getParent();
            return gridLayout.getComponent((Integer) columnProperty.getValue(), (Integer) rowProperty.getValue());
        }

        if (!(parentComponent instanceof ComponentContainer) && !(parentComponent instanceof ScrollBoxPanel))
            throw new IllegalArgumentException("Cannot find component in a non-container");

        // i becomes the model's position among its siblings, or the sibling count if it is not
        // among them.
        int i = 0;
        for (ComponentModel nestedModel : parentModel.getChildComponents()) {
            if (nestedModel.equals(model))
                break;
            i++;
        }

        Component found = null;
        ComponentContainer componentContainer;
        if (parentComponent instanceof ScrollBoxPanel) {
            componentContainer = (ComponentContainer) ((ScrollBoxPanel) parentComponent).getContent();
        } else {
            componentContainer = (ComponentContainer) parentComponent;
        }

        // Takes components until the (i+1)-th one that is not a LayoutPlaceHolder. For example,
        // with [A, placeholder, B] and i = 1, A raises j to 1, the placeholder is passed over, and
        // B raises j to 2 and is returned. With too few components the last one seen is returned,
        // or null if the container is empty.
        int j = 0;
        for (Iterator<Component> it = componentContainer.iterator(); it.hasNext() && j <= i; ) {
            found = it.next();
            // skip place holders
            if (!(found instanceof LayoutPlaceHolder))
                j++;
        }

        return found;
    }

    /**
     * Обновляет информацию о состоянии наследования компонента.
     *
     * @param ancestor модель наследуемого компонента
     */
    public void processInheritance(ComponentModel model, ComponentModel ancestor, boolean assignIds) {

        // A fresh set per call, so ancestor claims do not leak between runs. The root is always
        // treated as changeable.
        Set<ComponentModel> inherited = new HashSet<>();

        InheritanceState state = processComponent(model, ancestor, inherited, true, assignIds);
        model.setInheritanceState(state);
    }

    /**
     * The result starts as PARENT. It becomes MODIFIED when any matched child differs from its
     * ancestor. An unmatched child makes it NEW when the ancestor has no children at all, and
     * MODIFIED otherwise.
     */
    private InheritanceState processChildren(List<ComponentModel> children, List<ComponentModel> ancestorChildren,
                                             Set<ComponentModel> inherited, boolean assignIds) {

        InheritanceState resultState = InheritanceState.PARENT;
        List<Pair<ComponentModel, ComponentModel>> inheritanceList = new ArrayList<>();

        for (ComponentModel component : children) {
            // When ids are being assigned, matching uses explicit ids and names. Otherwise it uses
            // the internal ids that an earlier assigning run copied from the ancestor.
            ComponentModel ancestorComponent = (ComponentModel) findComponent(component, ancestorChildren, inherited, !assignIds);
            if (ancestorComponent != null) { // inherited component
                boolean canChange = canChangeInheritedComponent(children, ancestorChildren, component, ancestorComponent);
                InheritanceState componentState = processComponent(component, ancestorComponent, inherited, canChange, assignIds);

                if (componentState != InheritanceState.PARENT)
                    resultState = InheritanceState.MODIFIED;

                component.setInheritanceState(componentState);
            } else { // lower component
                // processComponent does not descend when there is no ancestor, so the subtree is
                // walked explicitly against an empty list to mark every descendant NEW.
                processComponent(component, null, inherited, true, assignIds);
                processChildren(component.getChildComponents(), new ArrayList<>(), inherited, assignIds);
                component.setInheritanceState(InheritanceState.NEW);
                resultState = ancestorChildren.size() == 0 ? InheritanceState.NEW : InheritanceState.MODIFIED;
            }
            inheritanceList.add(new Pair<>(component, ancestorComponent));
        }
        // offset counts unmatched children seen so far. An unmatched child gets its position as
        // index only while the ancestor still has a child at i - offset, which means it sits
        // before some inherited child. For example, with ancestor [A, B] and children [A, X, B], X
        // gets index 1. With [A, B, X], 2 - 0 is not below size 2, so X gets null.
        int offset = 0;
        for (int i = 0; i < inheritanceList.size(); i++) {
            Pair<ComponentModel, ComponentModel> pair = inheritanceList.get(i);
            ComponentModel component = pair.first;
            ComponentModel componentAncestor = pair.second;
            ComponentModel ancestor = null;
            if (ancestorChildren.size() > i - offset) {
                ancestor = ancestorChildren.get(i - offset);
            }
            if (componentAncestor == null && ancestor != null) {
                component.setIndex(i);
                offset++;
            } else
                component.setIndex(null);
        }

        return resultState;
    }

    /**
     * Walks up the parent chain until a RootLayoutModel parent, and any level that cannot change
     * makes the whole answer false. A node without an ancestor, or one with an id, can change.
     * Otherwise it cannot change when both its own siblings and its ancestor's siblings hold
     * another element of the same class. processComponent then reverts differing values to the
     * ancestor's and drops new non-default properties.
     */
    private boolean canChangeInheritedComponent(List<ComponentModel> components, List<ComponentModel> ancestorComponents,
                                                ComponentModel component, ComponentModel ancestorComponent) {
        boolean canChangeParent = true;
        ComponentModel parent = component.getParent();
        if (!(parent instanceof RootLayoutModel)) {
            ComponentModel ancestorParent = null;
            if (ancestorComponent != null)
                ancestorParent = ancestorComponent.getParent();

            // Expects a non-root parent to have its own parent. When there is no ancestor, the
            // ancestor sibling list stays empty.
            List<ComponentModel> parentComponents = parent.getParent().getChildComponents();
            List<ComponentModel> parentAncestors = new ArrayList<>();
            if (ancestorParent != null)
                parentAncestors = ancestorParent.getParent().getChildComponents();

            canChangeParent = canChangeInheritedComponent(parentComponents, parentAncestors, parent, ancestorParent);
        }

        if (canChangeParent) {
            if (ancestorComponent == null) {
                return true;
            } else
                // Если изначально имеет id, смело можно искать по нему
                if (component.getId() != null) {
                    return true;
                }

                // Если id еще не назначали
                // то проверяет нет ли такого же элемента при наследуемом и текущем
                // если да return false
                else {
                    return !(anotherInheritedComponentsExists(components, ancestorComponents, component, ancestorComponent));
                }
        } else { // нельзя изменить родителя
            return false;
        }
    }

    private boolean anotherInheritedComponentsExists(List<ComponentModel> components, List<ComponentModel> ancestorComponents,
                                                     ComponentModel component, ComponentModel ancestorComponent) {
        // True only when some other sibling shares the component's class name and the ancestor
        // list also holds another element with the ancestor's class name.
        for (ComponentModel cm : components) {
            if (cm != component && cm.getClassName().equals(component.getClassName())) {
                if (isModelContainsAnotherElement(ancestorComponent, ancestorComponents)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isModelContainsAnotherElement(ComponentModel component, List<ComponentModel> components) {
        for (ComponentModel cm : components) {
            if (cm != component && cm.getClassName().equals(component.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Three modes. The first matches by internal id only and claims nothing. The second matches by
     * explicit id, claiming the first unclaimed equal id. The third matches by xml name and adds
     * each match to inherited. With exactly one same-name candidate, it is taken only when it has
     * a blank id and is still unclaimed, so a candidate that has an id is never paired with an
     * id-less component this way. With several candidates, the first unclaimed one that is
     * structurally equal wins. With none, null is returned.
     */
    @Nullable
    public static IdentifiableModel findComponent(IdentifiableModel component,
                                                  List<? extends IdentifiableModel> ancestorComponents,
                                                  Set inherited,
                                                  boolean searchByInternalId) {
        if (searchByInternalId) {
            return findByInternalId(component, ancestorComponents);
        } else {
            if (StringUtils.isNotBlank(component.getId())) {
                return findById(component, ancestorComponents, inherited);
            }

            Iterable<? extends IdentifiableModel> sameNames = getSameNameComponents(component, ancestorComponents, inherited);
            int size = Iterables.size(sameNames);

            if (size == 1) {
                IdentifiableModel anComp = Iterables.get(sameNames, 0);
                if (StringUtils.isBlank(anComp.getId()) && !inherited.contains(anComp)) {
                    inherited.add(anComp);
                    return anComp;
                }
                return null;
            }

            // по имени
            for (IdentifiableModel anComp : sameNames) {
                if (inherited.contains(anComp)) continue;
                if (component instanceof ComponentModel) {
                    if (isEqualIgnoredPropertyRow((ComponentModel) component, (ComponentModel) anComp)) {
                        inherited.add(anComp);
                        return anComp;
                    }
                } else {
                    if (component.isEqual(anComp)) {
                        inherited.add(anComp);
                        return anComp;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A component with a null internal id never matches.
     */
    private static IdentifiableModel findByInternalId(IdentifiableModel component, List<? extends IdentifiableModel> ancestorComponents) {
        for (IdentifiableModel anCom : ancestorComponents) {
            if (component.getInternalId() != null && component.getInternalId().equals(anCom.getInternalId())) {
                return anCom;
            }
        }
        return null;
    }

    @Nullable
    private static IdentifiableModel findById(IdentifiableModel component, List<? extends IdentifiableModel> ancestorComponents,
                                              Set inherited) {
        for (IdentifiableModel anComp : ancestorComponents) {
            if (inherited.contains(anComp)) {
                continue;
            }
            if (component.getId().equals(anComp.getId())) {
                inherited.add(anComp);
                return anComp;
            }
        }
        return null;
    }

    /**
     * Null entries in the ancestor list are skipped. The result keeps ancestor order, which
     * decides which equal candidate is tried first.
     */
    private static Iterable<? extends IdentifiableModel> getSameNameComponents(IdentifiableModel component,
                                                                               List<? extends IdentifiableModel> ancestorComponents,
                                                                               Set inherited) {
        return ancestorComponents.stream()
                .filter(input -> (input != null) && input.getXmlName().equals(component.getXmlName()))
                .collect(Collectors.toList());
    }

    /**
     * Сравнивает модели и их дочерние компоненты, игнорируя свойство row
     */
    private static boolean isEqualIgnoredPropertyRow(ComponentModel a, ComponentModel b) {
        // The larger property map is iterated so that a key it holds and the other lacks fails the
        // comparison. With equal sizes, b's map is iterated. Every "row" property is ignored at
        // each level of the recursion. Value models compare with isEqual, and other values with
        // null-safe equals. Children must match in count and pairwise in order.
        if (b == null) return false;

        if (!ObjectUtils.equals(a.getXmlName(), b.getXmlName())) {
            return false;
        }

        Map<ComponentProperty, PropertyValue> propertiesMap, propertiesMap2;
        if (a.getProperties().size() > b.getProperties().size()) {
            propertiesMap = a.getProperties();
            propertiesMap2 = b.getProperties();
        } else {
            propertiesMap = b.getProperties();
            propertiesMap2 = a.getProperties();
        }
        for (Map.Entry<ComponentProperty, PropertyValue> entry : propertiesMap.entrySet()) {
            if (entry.getKey().getProperty().equals("row")) continue;
            PropertyValue compValue = propertiesMap2.get(entry.getKey());
            PropertyValue value = entry.getValue();
            if (compValue == null) {
                return false;
            }

            if (value.getValue() instanceof ValueModel) {
                if (!((ValueModel) value.getValue()).isEqual((ValueModel) compValue.getValue())) {
                    return false;
                }
            } else {
                if (!ObjectUtils.equals(value.getValue(), compValue.getValue())) {
                    return false;
                }
            }
        }

        List<ComponentModel> childComponents = a.getChildComponents();
        if (childComponents.size() == b.getChildComponents().size()) {
            for (int i = 0; i < childComponents.size(); i++) {
                ComponentModel child = childComponents.get(i);
                ComponentModel componentChild = b.getChildComponents().get(i);
                if (!isEqualIgnoredPropertyRow(child, componentChild)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Starts as NEW. Without an ancestor every non-service property is marked NEW. With an
     * ancestor, NEW turns into PARENT at the end unless a property or a child differed.
     */
    private InheritanceState processComponent(ComponentModel model, ComponentModel ancestor,
                                              Set inherited, boolean canChangeComponent, boolean assignIds) {
        InheritanceState resultState = InheritanceState.NEW;
        List<ComponentProperty> propertiesToDelete = new ArrayList<>();

        for (Map.Entry<ComponentProperty, PropertyValue> entry : model.getProperties().entrySet()) {
            ComponentProperty entryKey = entry.getKey();

            if (entryKey instanceof ServiceProperty)
                continue;

            PropertyValue value = entry.getValue();
            if (ancestor != null) {
                PropertyValue ancestorValue = ancestor.getProperty(entryKey);
                if (ancestorValue == null) {
                    // When the ancestor lacks the property, a value equal to the default is
                    // dropped as redundant. A non-default value is kept as NEW only if the
                    // component may change, and dropped otherwise.
                    if (entryKey.isDefaultValue(value.getValue(), model)) {
                        propertiesToDelete.add(entryKey);
                    } else {
                        if (canChangeComponent) {
                            value.setState(InheritanceState.NEW);
                            resultState = InheritanceState.MODIFIED;
                        } else {
                            propertiesToDelete.add(entryKey);
                        }
                    }
                } else {
                    if (entry.getValue().getValue() instanceof ValueModel) {
                        InheritanceState state = processValueInheritance((ValueModel) entry.getValue().getValue(),
                                (ValueModel) ancestorValue.getValue(), inherited);
                        entry.getValue().setState(state);
                        if (state != InheritanceState.PARENT)
                            resultState = InheritanceState.MODIFIED;
                    } else if (entryKey.isSameValues(ancestorValue.getValue(), value.getValue())) {
                        value.setState(InheritanceState.PARENT);
                    } else {
                        if (canChangeComponent) {
                            value.setState(InheritanceState.MODIFIED);
                            resultState = InheritanceState.MODIFIED;
                        } else {
                            // For a component that may not change, a differing value is
                            // overwritten with the ancestor's value and shown as inherited.
                            value.setValue(ancestorValue.getValue());
                            value.setState(InheritanceState.PARENT);
                        }
                    }
                }
            } else {
                value.setState(InheritanceState.NEW);
                resultState = InheritanceState.NEW;
            }
        }

        // Removals are applied after the loop rather than while getProperties() is being iterated.
        for (ComponentProperty property : propertiesToDelete) {
            model.setProperty(property, null);
        }

        if (ancestor != null) {
            // Copying the ancestor's internal id lets later runs without assignIds match this node
            // by internal id.
            if (assignIds) {
                model.setInternalId(ancestor.getInternalId());
            }

            if (resultState != InheritanceState.MODIFIED) {
                resultState = InheritanceState.PARENT;
            }

            InheritanceState childrenState = processChildren(model.getChildComponents(), ancestor.getChildComponents(),
                    inherited, assignIds);
            // For example, if every property equals the ancestor's but one child is new, the
            // children come back MODIFIED or NEW, so this node becomes MODIFIED.
            if (childrenState != InheritanceState.PARENT) {
                resultState = InheritanceState.MODIFIED;
            }
        }
        return resultState;
    }

    /**
     * Обновляет состояние наследования у value и его дочерних значений
     */
    public static InheritanceState processValueInheritance(ValueModel value,
                                                           ValueModel ancestorValue,
                                                           Set inherited) {
        // Without an ancestor value nothing on the value is touched and NEW is returned.
        if (ancestorValue == null)
            return InheritanceState.NEW;

        boolean modified = false;
        // Each matched value remembers its ancestor, which the index pass below reads back from
        // its children.
        value.setAncestorModel(ancestorValue);
        for (String property : value.getProperties().keySet()) {
            PropertyValue propertyValue = value.getProperties().get(property);
            Object propertyValueValue = propertyValue.getValue();
            // Null or empty-string properties keep whatever state they already had and do not
            // count as modified.
            if (propertyValueValue == null || (propertyValueValue instanceof String && ((String) propertyValueValue).isEmpty())) {
                // пустые значения пропускаем
                continue;
            }

            PropertyValue ancestorPropertyValue = ancestorValue.getProperties().get(property);
            if (ancestorPropertyValue == null) {
                propertyValue.setState(InheritanceState.NEW);
                modified = true;
            } else {
                if (equalsPropertyValue(property, propertyValueValue, ancestorPropertyValue.getValue())) {
                    propertyValue.setState(InheritanceState.PARENT);
                } else {
                    propertyValue.setState(InheritanceState.MODIFIED);
                    modified = true;
                }
            }
        }

        for (ValueModel child : value.getChildren()) {
            // Nested values are matched by id or name, sharing the caller's inherited set.
            // Unmatched nested values are marked NEW without recursing.
            ValueModel ancestorChild = (ValueModel) findComponent(child, ancestorValue.getChildren(), inherited, false);
            if (ancestorChild == null) {
                child.setInheritanceState(InheritanceState.NEW);
                modified = true;
            } else {
                InheritanceState childState = processValueInheritance(child, ancestorChild, inherited);
                if (childState != InheritanceState.PARENT) {
                    modified = true;
                }
            }
        }

        // Same insertion-index rule as processChildren, but read through each child's stored
        // ancestor model. A matched child that already carries an index is marked MODIFIED, and
        // this happens after the modified flag is settled.
        int offset = 0;
        for (int i = 0; i < value.getChildren().size(); i++) {
            ValueModel model = value.getChildren().get(i);
            ValueModel modelAncestor = model.getAncestorModel();
            ValueModel ancestor = null;

            if (value.getAncestorModel().getChildren().size() > i - offset) {
                ancestor = value.getAncestorModel().getChildren().get(i - offset);
            }
            if (modelAncestor == null && ancestor != null) {
                model.setIndex(i);
                offset++;
            } else if (modelAncestor == null) {
                model.setIndex(null);
            } else if (modelAncestor != null && model.getIndex() != null) {
                model.setInheritanceState(InheritanceState.MODIFIED);
            }
        }

        if (modified)
            value.setInheritanceState(InheritanceState.MODIFIED);
        else
            value.setInheritanceState(InheritanceState.PARENT);

        return value.getInheritanceState();
    }

    private static boolean equalsPropertyValue(String property, Object value, Object ancestorValue) {
        // The trimmed comparison runs first. Only a mismatch reaches the size check.
        if (StudioUtils.equalsTrimmed(value, ancestorValue)) {
            return true;
        }

        // размеры могут быть записаны по-разному, поэтому сравниваем их как SizeValue
        if ((value instanceof String) && (ancestorValue instanceof String)
                && Arrays.asList("width", "height").contains(property)) {
            try {
                SizeValue sizeValue = new SizeValue((String) value);
                SizeValue ancestorSizeValue = new SizeValue((String) ancestorValue);
                if (!sizeValue.equals(ancestorSizeValue)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;

    }

}
