/*
 * Works out how a designer's component model differs from an ancestor model and shows the result
 * on the matching Vaadin components. processInheritance walks the model tree and the ancestor tree
 * side by side: processComponent compares the properties of one node, processChildren pairs each
 * child with an ancestor child, findComponent chooses that pair by internal id, by id, or by XML
 * name plus attribute equality, and processValueInheritance does the same for nested value models.
 * A visited set made once per run stops the id and XML-name lookups from handing out the same
 * ancestor element twice. updateInheritanceState runs this algorithm and then walks the model tree
 * and the component tree together, using findChildComponent to pair them, to set style names,
 * inheritance states and properties.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.model.ButtonsPanelModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.FragmentPropertiesModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.TableColumnsModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.ActionsModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The only field is the mapper, and the visited set is created anew in each processInheritance
 * call, so one instance can serve repeated runs.
 */
public class InheritanceManager {

    /**
     * Gives the model bound to a component and writes model properties back onto a component. Both
     * the lookup and the final property refresh go through it.
     */
    private ComponentModelMapper modelMapper;

    public InheritanceManager(ComponentModelMapper modelMapper) {
        this.modelMapper = modelMapper;
    }

    /**
     * The model passed in is treated as the ancestor. The model mapped to the component is the one
     * whose states are recomputed and then shown on the UI.
     */
    public void updateInheritanceState(ComponentModel model, Component component) {
        ComponentModel mappedModel = modelMapper.getModel(component);

        // States must be computed before the walk below, because that walk only reads the states
        // stored on each model node.
        processInheritance(mappedModel, model, false);
        assignInheritanceStateFromModel(mappedModel, component);
    }

    /**
     * Walks a model node and its component in step, recursing into children. NEW matches no case
     * here, so a NEW node keeps its current style names and still gets its state and properties
     * updated.
     */
    private void assignInheritanceStateFromModel(@NotNull ComponentModel model, @NotNull Component component) {
        try {
            switch (model.getInheritanceState()) {
                case MODIFIED: {
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                    break;
                }
                case PARENT: {
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
                }
            }
            if (component instanceof Inheritable) {
                ((Inheritable) component).setInheritanceState(model.getInheritanceState());
            }
            // Properties are reapplied after the state is set, because processComponent may have
            // reset values or removed properties from the model.
            modelMapper.setComponentProperties(model, component, false);

            for (ComponentModel childModel : model.getChildComponents()) {

                // A child that cannot be located, such as a Form child when the form has no
                // columns, is skipped together with its whole subtree.
                Component childComponent = findChildComponent(model, childModel, component);
                if (childComponent != null) {
                    assignInheritanceStateFromModel(childModel, childComponent);
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // The reflective exceptions from setComponentProperties are rethrown unchecked, so the
            // whole walk stops at the first failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the UI component for a model child. The branch depends on the container type, and the
     * order of the checks matters: the specific Panel, grid, form, table and fragment cases must
     * win before the generic ComponentContainer branch.
     */
    @Nullable
    private Component findChildComponent(ComponentModel model, ComponentModel childModel, Component component) {
        // A single-child Panel holds its child as content. ScrollBox is excluded from this
        // shortcut and goes on to the later branches.
        if (component instanceof Panel && (model.getChildComponents().size() == 1) && !(component instanceof ScrollBox)) {
            return ((Panel) component).getContent();
        } else if (component instanceof GridLayout) {
            GridLayout layout = (GridLayout) component;
            // Grid rows are matched by position, so the model child order must follow the order of
            // getGridRows.
            int index = model.getChildComponents().indexOf(childModel);
            return layout.getGridRows().get(index);
        } else if (component instanceof GridRow) {
            PropertyValue columnValue = (PropertyValue) childModel.getProperty(GuiComponentProperties.GRID_COLUMN);
            PropertyValue rowValue = (PropertyValue) childModel.getProperty(GuiComponentProperties.GRID_ROW);

            // Inside a row, the cell is found by the child's grid column and row properties, not
            // by its position in the list.
            return ((GridRow) component).getGridLayout().getComponent((Integer) columnValue.getValue(), (Integer) rowValue.getValue());
        } else if (component instanceof Form) {
            Form form = (Form) component;
            int index = model.getChildComponents().indexOf(childModel);
            List formColumns = form.getFormColumns();
            // Form columns are matched by position, and a form with no columns yields null.
            return formColumns.isEmpty() ? null : (Component) formColumns.get(index);
        } else if (component instanceof FormColumn) {
            Form form = ((FormColumn) component).getForm();
            List formColumns = form.getFormColumns();
            if (!formColumns.isEmpty()) {
                // Inside a column, the column's position in the form and the child's position in
                // the model together address the cell.
                return form.getComponent(formColumns.indexOf(component), getChildIdx(model, childModel));
            }
            return null;
        } else if (component instanceof AbstractTable && (childModel instanceof TableColumnsModel ||
                childModel instanceof ButtonsPanelModel || childModel instanceof ActionsModel)) {
            // These non-visual table parts are found by their component class, not by position.
            Class componentClass = childModel.getComponentClass();
            return ModelHelper.findChild((AbstractTable) component, componentClass);
        } else if (component instanceof Fragment && childModel instanceof FragmentPropertiesModel) {
            return ((Fragment) component).getProperties();
        } else if (component instanceof ComponentContainer || component instanceof ScrollBoxPanel) {
            // Generic containers are matched by position, with ScrollBoxPanel unwrapped to its
            // content first.
            int childIdx = getChildIdx(model, childModel);
            Component child = null;
            ComponentContainer content;
            if (component instanceof ScrollBoxPanel) {
                content = (ComponentContainer) ((ScrollBoxPanel) component).getContent();
            } else {
                content = (ComponentContainer) component;
            }
            // placeholders and internal popup buttons are not counted as model children
            Iterator i = content.iterator();
            int idx = 0;
            // Reads until childIdx + 1 counted children have been seen and returns the last one
            // read. For example, childIdx 1 over [A, placeholder, B]: A makes idx 1, the
            // placeholder leaves it at 1, B makes idx 2, and B is returned. An empty container
            // yields null.
            while (i.hasNext() && idx <= childIdx) {
                child = (Component) i.next();
                if (!(child instanceof LayoutPlaceHolder) && !(child instanceof PopupButton.InternalPopupButton)) {
                    idx++;
                }
            }

            return child;
        } else {
            // Any other component cannot hold children, so meeting one here means the model and
            // the component tree are out of step.
            throw new IllegalArgumentException("Cannot find component (" + modelToString(childModel) + ") in a non-container (" + modelToString(model) + ")");
        }
    }

    @NotNull
    private String modelToString(@Nullable ComponentModel cm) {
        return cm == null ? "<unknown>" : cm.toLightString();
    }

    /**
     * Gives the position of childModel by equals, or the list size when it is absent. For example,
     * for children [a, b] and c, the result is 2.
     */
    private int getChildIdx(ComponentModel model, ComponentModel childModel) {
        int i = 0;
        for (Iterator it = model.getChildComponents().iterator(); it.hasNext(); i++) {
            ComponentModel cm = (ComponentModel) it.next();
            if (cm.equals(childModel)) {
                break;
            }
        }
        return i;
    }

    //----------------------------------------------------------------------------------------------------
    // inheritance algorithm
    //----------------------------------------------------------------------------------------------------

    /**
     * Process XML descriptors inheritance: update model.state attributes in model objects hierarchy.
     */
    public void processInheritance(ComponentModel model, ComponentModel ancestorModel, boolean shouldKeepInternalId) {
        // Only the root's state is set here. Nested nodes get theirs inside processChildren.
        model.setInheritanceState(processComponent(
                model,
                ancestorModel,
                new HashSet<>(),
                true,
                shouldKeepInternalId));
    }

    /**
     * Pairs each model child with an ancestor child and records per child whether it is NEW,
     * PARENT or MODIFIED. Returns PARENT when every child matched unchanged, and also when
     * mChildren is empty, even if the ancestor had children.
     */
    private InheritanceState processChildren(List<ComponentModel> mChildren, List<ComponentModel> aChildren,
                                             Set visited, boolean shouldKeepInternalId) {
        InheritanceState parentState = InheritanceState.PARENT;
        List<Pair<ComponentModel, ComponentModel>> modelPairs = new ArrayList<>();
        for (ComponentModel mChild : mChildren) {
            // The flag is inverted: internal ids are used for matching when they are not being
            // kept, that is, when they were copied over by an earlier keeping run.
            IdentifiableModel aChild = findComponent(mChild, aChildren, visited, !shouldKeepInternalId);
            InheritanceState state;
            if (aChild == null) {
                // An unmatched child is processed with no ancestor, which marks its properties
                // NEW. Recursing with an empty ancestor list marks every descendant NEW as well,
                // since no lookup can match against an empty list.
                processComponent(mChild, null, visited, true, shouldKeepInternalId);
                processChildren(mChild.getChildComponents(), new ArrayList<>(), visited, shouldKeepInternalId);
                state = InheritanceState.NEW;
                mChild.setInheritanceState(InheritanceState.NEW);

                // Under an ancestor with no children at all, the parent counts as NEW. Otherwise
                // an added child makes the parent MODIFIED.
                parentState = aChildren.size() == 0 ? InheritanceState.NEW : InheritanceState.MODIFIED;
            } else {
                // Matched children are compared property by property. canChange decides whether
                // their differences are kept or forced back to the ancestor values.
                state = processComponent(
                        mChild,
                        (ComponentModel) aChild,
                        visited,
                        canChangeInheritedComponent(mChildren, aChildren, mChild, (ComponentModel) aChild),
                        shouldKeepInternalId);
                if (state != InheritanceState.PARENT) {
                    parentState = InheritanceState.MODIFIED;
                }
                mChild.setInheritanceState(state);
            }
            modelPairs.add(new Pair<>(mChild, (ComponentModel) aChild));
        }
        // Gives each unmatched child its insertion position. For example, with ancestor [A, B] and
        // model [A, X, B]: at pair 1, X is unmatched and aChildren.get(1 - 0) is B, so X gets
        // index 1 and shift becomes 1. With model [A, B, X], size 2 is not greater than 2, so X
        // gets no index because it is simply appended.
        int pairIdx = 0;
        int shift = 0;
        while (pairIdx < modelPairs.size()) {
            Pair<ComponentModel, ComponentModel> pair = modelPairs.get(pairIdx);
            ComponentModel mChild = pair.first;
            ComponentModel aChild = pair.second;

            ComponentModel aChildOnOtherPosition = null;
            if (aChildren.size() > pairIdx - shift) {
                aChildOnOtherPosition = aChildren.get(pairIdx - shift);
            }
            if (aChild == null && aChildOnOtherPosition != null) {
                mChild.setIndex(pairIdx);
                shift++;
            } else {
                mChild.setIndex(null);
            }
            pairIdx++;
        }
        return parentState;
    }

    /**
     * Is true when this child and every enclosing non-root parent may differ from their ancestor
     * counterparts. An anonymous child that sits among same-class siblings on both sides may not
     * differ, so processComponent resets it to the ancestor values.
     */
    private boolean canChangeInheritedComponent(List<ComponentModel> mChildren, List<ComponentModel> aChildren,
                                                ComponentModel modelChild, ComponentModel aChild) {
        boolean canChange = true;

        ComponentModel parent = modelChild.getParent();
        // Walks up the tree, checking each parent against its own siblings and the ancestor
        // parent's siblings until RootWindowModel is reached.
        if (!(parent instanceof RootWindowModel)) {
            ComponentModel aParent = null;
            if (aChild != null) {
                aParent = aChild.getParent();
            }
            canChange = canChangeInheritedComponent(
                    parent.getParent().getChildComponents(),
                    aParent == null ? new ArrayList<>() : aParent.getParent().getChildComponents(),
                    parent,
                    aParent);
        }
        if (canChange) {
            if (aChild == null) {
                return true;
            } else {
                // A component with an id is matched unambiguously, so only anonymous ones go
                // through the duplicate check.
                if (modelChild.getId() == null) {
                    return !anotherInheritedComponentsExists(mChildren, aChildren, modelChild, aChild);
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is true when the model side has another child of the same class and the ancestor side has
     * another child sharing aChild's class, so the anonymous pairing could be ambiguous.
     */
    private boolean anotherInheritedComponentsExists(List<ComponentModel> mChildren, List<ComponentModel> aChildren,
                                                     ComponentModel modelChild, ComponentModel aChild) {
        for (ComponentModel mComponent : mChildren) {
            if (mComponent != modelChild && mComponent.getClassName().equals(modelChild.getClassName())) {
                if (isModelContainsAnotherElement(aChild, aChildren)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares by class name and skips aChild itself by reference.
     */
    private boolean isModelContainsAnotherElement(ComponentModel aChild, List<ComponentModel> aChildren) {
        for (ComponentModel aComponent : aChildren) {
            if (aComponent != aChild && aComponent.getClassName().equals(aChild.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the inherited descriptor element matching modelComponent.
     */
    @Nullable
    private static IdentifiableModel findComponent(IdentifiableModel modelComponent,
                                                   List<? extends IdentifiableModel> ancestorSet,
                                                   Set visited,
                                                   boolean shouldUseInternalId) {
        // Internal-id matching ignores visited and the id and XML-name rules completely.
        if (shouldUseInternalId) {
            return findByInternalId(modelComponent, ancestorSet);
        }
        // in case when modelComponent has Id:
        // return Id-ed descriptor from ancestors if any
        if (StringUtils.isNotBlank(modelComponent.getId())) {
            return findById(modelComponent, ancestorSet, visited);
        }

        // in case when modelComponent has xmlName:
        // return xmlName-ed & anonymous(without Id:) descriptor from ancestors if any

        Iterable<? extends IdentifiableModel> sameClassNameChildren =
                getSameNameComponents(modelComponent, ancestorSet, visited);

        // A lone same-name candidate is used only when it is anonymous and unmatched so far. A
        // candidate with an id is kept for a model component that carries the same id.
        if (Iterables.size(sameClassNameChildren) == 1) {
            IdentifiableModel mp = Iterables.get(sameClassNameChildren, 0);
            // modelComponent has no Id, return mp if mp is also anonymous
            if (StringUtils.isBlank(mp.getId()) && !visited.contains(mp)) {
                visited.add(mp);
                return mp;
            } else {
                return null; // modelComponent has no Id but mp has Id - do not use mp
            }
        } else {
            // multiple xmlName:
            // find by exact attributes matching or null
            for (IdentifiableModel ap : sameClassNameChildren) {
                if (visited.contains(ap)) {
                    continue;
                }
                if (modelComponent instanceof ComponentModel) {
                    if (isEqualIgnoredPropertyRow((ComponentModel) modelComponent, (ComponentModel) ap)) {
                        visited.add(ap);
                        return ap;
                    }
                } else {
                    if (modelComponent.isEqual(ap)) {
                        visited.add(ap);
                        return ap;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the first ancestor element with the same internal id. A model element without an
     * internal id never matches.
     */
    private static IdentifiableModel findByInternalId(IdentifiableModel cm, List<? extends IdentifiableModel> ancestorSet) {
        for (IdentifiableModel pm : ancestorSet) {
            if (cm.getInternalId() != null && cm.getInternalId().equals(pm.getInternalId())) {
                return pm;
            }
        }
        return null;
    }

    /**
     * Find the not yet visited inherited descriptor element with the same Id as modelComponent.
     */
    @Nullable
    private static IdentifiableModel findById(IdentifiableModel modelComponent,
                                              List<? extends IdentifiableModel> ancestorSet,
                                              Set visited) {
        // Returns the first unvisited ancestor with an equal id and marks it visited, so a
        // duplicate id in the model pairs with the next duplicate in the ancestor.
        for (IdentifiableModel ap : ancestorSet) {
            if (!visited.contains(ap) && modelComponent.getId().equals(ap.getId())) {
                visited.add(ap);
                return ap;
            }
        }
        return null;
    }

    /**
     * @return all children from ancestor elements with same XML name, in ancestor order
     */
    private static Iterable<? extends IdentifiableModel> getSameNameComponents(IdentifiableModel componentModel,
                                                                               List<? extends IdentifiableModel> childrenFromAncestor,
                                                                               Set visited) {
        // Null entries are dropped. Objects.equals lets two elements that both lack an XML name
        // count as the same name.
        return childrenFromAncestor.stream()
                .filter(a -> a != null && Objects.equals(a.getXmlName(), componentModel.getXmlName()))
                .collect(Collectors.toList());
    }

    /**
     * Compare two descriptor elements by attributes, ignoring the special "row", "xmlTag" and "expanded" attributes
     */
    private static boolean isEqualIgnoredPropertyRow(ComponentModel ml, @Nullable ComponentModel ap) {
        if (ap == null)
            return false;
        if (!ObjectUtils.equals(ml.getXmlName(), ap.getXmlName()))
            return false;

        Map<ComponentProperty, PropertyValue> propertyCmp;
        Map<ComponentProperty, PropertyValue> propertyBase;
        // Iterating the larger map means that a key on one side only fails the match unless it is
        // one of the ignored attributes. For example, {caption, row} against {caption} compares
        // only caption. When the sizes are equal, ap's map is iterated.
        if (ml.getProperties().size() > ap.getProperties().size()) {
            propertyCmp = ml.getProperties();
            propertyBase = ap.getProperties();
        } else {
            propertyCmp = ap.getProperties();
            propertyBase = ml.getProperties();
        }
        for (Map.Entry<ComponentProperty, PropertyValue> propertyEntry : propertyCmp.entrySet()) {
            String property = propertyEntry.getKey().getProperty();
            if (property.equals("row")
                    || property.equals("xmlTag")
                    || property.equals("expanded"))
                continue;

            PropertyValue a = propertyBase.get(propertyEntry.getKey());
            PropertyValue b = propertyEntry.getValue();
            if (a == null)
                return false;

            if (b.getValue() instanceof ValueModel) {
                if (!((ValueModel) b.getValue()).isEqual((ValueModel) a.getValue()))
                    return false;
            } else if (b.getValue() instanceof SmartPsiElementPointer && a.getValue() instanceof SmartPsiElementPointer) {
                PsiElement elementA = ((SmartPsiElementPointer) b.getValue()).getElement();
                PsiElement elementB = ((SmartPsiElementPointer) a.getValue()).getElement();

                if (elementA != null && elementB != null && !ObjectUtils.equals(elementA.getText(), elementB.getText())) {
                    return false;
                }
            } else {
                if (!ObjectUtils.equals(b.getValue(), a.getValue()))
                    return false;
            }
        }

        List<ComponentModel> mlchildren = ml.getChildComponents();
        List<ComponentModel> apchildren = ap.getChildComponents();
        // Children must match in count and, in order, recursively by the same rules.
        if (mlchildren.size() != apchildren.size())
            return false;
        for (int i = 0; i < mlchildren.size(); ++i) {
            if (!isEqualIgnoredPropertyRow(mlchildren.get(i), apchildren.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Process ComponentModel inheritance: check properties of model object and update states.
     */
    private InheritanceState processComponent(ComponentModel cm, @Nullable ComponentModel aParent, Set visited,
                                              boolean canChange, boolean shouldKeepInternalId) {
        // state starts as NEW, and it becomes PARENT later only when an ancestor exists and
        // nothing differed.
        InheritanceState state = InheritanceState.NEW;
        List<ComponentProperty> reset = new ArrayList<>();
        for (Map.Entry<ComponentProperty, PropertyValue> propertyEntry : cm.getProperties().entrySet()) {
            ComponentProperty key = propertyEntry.getKey();
            // Service properties take no part in inheritance and keep their state.
            if (key instanceof ServiceProperty) {
                continue;
            }
            PropertyValue pv = propertyEntry.getValue();

            if (aParent != null) {
                PropertyValue aParentPropertyVal = aParent.getProperty(key);
                // A property the ancestor lacks is dropped when it holds the default value.
                // Otherwise it counts as an addition when changes are allowed, and is dropped when
                // they are not.
                if (aParentPropertyVal == null) {
                    if (key.isDefaultValue(pv.getValue(), cm)) {
                        reset.add(key);
                        continue;
                    } else {
                        if (canChange) {
                            pv.setState(InheritanceState.NEW);
                            state = InheritanceState.MODIFIED;
                            continue;
                        } else {
                            reset.add(key);
                            continue;
                        }
                    }
                }
                // Structured values are compared field by field, and the value's own state is
                // stored on the property.
                if (propertyEntry.getValue().getValue() instanceof ValueModel) {
                    InheritanceState inheritanceState = processValueInheritance(
                            (ValueModel) propertyEntry.getValue().getValue(),
                            (ValueModel) aParentPropertyVal.getValue(),
                            visited);
                    propertyEntry.getValue().setState(inheritanceState);
                    if (inheritanceState != InheritanceState.PARENT) {
                        state = InheritanceState.MODIFIED;
                    }
                } else if (key.isSameValues(aParentPropertyVal.getValue(), pv.getValue())) {
                    pv.setState(InheritanceState.PARENT);
                } else {
                    if (canChange) {
                        pv.setState(InheritanceState.MODIFIED);
                        state = InheritanceState.MODIFIED;
                    } else {
                        // When changes are not allowed, the ancestor's value overwrites the model
                        // value, so the component reads as inherited.
                        pv.setValue(aParentPropertyVal.getValue());
                        pv.setState(InheritanceState.PARENT);
                    }
                }
            } else {
                pv.setState(InheritanceState.NEW);
                state = InheritanceState.NEW;
            }
        }
        // Removal waits until after the loop so the property map is not altered while its entries
        // are being iterated.
        for (ComponentProperty componentProperty : reset) {
            cm.setProperty(componentProperty, null);
        }
        if (aParent != null) {
            if (shouldKeepInternalId) {
                cm.setInternalId(aParent.getInternalId());
            }
            // An unchanged NEW becomes PARENT here, so a node that matches its ancestor exactly
            // reads as inherited.
            if (state != InheritanceState.MODIFIED) {
                state = InheritanceState.PARENT;
            }
            if (processChildren(cm.getChildComponents(), aParent.getChildComponents(), visited, shouldKeepInternalId)
                    != InheritanceState.PARENT) {
                state = InheritanceState.MODIFIED;
            }
        }

        // A root layout with an ancestor is never reported as PARENT. A root with no ancestor
        // stays NEW.
        if (cm instanceof RootLayoutModel) {
            if (state == InheritanceState.PARENT) {
                return InheritanceState.MODIFIED;
            }
        }
        return state;
    }

    /**
     * Marks each property and child of a value model as NEW, PARENT or MODIFIED against the
     * ancestor value, then sets and returns the model's own state: MODIFIED if anything differed,
     * PARENT otherwise.
     */
    private static InheritanceState processValueInheritance(ValueModel currentModel, ValueModel aParentModel, Set visited) {
        if (aParentModel == null) {
            return InheritanceState.NEW;
        }

        boolean isModified = false;
        // The ancestor link is stored before the children are processed. The position loop below
        // reads these links to tell matched children from unmatched ones.
        currentModel.setAncestorModel(aParentModel);
        for (String key : currentModel.getProperties().keySet()) {
            PropertyValue registeredPropertyValue = (PropertyValue) currentModel.getProperties().get(key);
            Object currentValue = registeredPropertyValue.getValue();
            // Null or empty values are left out of the comparison and keep their previous state.
            if (currentValue == null || (currentValue instanceof String && ((String) currentValue).isEmpty())) {
                continue;
            }

            PropertyValue ancestorRegisteredValue = (PropertyValue) aParentModel.getProperties().get(key);
            if (ancestorRegisteredValue == null) {
                registeredPropertyValue.setState(InheritanceState.NEW);
                isModified = true;
            } else if (equalsPropertyValue(key, currentValue, ancestorRegisteredValue.getValue())) {
                registeredPropertyValue.setState(InheritanceState.PARENT);
            } else {
                registeredPropertyValue.setState(InheritanceState.MODIFIED);
                isModified = true;
            }
        }

        for (ValueModel childModel : currentModel.getChildren()) {
            // Children are matched by id or XML name, never by internal id, and share the run's
            // visited set.
            ValueModel ancestorModel = (ValueModel) findComponent(childModel, aParentModel.getChildren(), visited, false);
            if (ancestorModel == null) {
                childModel.setInheritanceState(InheritanceState.NEW);
                isModified = true;
            } else {
                InheritanceState state = processValueInheritance(childModel, ancestorModel, visited);
                if (state != InheritanceState.PARENT) {
                    isModified = true;
                }
            }
        }
        // Uses the same insertion-index rule as processChildren, here keyed on the stored ancestor
        // link. For example, with ancestor children [A, B] and children [A, X, B], X gets index 1.
        int i = 0;
        int idx = 0;
        while (i < currentModel.getChildren().size()) {
            ValueModel childModel = (ValueModel) currentModel.getChildren().get(i);
            ValueModel ap = childModel.getAncestorModel();
            ValueModel aParentOnOtherPosition = null;
            if (currentModel.getAncestorModel().getChildren().size() > i - idx) {
                aParentOnOtherPosition = (ValueModel) currentModel.getAncestorModel().getChildren().get(i - idx);
            }
            if (ap == null && aParentOnOtherPosition != null) {
                childModel.setIndex(i);
                idx++;
            } else if (ap == null) {
                childModel.setIndex(null);
            } else if (ap != null && childModel.getIndex() != null) {
                childModel.setInheritanceState(InheritanceState.MODIFIED);
            }
            i++;
        }
        // The parent's state comes only from isModified, which was set by property differences and
        // by added or changed children.
        if (isModified) {
            currentModel.setInheritanceState(InheritanceState.MODIFIED);
        } else {
            currentModel.setInheritanceState(InheritanceState.PARENT);
        }
        return currentModel.getInheritanceState();
    }

    /**
     * Values equal after trimming always match. Beyond that, only width and height strings get a
     * second chance through SizeValue parsing.
     */
    private static boolean equalsPropertyValue(String key, Object currentValue, Object ancestorRegisteredValue) {
        if (StudioUtils.equalsTrimmed(currentValue, ancestorRegisteredValue)) {
            return true;
        }
        if (!(currentValue instanceof String) || !(ancestorRegisteredValue instanceof String)) {
            return false;
        }
        List<String> widthHeightKeys = Arrays.asList("width", "height");
        // For example, caption values "A" and "B" fail trimming and end here as different.
        if (!widthHeightKeys.contains(key)) {
            return false;
        }
        try {
            SizeValue currentSizeValue = new SizeValue((String) currentValue);
            SizeValue ancestorValue = new SizeValue((String) ancestorRegisteredValue);
            return currentSizeValue.equals(ancestorValue);
        } catch (Exception e) {
            return false;
        }
    }
}
