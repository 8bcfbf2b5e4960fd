/*
 * Base for descriptors of one named component property, which move a value between three places.
 * The first is a Vaadin component, reached by reflection through getter and setter names built
 * from the property name. The second is a ComponentModel, through setInModel, and the third is a
 * screen XML tag, where the value is written as an HTML4-escaped attribute and read back
 * unescaped. commitToTag queues an XML edit on the IDE application that either removes the stored
 * value, when it equals the default, or writes the new one. The static helpers resolve theme and
 * template references in attribute values.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.sd.ScreenWriteCommandAction;
import com.telsaria.studio.backend.sd.ThemeConstantsFinder;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.TableRowsCountComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComponentProperty implements Serializable, Comparable<ComponentProperty> {

    public static final String OPTIONS_PROP_ID = "Name";

    /**
     * Used both as the XML attribute name and, capitalised, as the base of the reflective accessor
     * names; compareTo and toString use it too.
     */
    private final String property;
    private final ComponentProperty.Type type;
    private final Object defaultValue;
    /**
     * isValid accepts a class assignable to any of these; an empty array accepts none, and the
     * shorter constructors pass Component.class, which accepts every component.
     */
    protected final Class[] validBaseClasses;

    public ComponentProperty(String property, ComponentProperty.Type type) {
        this(property, type, null, Component.class);
    }

    public ComponentProperty(String property, ComponentProperty.Type type, Object defaultValue) {
        this(property, type, defaultValue, Component.class);
    }

    public ComponentProperty(String property, ComponentProperty.Type type, Object defaultValue, Class... validBaseClasses) {
        this.property = property;
        this.type = type;
        this.defaultValue = defaultValue;
        this.validBaseClasses = validBaseClasses;
        // Any instance that is not a StudioProperty is passed to ComponentProperties.addProperty
        // here, before any subclass constructor body has run.
        if (!(this instanceof StudioProperty)) {
            ComponentProperties.addProperty(this);
        }
    }

    public String getProperty() {
        return property;
    }

    public String getPropertyCaption() {
        return getProperty();
    }

    public ComponentProperty.Type getType() {
        return type;
    }

    @Nullable
    public String getDescription() {
        return null;
    }

    public String getSetterName() {
        return prefixName("set", property);
    }

    public String getGetterName() {
        return prefixName("get", property);
    }

    /**
     * Only the first character is upper-cased: prefix "set" with name "caption" gives
     * "setCaption". The name must be non-empty, or substring throws.
     */
    protected static String prefixName(String prefix, String name) {
        return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public boolean isDefaultValue(Object value, ComponentModel model) {
        return Objects.equals(getDefaultValue(), value);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public int getPositionIndex() {
        return 1000;
    }

    public Collection<?> getOptions(Component component, Screen screen) {
        return null;
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    public boolean isId() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public void setInModel(ComponentModel componentModel, Object value) {
        // A ValueModel is stored as is. A non-empty String is stored, while an empty one leaves
        // the model's current value untouched. Any other value, null included, is stored directly.
        if (value instanceof ValueModel) {
            componentModel.setProperty(this, value);
        } else if (value instanceof String) {
            String stringValue = value == null ? null : value.toString();
            if (stringValue != null && !"".equals(stringValue)) {
                componentModel.setProperty(this, stringValue);
            }
        } else {
            componentModel.setProperty(this, value);
        }
    }


    public boolean isValid(Component component) {
        if (component == null) {
            return false;
        } else {
            return isValid(component.getClass());
        }
    }

    public boolean isValid(Class vClass) {
        for (Class baseClass : validBaseClasses) {
            if (baseClass.isAssignableFrom(vClass))
                return true;
        }
        return false;
    }

    public abstract Object getValue(Component component);

    public abstract void setValue(Component component, Object value)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    @SuppressWarnings({"unchecked", "RedundantCast"})
    public void commitToTag(@NotNull XmlTag xmlTag, @Nullable Object value) {
        // The whole edit is deferred with invokeLater, so it runs after this method returns, using
        // the value captured here.
        ApplicationManager.getApplication().invokeLater(() -> {
            // A default value is removed rather than stored. Object and table-rows-count
            // properties delete every child tag named by usedXmlTags. Token-list lookup properties
            // clear the attribute on the lookup element, if one exists. All other properties pass
            // null through _toXml.
            if (Objects.equals(getDefaultValue(), value)) {
                if ((ComponentProperty)this instanceof ObjectComponentProperty || (ComponentProperty)this instanceof TableRowsCountComponentProperty) {
                    ScreenWriteCommandAction.run(xmlTag, "Set property '" + property + "' to null", () -> {
                        List<XmlTag> subTags = new ArrayList<>();
                        for (String subTag : usedXmlTags()) {
                            Collections.addAll(subTags, xmlTag.findSubTags(subTag));
                        }
                        subTags.forEach(PsiElement::delete);
                    });
                } else if ((ComponentProperty)this instanceof TokenListLookupTagProperty) {
                    ScreenWriteCommandAction.run(xmlTag, "Remove attribute '" + property + "' of tokenList lookup tag", () -> {
                        XmlTag lookupElement = ((TokenListLookupTagProperty) this).getLookupElement(xmlTag);
                        if (lookupElement != null) {
                            lookupElement.setAttribute(this.property, null);
                        }
                    });
                } else {
                    ScreenWriteCommandAction.run(xmlTag, "Remove attribute '" + property + "' of tag", () -> {
                        _toXml(xmlTag, null);
                    });
                }
                return;
            }
            ScreenWriteCommandAction.run(xmlTag, "Set property '" + getProperty() + "' to '" + value + "'", () -> {
                XmlTag subTag = null;
                // When an object value already has an XML child, the new child is built on a copy
                // of the tag with the old child removed. It is then swapped in with replace, so it
                // takes the old child's place in the original tag.
                if ((ComponentProperty)this instanceof ObjectComponentProperty && value instanceof ValueModel) {
                    subTag = ((ObjectComponentProperty) this).findObjectValueTag(xmlTag, ((ValueModel) value));
                }

                if (subTag != null) {
                    XmlTag xmlTagCopy = (XmlTag) xmlTag.copy();

                    XmlTag xmlTagCopySubTag = (XmlTag) xmlTagCopy.findFirstSubTag(subTag.getName());
                    if (xmlTagCopySubTag != null) {
                        xmlTagCopySubTag.delete();
                    }
                    _toXml(xmlTagCopy, value);
                    // The copy's child is looked up by the value's XML name; if _toXml wrote
                    // nothing under that name, the original child is left unchanged.
                    XmlTag valueTag = xmlTagCopy.findFirstSubTag(((ValueModel) value).getXmlName());
                    if (valueTag != null) {
                        subTag.replace(valueTag);
                    }
                } else {
                    // When there is no existing child, or the value is not an object value, it is
                    // written directly into the original tag.
                    _toXml(xmlTag, value);
                }

            });
        });
    }

    /**
     * Returns null when the getter is missing, fails or returns null; otherwise returns
     * String.valueOf of the result.
     */
    protected String getStringValue(Component component) {
        Object result = invokeGetter(this, component);
        if (result != null) {
            return String.valueOf(result);
        } else {
            return null;
        }
    }

    public void toXml(XmlTag xmlTag, PropertyValue propertyValue, ComponentModel componentModel) {
        // Writes in two cases: a non-default value whose state is not PARENT, or a default value
        // whose state is MODIFIED. For example, a default value in state MODIFIED is written, the
        // same value in any other state is not, and a non-default value in state PARENT writes
        // nothing.
        if (!isDefaultValue(propertyValue.getValue(), componentModel)) {
            if (propertyValue.getState() != InheritanceState.PARENT) {
                _toXml(xmlTag, propertyValue.getValue());
            }
        } else if (propertyValue.getState() == InheritanceState.MODIFIED) {
            _toXml(xmlTag, propertyValue.getValue());
        }
    }

    /**
     * Subclasses override this to place the value elsewhere; both commitToTag and toXml write
     * through it.
     */
    protected void _toXml(XmlTag xmlTag, Object value) {
        String value1 = getProcessedStringValue(value);
        xmlTag.setAttribute(property, value1);
    }


    /**
     * Null and "" map to null, which removes the attribute. Anything else is HTML4-escaped, e.g.
     * "a<b" becomes "a&lt;b".
     */
    @Nullable
    public static String getProcessedStringValue(Object value) {
        if ((value instanceof String && ((String) value).length() == 0) || value == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml4(value.toString());
    }

    @SuppressWarnings("unchecked")
    public <T> T fromXml(XmlTag xmlTag) {
        String stringValue = xmlTag.getAttributeValue(property);
        stringValue = Strings.emptyToNull(stringValue);
        if (stringValue != null) {
            stringValue = StringEscapeUtils.unescapeHtml4(stringValue);
        }
        return (T) stringValue;
    }

    /**
     * Names of the child tags this property owns, which commitToTag deletes when an object or
     * table-rows-count property is reset to its default. The list is empty by default.
     */
    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo(ComponentProperty o) {
        // Orders properties by name, using String.compareTo, which is case-sensitive.
        return property.compareTo(o.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    protected static Object invokeGetter(ComponentProperty property, Component component) {
        // A null getter name, or any listed reflection failure, yields null after the stack trace
        // is printed, so a failed call and a getter that returned null look the same.
        Object result = null;

        String getterName = property.getGetterName();
        if (getterName != null) {
            try {
                // getMethod finds only public no-argument methods, inherited ones included.
                Method method = component.getClass().getMethod(getterName);
                result = method.invoke(component);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void otherPropertyChanged(ComponentProperty changedProperty, Object oldValue, Object newValue, ValueHolder object, Component component, Screen screen) {
        // no-op by default
    }

    public boolean isSameValues(Object value1, Object value2) {
        return Objects.equals(value1, value2);
    }

    public static String getProcessedAttrValue(String attributeValue, String defaultValue) {
        return getProcessedAttrValue(null, attributeValue, defaultValue);
    }

    public static String getProcessedAttrValue(@Nullable XmlElement xmlElement, String attributeValue, String defaultValue) {
        if (StringUtils.startsWith(attributeValue, "theme://")) {
            if (xmlElement != null) {
                IProperty themeConstant =
                        ThemeConstantsFinder.getInstance(xmlElement.getProject()).getThemeConstant(attributeValue);
                return themeConstant == null ? defaultValue : themeConstant.getValue();
            } else {
                return defaultValue;
            }
        } else {
            PsiFile containingFile = xmlElement == null ? null : xmlElement.getContainingFile();
            if (containingFile instanceof XmlFile) {
                String templateKey = extractTemplateKey(attributeValue);
                if (templateKey != null) {
                    String templateValue = findTemplateValue(templateKey, (XmlFile) containingFile);
                    return templateValue == null ? defaultValue : templateValue;
                }
            }
        }

        return attributeValue;
    }

    @Nullable
    public static String extractTemplateKey(String value) {
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        if (value.startsWith("${") && value.endsWith("}")) {
            return value.substring(2, value.length() - 1);
        }
        return null;
    }

    @Nullable
    public static String findTemplateValue(String templateKey, @NotNull XmlFile xmlFile) {
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return null;
        }

        for (XmlTag assignTag : rootTag.findSubTags("assign")) {
            if (templateKey.equals(assignTag.getAttributeValue("name"))) {
                return assignTag.getAttributeValue("value");
            }
        }

        return null;
    }

    public interface ValueHolder {
        @SuppressWarnings({"UnusedDeclaration", "unchecked"})
        void setProperty(String propertyName, Object value);
    }

    public enum Type {
        STRING,
        INTEGER,
        LONG,
        DOUBLE,
        BOOLEAN,
        PERCENT,
        OBJECT,
        TABLE_COLUMN
    }

    public enum OptionsType {
        NONE,
        STATIC,
        DYNAMIC,
    }
}
