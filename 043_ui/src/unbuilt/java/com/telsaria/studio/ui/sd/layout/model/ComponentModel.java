/*
 * Base class for the designer's model of one layout XML element. It keeps typed property values
 * with an inheritance state, child models, a parent link, and the source order and line placement
 * of attributes. fromXml reads each applicable property, stores leftover attributes as one unknown
 * value and builds children, through the factory, from subtags that no property used. toXml writes
 * the tag back, skipping models in PARENT state: properties first, in their recorded attribute
 * order, then children, then an ext:index. processAttributeWhiteSpace is a separate pass over the
 * written tags that puts back line breaks before attributes that were on new lines.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.UiHelper;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {

    private static final long serialVersionUID = -8723275540293215187L;

    /**
     * Constant contains key for component property {@link #orderAttributes}
     */
    public static final String ORDER_ATTRIBUTES = "orderAttributes";

    protected Class<? extends Component>[] componentClasses;
    protected String xmlName;
    /**
     * Internal component uuid, assigned when the model is read from xml.
     */
    protected UUID internalId;
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    protected String componentId;
    /**
     * A TreeMap without a comparator, so keys must be Comparable; iteration follows key order, and
     * getOrderedPropertyKeys starts from that order.
     */
    protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<>();
    protected List<ComponentModel> childComponents = new ArrayList<>();
    /**
     * Map of order attributes and if they are placed on new line
     */
    protected Map<String, Boolean> orderAttributes = new LinkedHashMap<>();
    protected ComponentModel parent;
    /**
     * When not null, it is written as ext:index, and the ext namespace is declared on the root
     * tag.
     */
    protected Integer index;

    protected String namespaceUri;
    protected String namespacePrefix;

    public ComponentModel() {
        Class<? extends ComponentModel> clazz = getClass();
        ForComponent annotation = clazz.getAnnotation(ForComponent.class);
        if (annotation == null) {
            throw new IllegalStateException("Class " + clazz.getName() + " isn't annotated with "
                    + ForComponent.class.getName());
        }

        componentClasses = annotation.classes();
        xmlName = annotation.name();
        namespaceUri = annotation.namespaceUri();
        namespacePrefix = annotation.namespacePrefix();

        // Only an exact IFrameModel takes its XML name from UiHelper instead of the annotation.
        if (clazz == IFrameModel.class) {
            xmlName = UiHelper.getIFrameName(false);
        }
    }

    /**
     * Represent this model as other model by cloning all current values and properties
     *
     * @param modelClass model to cast to
     * @return cloned model
     */
    public ComponentModel castTo(Class<? extends ComponentModel> modelClass) {
        // Needs a public no-arg constructor on modelClass. The property map is copied, but the
        // PropertyValue objects in it are shared; the child list is copied, but the child models
        // are shared. Id, inheritance state, order attributes and index are not carried over, so
        // the new model starts in NEW state.
        ComponentModel newModel;
        try {
            newModel = modelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        newModel.properties = new TreeMap<>(properties);
        // The XML tag property is dropped so that the new model writes its own element name.
        newModel.properties.remove(GuiComponentProperties.XML_TAG_COMPONENT_PROPERTY);
        newModel.setChildComponents(new ArrayList<>(childComponents));
        newModel.componentId = componentId;

        return newModel;
    }

    /**
     * @return {@link #internalId}
     */
    @Override
    public UUID getInternalId() {
        return internalId;
    }

    /**
     * Sets {@link #internalId}
     *
     * @param internalId id to set
     */
    @Override
    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        // With prefix "p" and name "box" this gives "p:box"; with no prefix it is just "box". It
        // is used to find subtags by name.
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Class<? extends Component> getComponentClass() {
        // The annotation is expected to list at least one class; the first one is used.
        return componentClasses[0];
    }

    public void setComponentClass(Class<? extends Component> componentClass) {

    }

    public String getClassName() {
        return componentClasses[0].getName();
    }

    @Override
    public String getId() {
        return componentId;
    }

    public String getIdOrName() {
        // A model without an id falls back to its element name, for example "accordion".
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
        // A read-only view; all changes must go through setProperty so that inheritance states are
        // kept up to date.
        return Collections.unmodifiableMap(properties);
    }

    public void setProperty(ComponentProperty componentProperty, @Nullable Object value) {
        // A null value removes the property; if the removed value was inherited, it is marked
        // MODIFIED.
        if (value == null) {
            PropertyValue propertyValue = properties.remove(componentProperty);
            if (propertyValue != null && InheritanceState.PARENT == propertyValue.getState()) {
                propertyValue.setState(InheritanceState.MODIFIED);
            }
        } else if (componentProperty.getType() == Type.LAYOUT
                && componentProperty.isDefaultValue(value, this)) {
            properties.remove(componentProperty);
        } else if (componentProperty.getType() != Type.SPECIAL) {
            PropertyValue propertyValue = properties.get(componentProperty);
            // An existing value is updated in place, and an inherited one becomes MODIFIED; a new
            // value is added in NEW state.
            if (propertyValue != null) {
                propertyValue.setValue(value);
                if (InheritanceState.PARENT == propertyValue.getState()) {
                    propertyValue.setState(InheritanceState.MODIFIED);
                }
            } else {
                propertyValue = new PropertyValue(value, InheritanceState.NEW);
                properties.put(componentProperty, propertyValue);
            }
        }
    }

    public PropertyValue getProperty(ComponentProperty componentProperty) {
        return properties.get(componentProperty);
    }

    public String getStringProperty(ComponentProperty componentProperty) {
        PropertyValue value = properties.get(componentProperty);

        // Returns null when the property is absent; otherwise it uses toString of the stored
        // value.
        return value == null ? null : value.getValue().toString();
    }

    public void setChildComponents(List<ComponentModel> childComponents) {
        this.childComponents = childComponents;
    }

    public List<ComponentModel> getChildComponents() {
        // Returns the live list, so callers that add to it must also set the child's parent.
        return childComponents;
    }

    /**
     * Converts component to Xml, skipping components in {@link InheritanceState#PARENT} state
     *
     * @param element parent element
     * @return xml tag of converted component, or {@code null} if the component was skipped
     */
    @Nullable
    public XmlTag toXml(XmlTag element) {
        // Inherited components are not written; for them the return value is null and the element
        // is left unchanged.
        if (getInheritanceState() == InheritanceState.PARENT) {
            return null;
        }

        return _toXml(element);
    }

    protected XmlTag appendChild(XmlTag element) {
        // The namespace must be declared on the root before the child tag that uses it is created.
        appendNamespaceToRootElement(element);

        XmlTag tag = element.createChildTag(
                getXmlName(),
                Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri,
                null,
                false);

        // false adds the new tag after any existing subtags rather than before them.
        return element.addSubTag(tag, false);
    }

    protected void appendNamespaceToRootElement(XmlTag element) {
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(element);
            // Declares xmlns:prefix only if the root does not already have a non-empty value for
            // it.
            if (rootTag != null && Strings.isNullOrEmpty(rootTag.getAttributeValue("xmlns:" + namespacePrefix))) {
                rootTag.setAttribute("xmlns:" + namespacePrefix, namespaceUri);
            }
        }
    }

    protected @NotNull XmlTag _toXml(XmlTag element) {
        // The order of steps fixes attribute order: id first, then the ordered properties, then
        // the children, then ext:index last.
        XmlTag tag = appendChild(element);
        if (!Strings.isNullOrEmpty(componentId)) {
            tag.setAttribute("id", componentId);
        }

        processPropertiesAndChildren(tag);
        addIndexAttribute(tag);

        return tag;
    }

    public void processPropertiesAndChildren(XmlTag tag) {
        for (ComponentProperty property : getOrderedPropertyKeys()) {
            propertyToXml(tag, property);
        }

        for (ComponentModel childComponent : childComponents) {
            // Goes through toXml, so inherited children are skipped here too.
            childComponent.toXml(tag);
        }
    }

    protected void propertyToXml(XmlTag element, ComponentProperty componentProperty) {
        // The stored value may be null; the property decides what to write in that case.
        componentProperty.toXml(element, properties.get(componentProperty), this);
    }

    /**
     * Process properties order in xml tag and add attributes to new line if the component has order attribute
     *
     * @param element XmlTag of component to process
     * @param offset  start paste offset
     * @return offset of component including all inserted new lines
     */
    public int processAttributeWhiteSpace(@NotNull XmlTag element, int offset) {
        // Skipped for the same reason as toXml, since no tag was written for an inherited model.
        if (getInheritanceState() == InheritanceState.PARENT) {
            return offset;
        }

        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(element.getProject());
        Document document = psiDocumentManager.getDocument(element.getContainingFile());

        if (document == null) {
            return offset;
        }

        // The document must be unblocked from pending PSI operations before text is inserted into
        // it.
        psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);

        boolean isFirst = true;
        for (XmlAttribute attr : element.getAttributes()) {
            // The first attribute stays on the tag line in every case.
            if (isFirst) {//skip first attribute
                isFirst = false;
                continue;
            }

            Boolean onNewLine = orderAttributes.get(attr.getName());

            if (Boolean.TRUE.equals(onNewLine)) {
                // The PSI positions are shifted by offset, which holds the starting offset plus
                // every line break inserted so far.
                int pos = attr.getTextRange().getStartOffset() + offset;

                boolean needInsert = needInsertLineBreak(document.getCharsSequence(), pos - 1);

                if (needInsert) {
                    // For <button id="b" caption="x"/> with caption recorded as on a new line, the
                    // character before caption is a space and before that is '"', so a line break
                    // is inserted.
                    document.insertString(pos, "\n");
                    offset++;
                }
            }
        }

        //process children, top down
        Map<String, Integer> nameIndexes = new HashMap<>();
        for (ComponentModel child : childComponents) {
            if (child.getInheritanceState() == InheritanceState.PARENT) {
                continue;
            }
            String childName = child.getQualifiedName();
            int childIndex = nameIndexes.getOrDefault(childName, 0);
            nameIndexes.put(childName, childIndex + 1);
            XmlTag[] subTags = element.findSubTags(childName);
            if (childIndex < subTags.length) {
                offset = child.processAttributeWhiteSpace(subTags[childIndex], offset);
            }
        }

        return offset;
    }

    /**
     * Walks backwards from start and skips whitespace. A line break means one is already there, so
     * it returns false; any other character means one is needed, so it returns true. Index 0 is
     * never checked, and reaching it gives false.
     */
    private boolean needInsertLineBreak(CharSequence content, int start) {
        for (int i = start; i > 0; i--) {
            char currentChar = content.charAt(i);
            if (currentChar == '\n' || currentChar == '\r') {
                return false;
            }

            if (!Character.isWhitespace(currentChar)) {
                return true;
            }
        }

        return false;
    }

    @NotNull
    protected List<ComponentProperty> getOrderedPropertyKeys() {
        List<ComponentProperty> orderedPropertyKeys = new ArrayList<>(properties.keySet());

        // Sorting is only needed when there is more than one key and an order was recorded.
        if (orderedPropertyKeys.size() > 1 && !orderAttributes.isEmpty()) {
            ArrayList<String> orderKeys = new ArrayList<>(orderAttributes.keySet());

            orderedPropertyKeys.sort((o1, o2) -> {
                String key1 = o1.getProperty();
                String key2 = o2.getProperty();

                int pos1 = orderKeys.indexOf(key1);
                int pos2 = orderKeys.indexOf(key2);
                //put not "order" properties to end, preserve their order
                if (pos1 == -1) {
                    pos1 = Integer.MAX_VALUE;    //put not order at end
                }
                if (pos2 == -1) {
                    pos2 = Integer.MAX_VALUE;
                }

                return pos1 - pos2;
            });
        }

        return orderedPropertyKeys;
    }

    protected void addIndexAttribute(XmlTag tag) {
        // Subclasses can turn this off through canHasIndex. If the root has no xmlns:ext yet, it
        // is declared for the project's major.minor platform version, or for an empty version when
        // there is no StudioProject.
        if (getIndex() != null && canHasIndex()) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(tag);
            if (Strings.emptyToNull(rootTag.getAttributeValue("xmlns:ext")) == null) {
                String platformVersion = "";
                StudioProject studioProject = StudioProject.getInstance(tag.getProject());
                if (studioProject != null) {
                    platformVersion = PlatformVersion.getMajorMinorNN(
                            PlatformVersion.getVersion(studioProject.getProject()));
                }

                rootTag.setAttribute("xmlns:ext", StudioXml.getExtNamespace(platformVersion));
            }

            tag.setAttribute("ext:index", index.toString());
        }
    }

    protected boolean canHasIndex() {
        return true;
    }

    /**
     * A null tag leaves the model unchanged. The id is read first, and its attributes count as
     * processed so they do not end up as unknown. Every read gives the model a new random internal
     * id.
     */
    public void fromXml(XmlTag tag, ComponentModelFactory modelFactory) {
        if (tag == null) {
            return;
        }

        String id = (String) ComponentProperties.ID.fromXml(tag);
        if (id != null) {
            setComponentId(id);
        }

        setInternalId(UUID.randomUUID());

        List<String> processedTags = new ArrayList<>();
        List<String> processedAttrs = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());

        orderAttributes.clear();
        orderAttributes.putAll(convertOrderAttributes(tag));

        for (ComponentProperty property : getAllProperties(tag)) {
            if (ComponentPropertyHelper.isComponentId(property)) {
                continue;
            }

            // A property is read only if it suits every component class. Its tags and attributes
            // count as processed even when its value is null.
            if (isValid(property)) {
                Object value = property.fromXml(tag);
                if (value != null) {
                    properties.put(property, new PropertyValue(value));
                }
                processedTags.addAll(property.usedXmlTags());
                processedAttrs.addAll(property.usedXmlAttributes());
            }
        }

        // Attributes that no property used are kept together as one UNKNOWN value, so they can be
        // written back.
        String unknown = UnknownComponentProperty.extractFromXml(tag, processedAttrs);
        if (unknown != null) {
            properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknown));
        }

        createChildrenFromXml(tag, modelFactory, processedTags);
    }

    /**
     * Looks at the PSI children directly before each attribute: for <label id="a" followed by a
     * new line and then value="b"/>, id maps to false and value to true.
     */
    protected Map<? extends String, ? extends Boolean> convertOrderAttributes(XmlTag tag) {
        Map<String, Boolean> orderAttributes = new LinkedHashMap<>();

        PsiElement[] children = tag.getChildren();

        for (int i = 0; i < children.length; i++) {
            PsiElement child = children[i];

            if (child instanceof XmlAttribute) {
                boolean onNewLine = false;

                if (i > 0) {
                    PsiElement prevChild = children[i - 1];
                    if (prevChild instanceof PsiWhiteSpace) {
                        String text = prevChild.getText();
                        onNewLine = text.contains("\n");
                    }
                }

                orderAttributes.put(((XmlAttribute) child).getName(), onNewLine);
            }
        }

        return orderAttributes;
    }

    /**
     * Returns every known property; the tag is not used here, so subclasses can narrow the result
     * based on it.
     */
    protected Collection<ComponentProperty> getAllProperties(XmlTag tag) {
        return ComponentProperties.getProperties();
    }

    protected boolean isValid(ComponentProperty property) {
        boolean valid = true;

        for (Class<? extends Component> componentClass : componentClasses) {
            if (!property.isValid(componentClass)) {
                valid = false;
                break;
            }
        }

        return valid;
    }

    /**
     * Subtags whose names were used by a property are skipped. The factory chooses each child's
     * model class, and the parent is set before the child's own fromXml runs.
     */
    protected void createChildrenFromXml(XmlTag tag, ComponentModelFactory modelFactory, List<String> processedTags) {
        for (XmlTag subTag : tag.getSubTags()) {
            if (!processedTags.contains(subTag.getName())) {
                ComponentModel childModel = modelFactory._createModel(subTag);
                this.childComponents.add(childModel);
                childModel.setParent(this);
                childModel.fromXml(subTag, modelFactory);
            }
        }
    }

    @Override
    public boolean isEqual(ComponentModel other) {
        if (other == null) {
            return false;
        }

        if (!Objects.equals(xmlName, other.getXmlName())) {
            return false;
        }

        Map<ComponentProperty, PropertyValue> mapWithMoreSize, mapWithLessSize;

        if (this.properties.size() > other.getProperties().size()) {
            mapWithMoreSize = this.properties;
            mapWithLessSize = other.getProperties();
        } else {
            mapWithMoreSize = other.getProperties();
            mapWithLessSize = this.properties;
        }

        for (Map.Entry<ComponentProperty, PropertyValue> entry : mapWithMoreSize.entrySet()) {
            PropertyValue otherValue = mapWithLessSize.get(entry.getKey());
            PropertyValue propertyValue = entry.getValue();
            if (otherValue == null) {
                return false;
            }

            if (propertyValue.getValue() instanceof ValueModel) {
                if (!((ValueModel) propertyValue.getValue()).isEqual((ValueModel) otherValue.getValue())) {
                    return false;
                }
            } else if (!Objects.equals(propertyValue.getValue(), otherValue.getValue())) {
                return false;
            }
        }

        if (childComponents.size() != other.getChildComponents().size()) {
            return false;
        }

        for (int i = 0; i < childComponents.size(); i++) {
            ComponentModel child = childComponents.get(i);
            ComponentModel otherChild = other.getChildComponents().get(i);

            if (!child.isEqual(otherChild)) {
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

    public String toLightString() {
        // For example "Button : okBtn"; the id part reads "null" when no id is set.
        return getComponentClass().getSimpleName() + " : " + getId();
    }

    @Override
    public String toString() {
        // Builds a multi-line dump: class name and id, one indented name=value line per property,
        // then each child's dump in turn.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getClassName()).append(" ").append(getId());
        stringBuilder.append("\n");
        for (ComponentProperty componentProperty : properties.keySet()) {
            stringBuilder.append("  ").append(componentProperty.getProperty())
                    .append("=").append(properties.get(componentProperty)).append("\n");
        }

        stringBuilder.append("\n");

        for (ComponentModel child : getChildComponents()) {
            stringBuilder.append(child.toString()).append("\n");
        }

        return stringBuilder.toString();
    }

    public Map<String, Boolean> getOrderAttributes() {
        // Returns the live map; changes to it affect how attributes are ordered and broken into
        // lines when the tag is next written.
        return orderAttributes;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getNamespacePrefix() {
        return namespacePrefix;
    }
}
