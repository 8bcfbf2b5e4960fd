/*
 * Represents one ComponentProperty of one Vaadin component as a property-table row. The name is
 * the property caption, the value is read through the property from the current component, and
 * writes go to the LayoutDesigner and then to the registered change listeners. Screen, code
 * navigator and component hierarchy are taken from the ObjectInspector once, in the constructor.
 * The component and designer can be replaced later by setters, and each later read or write uses
 * the replacement. Validators and an editable flag are kept per item.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.UiWrapper;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdPropertyItem extends PTableItem implements ComponentProperty.ValueHolder {

    private ComponentProperty componentProperty;
    protected Component component;
    private Screen screen;
    private CodeNavigator codeNavigator;

    private LayoutDesigner layoutDesigner;
    private ComponentHierarchy componentHierarchy;

    private List<SdValidator> validators = new ArrayList<>();
    private List<SdValueChangeListener> valueChangeListeners = new ArrayList<>();
    private boolean editable = true;

    public SdPropertyItem(ComponentProperty componentProperty,
                          Component component,
                          ObjectInspector inspector,
                          LayoutDesigner layoutDesigner) {
        this.componentProperty = componentProperty;
        this.component = component;
        this.screen = inspector.getScreen();
        this.codeNavigator = inspector.getCodeNavigator();
        this.componentHierarchy = ComponentHierarchy.getInstance(inspector.getProject());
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
    public void setValue(@Nullable Object newValue) {
        // The old value is read and compared inside UiWrapper.runComponent for this component, so
        // the check and the write happen in the same call.
        UiWrapper.runComponent(component, () -> {
            Object oldValue = getValue();
            // Equal values, including null and null, return early, so the designer is not touched
            // and no listener fires.
            if (Objects.equals(oldValue, newValue)) {
                return;
            }

            layoutDesigner.setComponentProperty(component, componentProperty, newValue);

            // Listeners run in the order they were added, getting the new value first and the old
            // one second, and only after the designer has applied the change.
            valueChangeListeners.forEach(listener -> listener.valueChanged(newValue, oldValue));
        });
    }

    @Nullable
    @Override
    public String getTooltipText() {
        String description = componentProperty.getDescription();
        if (StringUtils.isNotBlank(description)) {
            // For caption Width and description Pixel width this gives <b>Width</b>: <br/>Pixel
            // width.
            return String.format("<b>%s</b>: <br/>%s", componentProperty.getPropertyCaption(),
                    description);
        }
        // A null, empty or whitespace-only description yields no tooltip.
        return null;
    }

    public ComponentProperty getProperty() {
        return componentProperty;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public void setLayoutDesigner(LayoutDesigner layoutDesigner) {
        this.layoutDesigner = layoutDesigner;
    }

    public Screen getScreen() {
        return screen;
    }

    public LayoutDesigner getLayoutDesigner() {
        return layoutDesigner;
    }

    public ComponentHierarchy getComponentHierarchy() {
        return componentHierarchy;
    }

    public CodeNavigator getCodeNavigator() {
        return codeNavigator;
    }

    @Override
    public boolean isEditable(int column) {
        // Only column 1 can be edited, and only while the flag is set; column 0 holds the names
        // that the table builder measures.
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

    public List<String> validate(Object value) {
        // Each validator is asked in the order it was added; a null answer counts as a pass and is
        // dropped, so an empty list means no errors.
        return validators.stream()
                .map(validator -> validator.validatePropertyValue(value))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public void addValueChangeListener(SdValueChangeListener listener) {
        this.valueChangeListeners.add(listener);
    }
}
