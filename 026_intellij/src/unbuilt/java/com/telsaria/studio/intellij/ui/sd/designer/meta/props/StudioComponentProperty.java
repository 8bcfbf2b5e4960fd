/*
 * Base class for designer properties built from a StudioPropertyInfo. It keeps values on
 * components that implement StudioPropertyHolder and maps them to and from screen XML. A value is
 * stored in one of three places: a property entry with name and value attributes under a
 * properties child for action properties, a child element named by xmlElement in namespace xmlns,
 * or the component's own tag through the ComponentProperty base. _toXml, fromXml and usedXmlTags
 * choose among these places by the same two tests, so a change to one branch must be mirrored in
 * the other two. Two properties are the same when their component class FQN and property name
 * match.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdValidator;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioPropertyHolder;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.telsaria.studio.ui.sd.layout.model.prop.ActionTypeComponentProperty;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class StudioComponentProperty extends ComponentProperty implements StudioProperty {
    /**
     * Fully qualified name of the component class this property belongs to. isValid checks against
     * it, and it is half of the equality key.
     */
    private final String componentClassFqn;
    private final StudioPropertyType propertyType;
    private final String caption;
    private final String description;
    protected final String xmlns;
    /**
     * Prefix shown for the child element in usedXmlTags; xmlns is the namespace used to find and
     * create that element.
     */
    protected final String xmlnsPrefix;
    /**
     * Name of a child element that holds the value; when blank, the value lives on the component's
     * own tag.
     */
    private final String xmlElement;
    private final boolean required;
    /**
     * Selects the properties/property storage in _toXml, fromXml and usedXmlTags, and turns on the
     * clearing in otherPropertyChanged.
     */
    protected final boolean actionProperty;
    private final String typeParameter;
    private final List<SdValidator> propertyValidators;

    public StudioComponentProperty(StudioPropertyInfo studioPropertyInfo,
                                   StudioPropertyType propertyType,
                                   ComponentProperty.Type type) {
        // Name, value type and default go to ComponentProperty; the rest of the metadata is copied
        // into the fields below.
        super(studioPropertyInfo.getPropertyName(), type, studioPropertyInfo.getDefaultValue());

        this.propertyType = propertyType;
        this.componentClassFqn = studioPropertyInfo.getComponentClassFqn();
        this.caption = studioPropertyInfo.getCaption();
        this.description = studioPropertyInfo.getDescription();
        this.xmlns = studioPropertyInfo.getXmlns();
        this.xmlnsPrefix = studioPropertyInfo.getXmlnsPrefix();
        this.xmlElement = studioPropertyInfo.getXmlElement();
        this.required = studioPropertyInfo.isRequired();
        this.actionProperty = studioPropertyInfo.isActionProperty();
        this.typeParameter = studioPropertyInfo.getTypeParameter();
        this.propertyValidators = studioPropertyInfo.getPropertyValidators();
    }

    @Override
    public String getClassQualifiedName() {
        return componentClassFqn;
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof StudioPropertyHolder) {
            // Reads the value the holder keeps under this property's name; a component that is not
            // a property holder yields null.
            return ((StudioPropertyHolder) component).getPropertyValue(getProperty()).getValue();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioPropertyHolder) {
            ((StudioPropertyHolder) component).setPropertyValue(this, value);
        }
    }

    @Override
    public boolean isValid(Component component) {
        // Valid only for a property holder whose class FQN equals the one this property was built
        // for.
        return component instanceof StudioPropertyHolder
                && Objects.equals(((StudioPropertyHolder) component).getClassQualifiedName(), componentClassFqn);
    }

    @Override
    public StudioPropertyType getPropertyType() {
        return propertyType;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getPropertyCaption() {
        // A caption that is null, empty or whitespace falls back to the raw property name.
        return StringUtils.isNotBlank(caption) ? caption : getProperty();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected void _toXml(XmlTag parentTag, Object value) {
        if (actionProperty) {
            // Reuses an existing properties child and creates one on the first write.
            XmlTag propertiesTag = parentTag.findFirstSubTag("properties");
            if (propertiesTag == null) {
                propertiesTag = CubaXmlUtil.addSubTag(parentTag, "properties");
            }

            // Picks the first property entry whose name attribute equals this property; if there
            // are duplicates, only that first one is updated.
            XmlTag propertyTag = StreamEx.of(propertiesTag.findSubTags("property"))
                    .findFirst(subTag -> getProperty().equals(subTag.getAttributeValue("name")))
                    .orElse(null);
            if (propertyTag == null) {
                propertyTag = CubaXmlUtil.addSubTag(propertiesTag, "property");
                propertyTag.setAttribute("name", getProperty());
            }

            // Null or an empty string removes the entry, and also removes the properties wrapper
            // once it holds no entries, so clearing a value leaves no empty tags behind.
            if ((value instanceof String && ((String) value).isEmpty()) || value == null) {
                propertyTag.delete();
                if (propertiesTag.getSubTags().length == 0) {
                    propertiesTag.delete();
                }
            } else {
                // The value is HTML-escaped before it is stored, so a<b is written as a&lt;b;
                // fromXml unescapes it.
                propertyTag.setAttribute("value", StringEscapeUtils.escapeHtml4(value.toString()));
            }
        } else {
            XmlTag tag;
            // With xmlElement set, the base class writes the value onto that child element in
            // namespace xmlns, which is created if missing.
            if (StringUtils.isNotBlank(xmlElement)) {
                tag = CubaXmlUtil.findFirstSubTag(parentTag, xmlElement, xmlns);
                if (tag == null) {
                    tag = CubaXmlUtil.addSubTag(parentTag, xmlns, xmlElement);
                }
            } else {
                tag = parentTag;
            }
            super._toXml(tag, value);
        }
    }

    @Override
    public <T> T fromXml(XmlTag parentTag) {
        // Reads the layout that the action branch of _toXml writes. A missing wrapper, a missing
        // entry, a missing value attribute or an empty value all yield null.
        if (actionProperty) {
            String valueString = null;

            XmlTag propertiesTag = parentTag.findFirstSubTag("properties");
            if (propertiesTag != null) {
                XmlTag propertyTag = StreamEx.of(propertiesTag.findSubTags("property"))
                        .findFirst(subTag -> getProperty().equals(subTag.getAttributeValue("name")))
                        .orElse(null);
                if (propertyTag != null) {
                    valueString = Strings.emptyToNull(propertyTag.getAttributeValue("value"));
                    if (valueString != null) {
                        valueString = StringEscapeUtils.unescapeHtml4(valueString);
                    }
                }
            }
            return (T) valueString;
        } else {
            XmlTag tag;
            if (StringUtils.isNotBlank(xmlElement)) {
                tag = CubaXmlUtil.findFirstSubTag(parentTag, xmlElement, xmlns);
                if (tag == null) {
                    // A missing child element returns null here without calling the base class.
                    return null;
                }
            } else {
                tag = parentTag;
            }
            return super.fromXml(tag);
        }
    }

    @Override
    public List<String> usedXmlTags() {
        if (actionProperty) {
            return Collections.singletonList("properties");
        } else if (StringUtils.isNotBlank(xmlElement)) {
            // The namespace prefix is included when set, so prefix p with element e gives p:e.
            return Collections.singletonList(xmlnsPrefix != null ?
                    xmlnsPrefix + ':' + xmlElement : xmlElement);
        } else {
            return super.usedXmlTags();
        }
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object oldValue, Object newValue,
                                     ComponentProperty.ValueHolder valueHolder, Component component, Screen screen) {
        // Acts only for action properties, and only when the changed property is the action type
        // property of the same component.
        if (actionProperty && property instanceof ActionTypeComponentProperty) {
            Action action = (Action) component;
            // Actions without annotated properties keep all their values.
            if (!action.hasAnnotatedProperties()) {
                return;
            }
            // Action type has changed, clear the value if the new action has no such property
            List<String> allowedProperties = StreamEx.of(StudioComponents.getInstance(screen.getProject())
                    .getActionProperties(action.getClassQualifiedName()))
                    .map(ComponentProperty::getProperty)
                    .collect(Collectors.toList());

            // The match is by property name only.
            if (!allowedProperties.contains(getProperty())) {
                valueHolder.setValue(null);
            }
        }
    }

    @Override
    public String getTypeParameter() {
        return typeParameter;
    }

    @Override
    public List<SdValidator> getPropertyValidators() {
        return propertyValidators;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a StudioBooleanComponentProperty never equals a plain
        // StudioComponentProperty, even with the same class FQN and name.
        if (o == null || getClass() != o.getClass()) return false;
        StudioComponentProperty that = (StudioComponentProperty) o;
        // Caption, type and other metadata are ignored; hashCode hashes the same two values, which
        // keeps it consistent with equals.
        return Objects.equals(componentClassFqn, that.componentClassFqn) &&
                Objects.equals(getProperty(), that.getProperty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentClassFqn, getProperty());
    }
}
