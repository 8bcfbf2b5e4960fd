/*
 * Base of the designer's tree of component models, each bound by its ForComponent annotation to
 * component classes, a tag name and an optional namespace. fromXml fills a model from a descriptor
 * tag: id, each property valid for every bound class, leftover attributes as one unknown property,
 * the source attribute order with line breaks, and child models for sub-tags no property claimed.
 * toXml writes the model back under a parent tag, skipping PARENT models, in the order id,
 * properties, children, ext:index. processAttributeWhiteSpace can then restore line breaks before
 * attributes that began a new line in the source.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {

    private static final long serialVersionUID = -8723275540293215187L;

    public static final String ORDER_ATTRIBUTES = "orderAttributes";

    /**
     * The first entry backs getComponentClass and getClassName; a property counts as valid only
     * when it is valid for every entry.
     */
    protected Class[] componentClasses;
    protected String xmlName;
    protected UUID internalId;
    /**
     * Models in the PARENT state are skipped by toXml and processAttributeWhiteSpace.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    protected String componentId;
    /**
     * A TreeMap with no comparator, so keys are kept in the natural order of ComponentProperty,
     * which is the write order when no source order is recorded.
     */
    protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<>();
    protected List<ComponentModel> childComponents = new ArrayList<>();
    /**
     * Maps an attribute name to whether a line break preceded it in the source tag, kept in source
     * order.
     */
    protected Map<String, Boolean> orderAttributes = new LinkedHashMap<>();
    protected ComponentModel parent;
    /**
     * Written as the ext:index attribute; null writes none.
     */
    protected Integer index;
    protected final String namespaceUri;
    protected final String namespacePrefix;

    public ComponentModel() {
        Class clazz = this.getClass();
        ForComponent annotation = (ForComponent) clazz.getAnnotation(ForComponent.class);
        if (annotation == null) {
            throw new IllegalStateException("Class " + clazz.getName() + " isn't annotated with " + ForComponent.class.getName());
        }
        this.componentClasses = annotation.classes();
        this.xmlName = annotation.name();
        this.namespaceUri = annotation.namespaceUri();
        this.namespacePrefix = annotation.namespacePrefix();
        // IFrameModel takes its tag name from UiHelper rather than from the annotation.
        if (clazz == IFrameModel.class) {
            this.xmlName = UiHelper.getIFrameName(false);
        }
    }

    /**
     * Needs a no-arg constructor. Properties and children are shallow copies: the same
     * PropertyValue and child objects, and the children's parent is unchanged.
     * The xmlTag property (the tag the component came from) is dropped. Internal id, inheritance
     * state, attribute order, parent and index are not carried over.
     */
    public ComponentModel castTo(Class<? extends ComponentModel> clazz) {
        ComponentModel model;
        try {
            model = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        model.properties = new TreeMap<>(properties);
        model.properties.keySet().removeIf(property -> "xmlTag".equals(property.getProperty()));
        model.setChildComponents(new ArrayList<>(childComponents));
        model.componentId = componentId;
        return model;
    }

    public UUID getInternalId() {
        return internalId;
    }

    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        // With prefix "x" and name "grid" this gives "x:grid"; with a null or empty prefix it
        // gives just "grid".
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

    public String getId() {
        return componentId;
    }

    public String getIdOrName() {
        if (componentId != null) {
            return componentId;
        }
        return xmlName;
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

    public Map<ComponentProperty, PropertyValue> getProperties() {
        // A read-only view; changes go through setProperty.
        return Collections.unmodifiableMap(properties);
    }

    public void setProperty(ComponentProperty property, @Nullable Object value) {
        // Null removes the property; a removed value that was in the PARENT state is marked
        // MODIFIED.
        if (value == null) {
            PropertyValue pv = properties.remove(property);
            if (pv != null && InheritanceState.PARENT == pv.getState()) {
                pv.setState(InheritanceState.MODIFIED);
            }
        } else if (property.getType() == ComponentProperty.Type.LAYOUT && property.isDefaultValue(value, this)) {
            properties.remove(property);
        } else if (property.getType() != ComponentProperty.Type.SPECIAL) {
            PropertyValue pv = properties.get(property);
            // An existing value is updated in place so it keeps its state, with PARENT turning
            // into MODIFIED; a new property starts as NEW.
            if (pv != null) {
                pv.setValue(value);
                if (InheritanceState.PARENT == pv.getState()) {
                    pv.setState(InheritanceState.MODIFIED);
                }
            } else {
                properties.put(property, new PropertyValue(value, InheritanceState.NEW));
            }
        }
    }

    public PropertyValue getProperty(ComponentProperty property) {
        return properties.get(property);
    }

    public String getStringProperty(ComponentProperty property) {
        PropertyValue pv = properties.get(property);
        // Returns the stored value's toString, or null when the property is absent.
        return pv == null ? null : pv.getValue().toString();
    }

    public void setChildComponents(List<ComponentModel> childComponents) {
        // Stores the given list itself; the children's parent links are not touched.
        this.childComponents = childComponents;
    }

    public List<ComponentModel> getChildComponents() {
        return childComponents;
    }

    @Nullable
    public XmlTag toXml(XmlTag xmlParentTag) {
        // Inherited components are left out of the written descriptor, and the caller gets null.
        if (getInheritanceState() == InheritanceState.PARENT) {
            return null;
        }
        return _toXml(xmlParentTag);
    }

    protected XmlTag appendChild(XmlTag xmlParentTag) {
        // The namespace is declared on the root before the tag is created, so the prefix can
        // resolve.
        appendNamespaceToRootElement(xmlParentTag);
        // The new tag is appended as the last sub-tag, with no namespace when the uri is empty.
        return xmlParentTag.addSubTag(xmlParentTag.createChildTag(
                getQualifiedName(), Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, null, false), false);
    }

    protected void appendNamespaceToRootElement(XmlTag xmlParentTag) {
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(xmlParentTag);
            if (rootTag != null) {
                // A prefix the root already declares is left unchanged.
                String namespace = rootTag.getAttributeValue("xmlns:" + namespacePrefix);
                if (Strings.isNullOrEmpty(namespace)) {
                    rootTag.setAttribute("xmlns:" + namespacePrefix, namespaceUri);
                }
            }
        }
    }

    @NotNull
    protected XmlTag _toXml(XmlTag xmlParentTag) {
        XmlTag xmlTag = appendChild(xmlParentTag);

        if (!Strings.isNullOrEmpty(componentId)) {
            xmlTag.setAttribute("id", componentId);
        }
        processPropertiesAndChildren(xmlTag);

        addIndexAttribute(xmlTag);

        return xmlTag;
    }

    public void processPropertiesAndChildren(XmlTag xmlTag) {
        // Properties are written before children, so attributes are set before any child tag is
        // added.
        for (ComponentProperty propertyKey : getOrderedPropertyKeys()) {
            propertyToXml(xmlTag, propertyKey);
        }

        for (ComponentModel child : childComponents) {
            // Children in the PARENT state return null from toXml and so add nothing.
            child.toXml(xmlTag);
        }
    }

    protected void propertyToXml(XmlTag xmlTag, ComponentProperty property) {
        property.toXml(xmlTag, properties.get(property), this);
    }

    /**
     * Inserts a line break before each attribute flagged true in orderAttributes, except the first
     * attribute of the tag. whitespaceCount is the number of characters already inserted earlier
     * in the document and is added to the text offsets, and the updated count is returned for the
     * caller. For example, two flagged attributes that each need a break raise the count from 0 to
     * 2, and the second is looked up one character further on.
     */
    public int processAttributeWhiteSpace(@NotNull XmlTag element, int whitespaceCount) {
        int offsetAdded = whitespaceCount;
        if (getInheritanceState() == InheritanceState.PARENT) {
            return offsetAdded;
        }
        PsiDocumentManager pdm = PsiDocumentManager.getInstance(element.getProject());
        Document doc = pdm.getDocument(element.getContainingFile());
        if (doc == null) return offsetAdded;
        // Completes pending PSI operations and unblocks the document so replaceString can edit it
        // directly.
        pdm.doPostponedOperationsAndUnblockDocument(doc);
        // ignore first attribute. Line wrap is useless
        boolean first = true;
        for (XmlAttribute attribute : element.getAttributes()) {
            if (first) {
                first = false;
                continue;
            }
            Boolean value = orderAttributes.get(attribute.getName());
            if (Boolean.TRUE.equals(value)) {
                int offset = attribute.getTextRange().getStartOffset() + offsetAdded;
                // offset - 1 is the character just before the attribute.
                if (needInsertLineBreak(doc.getCharsSequence(), offset - 1)) {
                    doc.replaceString(offset, offset, "\n");
                    offsetAdded++;
                }
            }
        }

        // Children of one name take the sub-tags of that name in order; PARENT children have none.
        Map<String, Integer> nameIndexes = new HashMap<>();
        for (ComponentModel child : childComponents) {
            if (child.getInheritanceState() == InheritanceState.PARENT) {
                continue;
            }
            String childName = child.getQualifiedName();
            int childIndex = nameIndexes.getOrDefault(childName, 0);
            nameIndexes.put(childName, childIndex + 1);
            XmlTag[] childTags = element.findSubTags(childName);
            // A child is skipped when the tag has fewer sub-tags of its name than there are such
            // children.
            if (childIndex < childTags.length) {
                offsetAdded = child.processAttributeWhiteSpace(childTags[childIndex], offsetAdded);
            }
        }
        return offsetAdded;
    }

    private boolean needInsertLineBreak(CharSequence text, int start) {
        // Walks backwards from start: a line break first gives false, and other text first gives
        // true. For example, "<a  x" before x gives true, while a newline followed by spaces gives
        // false. Index 0 is never inspected, and reaching it gives false.
        for (int i = start; i > 0; i--) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '\r') {
                return false;
            }
            if (!Character.isWhitespace(ch)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    protected List<ComponentProperty> getOrderedPropertyKeys() {
        List<ComponentProperty> attributes = new ArrayList<>(properties.keySet());
        if (attributes.size() > 1 && !orderAttributes.isEmpty()) {
            ArrayList<String> l = new ArrayList<>(orderAttributes.keySet());
            attributes.sort((a, b) -> {
                String name1 = a.getProperty();
                String name2 = b.getProperty();
                int i1 = l.indexOf(name1);
                int i2 = l.indexOf(name2);
                if (i1 == -1) {
                    i1 = Integer.MAX_VALUE;
                }
                if (i2 == -1) {
                    i2 = Integer.MAX_VALUE;
                }
                return i1 - i2;
            });
        }
        return attributes;
    }

    protected void addIndexAttribute(XmlTag xmlTag) {
        // Subclasses can return false from canHasIndex to suppress the attribute.
        if (getIndex() == null || !canHasIndex()) {
            return;
        }
        XmlTag xmlRoot = CubaXmlUtil.getFileRootTag(xmlTag);
        String extNamespace = Strings.emptyToNull(xmlRoot.getAttributeValue("xmlns:ext"));
        // The root gains an xmlns:ext declaration when it lacks one, with the namespace chosen
        // from the project's platform major and minor version, or from an empty version when no
        // StudioProject is found.
        if (extNamespace == null) {
            String studioMajorVersion = "";
            StudioProject project = StudioProject.getInstance(xmlTag.getProject());
            if (project != null) {
                String versionStr = PlatformVersion.getVersion(project.getProject());
                studioMajorVersion = PlatformVersion.getMajorMinorNN(versionStr);
            }
            xmlRoot.setAttribute("xmlns:ext", StudioXml.getExtNamespace(studioMajorVersion));
        }
        xmlTag.setAttribute("ext:index", index.toString());
    }

    protected boolean canHasIndex() {
        return true;
    }

    public void fromXml(XmlTag xmlTag, ComponentModelFactory factory, Set<String> componentIds) {
        if (xmlTag == null) {
            return;
        }

        String id = (String) ComponentProperties.ID.fromXml(xmlTag);
        if (id != null) {
            setComponentId(id);
            // componentIds is shared across the whole tree being parsed and collects every id
            // found.
            componentIds.add(id);
        }
        // assign runtime id used in property editor
        setInternalId(UUID.randomUUID());
        List<String> usedTags = new ArrayList<>();
        // The id attribute counts as used, so it is never taken as unknown.
        List<String> usedAttrs = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());

        // Re-parsing replaces the recorded order rather than adding to it.
        orderAttributes.clear();
        orderAttributes.putAll(convertOrderAttributes(xmlTag));

        for (ComponentProperty property : ComponentProperties.getProperties()) {
            // A property invalid for any bound class is skipped, and its attributes are not marked
            // used, so they end up in the unknown property.
            if (property == ComponentProperties.ID || !isValid(property)) {
                continue;
            }
            Object val = property.fromXml(xmlTag);
            if (val != null) {
                properties.put(property, new PropertyValue(val));
            }
            // Sub-tags claimed by properties are later excluded from child creation.
            usedTags.addAll(property.usedXmlTags());
            usedAttrs.addAll(property.usedXmlAttributes());
        }
        String unknownProperty = UnknownComponentProperty.extractFromXml(xmlTag, usedAttrs);
        if (unknownProperty != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknownProperty));
        }
        // Children are built last, once usedTags holds every tag the properties claimed.
        createChildrenFromXml(xmlTag, factory, componentIds, usedTags);
    }

    /**
     * Flags each attribute among the tag's direct PSI children with whether the element just
     * before it is whitespace containing a newline. For example, id="a", then a newline and
     * indent, then value="b" gives id=false and value=true.
     */
    private Map<? extends String, ? extends Boolean> convertOrderAttributes(XmlTag xmlTag) {
        Map<String, Boolean> res = new LinkedHashMap<>();
        PsiElement[] children = xmlTag.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];
            if (child instanceof XmlAttribute) {
                boolean newLine = false;
                if (i > 0) {
                    PsiElement prew = children[i - 1];
                    if (prew instanceof PsiWhiteSpace) {
                        String text = prew.getText();
                        newLine = text.contains("\n");
                    }
                }
                res.put(((XmlAttribute) child).getName(), newLine);
            }
        }
        return res;
    }

    protected boolean isValid(ComponentProperty property) {
        boolean ok = true;
        for (Class c : componentClasses) {
            if (!property.isValid(c)) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    protected void createChildrenFromXml(XmlTag xmlTag, ComponentModelFactory factory, Set<String> componentIds, List<String> usedTags) {
        XmlTag[] xmlChildren = xmlTag.getSubTags();
        for (XmlTag xmlChild : xmlChildren) {
            if (!usedTags.contains(xmlChild.getName())) {
                // The parent is linked before the child parses itself, and the child is parsed
                // with the same factory and id set.
                ComponentModel childComponent = factory._createModel(xmlChild);
                childComponents.add(childComponent);
                childComponent.setParent(this);
                childComponent.fromXml(xmlChild, factory, componentIds);
            }
        }
    }

    /**
     * Compares tag name, property values (through ValueModel.isEqual where the value is a
     * ValueModel, otherwise equals) and children pairwise in order. Id, internal id, inheritance
     * state and index are not compared.
     */
    public boolean isEqual(ComponentModel other) {
        if (other == null) {
            return false;
        }
        if (!ObjectUtils.equals(xmlName, other.getXmlName())) {
            // it is different components
            return false;
        }
        Map<ComponentProperty, PropertyValue> biggerSet;
        Map<ComponentProperty, PropertyValue> smallerSet;
        // Iterating the larger map ensures an extra key on either side is found. For example, this
        // with caption and width against other with only caption fails on width.
        if (properties.size() > other.getProperties().size()) {
            biggerSet = properties;
            smallerSet = other.getProperties();
        } else {
            biggerSet = other.getProperties();
            smallerSet = properties;
        }
        for (Map.Entry<ComponentProperty, PropertyValue> entry : biggerSet.entrySet()) {
            PropertyValue otherValue = smallerSet.get(entry.getKey());
            PropertyValue value = entry.getValue();
            if (otherValue == null) {
                return false;
            }
            if (value.getValue() instanceof ValueModel) {
                if (!((ValueModel) value.getValue()).isEqual((ValueModel) otherValue.getValue())) {
                    return false;
                }
            } else {
                if (!ObjectUtils.equals(value.getValue(), otherValue.getValue())) {
                    return false;
                }
            }
        }

        // Children must match in count and in order.
        if (childComponents.size() == other.getChildComponents().size()) {
            for (int i = 0; i < childComponents.size(); i++) {
                if (!childComponents.get(i).isEqual(other.getChildComponents().get(i))) {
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
        StringBuilder sb = new StringBuilder();
        // Prints class name and id, one line per property, then each child recursively.
        sb.append(getClassName()).append(" ").append(getId());
        sb.append("\n");
        for (ComponentProperty componentProperty : properties.keySet()) {
            sb.append("  ").append(componentProperty.getProperty())
                    .append("=").append(properties.get(componentProperty)).append("\n");
        }
        sb.append("\n");
        for (ComponentModel model : getChildComponents()) {
            sb.append(model.toString()).append("\n");
        }
        return sb.toString();
    }

    public Map<String, Boolean> getOrderAttributes() {
        // Returns the live map, not a copy.
        return orderAttributes;
    }
}
