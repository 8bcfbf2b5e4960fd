/*
 * Models one visual component of a screen layout as a tree node that is read from and written back
 * to an XML tag in the IDE's PSI tree. fromXml fills the node: it reads the id, each property that
 * is valid for the component classes and any leftover attributes, records the source order of
 * attributes and which ones began on a new line, and builds a child model for each sub tag that no
 * property claims. toXml writes the tag back with the id, properties in the recorded order,
 * children and an optional ext:index attribute. processAttributeWhiteSpace is meant to run on the
 * written tag afterwards to restore the line breaks. Subclasses supply their XML name, namespace
 * and component classes through the ForComponent annotation.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {

    private static final long serialVersionUID = -8723275540293215187L;

    public static final String ORDER_ATTRIBUTES = "orderAttributes";

    /**
     * Created per instance from the runtime class, so log output names the concrete subclass.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Taken from the ForComponent annotation; only the first entry is used as the component class,
     * but every entry must accept a property for it to be read from XML.
     */
    protected Class[] componentClasses = null;

    protected String xmlName;

    protected UUID internalId;

    /**
     * A model whose state is PARENT writes no XML and is skipped during whitespace processing.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;

    protected String componentId;

    /**
     * Kept in a TreeMap, so iteration follows the ComponentProperty key ordering until
     * getOrderedPropertyKeys re-sorts it by the source attribute order.
     */
    protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<>();

    protected List<ComponentModel> childComponents = new ArrayList<>();

    /**
     * Maps each attribute name, in the order it appeared in the source tag, to whether a newline
     * came before it; it drives both property output order and line-break restoration.
     */
    protected Map<String, Boolean> orderAttributes = new LinkedHashMap<>();

    protected ComponentModel parent;

    /**
     * When set, it is written as the ext:index attribute by addIndexAttribute.
     */
    protected Integer index;

    protected final String namespaceUri;

    protected final String namespacePrefix;

    /**
     * Reads the ForComponent annotation of the concrete class and throws IllegalStateException if
     * it is missing, so every instantiable subclass must carry it. IFrameModel is the one
     * exception whose XML name comes from UiHelper instead of the annotation.
     */
    public ComponentModel() {
        Class<? extends ComponentModel> aClass = getClass();
        ForComponent componentProperties = aClass.getAnnotation(ForComponent.class);
        if (componentProperties == null)
            throw new IllegalStateException("Class " + aClass.getName() + " isn't annotated with " + ForComponent.class.getName());
        this.componentClasses = componentProperties.classes();
        this.xmlName = componentProperties.name();
        this.namespaceUri = componentProperties.namespaceUri();
        this.namespacePrefix = componentProperties.namespacePrefix();

        if (aClass == IFrameModel.class) {
            this.xmlName = UiHelper.getIFrameName(false);
        }
    }

    /**
     * Builds an instance of another model class through its no-arg constructor and moves the
     * content over. The property map and child list are new containers, but they hold the same
     * PropertyValue and child objects. The XML tag property is dropped so the new class writes its
     * own tag name. Internal id, inheritance state, attribute order, index and parent are not
     * carried over, and the children still point to their old parent.
     */
    public ComponentModel castTo(Class<? extends ComponentModel> clazz) {
        ComponentModel newModel;
        try {
            newModel = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        newModel.properties = new TreeMap<>(properties);
        newModel.properties.remove(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY);
        newModel.setChildComponents(new ArrayList<>(childComponents));
        newModel.componentId = componentId;
        return newModel;
    }

    @Override
    public UUID getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(UUID internal) {
        internalId = internal;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    /**
     * For example, a prefix of "ext" and an XML name of "table" give "ext:table"; with a null or
     * empty prefix only the plain name is returned.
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

    public String getIdOrName() {
        return componentId != null ? componentId : xmlName;
    }

    public void setComponentId(String id) {
        componentId = id;
    }

    public ComponentModel getParent() {
        return parent;
    }

    public void setParent(ComponentModel parent) {
        this.parent = parent;
    }

    /**
     * The view is read-only; changes must go through setProperty so the inheritance states stay
     * consistent.
     */
    public Map<ComponentProperty, PropertyValue> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * A null value removes the property. A LAYOUT property set to its default is also removed, so
     * defaults are not written to XML. Non-null values for SPECIAL properties are ignored.
     * Otherwise an existing entry is updated in place and a new entry starts as NEW. In both the
     * update and the removal paths, a value inherited as PARENT is marked MODIFIED.
     */
    public void setProperty(ComponentProperty property, @Nullable Object value) {
        if (value == null) {
            PropertyValue oldVal = properties.remove(property);
            if (oldVal != null && InheritanceState.PARENT == oldVal.getState()) {
                oldVal.setState(InheritanceState.MODIFIED);
            }
        } else {
            if (property.getType() == ComponentProperty.Type.LAYOUT && property.isDefaultValue(value, this)) {
                properties.remove(property);
            } else if (property.getType() != ComponentProperty.Type.SPECIAL) {
                PropertyValue oldVal = properties.get(property);
                if (oldVal != null) {
                    oldVal.setValue(value);
                    if (InheritanceState.PARENT == oldVal.getState()) {
                        oldVal.setState(InheritanceState.MODIFIED);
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
        // Returns null when the property is absent; otherwise it returns the toString of the
        // stored value.
        return propertyValue == null ? null : propertyValue.getValue().toString();
    }

    /**
     * Stores the given list itself without copying it, and does not set the parent of the
     * children.
     */
    public void setChildComponents(List<ComponentModel> components) {
        this.childComponents = components;
    }

    public List<ComponentModel> getChildComponents() {
        return childComponents;
    }

    @Nullable
    public XmlTag toXml(XmlTag parent) {
        // Inherited models are left out of the output along with their whole subtree, and callers
        // get null instead of a tag.
        if (getInheritanceState() == InheritanceState.PARENT)
            return null;

        return _toXml(parent);
    }

    protected XmlTag appendChild(XmlTag parent) {
        // The namespace declaration goes on the file root first, so the new tag can use the
        // prefix. The tag is then added after the parent's existing sub tags, with no namespace
        // when the URI is empty.
        appendNamespaceToRootElement(parent);
        return parent.addSubTag(parent.createChildTag(getQualifiedName(), Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, null, false), false);
    }

    protected void appendNamespaceToRootElement(XmlTag parent) {
        // An existing non-empty xmlns declaration for the prefix is left as it is; only a missing
        // or empty one is set.
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(parent);
            if (rootTag != null && Strings.isNullOrEmpty(rootTag.getAttributeValue("xmlns:" + namespacePrefix))) {
                rootTag.setAttribute("xmlns:" + namespacePrefix, namespaceUri);
            }
        }
    }

    /**
     * The order is fixed: create the tag, set the id, write properties and children, then add the
     * index attribute last so it follows the other attributes.
     */
    @NotNull
    protected XmlTag _toXml(XmlTag parent) {
        XmlTag xmlTag = appendChild(parent);

        if (!Strings.isNullOrEmpty(componentId)) {
            xmlTag.setAttribute("id", componentId);
        }

        processPropertiesAndChildren(xmlTag);

        addIndexAttribute(xmlTag);

        return xmlTag;
    }

    public void processPropertiesAndChildren(XmlTag xmlTag) {
        // Each property writes itself, using this model for context, in the recorded source order.
        // Children go through toXml, so inherited children are skipped.
        for (ComponentProperty property : getOrderedPropertyKeys()) {
            propertyToXml(xmlTag, property);
        }

        for (ComponentModel childComponent : childComponents) {
            childComponent.toXml(xmlTag);
        }
    }

    protected void propertyToXml(XmlTag xmlTag, ComponentProperty property) {
        property.toXml(xmlTag, properties.get(property), this);
    }

    /**
     * Restores the line breaks that fromXml recorded before attributes, working directly on the
     * document text. The offset is the number of characters already inserted earlier in the
     * document. PSI text ranges do not yet reflect those insertions, so it is added to each
     * attribute's start. For example, with an offset of 2 and an attribute that PSI places at 100,
     * the text is checked and edited at 102. The updated offset is returned and passed to the
     * children in document order.
     */
    public int processAttributeWhiteSpace(@NotNull XmlTag xmlTag, int offset) {
        if (getInheritanceState() == InheritanceState.PARENT) {
            return offset;
        }

        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(xmlTag.getProject());
        Document document = documentManager.getDocument(xmlTag.getContainingFile());
        if (document == null) {
            return offset;
        }

        // Direct document edits require pending PSI changes to be applied to the document and the
        // document to be unlocked first.
        documentManager.doPostponedOperationsAndUnblockDocument(document);

        int offs = offset;

        boolean first = true;
        for (XmlAttribute xmlAttribute : xmlTag.getAttributes()) {
            // The first attribute is never moved to its own line.
            if (first) {
                first = false;
                continue;
            }
            Boolean insertNewLine = orderAttributes.get(xmlAttribute.getName());
            if (Boolean.TRUE.equals(insertNewLine)) {
                int attributeStartOffset = xmlAttribute.getTextRange().getStartOffset() + offs;
                CharSequence text = document.getCharsSequence();

                // A newline is inserted only if the text before the attribute reaches a non-space
                // character before it reaches a line end, so an existing break is not doubled.
                if (needInsertLineBreak(text, attributeStartOffset - 1)) {
                    document.insertString(attributeStartOffset, "\n");
                    offs++;
                }
            }
        }

        // Children are matched to sub tags by qualified name and occurrence: the second child
        // named "button" goes to the second "button" sub tag. Inherited children are not counted
        // because toXml wrote no tag for them.
        Map<String, Integer> nameIndexes = new HashMap<>();
        for (ComponentModel childComponent : childComponents) {
            if (childComponent.getInheritanceState() == InheritanceState.PARENT) {
                continue;
            }
            String childName = childComponent.getQualifiedName();
            int childIndex = nameIndexes.getOrDefault(childName, 0);
            nameIndexes.put(childName, childIndex + 1);
            XmlTag[] subTags = xmlTag.findSubTags(childName);
            if (childIndex < subTags.length) {
                offs = childComponent.processAttributeWhiteSpace(subTags[childIndex], offs);
            }
        }

        return offs;
    }

    /**
     * Scans backward from position to index 1; index 0 is never examined. A newline or carriage
     * return yields false, the first non-whitespace character yields true, and whitespace all the
     * way back yields false.
     */
    private boolean needInsertLineBreak(CharSequence text, int position) {
        for (int i = position; i > 0; i--) {
            char c = text.charAt(i);

            if (c == '\n' || c == '\r') {
                //break line exists
                return false;
            } else if (!Character.isWhitespace(c)) {
                //there is no break line between other attribute and current
                return true;
            }
        }

        return false;
    }

    /**
     * Keys are sorted by the position of their property name in the recorded attribute order. For
     * example, with an order of [id, caption, width], caption (1) comes before width (2). Names
     * that are not in the order get Integer.MAX_VALUE and keep their TreeMap order because
     * List.sort is stable. Positions are never negative, so the subtraction cannot overflow.
     */
    @NotNull
    protected List<ComponentProperty> getOrderedPropertyKeys() {
        List<ComponentProperty> componentProperties = new ArrayList<>(properties.keySet());

        if (componentProperties.size() > 1 && !orderAttributes.isEmpty()) {
            List<String> attributeOrder = new ArrayList<>(orderAttributes.keySet());

            componentProperties.sort((o1, o2) -> {
                String name1 = o1.getProperty();
                String name2 = o2.getProperty();

                int firstLineIdx = attributeOrder.indexOf(name1);
                int secondLineIdx = attributeOrder.indexOf(name2);

                if (firstLineIdx == -1) {
                    firstLineIdx = Integer.MAX_VALUE;
                }
                if (secondLineIdx == -1) {
                    secondLineIdx = Integer.MAX_VALUE;
                }

                return firstLineIdx - secondLineIdx;
            });
        }

        return componentProperties;
    }

    protected void addIndexAttribute(XmlTag xmlTag) {
        // Subclasses turn this off by overriding canHasIndex.
        if (getIndex() != null && canHasIndex()) {
            XmlTag fileRootTag = CubaXmlUtil.getFileRootTag(xmlTag);
            if (Strings.emptyToNull(fileRootTag.getAttributeValue("xmlns:ext")) == null) {
                // Stays empty when there is no StudioProject; otherwise it holds the major-minor
                // platform version used to choose the ext namespace URI.
                String existingVersion = "";
                StudioProject project = StudioProject.getInstance(xmlTag.getProject());
                if (project != null) {
                    String version = PlatformVersion.getVersion(project.getProject());
                    existingVersion = PlatformVersion.getMajorMinorNN(version);
                }

                fileRootTag.setAttribute("xmlns:ext", StudioXml.getExtNamespace(existingVersion));
            }
            xmlTag.setAttribute("ext:index", index.toString());
        }
    }

    protected boolean canHasIndex() {
        return true;
    }

    public void fromXml(XmlTag tag, ComponentModelFactory componentModelFactory, Set<String> componentsIds) {
        // A null tag leaves the model unchanged.
        if (tag == null) {
            return;
        }

        String componentId = ComponentProperties.ID.fromXml(tag);
        if (componentId != null) {
            setComponentId(componentId);
            // The caller's set collects every id found in the subtree, because the same set is
            // passed down to all children.
            componentsIds.add(componentId);
        }

        // A fresh random id is assigned on each load, so the same XML read twice gives models with
        // different internal ids.
        setInternalId(UUID.randomUUID());

        List<String> usedXmlTags = new ArrayList<>();
        // The id attribute counts as used from the start; attributes and tags claimed by valid
        // properties are added as the loop runs. Whatever remains is kept as the UNKNOWN property
        // or turned into child components.
        List<String> usedXmlAttributes = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());

        orderAttributes.clear();
        orderAttributes.putAll(convertOrderAttributes(tag));

        for (ComponentProperty property : ComponentProperties.getProperties()) {
            if (property == ComponentProperties.ID)
                continue;

            // Properties that do not apply to the component classes are neither read nor counted
            // as used, so their attributes end up in UNKNOWN and their tags become children.
            if (!isValid(property)) {
                continue;
            }

            Object propertyValue = property.fromXml(tag);
            if (propertyValue != null) {
                properties.put(property, new PropertyValue(propertyValue));
            }

            usedXmlTags.addAll(property.usedXmlTags());
            usedXmlAttributes.addAll(property.usedXmlAttributes());
        }

        String unknownAttributes = UnknownComponentProperty.extractFromXml(tag, usedXmlAttributes);
        if (unknownAttributes != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknownAttributes));
        }

        createChildrenFromXml(tag, componentModelFactory, componentsIds, usedXmlTags);
    }

    /**
     * The result is insertion-ordered, so it follows the document order of attributes. An
     * attribute maps to true only if the PSI element just before it is whitespace that contains a
     * newline.
     */
    private Map<? extends String, ? extends Boolean> convertOrderAttributes(XmlTag tag) {
        Map<String, Boolean> attributes = new LinkedHashMap<>();
        PsiElement[] children = tag.getChildren();
        for (int i = 0; i < children.length; i++) {
            PsiElement psiElement = children[i];
            if (psiElement instanceof XmlAttribute) {
                boolean breakLine = false;

                if (i > 0) {
                    PsiElement el = children[i - 1];
                    if (el instanceof PsiWhiteSpace) {
                        breakLine = el.getText().contains("\n");
                    }
                }

                attributes.put(((XmlAttribute) psiElement).getName(), breakLine);
            }
        }
        return attributes;
    }

    /**
     * A property is accepted only if every class in componentClasses accepts it.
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

    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory componentModelFactory, Set<String> componentsIds, List<String> usedXmlTags) {
        for (XmlTag child : tag.getSubTags()) {
            // Sub tags claimed by a property are data, not components. Each child gets its parent
            // before its own fromXml runs.
            if (!usedXmlTags.contains(child.getName())) {
                ComponentModel component = componentModelFactory._createModel(child);
                this.childComponents.add(component);
                component.setParent(this);
                component.fromXml(child, componentModelFactory, componentsIds);
            }
        }
    }

    @Override
    public boolean isEqual(ComponentModel compareTo) {
        if (compareTo == null)
            return false;

        if (!ObjectUtils.equals(xmlName, compareTo.getXmlName()))
            return false;

        Map<ComponentProperty, PropertyValue> props1;
        Map<ComponentProperty, PropertyValue> props2;
        // Entries are taken from the larger map and looked up in the smaller one. If the sizes
        // differ, some key is missing and the result is false; with equal sizes the key sets must
        // match.
        if (properties.size() > compareTo.getProperties().size()) {
            props1 = properties;
            props2 = compareTo.getProperties();
        } else {
            props1 = compareTo.getProperties();
            props2 = properties;
        }

        for (Map.Entry<ComponentProperty, PropertyValue> p1entry : props1.entrySet()) {
            PropertyValue value2 = props2.get(p1entry.getKey());
            PropertyValue value1 = p1entry.getValue();
            if (value2 == null) {
                return false;
            }

            // ValueModel values use their own isEqual; all other values use null-safe equals.
            if (value1.getValue() instanceof ValueModel) {
                if (!((ValueModel) value1.getValue()).isEqual(((ValueModel) value2.getValue()))) {
                    return false;
                }
            } else {
                if (!ObjectUtils.equals(value1.getValue(), value2.getValue())) {
                    return false;
                }
            }
        }

        // Child lists must be the same length and equal pair by pair.
        if (this.childComponents.size() == compareTo.getChildComponents().size()) {
            for (int i = 0; i < this.childComponents.size(); i++) {
                ComponentModel children1 = this.childComponents.get(i);
                ComponentModel children2 = compareTo.getChildComponents().get(i);

                if (!children1.isEqual(children2))
                    return false;
            }
            return true;
        }

        return false;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClassName()).append(" ").append(getId());
        builder.append("\n");

        for (Iterator<ComponentProperty> iterator = properties.keySet().iterator(); iterator.hasNext(); ) {
            ComponentProperty key = iterator.next();
            builder.append("  ").append(key.getProperty()).append("=").append(properties.get(key)).append("\n");
        }

        builder.append("\n");

        for (ComponentModel componentModel : getChildComponents()) {
            builder.append(componentModel.toString()).append("\n");
        }

        return builder.toString();
    }

    /**
     * Returns the live map, so changes alter both the property output order and the line breaks
     * that are restored.
     */
    public Map<String, Boolean> getOrderAttributes() {
        return orderAttributes;
    }
}
