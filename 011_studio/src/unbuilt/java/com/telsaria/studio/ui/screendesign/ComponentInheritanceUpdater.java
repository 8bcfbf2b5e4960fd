/*
 * Compares a layout's component model tree with an ancestor model tree. It records, for each
 * component, property and nested value, whether it is inherited, modified or added, and then
 * pushes those states onto the matching Vaadin components. updateInheritanceState starts from one
 * pair of models, and computePropertyState and computeInheritanceState then call each other down
 * the tree. Children are paired through findMatchingModel, and one shared set of claimed ancestor
 * models keeps any ancestor from being paired twice. applyComponentState then walks the model tree
 * and the component tree side by side, using findChildComponent to locate each child's component;
 * applyModel runs the state update first and the rendering second.
 */
package com.telsaria.studio.ui.screendesign;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.ObjectHelper;
import com.telsaria.studio.common.Pair;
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

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no state besides the mapper; the claimed-models set is created per updateInheritanceState
 * call and passed down through every recursive step.
 */
public class ComponentInheritanceUpdater {
    /**
     * Used to look up the model bound to a component and to write model properties back onto
     * components.
     */
    private ComponentModelMapper mapper;

    public ComponentInheritanceUpdater(ComponentModelMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The model currently bound to vComponent is compared with the passed model, which plays the
     * ancestor role. The update must run first because applyComponentState only reads the states
     * it leaves behind.
     */
    public void applyModel(final ComponentModel model, Component vComponent) {
        ComponentModel oldModel = mapper.getModel(vComponent);
        updateInheritanceState(oldModel, model, false);
        applyComponentState(oldModel, vComponent);
    }

    /**
     * Recursive, so the component tree must mirror the model's child order: each child model is
     * paired with a child component through findChildComponent.
     */
    public void applyComponentState(final ComponentModel componentModel, final Component component) {
        try {
            // Only INHERITED and MODIFIED swap style names; other states, such as ADDED, leave the
            // component's style names unchanged.
            switch (componentModel.getInheritanceState()) {
                case INHERITED:
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
                case MODIFIED:
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                    break;
            }
            if (component instanceof Inheritable)
                ((Inheritable) component).setInheritanceState(componentModel.getInheritanceState());
            // Properties are reapplied after the style and state change; reflection errors from
            // this call are rethrown unchecked below.
            mapper.setComponentProperties(componentModel, component, false);

            for (ComponentModel model : componentModel.getChildComponents())
                applyComponentState(model, findChildComponent(componentModel, model, component));
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Locates the component that renders model, a child of componentModel, inside component.
     * Branch order matters: a single-child Panel that is not a ScrollBox yields its content, grids
     * are indexed by row position or by column and row, generic containers by position, and any
     * other component type throws.
     */
    private Component findChildComponent(ComponentModel componentModel, ComponentModel model, Component component) {
        if (component instanceof Panel && componentModel.getChildComponents().size() == 1 && !(component instanceof ScrollBox))
            return ((Panel) component).getContent();
        else if (component instanceof GridLayout) {
            GridLayout layout = (GridLayout) component;
            int i = componentModel.getChildComponents().indexOf(model);
            // The model's position in the child list is used as the row index, so grid rows and
            // child models must line up one to one.
            return layout.getGridRows().get(i);
        } else if (component instanceof GridRow) {
            PropertyValue colValue = model.getProperty(GuiComponentProperties.GRID_COLUMN);
            PropertyValue rowValue = model.getProperty(GuiComponentProperties.GRID_ROW);
            // The cell is looked up on the row's parent, which must be a GridLayout, using the
            // model's GRID_COLUMN and GRID_ROW values; both properties must be present and hold
            // Integers.
            return ((GridLayout) component.getParent()).getComponent((Integer) colValue.getValue(),
                    (Integer) rowValue.getValue());
        } else if (component instanceof ComponentContainer || component instanceof ScrollBoxPanel) {
            // Position of model among its siblings by equals; if it is absent, index ends as the
            // child count.
            int index = 0;
            for (ComponentModel component1 : componentModel.getChildComponents()) {
                if (component1.equals(model))
                    break;
                index++;
            }

            ComponentContainer container;
            // A ScrollBoxPanel is not searched itself; its content must be a ComponentContainer.
            if (component instanceof ScrollBoxPanel)
                container = (ComponentContainer) ((ScrollBoxPanel) component).getContent();
            else container = (ComponentContainer) component;

            // placeholders are not backed by a model, so they are not counted
            Iterator<Component> iterator = container.iterator();
            int i = 0;
            Component result = null;
            // Stops once index+1 non-placeholder components have been passed. Example with index 1
            // and children [A, placeholder, B]: A makes i 1, the placeholder leaves i at 1, and B
            // makes i 2, so the loop ends with B.
            while (iterator.hasNext() && i <= index) {
                result = iterator.next();
                if (!(result instanceof LayoutPlaceHolder))
                    i++;
            }
            return result;
        } else throw new IllegalArgumentException("Cannot find component in a non-container");
    }

    /**
     * The root is treated as inheritable, and its own state is stored only after its whole subtree
     * has been processed.
     */
    public void updateInheritanceState(ComponentModel componentModel, ComponentModel ancestorModel, boolean ignoreAnyIds) {
        Set<ComponentModel> usedModels = new HashSet<>();
        InheritanceState state;
        boolean inheritable = true;
        state = computePropertyState(componentModel, ancestorModel, usedModels, inheritable, ignoreAnyIds);
        componentModel.setInheritanceState(state);
    }

    /**
     * Pairs each child with an ancestor child, sets every child's state and returns the state of
     * the list as a whole. An empty list returns INHERITED.
     */
    private InheritanceState computeInheritanceState(List<ComponentModel> componentModels, List<ComponentModel> ancestorModels, Set<ComponentModel> usedModels, boolean ignoreAnyIds) {
        InheritanceState state = InheritanceState.INHERITED;
        List<Pair<ComponentModel>> ordered = new ArrayList<>();
        for (ComponentModel componentModel : componentModels) {
            // With ignoreAnyIds false, matching is by internal id only. With it true, matching
            // goes by id or structural equivalence, and computePropertyState then copies the
            // internal id over.
            ComponentModel ancestorModel = (ComponentModel) findMatchingModel(componentModel, ancestorModels, usedModels, !ignoreAnyIds);
            InheritanceState loopState;

            if (ancestorModel != null) {
                loopState = computePropertyState(componentModel, ancestorModel, usedModels,
                        isInheritable(componentModels, ancestorModels, componentModel, ancestorModel), ignoreAnyIds);

                if (loopState != InheritanceState.INHERITED)
                    state = InheritanceState.MODIFIED;
                componentModel.setInheritanceState(loopState);
            } else {
                // An unmatched child still gets its properties marked ADDED, but its own children
                // are not visited because no ancestor is passed.
                computePropertyState(componentModel, null, usedModels, true, ignoreAnyIds);
                componentModel.setInheritanceState(InheritanceState.ADDED);
                // With no ancestor children every child is unmatched and the list is ADDED;
                // otherwise any unmatched child makes it MODIFIED.
                state = ancestorModels.size() == 0 ? InheritanceState.ADDED : InheritanceState.MODIFIED;
            }
            ordered.add(new Pair<>(componentModel, ancestorModel));
        }

        // index counts unmatched children given a position so far, so i - index is the ancestor
        // position aligned with slot i. Example: with ancestors [A, B] and children [A', X, B'], X
        // sees ancestor B at 1 - 0, gets index 1, and index becomes 1, while B' is matched and
        // gets null. With children [A', B', X], X finds no ancestor at position 2 and gets null.
        int index = 0;
        for (int i = 0; i < ordered.size(); i++) {
            Pair<ComponentModel> models = ordered.get(i);
            ComponentModel currentModel = models.first;
            ComponentModel prev = models.second;
            ComponentModel afterSameModel = null;
            if (ancestorModels.size() > i - index)
                afterSameModel = ancestorModels.get(i - index);
            if (prev == null && afterSameModel != null) {
                currentModel.setIndex(i);
                index++;
            } else currentModel.setIndex(null);
        }

        return state;
    }

    /**
     * A child may only keep differing values if its whole parent chain up to the RootLayoutModel
     * is inheritable, so this recurses upward, using the grandparent's children as the parent's
     * sibling list. A model with no ancestor or a non-null id is inheritable. Otherwise it is not
     * inheritable when both it and its ancestor have siblings of the same class name.
     */
    private boolean isInheritable(List<ComponentModel> componentModels, List<ComponentModel> ancestorModels, ComponentModel componentModel, ComponentModel ancestorModel) {
        boolean inheritable = true;
        ComponentModel parent = componentModel.getParent();
        if (!(parent instanceof RootLayoutModel)) {
            ComponentModel parentAncestor = null;

            if (ancestorModel != null)
                parentAncestor = ancestorModel.getParent();
            // Assumes a non-root parent has a parent of its own. When the parent has no ancestor,
            // the ancestor sibling list stays empty.
            List<ComponentModel> parentAncestors = parent.getParent().getChildComponents(),
                    ancestorAncestors = new ArrayList<>();
            if (parentAncestor != null)
                ancestorAncestors = parentAncestor.getParent().getChildComponents();

            inheritable = isInheritable(parentAncestors, ancestorAncestors, parent, parentAncestor);
        }

        if (inheritable) {
            if (ancestorModel == null)
                return true;
            else if (componentModel.getId() != null)
                return true;
            return !(hasDuplicateClassSibling(componentModels, ancestorModels, componentModel, ancestorModel));
        } else return false;
    }

    /**
     * The ancestor-side check does not depend on the loop sibling. The result is true exactly when
     * componentModel has another sibling with its class name and ancestorModel also has one;
     * identity comparisons keep each model from counting itself.
     */
    private boolean hasDuplicateClassSibling(List<ComponentModel> componentModels, List<ComponentModel> ancestorModels, ComponentModel componentModel, ComponentModel ancestorModel) {
        for (ComponentModel model : componentModels) {
            if (model != componentModel) {
                if (model.getClassName().equals(componentModel.getClassName()) && hasOtherOfSameClass(ancestorModel, ancestorModels))
                    return true;
            }
        }

        return false;
    }

    private boolean hasOtherOfSameClass(ComponentModel model, List<ComponentModel> models) {
        for (ComponentModel model1 : models) {
            if (model1 != model) {
                if (model1.getClassName().equals(model.getClassName()))
                    return true;
            }
        }

        return false;
    }

    /**
     * When ids are not skipped, a non-blank id matches only by equal id. Otherwise the
     * CandidatePredicate filter is applied: a single candidate is taken only when its id is blank
     * and it is unclaimed. With none or several candidates, the first unclaimed one that is
     * equivalent (for ComponentModel) or isEqual (for other models) wins. Matches made on these
     * paths are added to usedModels; the internal-id path neither reads nor updates that set.
     */
    @Nullable
    public static IdentifiableModel findMatchingModel(IdentifiableModel componentModel, List<? extends IdentifiableModel> ancestorModels,
                                                      Set usedModels, boolean skipIds) {
        if (skipIds) {
            return findByInternalId(componentModel, ancestorModels);
        } else {
            if (StringUtils.isNotBlank(componentModel.getId()))
                return findById(componentModel, ancestorModels, usedModels);
            else {
                Iterable<? extends IdentifiableModel> candidates = filterCandidates(componentModel, ancestorModels, usedModels);
                if (Iterables.size(candidates) == 1) {
                    IdentifiableModel candidate = Iterables.get(candidates, 0);
                    // A single candidate is accepted, and claimed, only if it also has no id and
                    // is not yet claimed.
                    if (StringUtils.isBlank(candidate.getId()) && !usedModels.contains(candidate)) {
                        usedModels.add(candidate);
                        return candidate;
                    }
                    return null;
                } else {
                    // Reached for zero or several candidates; with zero the loop body never runs
                    // and null is returned.
                    for (IdentifiableModel anCandidate : candidates) {
                        if (usedModels.contains(anCandidate)) continue;
                        if (componentModel instanceof ComponentModel) {
                            if (isEquivalent((ComponentModel) componentModel, (ComponentModel) anCandidate)) {
                                usedModels.add(anCandidate);
                                return anCandidate;
                            }
                        } else if (componentModel.isEqual(anCandidate)) {
                            usedModels.add(anCandidate);
                            return anCandidate;
                        }
                    }
                }
                return null;
            }
        }
    }

    private static IdentifiableModel findByInternalId(IdentifiableModel componentModel, List<? extends IdentifiableModel> ancestorModels) {
        for (IdentifiableModel model : ancestorModels) {
            // A model without an internal id never matches, so null is returned.
            if (componentModel.getInternalId() != null && componentModel.getInternalId().equals(model.getInternalId()))
                return model;
        }

        return null;
    }

    @Nullable
    private static IdentifiableModel findById(final IdentifiableModel componentModel, List<? extends IdentifiableModel> ancestorModels, Set usedModels) {
        for (IdentifiableModel anCandidate : ancestorModels) {
            // Requires componentModel to have a non-null id; the first unclaimed ancestor with the
            // same id is claimed.
            if (!usedModels.contains(anCandidate) && componentModel.getId().equals(anCandidate.getId())) {
                usedModels.add(anCandidate);
                return anCandidate;
            }
        }
        return null;
    }

    @Nullable
    private static Iterable<? extends IdentifiableModel> filterCandidates(IdentifiableModel componentModel, List<? extends IdentifiableModel> ancestorModels, Set usedModels) {
        // Iterables.filter returns a lazy view, so the predicate runs again each time the result
        // is sized or iterated.
        return Iterables.filter(ancestorModels, new CandidatePredicate(componentModel));
    }

    /**
     * Structural equality: the same XML name, the same property values apart from any property
     * named row, and pairwise equivalent children in the same count and order.
     */
    private static boolean isEquivalent(ComponentModel model1, ComponentModel m2) {
        if (m2 == null) return false;

        if (!ObjectUtils.equals(model1.getXmlName(), m2.getXmlName())) return false;

        // Every key of the iterated map must appear in the other one, so the maps can differ only
        // in skipped row properties. With equal sizes, the second model's map is the one iterated.
        Map<ComponentProperty, PropertyValue> properties1, properties2;

        // iterate over the larger property map
        if (model1.getProperties().size() > m2.getProperties().size()) {
            properties1 = model1.getProperties();
            properties2 = m2.getProperties();
        } else {
            properties1 = m2.getProperties();
            properties2 = model1.getProperties();
        }

        for (Map.Entry<ComponentProperty, PropertyValue> entry : properties1.entrySet()) {
            //for removing row diffs
            if (entry.getKey().getProperty().equals("row"))
                continue;

            PropertyValue value2 = properties2.get(entry.getKey()),
                    value1 = entry.getValue();
            if (value2 == null) return false;
            // Nested values are compared with ValueModel.isEqual, and other values with null-safe
            // equals.
            if (value1.getValue() instanceof ValueModel) {
                if (!((ValueModel) value1.getValue()).isEqual((ValueModel) value2.getValue())) return false;
            } else {
                if (!ObjectUtils.equals(value1.getValue(), value2.getValue())) return false;
            }
        }

        List<ComponentModel> childModels1 = model1.getChildComponents(),
                childModels2 = m2.getChildComponents();

        if (childModels1.size() == childModels2.size()) {
            for (int i = 0; i < childModels1.size(); i++) {
                if (!isEquivalent(childModels1.get(i), childModels2.get(i))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets each property's state against the ancestor and returns the model's state. A property
     * the ancestor lacks is kept as ADDED only when the model is inheritable and the value is not
     * the property's default; otherwise it is cleared. ServiceProperty entries are skipped.
     */
    private InheritanceState computePropertyState(final ComponentModel componentModel, final ComponentModel ancestorModel,
                                                  Set<ComponentModel> usedModels, boolean inheritable, boolean ignoreAnyIds) {
        // Starts as ADDED so a model without an ancestor reports ADDED even with no properties.
        // With an ancestor it becomes INHERITED below unless a difference was found.
        InheritanceState state = InheritanceState.ADDED;
        List<ComponentProperty> propertiesToRemove = new ArrayList<>();
        for (Map.Entry<ComponentProperty, PropertyValue> entry : componentModel.getProperties().entrySet()) {
            ComponentProperty property = entry.getKey();
            if (property instanceof ServiceProperty) continue;
            PropertyValue propertyValue = entry.getValue();
            if (ancestorModel != null) {
                PropertyValue ancestorPropertyValue = ancestorModel.getProperty(property);
                if (ancestorPropertyValue == null) {
                    if (inheritable) {
                        if (!property.isDefaultValue(propertyValue.getValue(), componentModel)) {
                            propertyValue.setState(InheritanceState.ADDED);
                            state = InheritanceState.MODIFIED;
                        } else {
                            propertiesToRemove.add(property);
                        }
                    } else {
                        propertiesToRemove.add(property);
                    }
                } else {
                    if (entry.getValue().getValue() instanceof ValueModel) {
                        InheritanceState valueState = computeValueState((ValueModel) entry.getValue().getValue(),
                                (ValueModel) ancestorPropertyValue.getValue(), usedModels);
                        entry.getValue().setState(valueState);
                        if (valueState != InheritanceState.INHERITED)
                            state = InheritanceState.MODIFIED;
                    } else {
                        if (property.isSameValues(ancestorPropertyValue.getValue(), propertyValue.getValue()))
                            propertyValue.setState(InheritanceState.INHERITED);
                        else {
                            if (inheritable) {
                                propertyValue.setState(InheritanceState.MODIFIED);
                                state = InheritanceState.MODIFIED;
                            } else {
                                // A non-inheritable model cannot keep a different plain value, so
                                // the ancestor's value overwrites it and counts as inherited.
                                propertyValue.setValue(ancestorPropertyValue.getValue());
                                propertyValue.setState(InheritanceState.INHERITED);
                            }
                        }
                    }
                }
            } else {
                propertyValue.setState(InheritanceState.ADDED);
                state = InheritanceState.ADDED;
            }
        }

        // Clearing happens after the loop so the property map is not changed while its entry set
        // is being iterated.
        for (ComponentProperty property : propertiesToRemove) {
            componentModel.setProperty(property, null);
        }

        if (ancestorModel != null) {
            // When matching by id or structure, the ancestor's internal id is copied, so a later
            // pass with ignoreAnyIds false can pair these models by internal id.
            if (ignoreAnyIds)
                componentModel.setInternalId(ancestorModel.getInternalId());
            if (state != InheritanceState.MODIFIED)
                state = InheritanceState.INHERITED;
            // Children are compared only when an ancestor exists; any child difference marks this
            // model MODIFIED.
            InheritanceState childrenState = computeInheritanceState(componentModel.getChildComponents(),
                    ancestorModel.getChildComponents(), usedModels, ignoreAnyIds);
            if (childrenState != InheritanceState.INHERITED)
                state = InheritanceState.MODIFIED;
        }

        return state;
    }

    /**
     * Links value to its ancestor and marks each own property and each child. It stores the result
     * on value and returns it. With no ancestor it returns ADDED without touching value.
     */
    public static InheritanceState computeValueState(ValueModel value, ValueModel ancestor, Set usedModels) {
        boolean changed = false;
        if (ancestor == null) return InheritanceState.ADDED;
        value.setAncestorModel(ancestor);
        for (String name : value.getProperties().keySet()) {
            PropertyValue propertyValue1 = value.getProperties().get(name);
            Object value1 = propertyValue1.getValue();

            // Null and empty-string properties are skipped: they keep their previous state and
            // never count as a change.
            if (value1 == null || (value1 instanceof String && ((String) value1).isEmpty())) continue;

            PropertyValue propertyValue2 = ancestor.getProperties().get(name);
            if (propertyValue2 == null) {
                propertyValue1.setState(InheritanceState.ADDED);
                changed = true;
                continue;
            }

            Object value2 = propertyValue2.getValue();

            if (isSameValue(name, value1, value2)) propertyValue1.setState(InheritanceState.INHERITED);
            else {
                propertyValue1.setState(InheritanceState.MODIFIED);
                changed = true;
            }
        }

        for (ValueModel childModel : value.getChildren()) {
            // Children are matched by id or equivalence, never by internal id, and claims go into
            // the shared usedModels set. The recursive call links each matched child to its
            // ancestor.
            ValueModel childAncestor = (ValueModel) findMatchingModel(childModel, ancestor.getChildren(), usedModels, false);
            if (childAncestor == null) {
                childModel.setInheritanceState(InheritanceState.ADDED);
                changed = true;
                continue;
            }

            InheritanceState childState = computeValueState(childModel, childAncestor, usedModels);
            if (childState != InheritanceState.INHERITED)
                changed = true;
        }

        // Uses the same slot alignment as computeInheritanceState, recognising a matched child by
        // its ancestor link. A matched child that already carries an index is marked MODIFIED, but
        // this does not change the parent's own result.
        int index = 0;
        for (int i = 0; i < value.getChildren().size(); i++) {
            ValueModel childModel = value.getChildren().get(i);
            ValueModel prev = childModel.getAncestorModel();
            ValueModel afterSameModel = null;
            if (value.getAncestorModel().getChildren().size() > i - index)
                afterSameModel = value.getAncestorModel().getChildren().get(i - index);
            if (prev == null && afterSameModel != null) {
                childModel.setIndex(i);
                index++;
            } else if (prev == null) {
                childModel.setIndex(null);
            } else if (prev != null && childModel.getIndex() != null) {
                childModel.setInheritanceState(InheritanceState.MODIFIED);
            }
        }

        if (changed)
            value.setInheritanceState(InheritanceState.MODIFIED);
        else value.setInheritanceState(InheritanceState.INHERITED);

        return value.getInheritanceState();
    }

    /**
     * Values equal by ObjectHelper.isEqual are the same. Otherwise only width and height strings
     * get a second comparison: they are parsed into SizeValue objects and compared, so two
     * spellings that parse to equal sizes count as the same. A string that fails to parse makes
     * the values differ.
     */
    private static boolean isSameValue(String property, Object o1, Object o2) {
        if (ObjectHelper.isEqual(o1, o2)) return true;
        else {
            if (o1 instanceof String && o2 instanceof String) {
                List<String> propertyNames = Arrays.asList("width", "height");
                if (propertyNames.contains(property)) {
                    SizeValue sizeValue1 = null,
                            sizeValue2 = null;
                    try {
                        sizeValue1 = new SizeValue((String) o1);
                        sizeValue2 = new SizeValue((String) o2);
                        return sizeValue1.equals(sizeValue2);
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }

        return false;
    }
}
