/*
 * Describes one editable component property: its attribute and bean-property name, its Type, its
 * default value and the component classes it applies to. Each instance passes itself to
 * ComponentProperties.addProperty when constructed, and loaders such as GridRowModel walk
 * ComponentProperties.getProperties(). Values move between XML tags (fromXml, _toXml,
 * commitToTag), the model (setInModel, and toXml with its inheritance state) and live Vaadin
 * components through reflective getter names. Subclasses supply getValue and setValue, and may
 * override options, default checks and XML handling.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.ScreenWriteCommandAction;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComponentProperty implements Serializable, Comparable<ComponentProperty> {
    private final String property;
    private final Type type;
    private final Object defaultValue;
    /**
     * A component class qualifies if any of these is assignable from it. The shorter constructors
     * pass Component.class, so their properties apply to every Vaadin component.
     */
    private final Class[] validBaseClasses;

    public ComponentProperty( String property, Type type ) {
        this(property, type, null, Component.class);
    }
    public ComponentProperty( String property, Type type,  Object defaultValue ) {
        this(property, type, defaultValue, Component.class);
    }
    public ComponentProperty( String property, Type type, Object defaultValue, Class...validBaseClasses ) {
        this.property = property;
        this.type = type;
        this.defaultValue = defaultValue;
        this.validBaseClasses = validBaseClasses;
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

    protected static String prefixName(String prefix, String name) {
        // Capitalises the first character, so "caption" with "set" gives "setCaption". An empty
        // name makes substring throw.
        return prefix + name.substring( 0, 1 ).toUpperCase() + name.substring( 1 );
    }

    // override if needed
    public boolean isDefaultValue( Object value, ComponentModel model ) {
        // Objects.equals makes a null default match a null value.
        return Objects.equals( defaultValue, value );
    }

    public OptionsType getOptionsType() {
        return OptionsType.NONE;
    }

    public Map<Object, String> getOptions( Component comp, Screen gui ) {
        return null;
    }

    // refills the combobox with the options from getOptions
    public void refreshOptions( AbstractSelect combobox, Component comp, Screen gui ) {
        // Precondition: getOptions must return a map here, since the base version returns null.
        // Each option becomes an item keyed by key.toString(), and its "Name" property holds the
        // display text.
        final Map<Object, String> options = getOptions( comp, gui );
        combobox.removeAllItems();
        for ( Map.Entry<Object, String> option : options.entrySet() ) {
            final Item newItem = combobox.addItem( option.getKey().toString() );
            final Property nameProp = newItem.getItemProperty("Name");
            FormHelper.setPropertyValue(nameProp, option.getValue() );
        }
    }

    public void setInModel( ComponentModel model, Object value ) {
        // A ValueModel is stored as is. A String is stored only when it is non-empty, so an empty
        // string leaves the earlier model value in place. Anything else, null included, is stored
        // directly.
        if (value instanceof ValueModel) {
            model.setProperty( this, value );
        } else if (value instanceof String) {
            String valueText = value == null ? null : value.toString();
            if( valueText != null && ! "".equals(valueText) ) {
                model.setProperty( this, valueText );
            }
        } else {
            model.setProperty( this, value );
        }
    }

    public boolean isValid( Component comp ) {
        return comp != null && isValid( comp.getClass() );
    }

    public boolean isValid( Class validClass ) {
        // Returns true on the first assignable base class. An empty array matches nothing.
        for ( Class clazz : validBaseClasses ) {
            if ( clazz.isAssignableFrom( validClass ) ) {
                return true;
            }
        }
        return false;
    }

    public abstract Object getValue( Component comp );
    public abstract void setValue( Component comp, Object value );

    public void commitToTag(final @NotNull XmlTag xmlTag, final @Nullable Object value) {
        // When the value equals the default, a plain property's attribute is removed and an object
        // property's tag is left untouched. No other edit is made in either case.
        if (Objects.equals(defaultValue, value)) {
            if (!(this instanceof ObjectComponentProperty)) {
                ScreenWriteCommandAction.run(xmlTag.getProject(), "Remove attribute '" + property + "' of tag", () -> xmlTag.setAttribute(property, null));
            }
            return;
        }

        ScreenWriteCommandAction.run(xmlTag.getProject(), "Set property '" + getProperty() + "' to '" + value + "'", () -> {
            XmlTag foundTag = null;
            // An object value whose XML sub-tag already exists is rendered on a copy of the tag.
            // The existing sub-tag is then replaced in place by the new one, so it keeps its place
            // among its siblings.
            if (this instanceof ObjectComponentProperty && value instanceof ValueModel) {
                final String xmlName = ((ValueModel) value).getXmlName();
                if (xmlName != null) {
                    foundTag = xmlTag.findFirstSubTag(xmlName);
                }
            }
            if (foundTag != null) {
                // The old sub-tag is deleted from the copy first, so that the lookup after _toXml
                // finds the freshly written one and not the stale one.
                XmlTag targetTag = (XmlTag) xmlTag.copy();
                XmlTag foundTagCopy = targetTag.findFirstSubTag(foundTag.getName());
                if (foundTagCopy != null) {
                    foundTagCopy.delete();
                }
                _toXml(targetTag, value);
                XmlTag newTag = targetTag.findFirstSubTag(foundTag.getName());
                if (newTag != null) {
                    foundTag.replace(newTag);
                }
            } else {
                _toXml(xmlTag, value);
            }
        });
    }

    protected String getStringValue(Component comp) {
        // Reads the value through the reflective getter. A null result stays null and anything
        // else becomes String.valueOf.
        final Object value = invokeGetter( this, comp );
        if ( value != null ) {
            return String.valueOf( value );
        } else {
            return null;
        }
    }

    public void toXml( XmlTag res, PropertyValue propertyValue, ComponentModel model) {
        // Default and MODIFIED: written. Default otherwise: skipped. Non-default and PARENT:
        // skipped. Anything else: written.
        if( isDefaultValue( propertyValue.getValue(), model )  ) {
            // a modified default value is still written out
            if( propertyValue.getState() == InheritanceState.MODIFIED ) {
                _toXml(res, propertyValue.getValue());
            }
            return;
        } else if( propertyValue.getState() == InheritanceState.PARENT ) {// inherited from parent, so don't copy it
            return;
        } else {
            _toXml(res, propertyValue.getValue());
        }
    }

    protected void _toXml(XmlTag res, Object value) {
        String attrString;
        // Null or empty values pass null to setAttribute, which removes the attribute. Others are
        // HTML-escaped, so "a<b" is stored as "a&lt;b".
        if ((value instanceof String && ((String) value).length() == 0) || value == null ) {
            attrString = null;
        } else {
            attrString = StringEscapeUtils.escapeHtml(value.toString());
        }
        res.setAttribute(property, attrString);
    }

    public <T> T fromXml(XmlTag xmlTag) {
        // A missing or empty attribute yields null. Otherwise the HTML escaping done by _toXml is
        // reversed. The value is always a String cast unchecked to T, so callers must expect a
        // String.
        String val = Strings.emptyToNull(xmlTag.getAttributeValue(property));
        if (val != null) {
            val = StringEscapeUtils.unescapeHtml(val);
        }
        return (T) val;
    }

    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }

    public List<String> usedXmlAttributes() {
        return Collections.singletonList(property);
    }

    @Override
    public int compareTo( ComponentProperty o ) {
        // Ordering uses the property name alone.
        return property.compareTo(o.getProperty());
    }

    @Override
    public String toString() {
        return property;
    }

    protected static Object invokeGetter( ComponentProperty compProp, Component comp ) {
        Object res = null;
        String getterName = compProp.getGetterName();
        if ( getterName != null ) {
            try {
                // Any reflection failure is printed and the method returns null, so a component
                // without the getter reads as having no value.
                res = comp.getClass().getMethod( getterName ).invoke( comp );
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException  | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public void otherPropertyChanged( ComponentProperty prop, Object newValue, Field propField, Component component, Screen gui ) {
    }

    public boolean isSameValues( Object obj1, Object obj2 ) {
        // Null-safe equality: two nulls count as the same.
        return ObjectUtils.equals( obj1, obj2 );
    }

    public static enum OptionsType {
        NONE,
        STRICT,
        NON_STRICT // like strict, but allows to manually enter data
    }

    /**
     * Each constant carries the Java class that values of that kind are expected to have.
     */
    public static enum Type {
        STRING( String.class ),
        BOOLEAN( Boolean.class ),
        OBJECT( Object.class ),
        INT( Integer.class ),
        ENUM( Enum.class )
        ;

        Class dataClass;

        Type( Class dataClass ) {
            this.dataClass = dataClass;
        }

        public Class getDataClass() {
            return dataClass;
        }
    }


    public static String getProcessedAttrValue(String attrValue, String iconAttrValuePrefix) {
        String iconAttrValue = attrValue;
        if(StringUtils.startsWith(attrValue, "theme://")) {
            iconAttrValue = iconAttrValuePrefix;
        }
        return iconAttrValue;
    }

    public int getPositionIndex() {
        // Every property returns 1000 unless a subclass overrides this.
        return 1000;
    }
}
