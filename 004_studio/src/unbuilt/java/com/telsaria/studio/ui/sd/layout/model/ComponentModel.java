/*
 * Abstract tree node for one layout component: an XML tag and namespace taken from its
 * ForComponent annotation, an id, a sorted property map, ordered children and a parent link.
 * fromXml fills a node from an element, turning each recognized property into a PropertyValue,
 * gathering leftover attributes into the UNKNOWN property and building children through the
 * factory for tags that no property claimed. toXml walks the tree the other way, skipping DELETED
 * nodes and writing the id, the properties, the children and an optional ext:index attribute.
 * setProperty maintains inheritance states, and isEqual compares two trees by tag name, property
 * values and child order.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.util.ComponentRules;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.XMLConstants;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {
    private static final long serialVersionUID = -8723275540293215187L;
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Filled from the annotation; entry 0 is what getComponentClass and getClassName report, and
     * fromXml reads a property only if it is valid for every entry.
     */
    protected Class[] componentClasses;
    protected String xmlName;

    protected UUID internalId;

    /**
     * New models start INHERITED; toXml writes nothing for a node that is DELETED.
     */
    protected InheritanceState inheritanceState = InheritanceState.INHERITED;

    protected String componentId;
    /**
     * A TreeMap without a comparator, so keys must be Comparable; its key order sets the order in
     * which properties are written to XML and printed by toString.
     */
    protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<>();
    protected List<ComponentModel> childComponents = new ArrayList<>();
    protected ComponentModel parent;

    /**
     * Optional position; addIndexAttribute writes it as ext:index only when it is non-null.
     */
    protected Integer index;

    /**
     * A null or empty namespaceUri means the element is created without a namespace.
     */
    protected final String namespaceUri;

    protected final String namespacePrefix;

    @SuppressWarnings("rawtypes")
    public ComponentModel() {
        Class clazz = getClass();

        ForComponent an = (ForComponent) clazz.getAnnotation(ForComponent.class);
        if (an == null)
            throw new IllegalStateException("Class " + clazz.getName() + " isn't annotated with " + ForComponent.class.getName());

        componentClasses = an.classes();
        xmlName = an.name();
        namespaceUri = an.namespaceUri();
        namespacePrefix = an.namespacePrefix();

        // For IFrameModel the tag comes from ComponentRules and replaces the annotation's name.
        if (clazz == IFrameModel.class) {
            xmlName = ComponentRules.getFrameTag(false);
        }
    }

    /**
     * Creates the target model through its no-arg constructor and copies the property map and the
     * child list into new containers. The PropertyValue objects and child models are shared, not
     * cloned, and internalId, parent, index and inheritance state are not carried over.
     */
    public ComponentModel castTo(Class<? extends ComponentModel> model) {
        ComponentModel result;
        try {
            result = model.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures, such as a model without an accessible no-arg constructor, are
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
        result.properties = new TreeMap<>(properties);
        result.setChildComponents(new ArrayList<>(childComponents));

        result.componentId = componentId;

        return result;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID id) {
        this.internalId = id;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        // With prefix "x" and tag "label" this gives "x:label"; with no prefix it gives the bare
        // tag.
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Class<?> getComponentClass() {
        // If the annotation listed no classes, this throws ArrayIndexOutOfBoundsException.
        return componentClasses[0];
    }

    public void setComponentClass(Class<?> clazz) {
    }

    public String getClassName() {
        return componentClasses[0].getName();
    }

    @Override
    public String getId() {
        return componentId;
    }

    public String getIdOrName() {
        // Falls back to the tag name when no id is set, so a component without an id still gets a
        // label.
        return componentId != null ? componentId : xmlName;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public ComponentModel getParent() {
        return parent;
    }

    public void setParent(ComponentModel parentModel) {
        parent = parentModel;
    }

    public Map<ComponentProperty, PropertyValue> getProperties() {
        // A read-only view; changes go through setProperty so that inheritance states are kept up
        // to date.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * The value and property type pick the path. A null value removes the entry, a LAYOUT value
     * equal to its default removes it, and any other non-SPECIAL value updates or creates an
     * entry. A non-null value for a SPECIAL property is ignored.
     */
    public void setProperty(ComponentProperty p, Object value) {
        if (value == null) {
            PropertyValue currentValue = properties.remove(p);
            // A removed value that was DELETED is marked MODIFIED on the removed object.
            if (currentValue != null && InheritanceState.DELETED == currentValue.getState()) {
                currentValue.setState(InheritanceState.MODIFIED);
            }
        } else if (p.getType() == ComponentProperty.Type.LAYOUT && p.isDefaultValue(value, this)) {
            properties.remove(p);
        } else if (p.getType() != ComponentProperty.Type.SPECIAL) {
            PropertyValue existingValue = properties.get(p);
            // An existing entry is updated in place, keeping its PropertyValue object; a DELETED
            // entry that gets a new value becomes MODIFIED.
            if (existingValue != null) {
                existingValue.setValue(value);
                if (InheritanceState.DELETED == existingValue.getState()) {
                    existingValue.setState(InheritanceState.MODIFIED);
                }
            } else {
                properties.put(p, new PropertyValue(value, InheritanceState.INHERITED));
            }
        }
    }

    public PropertyValue getProperty(ComponentProperty p) {
        return properties.get(p);
    }

    public String getStringProperty(ComponentProperty p) {
        PropertyValue val = properties.get(p);
        // Returns null when the property is absent; a present entry whose inner value is null
        // throws NullPointerException.
        return val == null ? null : val.getValue().toString();
    }

    public void setChildComponents(List<ComponentModel> children) {
        // Keeps the list reference as given, so later changes to the caller's list show up here.
        childComponents = children;
    }

    public List<ComponentModel> getChildComponents() {
        return childComponents;
    }

    public Element toXml(Element parent, App app) {
        // A DELETED node returns null and writes nothing, its children included.
        if (getInheritanceState() == InheritanceState.DELETED)
            return null;

        return _toXml(parent, app);
    }

    protected Element appendChild(Element parent, App app) {
        // The namespace is declared on the document root first, so the prefixed element name
        // resolves.
        appendNamespaceToRootElement(parent);
        return DomUtil.appendChild(
                parent,
                Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri,
                getQualifiedName()
        );
    }

    protected void appendNamespaceToRootElement(Element parent) {
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            Element rootElement = parent.getOwnerDocument().getDocumentElement();
            String attr = rootElement.getAttribute("xmlns:" + namespacePrefix);
            // The xmlns declaration is added only when the root has none for this prefix, so later
            // components with the same prefix do not declare it again.
            if (Strings.isNullOrEmpty(attr)) {
                rootElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                        XMLConstants.XMLNS_ATTRIBUTE + ":" + namespacePrefix,
                        namespaceUri);
            }
        }
    }

    /**
     * The write order is fixed: the element, the id attribute, the properties in map order, the
     * children recursively, then ext:index. Each property writes itself through
     * ComponentProperty.toXml.
     */
    protected Element _toXml(Element parent, App app) {
        Element element = appendChild(parent, app);

        if (!Strings.isNullOrEmpty(componentId)) {
            element.setAttribute("id", componentId);
        }
        for (ComponentProperty p : properties.keySet()) {
            p.toXml(element, properties.get(p), this, app);
        }

        for (ComponentModel child : childComponents) {
            child.toXml(element, app);
        }

        addIndexAttribute(element, app);

        return element;
    }

    /**
     * Only a node with a non-null index gets ext:index. The ext prefix is declared on the root
     * once, using a namespace URI built from the project's platform version, or from an empty
     * version string when there is no app or no Project bean.
     */
    protected void addIndexAttribute(Element element, App app) {
        if (getIndex() != null) {
            Element rootElement = element.getOwnerDocument().getDocumentElement();
            String attr = rootElement.getAttribute("xmlns:ext");
            if (Strings.emptyToNull(attr) == null) {
                String strVersion = "";
                if (app != null) {
                    Project project = app.findBean(Project.class);
                    if (project != null) {
                        strVersion = ProjectGroups.formatVersion(project.getBaseProjectsGroup().getPlatformVersion());
                    }
                }
                rootElement.setAttribute("xmlns:ext", XmlUtils.buildNamespaceUri(strVersion));
            }
            element.setAttribute("ext:index", index.toString());
        }
    }

    /**
     * Records any id in existingIds so the caller can track which ids are in use; a null element
     * leaves the node untouched.
     */
    public void fromXml(Element xml, ComponentModelFactory factory, Set<String> existingIds) {
        if (xml == null) {
            return;
        }

        String id = (String) ComponentProperties.ID.fromXml(xml);
        if (id != null) {
            setComponentId(id);
            existingIds.add(id);
        }

        // Each parse assigns a new random internalId, so loading the same XML twice gives
        // different ids.
        setInternalId(UUID.randomUUID());

        List<String> handledTags = new ArrayList<>();
        // The attributes read for ID start the handled list, so they are not counted as unknown.
        List<String> handledAttrs = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());
        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (property == ComponentProperties.ID) {
                continue;
            }

            boolean componentContains = true;
            for (Class clazz : componentClasses) {
                if (!property.isValid(clazz)) {
                    componentContains = false;
                    break;
                }
            }

            if (!componentContains) {
                continue;
            }
            Object value = property.fromXml(xml);
            // A null value means the property is absent, but its tags and attributes still count
            // as handled below.
            if (value != null) {
                properties.put(property, new PropertyValue(value));
            }

            // Handled tags are kept out of child creation, and handled attributes are kept out of
            // the UNKNOWN property.
            handledTags.addAll(property.usedXmlTags());
            handledAttrs.addAll(property.usedXmlAttributes());
        }
        // add unknown property
        String unknownPropertyValue = UnknownComponentProperty.extractFromXml(xml,
                handledAttrs);
        if (unknownPropertyValue != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknownPropertyValue));
        }

        // add children components
        createChildrenFromXml(xml, factory, existingIds, handledTags);
    }

    /**
     * Each child element whose tag no property handled becomes a child model. The factory picks
     * the model by local name, and the child is appended in document order, linked to this parent,
     * then parsed recursively.
     */
    protected void createChildrenFromXml(Element xml, ComponentModelFactory factory,
                                         Set<String> existingIds, List<String> handledTags) {
        for (Element child : DomUtil.getChildren(xml)) {
            // The check uses getTagName, which includes any prefix, while the factory receives
            // getLocalName, which omits it.
            if (handledTags.contains(child.getTagName())) {
                continue;
            }

            ComponentModel childModel = factory.createModel(child.getLocalName());
            childComponents.add(childModel);
            childModel.setParent(this);
            childModel.fromXml(child, factory, existingIds);
        }
    }

    @Override
    public boolean isEqual(ComponentModel other) {
        if (other == null) {
            return false;
        }

        if (!ObjectUtils.equals(xmlName, other.getXmlName())) {
            return false;
        }

        Map<ComponentProperty, PropertyValue> a;
        Map<ComponentProperty, PropertyValue> b;

        // Iterates the larger map and looks up each key in the smaller one. With sizes 3 and 2, at
        // least one key is missing, so the method returns false. With equal sizes, finding every
        // key proves the key sets match.
        if (properties.size() > other.getProperties().size()) {
            a = properties;
            b = other.getProperties();
        } else {
            a = other.getProperties();
            b = properties;
        }

        for (Map.Entry<ComponentProperty, PropertyValue> entry : a.entrySet()) {
            PropertyValue value1 = b.get(entry.getKey());
            PropertyValue value2 = entry.getValue();

            if (value1 == null) {
                return false;
            }

            // ValueModel values are compared with their own isEqual; all other values use a
            // null-safe equals.
            if (value2.getValue() instanceof ValueModel) {
                if (!((ValueModel) value2.getValue()).isEqual((ValueModel) value1.getValue())) {
                    return false;
                }
            } else {
                if (!ObjectUtils.equals(value2.getValue(), value1.getValue())) {
                    return false;
                }
            }
        }

        if (childComponents.size() != other.getChildComponents().size()) {
            return false;
        }

        for (int i = 0; i < childComponents.size(); i++) {
            if (!childComponents.get(i).isEqual(other.getChildComponents().get(i))) {
                return false;
            }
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
        // A multi-line dump: the class name and id, one indented name=value line for each
        // property, a blank line, then each child's dump in turn.
        StringBuilder sb = new StringBuilder();
        sb.append(getClassName()).append(" ").append(getId());
        sb.append("\n");
        for (ComponentProperty prop : properties.keySet()) {
            sb.append("  ").append(prop.getProperty()).append("=").append(properties.get(prop)).append("\n");
        }
        sb.append("\n");
        for (ComponentModel child : getChildComponents()) {
            sb.append(child.toString()).append("\n");
        }
        return sb.toString();
    }
}
