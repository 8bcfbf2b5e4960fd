/*
 * Models one editable property of a Vaadin component in a screen designer. The live component is
 * read and written through public methods found by reflection from the property name, and the
 * screen XML through IntelliJ PSI tags. Each instance registers itself with ComponentProperties
 * when constructed. commitToTag pushes an edited value into the XML later inside a
 * ScreenWriteCommandAction, removing the attribute or child tags when the value equals the
 * default.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ScreenWriteCommandAction;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.TableRowsCountComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.data.Item;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComponentProperty implements Serializable, Comparable<ComponentProperty> {
    public static final String OPTIONS_PROP_ID = "Name";

    private final String property;
    private final Type type;
    private final Object defaultValue;
    /**
     * isValid accepts a class assignable to any entry, so the two shorter constructors make a
     * property valid for every Component.
     */
    protected final Class[] validBaseClasses;

    public ComponentProperty(String property, Type type) {
        this(property, type, null, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue) {
        this(property, type, defaultValue, Component.class);
    }

    public ComponentProperty(String property, Type type, Object defaultValue, Class... validBaseClass) {
        this.property = property;
        this.type = type;
        this.defaultValue = defaultValue;
        this.validBaseClasses = validBaseClass;

        // The registry receives this object before any subclass constructor has assigned its own
        // fields.
        ComponentProperties.addProperty(this);
    }

    public String getProperty() {
        return property;
    }

    public String getPropertyCaption() {
        return getProperty();
    }

    public Type getType() {
        return type;
    }

    public String getSetterName() {
        return prefixName("set", property);
    }

    public String getGetterName() {
        return prefixName("get", property);
    }

    /**
     * Only the first letter is upper-cased: ("set", "caption") gives "setCaption". The property
     * name must be non-empty, or substring throws.
     */
    protected static String prefixName(String prefix, String property) {
        return prefix + property.substring(0, 1).toUpperCase() + property.substring(1);
    }

    /**
     * Plain equality, so a null default matches a null value; the model is unused here and left
     * for overrides.
     */
    public boolean isDefaultValue(Object newValue, ComponentModel componentModel) {
        return Objects.equals(defaultValue, newValue);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    public boolean isId() {
        return false;
    }

    public Collection<?> getOptions(Component component, Screen screen) {
        return null;
    }

    /**
     * A ValueModel or any non-String, null included, is stored as is. An empty String is not
     * stored at all, so the previous model value stays.
     */
    public void setInModel(ComponentModel componentModel, Object value) {
        if (value instanceof ValueModel) {
            componentModel.setProperty(this, value);
        } else if (value instanceof String) {
            String val = Strings.emptyToNull(value == null ? null : value.toString());
            if (val != null) {
                componentModel.setProperty(this, val);
            }
        } else {
            componentModel.setProperty(this, value);
        }
    }

    public boolean isValid(Component component) {
        return component != null && isValid(component.getClass());
    }

    public boolean isValid(Class c) {
        for  (Class baseClass : validBaseClasses) {
            if (baseClass.isAssignableFrom(c)) {
                return true;
            }
        }

        return false;
    }

    public abstract Object getValue(Component component);

    public abstract void setValue(Component component, Object value)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    /**
     * Returns at once; the tag is changed later through invokeLater, so it is not yet updated when
     * this returns.
     */
    public void commitToTag(@NotNull XmlTag xmlTag, @Nullable Object newValue)  {
        ApplicationManager.getApplication().invokeLater(() -> {
            if (Objects.equals(defaultValue, newValue)) {
                // Child-tag properties are cleared by deleting every sub-tag named by usedXmlTags;
                // matches for all names are collected first and deleted afterwards.
                if (this instanceof ObjectComponentProperty ||
                        this instanceof TableRowsCountComponentProperty) {
                    ScreenWriteCommandAction.run(xmlTag,
                            "Set property '" + property + "' to null", () -> {
                                List<XmlTag> tags = new ArrayList<>();
                                for (String tagName : usedXmlTags()) {
                                    Collections.addAll(tags, xmlTag.findSubTags(tagName));
                                }

                                for (XmlTag tagToRemove : tags) {
                                    tagToRemove.delete();
                                }
                            });
                } else if (this instanceof TokenListLookupTagProperty) {
                    // If the lookup element is absent, nothing is removed.
                    ScreenWriteCommandAction.run(xmlTag,
                            "Remove attribute '" + property + "' of tokenList lookup tag", () -> {
                        XmlTag lookupElement = ((TokenListLookupTagProperty) this).getLookupElement(xmlTag);
                        if (lookupElement != null) {
                            lookupElement.setAttribute(property, null);
                        }
                    });
                } else {
                    // Setting an attribute to null removes it.
                    ScreenWriteCommandAction.run(xmlTag,
                            "Remove attribute '" + property + "' of tag", () ->
                                    xmlTag.setAttribute(property, null));
                }
            } else {
                String actionName = "Set property '" + getProperty() + "' to '" + newValue + "'";
                ScreenWriteCommandAction.run(xmlTag, actionName, () -> {
                    XmlTag existingObjectTagCopy = null;
                    // For an object value whose child already exists, the new child is built in a
                    // copy of the element and swapped in with replace, so it keeps its place among
                    // its siblings.
                    if (ComponentProperty.this instanceof ObjectComponentProperty
                            && newValue instanceof ValueModel) {
                        existingObjectTagCopy = ((ObjectComponentProperty) ComponentProperty.this)
                                .findObjectValueTag(xmlTag, ((ValueModel) newValue));
                    }

                    if (existingObjectTagCopy != null) {
                        // The old child is deleted in the copy first, so findFirstSubTag then
                        // returns the freshly written one.
                        XmlTag xmlTagExistingCopy = (XmlTag) xmlTag.copy();
                        XmlTag existingTag = xmlTagExistingCopy
                                .findFirstSubTag(existingObjectTagCopy.getName());

                        if (existingTag != null) {
                            existingTag.delete();
                        }
                        _toXml(xmlTagExistingCopy, newValue);
                        XmlTag newTag = xmlTagExistingCopy
                                .findFirstSubTag((((ValueModel) newValue).getXmlName()));

                        if (newTag != null) {
                            // If no child with the value's XML name was written, the existing
                            // child stays untouched.
                            existingObjectTagCopy.replace(newTag);
                        }
                    } else {
                        _toXml(xmlTag, newValue);
                    }
                });
            }

        });
    }

    protected String getStringValue(Component component) {
        // A missing getter, or one returning null, gives null; other results go through
        // String.valueOf, so Integer 5 gives "5".
        Object ret = invokeGetter(this, component);

        if (ret != null) {
            return String.valueOf(ret);
        }

        return null;
    }

    /**
     * A default value is written only when its state is MODIFIED, replacing the custom value.
     * Other default values write nothing. A non-default value is skipped when its state is PARENT,
     * meaning inherited, and written otherwise.
     */
    public void toXml(XmlTag xmlTag, PropertyValue propertyValue, ComponentModel componentModel) {
        if (isDefaultValue(propertyValue.getValue(), componentModel)) {
            // we must explicitly remove custom values
            if (propertyValue.getState() == InheritanceState.MODIFIED) {
                _toXml(xmlTag, propertyValue.getValue());
            }
        } else if (propertyValue.getState() == InheritanceState.PARENT) {
            // skip inherited
            return;
        } else {
            _toXml(xmlTag, propertyValue.getValue());
        }
    }

    protected void _toXml(XmlTag xmlTag, Object value) {
        // Null and an empty string remove the attribute. Other values are HTML-escaped, so "a & b"
        // is stored as "a &amp; b".
        String text = (value instanceof String && ((String) value).length() == 0) || value == null ? null
                : StringEscapeUtils.escapeHtml(value.toString());
        xmlTag.setAttribute(property, text);
    }

    public <T> T fromXml(XmlTag xmlTag) {
        String value = Strings.emptyToNull(xmlTag.getAttributeValue(property));
        // Missing or empty attributes give null; other text is unescaped, so "a &amp; b" reads as
        // "a & b". The cast to T is unchecked, so a wrong expected type fails at the caller's use.
        return (T) (value == null ? value : StringEscapeUtils.unescapeHtml(value));
    }

    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo(ComponentProperty componentProperty) {
        return this.property.compareTo(componentProperty.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    /**
     * The property is passed in so that overrides of getGetterName, such as the is-prefix, are
     * used. A null name, a missing public no-argument method or a throwing getter all give null,
     * with the failure printed.
     */
    protected static Object invokeGetter(ComponentProperty componentProperty, Component component) {
        Object ret = null;

        String getter = componentProperty.getGetterName();
        if (getter != null) {
            try {
                ret = component.getClass().getMethod(getter)
                        .invoke(component);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                    | IllegalAccessException | InvocationTargetException e) {
                // method does not exist for component
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Looks up the public one-argument setter taking parameterType and calls it with the
     * argument, which is only obtained after the lookup. Read-only is lifted only for the call and
     * put back after it, also when it throws.
     */
    protected void invokeSetter(Component component, Class<?> parameterType, Supplier<?> argument)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        boolean readOnly = component.isReadOnly();
        if (readOnly) {
            component.setReadOnly(false);
        }

        try {
            // getMethod needs the exact parameter type, so a setter taking Boolean is not found
            // when boolean.class is passed, and NoSuchMethodException propagates.
            component.getClass().getMethod(getSetterName(), parameterType)
                    .invoke(component, argument.get());
        } finally {
            if (readOnly) {
                component.setReadOnly(true);
            }
        }
    }

    /**
     * Called when another property changes; overrides can set this property's value through
     * holder.
     */
    public void otherPropertyChanged(ComponentProperty property, Object oldValue, Object newValue,
                                     ValueHolder holder,
                                     Component component, Screen screen) {
        // By default, do nothing.
    }

    /**
     * The form the designer's property editor calls with the editing field: the field is the
     * holder of this property's value.
     */
    public void otherPropertyChanged(ComponentProperty property, Object value, Field field,
                                     Component component, Screen screen) {
        // No old value is available here, so the six-argument form receives null for oldValue.
        otherPropertyChanged(property, null, value, field::setValue, component, screen);
    }

    /**
     * Refills the select with this property's current options.
     */
    public void refreshOptions(AbstractSelect select, Component component, Screen screen) {
        // Item ids are the options' strings, shown through the select's caption property.
        select.removeAllItems();
        // Needs getOptions to return a collection, which the base does not, so only overriding
        // properties can use this.
        for (Object option : getOptions(component, screen)) {
            Item item = select.addItem(option.toString());
            item.getItemProperty(select.getItemCaptionPropertyId()).setValue(option.toString());
        }
    }

    public boolean isSameValues(Object value1, Object value2) {
        return ObjectUtils.equals(value1, value2);
    }

    public static String getProcessedAttrValue(String value, String themeValue) {
        String result = value;
        if (StringUtils.startsWith(value, "theme://")) {
            result = themeValue;
        }
        return result;
    }

    public int getPositionIndex() {
        return 1000;
    }

    /**
     * SelectComponentProperty returns STRICT or NON_STRICT according to its strict flag.
     */
    public enum OptionsType {
        NONE,
        NON_STRICT,
        STRICT
    }

    public enum Type {
        STRING,
        BOOLEAN,
        INTEGER,
        LONG,
        DOUBLE,
        DATE,
        OBJECT,
        FLOAT,
        RESOURCE,
        LAYOUT,
        REQUIRES_CHILDREN,
        SPECIAL
    }

    public interface ValueHolder {
        void setValue(Object value);
    }
}
