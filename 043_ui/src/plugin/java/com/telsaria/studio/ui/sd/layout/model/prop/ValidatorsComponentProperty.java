/*
 * Describes the validators property of a form field in the screen designer. It reads and writes a
 * ValidatorsValue on GuiField components, parses it from the component's XML tag, serializes it
 * back, and compares two values. Editing goes through a validators editor built by the project's
 * UiDesignerAdapter. The info-bar quick action for it is offered only when the inherited check and
 * the platform version check both pass.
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

    /**
     * These are the tags reported by usedXmlTags, and the same two names that _toXml clears before
     * writing.
     */
    private static final List<String> TAGS = Arrays.asList("validators", "validator");

    public ValidatorsComponentProperty(Class<?> componentClass) {
        // No default value is passed, so the property starts out null.
        super("validators", null, componentClass);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
        return UiDesignerAdapter.getInstance(screen.getProject())
                .createValidatorsEditor(component, screen, codeNavigator);
    }

    @Override
    public ValidatorsValue getValue(Component component) {
        // Components other than GuiField carry no validators: they read as null, and writes to
        // them are ignored.
        if (component instanceof GuiField) {
            return ((GuiField) component).getValidatorsValue();
        }

        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof GuiField) {
            ((GuiField) component).setValidatorsValue(((ValidatorsValue) value));
        }
    }

    @Override
    public ValidatorsValue fromXml(XmlTag xmlTag) {
        // A fresh ValidatorsValue is filled from the tag, so each call returns its own object.
        ValidatorsValue validatorsValue = new ValidatorsValue();
        validatorsValue.fromXml(xmlTag);
        return validatorsValue;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        // Existing validators and validator children are deleted first, so entries from an earlier
        // value do not remain next to the ones the new value writes.
        XmlTag[] validators = xmlTag.findSubTags("validators");
        for (XmlTag validator : validators) {
            validator.delete();
        }
        XmlTag[] validatorsValue = xmlTag.findSubTags("validator");
        for (XmlTag validator : validatorsValue) {
            validator.delete();
        }

        ((ValidatorsValue) value).toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return TAGS;
    }

    @Override
    public boolean isSameValues(Object value0, Object value1) {
        // A null first value equals only a null second one; otherwise the check is delegated to
        // isEqual. So (null, null) gives true and (null, v) gives false.
        return value0 != null ? ((ValidatorsValue) value0).isEqual((ValueModel) value1) : value1 == null;
    }

    @Override
    public boolean isEnabledInfoBarAction(Component component, Project project) {
        // Both conditions must hold, and the inherited check runs first, so a false result there
        // skips the version check.
        return super.isEnabledInfoBarAction(component, project)
                && PlatformVersion.platform_7_1_plus(project);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        return "img/canvas/quick-action-v.svg";
    }

}
