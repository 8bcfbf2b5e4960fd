/*
 * Wraps one property of one designer component as a row of the property table, reading the value
 * through the property model and writing it through the layout designer. setValue captures the old
 * value, applies the new one, then calls each registered listener with both, all inside
 * UiWrapper.runComponent for the component. Validators and listeners run in the order they were
 * added. A row is editable only in column 1 and only while its editable flag, which starts true,
 * is set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.EditorTools;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdPropertyItem extends PTableItem implements ComponentProperty.ValueHolder {

    private ComponentProperty componentProperty;
    protected Component component;
    private EditorTools tools;
    private LayoutDesigner layoutDesigner;
    private List<SdValidator> validators = new ArrayList<>();
    private List<SdValueChangeListener> valueChangeListeners = new ArrayList<>();
    private boolean editable = true;

    public SdPropertyItem(ComponentProperty componentProperty, Component component,
                          EditorTools tools, LayoutDesigner layoutDesigner) {
        this.componentProperty = componentProperty;
        this.component = component;
        this.tools = tools;
        this.layoutDesigner = layoutDesigner;
    }

    @NotNull
    @Override
    public String getName() {
        return componentProperty.getPropertyCaption();
    }

    @Nullable
    @Override
    public Object getValue() {
        return componentProperty.getValue(component);
    }

    @Override
    public void setValue(@Nullable Object value) {
        // The old value is read inside the same block, before setComponentProperty; reading it
        // after the write would hand listeners the new value twice.
        UiWrapper.runComponent(component, () -> {
            Object oldValue = getValue();
            layoutDesigner.setComponentProperty(component, componentProperty, value);
            valueChangeListeners.forEach(valueChangeListener -> valueChangeListener.valueChanged(value, oldValue));
        });
    }

    public ComponentProperty getProperty() {
        return componentProperty;
    }

    public Component getComponent() {
        return component;
    }

    public Screen getScreen() {
        return tools.getScreen();
    }

    public LayoutDesigner getLayoutDesigner() {
        return layoutDesigner;
    }

    public ComponentHierarchy getComponentHierarchy() {
        return tools.getComponentHierarchy();
    }

    public CodeNavigator getCodeNavigator() {
        return tools.getCodeNavigator();
    }

    @Override
    public boolean isEditable(int column) {
        // Example: with editable true, column 0 gives false and column 1 gives true; after
        // setEditable(false) every column gives false.
        return column == 1 && editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void addValidator(SdValidator validator) {
        validators.add(validator);
    }

    /**
     * Each validator returns a message or null. Nulls are dropped, so an empty list means no
     * validator objected, and a row with no validators always gets an empty list.
     */
    public List<String> validate(Object value) {
        return validators.stream()
                .map(validator -> validator.validatePropertyValue(value))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public void addValueChangeListener(SdValueChangeListener valueChangeListener) {
        this.valueChangeListeners.add(valueChangeListener);
    }
}
