/*
 * Works out how a layout component model differs from the model it inherits from, marking each
 * component, property and nested value as PARENT, MODIFIED or NEW, and then pushes those states
 * onto the matching designer UI components. processInheritance walks both model trees together.
 * processComponent compares the properties of one matched pair and calls processChildren, which
 * pairs each child with a parent-side child through findComponent and recurses back into
 * processComponent. Property values that are ValueModel trees go through processValueInheritance
 * instead. One fixedParents set is shared through a whole walk, so that under id or name matching
 * a parent-side model that has been claimed is not matched again.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.RootLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.RootWindowModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ServiceProperty;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class InheritanceManager {
    /**
     * Supplies the model behind a UI component and applies model properties back to components.
     */
    private ComponentModelMapper modelMapper;

    public InheritanceManager(ComponentModelMapper modelMapper){
        this.modelMapper = modelMapper;
    }

    /**
     * Compares the model mapped to component c against model as its parent, with children paired
     * by internal id (see processChildren), and then restyles c and its descendants. The
     * comparison must run first because the styling pass only reads the states it leaves on the
     * models.
     */
    public void updateInheritanceState(ComponentModel model, Component c){
        ComponentModel cm = modelMapper.getModel(c);
        processInheritance(cm, model, false);
        assignInheritanceStateFromModel(cm, c);
    }

    /**
     * Mirrors cm's state onto component: MODIFIED swaps the inherited style for modified, PARENT
     * swaps it back, and any other state leaves the styles as they are. It then reapplies cm's
     * properties and recurses over the child models whose component can be located; a child with
     * no component found is skipped together with its subtree. An IllegalStateException from
     * anywhere in the subtree is rethrown wrapped in a RuntimeException.
     */
    private void assignInheritanceStateFromModel(@NotNull ComponentModel cm, @NotNull Component component){
        try {
            switch (cm.getInheritanceState()) {
                case MODIFIED: {
                    ComponentHelper.replaceStyleName(component, "inherited", "modified");
                }
                break;
                case PARENT:
                    ComponentHelper.replaceStyleName(component, "modified", "inherited");
                    break;
            }
            if (component instanceof Inheritable)
                ((Inheritable) component).setInheritanceState(cm.getInheritanceState());
            modelMapper.setComponentProperties(cm, component, false);
            for (ComponentModel childModel : cm.getChildComponents()) {
                Component c = findChildComponent(cm, childModel, component);
                if (c != null) {
                    assignInheritanceStateFromModel(childModel, c);
                }
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Locates childModel's component inside component, choosing the rule by component type. A
     * single-child Panel other than ScrollBox yields its content. GridLayout and Form take the row
     * or column at childModel's position among cm's children. A GridRow asks its parent grid for
     * the cell at the child's GRID_COLUMN and GRID_ROW values, which must be set Integers. A
     * FormColumn asks its form for the cell at its own column index and the child's position. Any
     * other type that is neither a ComponentContainer nor a ScrollBoxPanel throws
     * IllegalArgumentException.
     */
    @Nullable
    private Component findChildComponent(ComponentModel cm, ComponentModel childModel, Component component) {
        if (component instanceof Panel
                && cm.getChildComponents().size() == 1
                && !(component instanceof ScrollBox)) {
            return ((Panel) component).getContent();
        } else if (component instanceof GridLayout) {
            GridLayout gl = (GridLayout) component;
            // indexOf gives -1 when childModel is not among cm's children, and get then throws.
            int idx =cm.getChildComponents().indexOf(childModel);
            return gl.getGridRows().get(idx);
        } else if (component instanceof GridRow) {
            PropertyValue column = childModel.getProperty(GuiComponentProperties.GRID_COLUMN);
            PropertyValue row = childModel.getProperty(GuiComponentProperties.GRID_ROW);
            return ((GridRow) component).getParent().getComponent((Integer) column.getValue(),
                    (Integer) row.getValue());
        } else if (component instanceof Form) {
            Form form = (Form) component;
            int idx =cm.getChildComponents().indexOf(childModel);
            return form.getFormColumns().get(idx);
        } else if (component instanceof FormColumn) {
            Form frm = ((FormColumn) component).getForm();
            return frm.getComponent(frm.getFormColumns().indexOf(component), getChildIdx(cm, childModel));
        } else {
            if (component instanceof ComponentContainer || component instanceof ScrollBoxPanel) {
                int childIdx = getChildIdx(cm, childModel);
                Component ch = null;
                // Trace with childIdx 1 and UI children [A, placeholder, B]: A raises i to 1, the
                // placeholder leaves it at 1, and B raises it to 2 and ends the loop, so B is
                // returned. With too few non-placeholder children the last child visited is
                // returned, and an empty container gives null.
                int i = 0;
                ComponentContainer cc;
                // A ScrollBoxPanel is searched through its content, which is cast to
                // ComponentContainer.
                if (component instanceof ScrollBoxPanel) {
                    cc = (ComponentContainer) ((ScrollBoxPanel) component).getContent();
                } else {
                    cc = (ComponentContainer) component;
                }
                // placeholders are skipped when counting up to the model's child index
                for (Iterator iterator = cc.iterator(); iterator.hasNext() && i <= childIdx; ) {
                    ch = (Component) iterator.next();
                    if (!(ch instanceof LayoutPlaceHolder)) {
                        i++;
                    }
                }
                return ch;
            } else {
                throw new IllegalArgumentException("Cannot find component in a non-container");
            }
        }
    }

    /**
     * Counts the children before the first one equal to childModel; if none is equal, the result
     * is the child count. The loop body is empty: next() is called only after hasNext() succeeds,
     * and i is not incremented on the matching step.
     */
    private int getChildIdx(ComponentModel cm, ComponentModel childModel) {
        int i = 0;
        for (Iterator<ComponentModel> it = cm.getChildComponents().iterator(); it.hasNext() &&
                !it.next().equals(childModel); i++) ;
        return i;
    }

    /**
     * Matches cm against di with a fresh claim set and full permission to keep changed values, and
     * stores the resulting state on cm itself. When assignToInternalId is true, every matched
     * model also takes its parent's internal id.
     */
    public void processInheritance(ComponentModel cm, ComponentModel di, boolean assignToInternalId) {
        cm.setInheritanceState(processComponent(cm, di, new HashSet<>(), true, assignToInternalId));
    }

    /**
     * Pairs each child with a parent-side child and returns the state for the whole list. The
     * result is PARENT if every child matched and stayed PARENT, which includes an empty list. It
     * is MODIFIED if any child differs. It is NEW when there were no parent-side children and a
     * child went unmatched.
     */
    private InheritanceState processChildren(List<ComponentModel> childList, List<ComponentModel> parentChildList,
                                             Set<ComponentModel> fixedParents, boolean assignToInternalId) {
        InheritanceState parentState = InheritanceState.PARENT;
        List<Pair<ComponentModel, ComponentModel>> matches = new ArrayList<>();
        for (ComponentModel cm : childList) {
            // findComponent receives the negated flag: when assignToInternalId is false, children
            // are paired by internal id; when it is true, they are paired by id, then by xml name
            // and equal properties.
            ComponentModel parentCm = (ComponentModel) findComponent(cm, parentChildList, fixedParents, !assignToInternalId);
            if (parentCm != null) {
                InheritanceState cmState = processComponent(cm, parentCm, fixedParents,
                        canChangeInheritedComponent(childList, parentChildList, cm, parentCm), assignToInternalId);
                if (!cmState.equals(InheritanceState.PARENT)) {
                    parentState = InheritanceState.MODIFIED;
                }
                cm.setInheritanceState(cmState);
            } else {
                // An unmatched child is compared against no parent, so processComponent marks its
                // properties NEW without descending. Its children are therefore walked here
                // against an empty list, which marks the whole subtree NEW.
                processComponent(cm, null, fixedParents, true, assignToInternalId);
                processChildren(cm.getChildComponents(), new ArrayList<>(), fixedParents, assignToInternalId);
                cm.setInheritanceState(InheritanceState.NEW);
                parentState = parentChildList.size() == 0 ? InheritanceState.NEW : InheritanceState.MODIFIED;
            }
            matches.add(new Pair<>(cm, parentCm));
        }

        // new components placed before an inherited one remember their position
        int offset = 0;
        // Trace with parent children [X, Y] and children [N, X', Y'], where N is new. At i 0, N is
        // unmatched and parent slot 0 exists, so N gets index 0 and offset becomes 1. X' and Y'
        // then line up with parent slots 0 and 1 and get null. A new child past the last parent
        // slot, as in [X', Y', N], also gets null.
        for (int i = 0; i < matches.size(); i++) {
            Pair<ComponentModel, ComponentModel> pair = matches.get(i);
            ComponentModel cm = pair.first;
            ComponentModel parentCm = pair.second;
            ComponentModel nextParentCm = null;
            if (parentChildList.size() > i - offset) {
                nextParentCm = parentChildList.get(i - offset);
            }
            if (parentCm == null && nextParentCm != null) {
                cm.setIndex(i);
                offset++;
            } else {
                cm.setIndex(null);
            }

        }

        return parentState;
    }

    /**
     * Decides whether cm may keep values that differ from parentCm or must be reset to them.
     * Permission is first checked for cm's enclosing model, walking up until the parent is a
     * RootWindowModel, so a refusal higher up applies to the whole subtree. Below that, an
     * unmatched model or one with an id may change. An id-less model may not change when both it
     * and its match share a class name with another sibling on their own side.
     */
    private boolean canChangeInheritedComponent(List<ComponentModel> childList,
                                                List<ComponentModel> parentChildList,
                                                ComponentModel cm,
                                                ComponentModel parentCm) {
        boolean result = true;
        ComponentModel parentModel = cm.getParent();
        if (!(parentModel instanceof RootWindowModel)) {
            ComponentModel parentParentModel = null;
            if (parentCm != null) {
                parentParentModel = parentCm.getParent();
            }

            // cm's parent must itself have a parent here. When parentCm is null, parentParentModel
            // stays null and the parent-side list for the next level is empty.
            List<ComponentModel> enclosingChildList = parentModel.getParent().getChildComponents();
            List<ComponentModel> enclosingParentChildList = new ArrayList<>();
            if (parentParentModel != null) {
                 enclosingParentChildList = parentParentModel.getParent().getChildComponents();
            }

            result = canChangeInheritedComponent(enclosingChildList,enclosingParentChildList, parentModel, parentParentModel);
        }

        if (result) {
            if (parentCm == null) {
                return true;
            } else if (cm.getId() != null) {
                return true;
            } else {
                return !anotherInheritedComponentsExists(childList, parentChildList, cm, parentCm);
            }
        } else {
            return false;
        }
    }

    /**
     * True when cm has another sibling with its class name and parentCm also has such a sibling on
     * the parent side. The second check ignores which sibling matched, so it gives the same answer
     * on every matching iteration.
     */
    private boolean anotherInheritedComponentsExists(List<ComponentModel> childList,
                                                     List<ComponentModel> parentChildList,
                                                     ComponentModel cm,
                                                     ComponentModel parentCm) {
        for (ComponentModel cm1 : childList) {
            if (cm1 != cm && cm1.getClassName().equals(cm.getClassName())) {
                if (isModelContainsAnotherElement(parentCm, parentChildList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reference comparison excludes parentCm itself; only another entry with the same class name
     * counts.
     */
    private boolean isModelContainsAnotherElement(ComponentModel parentCm, List<ComponentModel> parentChildList) {
        for (ComponentModel cm : parentChildList) {
            if (cm != parentCm && cm.getClassName().equals(parentCm.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the parent-side counterpart of cm among children, or null. With assignToInternalId
     * set, it matches by internal id only and claims nothing. Otherwise a non-blank id is matched
     * against ids. An id-less model with exactly one candidate of the same xml name takes that
     * candidate only if it has no id and is unclaimed. With zero or several candidates, it takes
     * the first unclaimed one that is equal by properties, or by isEqual for values that are not
     * ComponentModel. Every match made in this branch is added to fixedParents.
     */
    @Nullable
    private static IdentifiableModel findComponent(IdentifiableModel cm,
                                                   List<? extends IdentifiableModel> children,
                                                   Set fixedParents,
                                                   boolean assignToInternalId) {
        if (assignToInternalId) {
            return findByInternalId(cm, children);
        } else {
            if (StringUtils.isNotBlank(cm.getId())) {
                return findById(cm, children, fixedParents);
            } else {
                Iterable<? extends IdentifiableModel> sameNameComponents = getSameNameComponents(cm, children, fixedParents);
                int size = Iterables.size(sameNameComponents);
                // A single same-name candidate is returned only if it also has no id and is
                // unclaimed. It is then added to fixedParents.
                if (size == 1) {
                    IdentifiableModel parent = Iterables.get(sameNameComponents, 0);
                    if (StringUtils.isBlank(parent.getId()) && !fixedParents.contains(parent)) {
                        fixedParents.add(parent);
                        return parent;
                    }
                } else {
                    for (Iterator<? extends IdentifiableModel> it = sameNameComponents.iterator(); it.hasNext(); ) {
                        IdentifiableModel parentCm = it.next();
                        if (fixedParents.contains(parentCm)) continue;
                        if (cm instanceof ComponentModel) {
                            if (isEqualIgnoredPropertyRow((ComponentModel) cm, (ComponentModel) parentCm)) {
                                fixedParents.add(parentCm);
                                return parentCm;
                            }
                        } else {
                            if (cm.isEqual(parentCm)) {
                                fixedParents.add(parentCm);
                                return parentCm;
                            }
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Returns the first child with the same internal id as cm; a null internal id on cm never
     * matches.
     */
    private static IdentifiableModel findByInternalId(IdentifiableModel cm, List<? extends IdentifiableModel> children) {
        for (IdentifiableModel parent : children) {
            if (cm.getInternalId() != null) {
                if (cm.getInternalId().equals(parent.getInternalId())) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Claims and returns the first unclaimed child with an equal id; cm's id must be non-null,
     * which findComponent ensures with isNotBlank.
     */
    @Nullable
    private static IdentifiableModel findById(IdentifiableModel cm,
                                              List<? extends IdentifiableModel> children,
                                              Set fixedParents) {
        for (IdentifiableModel parent : children) {
            if (!fixedParents.contains(parent) && cm.getId().equals(parent.getId())) {
                fixedParents.add(parent);
                return parent;
            }
        }
        return null;
    }

    /**
     * Children with the same xml name as cm, in list order, skipping null entries; each
     * candidate's xml name must be non-null.
     */
    private static Iterable<? extends IdentifiableModel> getSameNameComponents(IdentifiableModel cm, List<? extends IdentifiableModel> children, Set fixedParents) {
        return children.stream().filter(p -> p != null && p.getXmlName().equals(cm.getXmlName()))
                .collect(Collectors.toList());
    }

    /**
     * Deep equality of two component models that disregards any property named row. The map with
     * more entries is walked (cm2's on a tie), and each of its keys must exist in the other map
     * with an equal value. ValueModel values are compared by isEqual; PSI pointers by element
     * text, unless either element no longer resolves; anything else by ObjectUtils.equals.
     * Children must match in count and pairwise in order.
     */
    private static boolean isEqualIgnoredPropertyRow(ComponentModel cm1, ComponentModel cm2) {
        if(cm2 == null) return false;
        if (!ObjectUtils.equals(cm1.getXmlName(), cm2.getXmlName())) return false;
        Map<ComponentProperty, PropertyValue> props1, props2;
        if (cm1.getProperties().size() > cm2.getProperties().size()) {
            props1 = cm1.getProperties();
            props2 = cm2.getProperties();
        } else {
            props1 = cm2.getProperties();
            props2 = cm1.getProperties();
        }

        for (Map.Entry<ComponentProperty, PropertyValue> e : props1.entrySet()) {
            if (e.getKey().getProperty().equals("row")) {
                continue;
            }
            PropertyValue prop2 = props2.get(e.getKey());
            PropertyValue prop1 = e.getValue();
            if (prop2 != null) {
                if (prop1.getValue() instanceof ValueModel) {
                    if(!((ValueModel) prop1.getValue()).isEqual((ValueModel) prop2.getValue()))
                        return false;
                } else if (prop1.getValue() instanceof SmartPsiElementPointer
                        && prop2.getValue() instanceof SmartPsiElementPointer) {
                    PsiElement element1 = ((SmartPsiElementPointer<?>) prop1.getValue()).getElement();
                    PsiElement element2 = ((SmartPsiElementPointer<?>) prop2.getValue()).getElement();
                    if (element1 != null && element2 != null && !ObjectUtils.equals(element1.getText(), element2.getText())) {
                        return false;
                    }
                } else {
                    if (!ObjectUtils.equals(prop1.getValue(), prop2.getValue())) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }

        List<ComponentModel> children = cm1.getChildComponents();
        if (children.size() == cm2.getChildComponents().size()) {
            for (int i = 0; i < children.size(); i++) {
                if (!isEqualIgnoredPropertyRow(children.get(i), cm2.getChildComponents().get(i))) return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Compares cm's own non-service properties with parentCm's, sets each property's state and
     * returns cm's state. A property missing on the parent is cleared when it holds its default
     * value or when changes are not allowed; otherwise it counts as NEW. A differing plain value
     * is marked MODIFIED if allowed; otherwise it is overwritten with the parent's value and
     * marked PARENT. With no parentCm, every property is NEW, the result is NEW and children are
     * left to the caller.
     */
    private InheritanceState processComponent(ComponentModel cm, ComponentModel parentCm, Set fixedParents,
                                              boolean canChangeInheritedComponent, boolean assignToInternalId) {
        InheritanceState attrsState = InheritanceState.NEW;
        List<ComponentProperty> nullProps = new ArrayList<>();

        for (Map.Entry<ComponentProperty, PropertyValue> e : cm.getProperties().entrySet()) {
            if(e.getKey() instanceof ServiceProperty) {
                continue;
            }

            PropertyValue parentProp = null;
            PropertyValue childProp = e.getValue();

            if (parentCm != null) {
                parentProp = parentCm.getProperty(e.getKey());
                if (parentProp == null) {
                    if (e.getKey().isDefaultValue(childProp.getValue(), cm)) {
                        nullProps.add(e.getKey());
                    } else if (canChangeInheritedComponent) {
                        childProp.setState(InheritanceState.NEW);
                        attrsState = InheritanceState.MODIFIED;
                    } else {
                        nullProps.add(e.getKey());
                    }
                } else {
                    if (e.getValue().getValue() instanceof ValueModel) {
                        InheritanceState state = processValueInheritance(((ValueModel) e.getValue().getValue()), (ValueModel) parentProp.getValue(), fixedParents);
                        e.getValue().setState(state);
                        if (!state.equals(InheritanceState.PARENT)) {
                            attrsState = InheritanceState.MODIFIED;
                        }
                    } else {
                        if (e.getKey().isSameValues(parentProp.getValue(), childProp.getValue())) {
                            childProp.setState(InheritanceState.PARENT);
                        } else if (canChangeInheritedComponent) {
                            childProp.setState(InheritanceState.MODIFIED);
                            attrsState = InheritanceState.MODIFIED;
                        } else {
                            childProp.setValue(parentProp.getValue());
                            childProp.setState(InheritanceState.PARENT);
                        }
                    }

                }
            } else {
                childProp.setState(InheritanceState.NEW);
                attrsState = InheritanceState.NEW;
            }
        }

        // Clearing waits until the loop ends, so the properties are not written while their entry
        // set is being iterated.
        for (ComponentProperty prop : nullProps) {
            cm.setProperty(prop, null);
        }

        if (parentCm != null) {
            if(assignToInternalId)
                cm.setInternalId(parentCm.getInternalId());
            // attrsState can only still be NEW here if no property changed, so a matched component
            // starts from PARENT and is raised to MODIFIED by any changed property or child.
            attrsState = !attrsState.equals(InheritanceState.MODIFIED) ? InheritanceState.PARENT : InheritanceState.MODIFIED;
            InheritanceState childState = processChildren(cm.getChildComponents(), parentCm.getChildComponents(),
                    fixedParents, assignToInternalId);
            if (!childState.equals(InheritanceState.PARENT)) {
                attrsState = InheritanceState.MODIFIED;
            }
        }

        // A root layout is never reported as PARENT: an unchanged root comes back as MODIFIED.
        return cm instanceof RootLayoutModel && attrsState.equals(InheritanceState.PARENT) ? InheritanceState.MODIFIED : attrsState;
    }

    /**
     * Compares a ValueModel tree with its parent-side tree and sets states on each property and
     * child value. Null or empty-string properties are skipped and keep the state they had.
     * Children are matched by id or xml name through findComponent using the shared claim set;
     * unmatched children become NEW. Any NEW, MODIFIED or unmatched entry makes the whole value
     * MODIFIED, and that state is returned.
     */
    private static InheritanceState processValueInheritance(ValueModel vm, ValueModel parentVm, Set fixedParents) {
        if (parentVm == null) {
            return InheritanceState.NEW;
        }
        boolean valueModified = false;

        // Must come before the index pass below, which reads the parent-side children through
        // vm.getAncestorModel().
        vm.setAncestorModel(parentVm);
        for (String prop : vm.getProperties().keySet()) {

            PropertyValue propertyValue = vm.getProperties().get(prop);
            Object propVal = propertyValue.getValue();

            if (propVal == null || (propVal instanceof String && "".equals(propVal))) {
                continue;
            }

            PropertyValue parentPropertyValue = parentVm.getProperties().get(prop);
            if (parentPropertyValue == null) {
                propertyValue.setState(InheritanceState.NEW);
                valueModified = true;
            } else {
                if (equalsPropertyValue(prop, propVal, parentPropertyValue.getValue())) {
                    propertyValue.setState(InheritanceState.PARENT);
                } else {
                    propertyValue.setState(InheritanceState.MODIFIED);
                    valueModified = true;
                }
            }
        }


        for (ValueModel childVm : vm.getChildren()) {
            IdentifiableModel parentVmChild = findComponent(childVm, parentVm.getChildren(), fixedParents, false);
            if (parentVmChild == null) {
                childVm.setInheritanceState(InheritanceState.NEW);
                valueModified = true;
            } else {
                InheritanceState childState = processValueInheritance(childVm, (ValueModel) parentVmChild, fixedParents);
                if (!childState.equals(InheritanceState.PARENT)) {
                    valueModified = true;
                }
            }
        }
        // Same index pass as in processChildren, using the ancestor link that matching sets on
        // each child. A matched child that already carries an index is marked MODIFIED, though
        // this does not change vm's own state.
        int j = 0;
        for (int i = 0; i < vm.getChildren().size(); i++) {
            ValueModel childVm = vm.getChildren().get(i);
            ValueModel parentVmChild = childVm.getAncestorModel();
            ValueModel nextParentVmChild = null;
            if (vm.getAncestorModel().getChildren().size() > i - j) {
                nextParentVmChild = vm.getAncestorModel().getChildren().get(i - j);
            }
            if (parentVmChild == null && nextParentVmChild != null) {
                childVm.setIndex(i);
                j++;
            } else if (parentVmChild == null) {
                childVm.setIndex(null);
            } else if (parentVmChild != null && childVm.getIndex() != null) {
                childVm.setInheritanceState(InheritanceState.MODIFIED);
            }

        }

        if (valueModified)
            vm.setInheritanceState(InheritanceState.MODIFIED);
        else {
            vm.setInheritanceState(InheritanceState.PARENT);
        }

        return vm.getInheritanceState();
    }

    /**
     * Values equal after trimming match at once. For width and height, two differing strings still
     * match when both parse as SizeValue and the parsed values are equal. A string that fails to
     * parse makes them unequal.
     */
    private static boolean equalsPropertyValue(String prop, Object propVal, Object parentPropVal) {
        if (StudioUtils.equalsTrimmed(propVal, parentPropVal)) {
            return true;
        } else if (propVal instanceof String &&
                parentPropVal instanceof String &&
                Arrays.asList("width", "height").contains(prop)) {
            try {
                SizeValue sizeValue = new SizeValue((String) propVal);
                SizeValue inheritedSizeValue = new SizeValue((String) parentPropVal);
                if (!sizeValue.equals(inheritedSizeValue))
                    return false;
                else
                    return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
