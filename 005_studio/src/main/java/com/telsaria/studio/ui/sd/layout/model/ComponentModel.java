/*
 * Base model for one component node in a layout XML tree. The constructor reads the subclass's
 * ForComponent annotation to get its component classes, tag name and namespace. fromXml fills a
 * sorted property map from the registered ComponentProperties, adds ids to a set shared by the
 * whole tree, and builds child models through the factory, linking each child to its parent. toXml
 * writes the tree back, skipping models whose state is PARENT. isEqual compares two trees by tag,
 * property values and children in order, while setProperty keeps each value's inheritance state up
 * to date.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.UiHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {
    private static final long serialVersionUID = -8723275540293215187L;

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds all classes from the annotation. getComponentClass and getClassName use only the first
     * one, while isValid requires a property to fit every one.
     */
    protected Class[] componentClasses;
    protected String xmlName;
    /**
     * A new random UUID is assigned on each fromXml call; castTo does not copy it.
     */
    protected UUID internalId;
    /**
     * Starts as NEW; when the state is PARENT, toXml writes nothing for this model or its
     * children.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    protected String componentId;
    /**
     * TreeMap keeps properties sorted by the keys' natural order, so the keys must be mutually
     * comparable and XML output order does not depend on the order the properties were set in.
     */
    protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<>();
    protected List<ComponentModel> childComponents = new ArrayList<>();
    protected ComponentModel parent;
    /**
     * Optional position written as the ext:index attribute; null means no index attribute is
     * written.
     */
    protected Integer index;
    protected final String namespaceUri;
    protected final String namespacePrefix;

    public ComponentModel() {
        // ForComponent is not marked @Inherited, so getAnnotation finds it only when the concrete
        // runtime class declares it itself; without it, construction throws IllegalStateException.
        Class<? extends ComponentModel> modelClass = (Class<? extends ComponentModel>) getClass();
        ForComponent annotation = modelClass.getAnnotation(ForComponent.class);
        if (annotation == null) {
            throw new IllegalStateException("Class " + modelClass.getName() + " isn't annotated with " + ForComponent.class.getName());
        }

        componentClasses = annotation.classes();
        xmlName = annotation.name();
        namespaceUri = annotation.namespaceUri();
        namespacePrefix = annotation.namespacePrefix();

        // IFrameModel takes its tag name from UiHelper.getIFrameName instead of the annotation's
        // name.
        if (modelClass == IFrameModel.class) {
            xmlName = UiHelper.getIFrameName(false);
        }
    }

    /**
     * Creates an instance of the target class through its no-arg constructor and copies over the
     * property map, the child list and the component id. The map and list are new containers that
     * hold the same PropertyValue and child objects, and the children's parent links still point
     * to this model. Parent, index, internalId and inheritance state are not carried over, and
     * reflection failures are rethrown unchecked.
     */
    public ComponentModel castTo(Class<? extends ComponentModel> modelClass) {
        ComponentModel cm;
        try {
            cm = modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        cm.properties = new TreeMap<>(properties);
        cm.setChildComponents(new ArrayList<>(childComponents));
        cm.componentId = componentId;
        return cm;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    /**
     * Example: prefix "p" and tag "grid" give "p:grid"; with a null or empty prefix, the result is
     * just "grid".
     */
    protected String getQualifiedName() {
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Class<?> getComponentClass() {
        return componentClasses[0];
    }

    public void setComponentClass(Class<?> componentClass) {
    }

    public String getClassName() {
        return componentClasses[0].getName();
    }

    @Override
    public String getId() {
        return componentId;
    }

    /**
     * Falls back to the XML tag name when no id is set, so every model has some label.
     */
    public String getIdOrName() {
        if (componentId != null) {
            return componentId;
        } else {
            return xmlName;
        }
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public ComponentModel getParent() {
        return parent;
    }

    public void setParent(ComponentModel parent) {
        this.parent = parent;
    }

    /**
     * Read-only view; changes must go through setProperty so that inheritance states are kept.
     */
    public Map<ComponentProperty, PropertyValue> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public void setProperty(ComponentProperty property, Object value) {
        // A null value removes the entry; if the removed value was PARENT, its state becomes
        // MODIFIED.
        if (value == null) {
            final PropertyValue prevValue = properties.remove(property);
            if (prevValue != null && InheritanceState.PARENT == prevValue.getState()) {
                prevValue.setState(InheritanceState.MODIFIED);
            }
        } else {
            // A LAYOUT property set to its default value is removed instead of stored, so default
            // values are never kept for that type.
            if (property.getType() == ComponentProperty.Type.LAYOUT
                    && property.isDefaultValue(value, this)) {
                properties.remove(property);
            } else if (property.getType() != ComponentProperty.Type.SPECIAL) {
                final PropertyValue prevValue = properties.get(property);
                if (prevValue != null) {
                    prevValue.setValue(value);
                    if (InheritanceState.PARENT == prevValue.getState()) {
                        prevValue.setState(InheritanceState.MODIFIED);
                    }
                } else {
                    properties.put(property, new PropertyValue(value, InheritanceState.NEW));
                }
            }
        }
    }

    public PropertyValue getProperty(ComponentProperty property) {
        return properties.get(property);
    }

    public String getStringProperty(ComponentProperty property) {
        PropertyValue propertyValue = properties.get(property);
        // Returns null when the property is absent; otherwise returns the stored value's toString,
        // which assumes the stored inner value is non-null.
        return propertyValue == null ? null : propertyValue.getValue().toString();
    }

    public void setChildComponents(List<ComponentModel> childComponents) {
        // Stores the given list itself, not a copy, and does not update the children's parent
        // links.
        this.childComponents = childComponents;
    }

    public List<ComponentModel> getChildComponents() {
        return childComponents;
    }

    /**
     * Subclasses customise output by overriding _toXml, so this PARENT check applies to all of
     * them.
     */
    public Element toXml(Element parentEl, App app) {
        if (getInheritanceState() == InheritanceState.PARENT)
            return null;

        return _toXml(parentEl, app);
    }

    /**
     * Declares the namespace on the document root first, then creates the element, passing a null
     * namespace when namespaceUri is unset.
     */
    protected Element appendChild(Element parentEl, App app) {
        appendNamespaceToRootElement(parentEl);
        return DomUtil.appendChild(parentEl, Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, getQualifiedName());
    }

    /**
     * Adds the xmlns:prefix declaration to the root element at most once; a declaration already
     * present for that prefix is left unchanged, even if it names a different URI.
     */
    protected void appendNamespaceToRootElement(Element parentEl) {
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            Element rootElement = parentEl.getOwnerDocument().getDocumentElement();
            String attribute = rootElement.getAttribute("xmlns:" + namespacePrefix);
            if (Strings.isNullOrEmpty(attribute)) {
                rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + namespacePrefix, namespaceUri);
            }
        }
    }

    /**
     * Writes the id, then each property in map order (each property chooses its own XML form),
     * then children recursively, then ext:index.
     */
    protected Element _toXml(Element parentEl, App app) {
        Element element = appendChild(parentEl, app);
        if (!Strings.isNullOrEmpty(componentId)) {
            element.setAttribute("id", componentId);
        }

        for (ComponentProperty property : properties.keySet()) {
            property.toXml(element, properties.get(property), this, app);
        }

        for (ComponentModel childComponent : childComponents) {
            childComponent.toXml(element, app);
        }

        addIndexAttribute(element, app);

        return element;
    }

    /**
     * Writes ext:index only when index is set. If the root element lacks an xmlns:ext declaration,
     * one is added using the ext namespace for the project's major.minor platform version; when
     * there is no app or Project bean, no version is passed.
     */
    protected void addIndexAttribute(Element element, App app) {
        if (getIndex() != null) {
            Document doc = element.getOwnerDocument();
            Element rootElement = doc.getDocumentElement();

            if (Strings.emptyToNull(rootElement.getAttribute("xmlns:ext")) == null) {
                String platformVersion = "";
                if (app != null) {
                    Project project = app.getBeanOrNull(Project.class);
                    if (project != null) {
                        platformVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
                    }
                }
                rootElement.setAttribute("xmlns:ext", StudioXml.getExtNamespace(platformVersion));
            }
            element.setAttribute("ext:index", index.toString());
        }
    }

    /**
     * A null element leaves the model untouched. Otherwise the id is read first, then a new
     * internalId is assigned, then every registered property valid for this component is read.
     * Attributes that no property claims are gathered under UNKNOWN, and child elements that no
     * property claims become child models.
     */
    public void fromXml(Element element, ComponentModelFactory factory, Set<String> componentIds) {
        if (element == null) {
            return;
        }

        String id = (String) ComponentProperties.ID.fromXml(element);
        if (id != null) {
            setComponentId(id);
            // componentIds is shared across the whole recursive parse, so it collects the ids of
            // every model in the tree.
            componentIds.add(id);
        }

        setInternalId(UUID.randomUUID());

        List<String> tagsUsedByProperties = new ArrayList<>();
        // ID's attributes are listed here in advance because the loop below skips ID.
        List<String> attributesUsedByProperties = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (property == ComponentProperties.ID) {
                continue;
            }
            // Properties that are invalid for this component claim no tags, so matching child
            // elements are later treated as child components.
            if (!isValid(property)) {
                continue;
            }
            Object value = property.fromXml(element);
            // Only non-null values are stored, but a property's tags and attributes are claimed
            // even when the element does not use them.
            if (value != null) {
                properties.put(property, new PropertyValue(value));
            }
            tagsUsedByProperties.addAll(property.usedXmlTags());
            attributesUsedByProperties.addAll(property.usedXmlAttributes());
        }

        String unknownAttributes = UnknownComponentProperty.extractFromXml(element, attributesUsedByProperties);
        if (unknownAttributes != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknownAttributes));
        }

        createChildrenFromXml(element, factory, componentIds, tagsUsedByProperties);
    }

    /**
     * True only if the property fits every class in componentClasses; also true for an empty
     * array.
     */
    protected boolean isValid(ComponentProperty property) {
        boolean valid = true;
        for (Class componentClass : componentClasses) {
            if (!property.isValid(componentClass)) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    protected void createChildrenFromXml(Element element, ComponentModelFactory factory, Set<String> componentIds, List<String> tagsUsedByProperties) {
        // Claimed tags are compared by full tag name, including any prefix, while the factory
        // receives the local name. Each child is added and linked to this model before its own
        // fromXml runs, so its parent is already set while it parses.
        for (Element childEl : DomUtil.getChildren(element)) {
            if (!tagsUsedByProperties.contains(childEl.getTagName())) {
                ComponentModel childModel = factory.createModel(childEl.getLocalName());
                childComponents.add(childModel);
                childModel.setParent(this);
                childModel.fromXml(childEl, factory, componentIds);
            }
        }
    }

    @Override
    public boolean isEqual(ComponentModel component) {
        if (component == null) {
            return false;
        }

        if (!ObjectUtils.equals(xmlName, component.getXmlName())) {
            return false;
        }

        Map<ComponentProperty, PropertyValue> propertiesMap;
        Map<ComponentProperty, PropertyValue> propertiesMap2;
        // Iterates the larger map and looks up each key in the other, so a property present on
        // only one side fails the lookup. Example: {a=1, b=2} against {a=1} iterates the first
        // map, b is missing, and the result is false. With equal sizes but different keys, the
        // iterated side always holds a key the other side lacks.
        if (properties.size() > component.getProperties().size()) {
            propertiesMap = properties;
            propertiesMap2 = component.getProperties();
        } else {
            propertiesMap = component.getProperties();
            propertiesMap2 = properties;
        }

        for (Map.Entry<ComponentProperty, PropertyValue> entry : propertiesMap.entrySet()) {
            final PropertyValue compValue = propertiesMap2.get(entry.getKey());
            final PropertyValue value = entry.getValue();
            if (compValue == null) {
                return false;
            }
            // ValueModel values are compared with their own isEqual; all other values use
            // null-safe equals.
            if (value.getValue() instanceof ValueModel) {
                if (!(((ValueModel) value.getValue()).isEqual((ValueModel) compValue.getValue()))) {
                    return false;
                }
            } else if (!ObjectUtils.equals(value.getValue(), compValue.getValue())) {
                return false;
            }
        }

        // Children must match in count and pairwise by position, so the same children in a
        // different order make the models unequal.
        if (childComponents.size() == component.getChildComponents().size()) {
            for (int i = 0; i < childComponents.size(); i++) {
                ComponentModel child = childComponents.get(i);
                ComponentModel componentChild = component.getChildComponents().get(i);
                if (!child.isEqual(componentChild)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClassName()).append(" ").append(getId());
        result.append("\n");
        for (ComponentProperty property : properties.keySet()) {
            result.append("  ").append(property.getProperty()).append("=").append(properties.get(property)).append("\n");
        }
        result.append("\n");
        for (ComponentModel cm : getChildComponents()) {
            result.append(cm.toString()).append("\n");
        }
        return result.toString();
    }
}
