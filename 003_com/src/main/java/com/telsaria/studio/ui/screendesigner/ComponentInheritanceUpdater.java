/*
 * Compares a component model tree with a parent model tree and marks each model, property and
 * nested value model as PARENT (inherited), MODIFIED or NEW, then restyles the Vaadin components
 * that show those models. updateComponentInheritance drives both steps. It resolves the
 * component's mapped model against the given model, then walks the model tree and the component
 * tree together, finding each child component by its container type. Children are paired either
 * only by internal UID or, when preserveUUID is set, by id, xml name and structural equivalence.
 * The id, name and equivalence paths share one set of claimed parent models across a
 * resolveInheritance call. Children that find no match get an index that records where they sit
 * among inherited siblings.
 */
package com.telsaria.studio.ui.screendesigner;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.ExceptionFormatter;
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

/**
 * Keeps no state between calls besides the mapper; resolution state lives in the models and in the
 * claimed set passed down each call.
 */
public class ComponentInheritanceUpdater {

    /**
     * Gives the model for a component and pushes model properties back onto a component; both
     * update steps go through it.
     */
    private ComponentModelMapper componentModelMapper;

    public ComponentInheritanceUpdater(ComponentModelMapper componentModelMapper) {
        this.componentModelMapper = componentModelMapper;
    }

    public void updateComponentInheritance(ComponentModel componentModel, Component component) {
        // The component's own current model is what gets resolved and restyled; componentModel
        // only serves as the parent it is compared against, and preserveUUID false means children
        // are paired by internal UID only.
        ComponentModel oldModel = componentModelMapper.getModel(component);
        resolveInheritance(oldModel, componentModel, false);

        applyInheritanceToComponent(oldModel, component);
    }


    /**
     * Changes style and visual representation of the component depending on the inheritance state in the model
     * (e.g. highlights it as modified)
     * @param model dedicated model
     * @param component related component
     */
    public void applyInheritanceToComponent(ComponentModel model, Component component) {
        // Recurses depth-first over the model tree, pairing each child model with its component
        // through findChildComponent, so the component tree must mirror the order of the model
        // children. Reflection failures from setting properties are rethrown unchecked.
        try {
            // Only MODIFIED and PARENT swap style names; any other state, such as NEW, leaves
            // existing style names as they are, though the Inheritable state and the properties
            // are still applied below.
            switch (model.getInheritanceState()) {
                case MODIFIED:
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                    break;
                case PARENT:
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
            }

            if (component instanceof Inheritable) {
                ((Inheritable) component).setInheritanceState(model.getInheritanceState());
            }

            componentModelMapper.setComponentProperties(model, component, false);

            for (ComponentModel child : model.getChildComponents()) {
                applyInheritanceToComponent(child, findChildComponent(model, child, component));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the component that renders model inside parent. The first branch that matches wins, so
     * branch order matters when a component passes several instanceof checks.
     */
    private Component findChildComponent(ComponentModel parentModel, ComponentModel model, Component parent) {
        // A Panel whose model has exactly one child is read through its content; ScrollBox is
        // excluded here so it falls through to the later branches.
        if (parent instanceof Panel
                && parentModel.getChildComponents().size() == 1
                && !(parent instanceof ScrollBox)) {
            return ((Panel) parent).getContent();
        } else if (parent instanceof GridLayout) {
            GridLayout parentAsGrid = (GridLayout) parent;
            // Grid rows are taken by the model's position among parentModel's children, so rows
            // and child models must be in the same order.
            int rowIndex = parentModel.getChildComponents().indexOf(model);

            return (Component) parentAsGrid.getGridRows().get(rowIndex);
        } else if (parent instanceof GridRow) {
            PropertyValue column = model.getProperty(GuiComponentProperties.GRID_COLUMN);
            PropertyValue row = model.getProperty(GuiComponentProperties.GRID_ROW);

            // Cells are addressed by the child model's GRID_COLUMN and GRID_ROW values in the grid
            // that owns the row, so both properties must hold Integers.
            return ((GridLayout) parent.getParent()).getComponent((Integer) column.getValue(), (Integer) row.getValue());
        } else if (parent instanceof ComponentContainer || parent instanceof ScrollBoxPanel) {
            // index ends as the position of model among parentModel's children by equals, or the
            // child count if none equals it.
            int index = 0;
            for (ComponentModel child : parentModel.getChildComponents()) {
                if (child.equals(model))
                    break;
                index++;
            }

            Component componentByIndex = null;
            ComponentContainer root;
            if (parent instanceof ScrollBoxPanel) {
                root = (ComponentContainer) ((ScrollBoxPanel) parent).getContent();
            } else {
                root = (ComponentContainer) parent;
            }

            // Counts only non-placeholder components and stops once the count passes index, so the
            // last component read is the index-th real one. Example: index 1 over [A, placeholder,
            // B] reads A (count 1), the placeholder (count stays 1), then B (count 2) and returns
            // B.
            int currentIndex = 0;
            Iterator iterator = root.iterator();

            while (iterator.hasNext() && currentIndex <= index) {
                componentByIndex = (Component) iterator.next();
                if (!(componentByIndex instanceof LayoutPlaceHolder)) {
                    currentIndex++;
                }
            }

            // null when the container holds no components.
            return componentByIndex;
        } else {
            throw new IllegalArgumentException("Cannot find component in a non-container");
        }
    }

    /**
     * Goes through all the props and compares their values to the parent
     */
    public void resolveInheritance(ComponentModel model, ComponentModel parent, boolean preserveUUID) {
        // A fresh claimed set is made for every call, so claims from one resolution never carry
        // into the next. Inheritance is always allowed at the root.
        model.setInheritanceState(resolveModelInheritance(model, parent, new HashSet<>(), true, preserveUUID));
    }

    /**
     * Returns PARENT only if every child matched a parent child and resolved to PARENT. An
     * unmatched child makes the result MODIFIED, or NEW when the parent had no children at all.
     */
    private InheritanceState resolveChildrenInheritance(List<ComponentModel> childModels, List<ComponentModel> parentChildren, Set<ComponentModel> abandoned, boolean preserveUUID) {
        InheritanceState inheritanceState = InheritanceState.PARENT;
        List<Pair<ComponentModel, ComponentModel>> childrenPairs = new ArrayList<>();

        for (ComponentModel childModel : childModels) {
            // With preserveUUID false, children are paired only by internal UID. With it true, the
            // id, xml name and equivalence paths are used, and resolveModelInheritance then copies
            // the internal id across.
            ComponentModel parentChild = (ComponentModel) findMatchingModel(childModel, parentChildren, abandoned, !preserveUUID);
            if (parentChild != null) {
                // canInheritModel decides whether differing values may stay as modifications or
                // must be replaced by the parent's values.
                InheritanceState childState = resolveModelInheritance(childModel, parentChild, abandoned,
                        canInheritModel(childModels, parentChildren, childModel, parentChild), preserveUUID);
                if (childState != InheritanceState.PARENT) {
                    inheritanceState = InheritanceState.MODIFIED;
                }

                childModel.setInheritanceState(childState);

            } else {
                // For an unmatched child, resolving against null marks each non-service property
                // NEW but does not descend into that child's own children.
                resolveModelInheritance(childModel, null, abandoned, true, preserveUUID);
                childModel.setInheritanceState(InheritanceState.NEW);
                // An empty parentChildren means no child can match, so every pass through here
                // sets NEW and the result stays NEW.
                inheritanceState = parentChildren.size() == 0 ? InheritanceState.NEW : InheritanceState.MODIFIED;
            }

            childrenPairs.add(new Pair<>(childModel, parentChild));
        }

        // Second pass records the positions of new children. inheritedCount counts new children
        // already given an index, so i - inheritedCount is the parent position the next child
        // lines up with. Example: parent [P0, P1], children [C0 matched to P0, N, C1 matched to
        // P1]. C0 gets null. N at i=1 finds P1 at 1-0, gets index 1, and inheritedCount becomes 1.
        // C1 gets null. With children [C0, C1, N], N finds no parent at 2 and gets null.
        int inheritedCount = 0;
        for (int i = 0; i < childrenPairs.size(); i++) {
            Pair<ComponentModel, ComponentModel> pair = childrenPairs.get(i);

            ComponentModel childModel = pair.first;
            ComponentModel parentChild = pair.second;

            ComponentModel childAtSameIndex = null;
            if (parentChildren.size() > (i - inheritedCount)) {
                childAtSameIndex = parentChildren.get(i - inheritedCount);
            }

            if (parentChild == null && childAtSameIndex != null) {
                childModel.setIndex(i);
                inheritedCount++;
            } else {
                childModel.setIndex(null);
            }
        }

        return inheritanceState;
    }

    /**
     * We check hierarchically, if all the parent models in the tree may be inherited
     * @return true if the given model can be inherited
     */
    private boolean canInheritModel(List<ComponentModel> childModels,
                                    List<ComponentModel> parentChildren,
                                    ComponentModel childModel,
                                    ComponentModel parentChild) {
        // Walks up from childModel through its ancestors until a parent is a RootLayoutModel,
        // pairing each ancestor with the parent of its counterpart. Once a level has no
        // counterpart, its substrate list is empty and it can be inherited whenever its own
        // ancestors can.
        boolean canInheritParent = true;

        ComponentModel parentOfChild = childModel.getParent();
        if (!(parentOfChild instanceof RootLayoutModel)) {
            ComponentModel parentSubstrate = null;
            if (parentChild != null) {
                parentSubstrate = parentChild.getParent();
            }

            List<ComponentModel> grandParentModels = parentOfChild.getParent().getChildComponents();
            List<ComponentModel> grandParentSubstrates = new ArrayList<>();
            if (parentSubstrate != null) {
                grandParentSubstrates = parentSubstrate.getParent().getChildComponents();
            }

            canInheritParent = canInheritModel(grandParentModels, grandParentSubstrates, parentOfChild, parentSubstrate);
        }

        // if any parent upper in tree cannot be inherited, neither can this model
        if (!canInheritParent) {
            return false;
        } else if (parentChild == null) {
            return true;
        } else if (childModel.getId() != null) {
            // A model with a non-null id is never treated as ambiguous.
            return true;
        } else if (!hasAmbiguousMatch(childModels, parentChildren, childModel, parentChild)) {
            // otherwise, the only restriction can be if there are two or more equivalent models
            return true;
        }

        // Reached only when the model has no id and both sides hold more than one model of its
        // class.
        return false;
    }

    /**
     * True when childModels holds another model (by identity) of the same class as id and
     * parentChildren holds another model of pChild's class, so there are duplicates on both sides.
     * Example: two id-less Buttons under the child and two Buttons under the parent make each
     * ambiguous; a single Button on either side does not.
     */
    private boolean hasAmbiguousMatch(List<ComponentModel> childModels, List<ComponentModel> parentChildren, ComponentModel id, ComponentModel pChild) {
        for (ComponentModel childModel : childModels) {
            if (childModel != id &&
                    childModel.getClassName().equals(id.getClassName())
                    && hasOtherModelOfSameClass(pChild, parentChildren)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares by identity, so model itself is never counted even if another entry equals it.
     */
    private boolean hasOtherModelOfSameClass(ComponentModel model, List<ComponentModel> models) {
        for (ComponentModel childModel : models) {
            if (childModel != model &&
                    childModel.getClassName().equals(model.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by UID, else by non-blank id, else among parent children with the same xml name. A
     * model returned by the id, sole-candidate or equivalence path is added to abandoned so no
     * other child can claim it. The set is shared across one whole resolveInheritance call, including value
     * models. A sole same-name candidate is returned only if it has no id and is not yet claimed.
     * If it has an id, null is returned without an equivalence check.
     */
    @Nullable
    public static IdentifiableModel findMatchingModel(IdentifiableModel child,
                                                      List<? extends IdentifiableModel> parentChildren,
                                                      Set abandoned,
                                                      boolean onlyByUIDCheck) {
        // The UID path neither reads nor adds to the claimed set.
        if (onlyByUIDCheck) {
            return findByUID(child, parentChildren);
        } else {
            if (StringUtils.isNotBlank(child.getId())) {
                return findById(child, parentChildren, abandoned);
            } else {
                Iterable<? extends IdentifiableModel> xmlTagFilteredChildren = filterByXmlName(child, parentChildren, abandoned);

                if (Iterables.size(xmlTagFilteredChildren) == 1) {
                    IdentifiableModel matchingModel = Iterables.get(xmlTagFilteredChildren, 0);
                    if (StringUtils.isBlank(matchingModel.getId()) && !abandoned.contains(matchingModel)) {
                        abandoned.add(matchingModel);
                        return matchingModel;
                    }
                    return null;
                }

                // With several same-name candidates, the first unclaimed one that matches wins, so
                // earlier parent children take precedence. Component models are compared by
                // structural equivalence and other models by their own isEqual.
                for (IdentifiableModel model : xmlTagFilteredChildren) {
                    if (abandoned.contains(model)) {
                        continue;
                    }
                    if (child instanceof ComponentModel) {
                        if (isEquivalentModel((ComponentModel) child, (ComponentModel) model)) {
                            abandoned.add(model);
                            return model;
                        }
                    } else if (child.isEqual(model)) {
                        abandoned.add(model);
                        return model;
                    }
                }
                return null;
            }
        }
    }

    /**
     * A child with a null internal id never matches; otherwise the first parent child with an
     * equal internal id is returned.
     */
    private static IdentifiableModel findByUID(IdentifiableModel child, List<? extends IdentifiableModel> parentChildren) {
        for (IdentifiableModel parentModel : parentChildren) {
            if (child.getInternalId() != null &&
                    child.getInternalId().equals(parentModel.getInternalId())) {
                return parentModel;
            }
        }
        return null;
    }

    @Nullable
    private static IdentifiableModel findById(IdentifiableModel child, List<? extends IdentifiableModel> parentChildren, Set abandoned) {
        // Returns the first unclaimed parent child whose id equals the child's; the caller ensures
        // the child's id is not blank, so getId() is non-null here.
        for (IdentifiableModel model : parentChildren) {
            if (abandoned.contains(model))
                continue;

            if (child.getId().equals(model.getId())) {
                abandoned.add(model);
                return model;
            }
        }

        return null;
    }

    private static Iterable<? extends IdentifiableModel> filterByXmlName(IdentifiableModel child, List<? extends IdentifiableModel> parentChildren, Set abandoned) {
        // Null entries are skipped. Claimed entries stay in the result, and both callers' paths
        // check the claimed set themselves.
        return parentChildren.stream().filter(m ->
                m != null && m.getXmlName().equals(child.getXmlName())
        ).collect(Collectors.toList());
    }

    /**
     * Models are equivalent when their xml names match, their property maps hold the same keys
     * with equal values apart from the "row" property, and their children are pairwise equivalent
     * in order.
     */
    private static boolean isEquivalentModel(ComponentModel childModel, ComponentModel model) {
        if (model == null)
            return false;

        if (!ObjectUtils.equals(childModel.getXmlName(), model.getXmlName()))
            return false;

        Map<ComponentProperty, PropertyValue> longerProps = null;
        Map<ComponentProperty, PropertyValue> shorterProps = null;

        // Iterating the larger map and requiring each of its keys in the smaller one also catches
        // size differences. Keys {a, row} against {a} pass only because row is skipped, while {a,
        // b} against {a} fails on b. When the sizes are equal, model's map is the one iterated.
        if (childModel.getProperties().size() > model.getProperties().size()) {
            longerProps = childModel.getProperties();
            shorterProps = model.getProperties();
        } else {
            longerProps = model.getProperties();
            shorterProps = childModel.getProperties();
        }

        for (Map.Entry<ComponentProperty, PropertyValue> entry : longerProps.entrySet()) {
            if (entry.getKey().getProperty().equals("row")) // the row property is not compared
                continue;

            PropertyValue differentComponentValue = shorterProps.get(entry.getKey());
            PropertyValue currentValue = entry.getValue();

            if (differentComponentValue == null) {
                return false;
            }
            // ValueModel values are compared with isEqual; the cast expects the other side to hold
            // a ValueModel too.
            if (currentValue.getValue() instanceof ValueModel && !((ValueModel)currentValue.getValue()).isEqual((ValueModel) differentComponentValue.getValue())) {
                return false;
            } else if (!(currentValue.getValue() instanceof ValueModel) && !ObjectUtils.equals(currentValue.getValue(), differentComponentValue.getValue())) {
                return false;
            }
        }

        List<ComponentModel> childrenOfOurModel = childModel.getChildComponents();
        // Children must match in both count and order, so reordering any children makes the models
        // non-equivalent.
        if (childrenOfOurModel.size() == model.getChildComponents().size()) {
            for (int i = 0; i < childrenOfOurModel.size(); i++) {
                if (!isEquivalentModel(childrenOfOurModel.get(i), model.getChildComponents().get(i)))
                    return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sets the state of each non-service property of childModel against parentChild and returns
     * the model's state: NEW with no parent, otherwise PARENT unless a property or the children
     * differ. With allowInheritance false, differing values are overwritten by the parent's and
     * non-default values the parent lacks are dropped, so the model ends up matching its parent.
     */
    private InheritanceState resolveModelInheritance(ComponentModel childModel, ComponentModel parentChild, Set abandoned, boolean allowInheritance, boolean preserveUUID) {
        InheritanceState localState = InheritanceState.NEW;
        List<ComponentProperty> unimportant = new ArrayList<>();

        for (Map.Entry<ComponentProperty, PropertyValue> entry : childModel.getProperties().entrySet()) {
            ComponentProperty key = entry.getKey();

            // Service properties are skipped entirely: their state is left as it is and they never
            // affect the result.
            if (key instanceof ServiceProperty) {
                continue;
            }

            // differentComponentValue is the child's own value; currentValue below is the
            // parent's.
            PropertyValue differentComponentValue = entry.getValue();

            if (parentChild != null) {
                PropertyValue currentValue = parentChild.getProperty(key);

                if (currentValue == null) {
                    // A property the parent lacks is dropped when it only holds its default.
                    // Otherwise it is kept as NEW, or dropped when inheritance is not allowed.
                    if (key.isDefaultValue(differentComponentValue.getValue(), childModel)) {
                        unimportant.add(key);
                    } else if (!allowInheritance) {
                        unimportant.add(key);
                    } else {
                        differentComponentValue.setState(InheritanceState.NEW);
                        localState = InheritanceState.MODIFIED;
                    }
                } else if (entry.getValue().getValue() instanceof ValueModel) {
                    // Nested value models are compared recursively with the shared claimed set; a
                    // null parent value yields NEW.
                    InheritanceState propertyState = resolveValueInheritance(((ValueModel) entry.getValue().getValue()),
                            ((ValueModel) currentValue.getValue()), abandoned);
                    entry.getValue().setState(propertyState);

                    if (propertyState != InheritanceState.PARENT) {
                        localState = InheritanceState.MODIFIED;
                    }
                } else if (key.isSameValues(currentValue.getValue(), differentComponentValue.getValue())) {
                    differentComponentValue.setState(InheritanceState.PARENT);
                } else if (allowInheritance) {
                    differentComponentValue.setState(InheritanceState.MODIFIED);
                    localState = InheritanceState.MODIFIED;
                } else {
                    // When inheritance is not allowed, the child takes the parent's value, so the
                    // property counts as inherited.
                    differentComponentValue.setValue(currentValue.getValue());
                    differentComponentValue.setState(InheritanceState.PARENT);
                }

            } else {
                // With no parent, every property is NEW and nothing in this branch can make the
                // model MODIFIED.
                differentComponentValue.setState(InheritanceState.NEW);
                localState = InheritanceState.NEW;
            }
        }

        // Remove the properties collected above (default values or values not kept) from the model
        for (ComponentProperty key : unimportant) {
            // The keys are collected during the loop and cleared here, after it, rather than while
            // the property entries are being iterated.
            childModel.setProperty(key, null);
        }

        if (parentChild != null) {
            // Copying the parent's internal id lets later UID-only matching pair these two models.
            if (preserveUUID) {
                childModel.setInternalId(parentChild.getInternalId());
            }

            // NEW at this point only means no property differed (for example, all properties are
            // service ones or match), so it becomes PARENT once a parent exists.
            if (localState != InheritanceState.MODIFIED) {
                localState = InheritanceState.PARENT;
            }
            InheritanceState childrenState = resolveChildrenInheritance(childModel.getChildComponents(), parentChild.getChildComponents(), abandoned, preserveUUID);

            if (childrenState != InheritanceState.PARENT) { // if any of our direct children are off then we cannot be marked as equal
                localState = InheritanceState.MODIFIED;
            }
        }

        return localState;
    }

    /**
     * Links valueModel to ownerModel as its ancestor and returns MODIFIED if any set property or
     * nested child differs, else PARENT. A null owner gives NEW without touching the model.
     * excluded is the claimed set handed to findMatchingModel.
     */
    public static InheritanceState resolveValueInheritance(ValueModel valueModel, ValueModel ownerModel, Set excluded) {
        if (ownerModel == null) {
            return InheritanceState.NEW;
        }

        boolean hasModifiedProperties = false;

        valueModel.setAncestorModel(ownerModel);

        for (String propName : valueModel.getProperties().keySet()) {
            PropertyValue actualProp = valueModel.getProperties().get(propName);
            Object actualValue = actualProp.getValue();

            // Null and empty-string properties are ignored, so they neither inherit nor mark the
            // model modified.
            if (actualValue == null || (actualValue instanceof String && ((String) actualValue).isEmpty())) {
                continue;
            }

            PropertyValue ownerProp = ownerModel.getProperties().get(propName);
            if (ownerProp == null) {
                actualProp.setState(InheritanceState.NEW);
                hasModifiedProperties = true;
            } else {
                Object ownerValue = ownerProp.getValue();

                if (isSameValue(propName, actualValue, ownerValue)) {
                    actualProp.setState(InheritanceState.PARENT);
                } else {
                    actualProp.setState(InheritanceState.MODIFIED);
                    hasModifiedProperties = true;
                }
            }
        }

        for (ValueModel child : valueModel.getChildren()) {
            // Nested children always use the id, name and equivalence matching, whatever
            // preserveUUID is for component models.
            ValueModel correspondingChild = (ValueModel) findMatchingModel(child, ownerModel.getChildren(), excluded, false);
            if (correspondingChild == null) {
                child.setInheritanceState(InheritanceState.NEW);
                hasModifiedProperties = true;
            } else {
                // The recursive call sets the matched child's ancestor, which the index pass below
                // reads.
                InheritanceState childState = resolveValueInheritance(child, correspondingChild, excluded);
                if (childState != InheritanceState.PARENT) {
                    hasModifiedProperties = true;
                }
            }
        }

        // Same index bookkeeping as for component children, keyed on whether a child has an
        // ancestor model; a matched child that still carries an index is marked MODIFIED.
        int inheritedCount = 0;
        for (int i = 0; i < valueModel.getChildren().size(); i++) {
            ValueModel childModel = valueModel.getChildren().get(i);

            ValueModel parentChild = childModel.getAncestorModel();
            ValueModel childAtSameIndex = null;

            if (valueModel.getAncestorModel().getChildren().size() > (i - inheritedCount)) {
                childAtSameIndex = valueModel.getAncestorModel().getChildren().get(i - inheritedCount);
            }

            if (parentChild == null && childAtSameIndex != null) {
                childModel.setIndex(i);
                inheritedCount++;
            } else if (parentChild == null) {
                childModel.setIndex(null);
            } else if (parentChild != null && childModel.getIndex() != null) {
                childModel.setInheritanceState(InheritanceState.MODIFIED);
            }
        }

        if (hasModifiedProperties) {
            valueModel.setInheritanceState(InheritanceState.MODIFIED);
        } else {
            valueModel.setInheritanceState(InheritanceState.PARENT);
        }

        return valueModel.getInheritanceState();
    }

    /**
     * Values that ExceptionFormatter.areEqual reports equal are the same. For width and height,
     * two strings also count as the same if both parse into equal SizeValue objects. A parse
     * failure falls through to false.
     */
    private static boolean isSameValue(String propName, Object actualValue, Object ownerValue) {
        if (ExceptionFormatter.areEqual(actualValue, ownerValue)) {
            return true;
        } else if (actualValue instanceof String && ownerValue instanceof String && Arrays.asList("width", "height").contains(propName)) {
            try {
                SizeValue actualSize = new SizeValue((String)actualValue);
                SizeValue ownerSize = new SizeValue((String)ownerValue);

                if (!actualSize.equals(ownerSize)) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                // do nothing
            }
        }
        return false;
    }
}
