/*
 * Handles a field's list of validators as one ValidatorsValue, held by components that implement
 * GuiField and edited through a handler from UiDesignerAdapter. Writing removes both "validators"
 * and single "validator" children before the value writes itself back. The info bar action is
 * enabled only when the project's platform is 7.1 or later, the reverse of
 * ValidatorComponentProperty. Equality is decided by ValidatorsValue.isEqual.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.GuiField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorsValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ValidatorsComponentProperty extends InfoBarObjectComponentProperty {
    public ValidatorsComponentProperty(Class<?> componentType) {
        super("validators", null, componentType);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createValidatorsEditor(component, screen, codeNavigator);
    }

    @Override
    public ValidatorsValue getValue(Component component) {
        // Components that are not GuiField have no value here, and setValue ignores them.
        return component instanceof GuiField ? ((GuiField) component).getValidatorsValue() : null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof GuiField)
            ((GuiField) component).setValidatorsValue((ValidatorsValue) value);
    }

    @Override
    public ValidatorsValue fromXml(XmlTag tag) {
        // A new value object is returned even when the tag holds no validators, unlike the
        // single-validator property, which returns null.
        ValidatorsValue result = new ValidatorsValue();
        result.fromXml(tag);
        return result;
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Both tag kinds are removed, so a "validator" child from the single-validator format is
        // not left beside the new output.
        XmlTag[] validators = tag.findSubTags("validators");
        for (XmlTag v : validators) {
            v.delete();
        }
        validators = tag.findSubTags(ValidatorComponentProperty.TAG);
        for (XmlTag v : validators) {
            v.delete();
        }
        ((ValidatorsValue) value).toXml(tag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Arrays.asList("validators", ValidatorComponentProperty.TAG);
    }

    @Override
    public boolean isSameValues(Object value1, Object value2) {
        // Two nulls are equal, and null against non-null differs; a non-null first value is
        // compared with isEqual, which may receive a null second value.
        return value1 != null ? ((ValidatorsValue) value1).isEqual((ValueModel) value2) : value2 == null;
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        return "img/canvas/quick-action-v.svg";
    }

    @Override
    public boolean isEnabledInfoBarAction(Component component, Project project) {
        // Requires platform 7.1 or later on top of the parent's condition.
        return super.isEnabledInfoBarAction(component, project) && PlatformVersion.platform_7_1_plus(project);
    }
}
