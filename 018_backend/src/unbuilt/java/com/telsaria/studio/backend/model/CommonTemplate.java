/*
 * Holds one template's descriptive data, such as name, icon, description, directory, type, version
 * constraints and target components, plus its lists of source file items, localized messages and
 * properties. Callers fill it through setters, or duplicate another template with copyFrom, which
 * rebuilds each list element by element through copy constructors so the two objects share no
 * lists. Lookup helpers search the property and source-item lists by type, code or name. Equality
 * and hashing use name, dirName and templateType, while sorting uses name alone.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Splitter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CommonTemplate implements Comparable<CommonTemplate> {

    /**
     * Each of these constants holds the name of the property it labels, for example DIR_NAME is
     * "dirName".
     */
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    public static final String DIR_NAME = "dirName";
    public static final String PLATFORM_VERSION_RANGE = "platformVersionRange";
    public static final String TARGET_COMPONENTS = "targetComponents";
    public static final String POLYMER_VERSION = "polymerVersion";

    private String name;
    private String description;
    private String icon;
    private String dirName;
    private TemplateType templateType;
    private boolean isBase = false;
    private String platformVersionRange;
    private String polymerVersion;
    private String targetComponents;
    private boolean external = false;

    /**
     * The getter returns this list only as a read-only view, and the setter stores whatever list
     * it is given; copyFrom may leave this field null.
     */
    private List<SourceFileItem> sourceFileItems = new ArrayList<>();

    /**
     * The three message lists are independent, and copyFrom handles each one separately: null
     * stays null, and otherwise every message is copied into a fresh list.
     */
    private List<TemplateLocMessage> messages = new ArrayList<>();
    private List<TemplateLocMessage> overriddenMessages = new ArrayList<>();
    private List<TemplateLocMessage> processedMessages = new ArrayList<>();

    private List<TemplateProperty> properties = new ArrayList<>();

    public CommonTemplate() {
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    @IgnoreChanges
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @IgnoreChanges
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @IgnoreChanges
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @IgnoreChanges
    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    @IgnoreChanges
    public List<TemplateProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TemplateProperty> properties) {
        this.properties = properties;
    }

    @IgnoreChanges
    public List<TemplateLocMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TemplateLocMessage> messages) {
        this.messages = messages;
    }

    @IgnoreChanges
    public List<TemplateLocMessage> getProcessedMessages() {
        return processedMessages;
    }

    public List<TemplateLocMessage> getOverriddenMessages() {
        return overriddenMessages;
    }

    /**
     * Builds projectRoot, then the type's template directory name, then dirName; for a root R this
     * gives R/<type dir>/<dirName>. templateType must be set before this is called.
     */
    public Path resolveTemplateDir(Path projectRoot) {
        return projectRoot.resolve(templateType.getTemplateDirName())
                .resolve(dirName);
    }

    /**
     * A blank or null value gives an empty list. Otherwise the value is split on '&', each part is
     * trimmed and empty parts are dropped, so "a & b&&c" becomes [a, b, c].
     */
    @IgnoreChanges
    public List<String> getTargetComponentsAsList() {
        if (StringUtils.isBlank(targetComponents)) {
            return Collections.emptyList();
        }
        return Splitter.on('&').omitEmptyStrings().trimResults().splitToList(targetComponents);
    }

    public String getTargetComponents() {
        return targetComponents;
    }

    public void setTargetComponents(String targetComponents) {
        this.targetComponents = targetComponents;
    }

    public String getPlatformVersionRange() {
        return platformVersionRange;
    }

    public void setPlatformVersionRange(String platformVersionRange) {
        this.platformVersionRange = platformVersionRange;
    }

    public String getPolymerVersion() {
        return polymerVersion;
    }

    public void setPolymerVersion(String polymerVersion) {
        this.polymerVersion = polymerVersion;
    }

    /**
     * Copies the scalar fields through the setters, then rebuilds each list from the source,
     * keeping null lists null. Returns this so a call can be chained, e.g. new
     * CommonTemplate().copyFrom(other).
     */
    public CommonTemplate copyFrom(CommonTemplate source) {
        setName(source.getName());
        setDescription(source.getDescription());
        setIcon(source.getIcon());
        setDirName(source.getDirName());
        setTemplateType(source.getTemplateType());
        setBase(source.isBase);
        setPlatformVersionRange(source.getPlatformVersionRange());
        setTargetComponents(source.getTargetComponents());
        setPolymerVersion(source.getPolymerVersion());

        if (source.getMessages() == null) {
            messages = null;
        } else {
            messages = new ArrayList<>();
            for (TemplateLocMessage message : source.getMessages()) {
                messages.add(new TemplateLocMessage(message));
            }
        }

        if (source.getProcessedMessages() == null) {
            processedMessages = null;
        } else {
            processedMessages = new ArrayList<>();
            for (TemplateLocMessage message : source.getProcessedMessages()) {
                processedMessages.add(new TemplateLocMessage(message));
            }
        }

        if (source.getOverriddenMessages() == null) {
            overriddenMessages = null;
        } else {
            overriddenMessages = new ArrayList<>();
            for (TemplateLocMessage message : source.getOverriddenMessages()) {
                overriddenMessages.add(new TemplateLocMessage(message));
            }
        }

        if (source.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>();
            for (TemplateProperty property : source.getProperties()) {
                properties.add(new TemplateProperty(property));
            }
        }

        // Reads the source field directly rather than through getSourceFileItems, because that
        // getter wraps the list with Collections.unmodifiableList, which throws on null.
        if (source.sourceFileItems == null) {
            sourceFileItems = null;
        } else {
            sourceFileItems = new ArrayList<>();
            for (SourceFileItem item : source.getSourceFileItems()) {
                sourceFileItems.add(new SourceFileItem(item));
            }
        }

        return this;
    }

    public boolean isBase() {
        return isBase;
    }

    public void setBase(boolean base) {
        isBase = base;
    }

    /**
     * Changes through the returned view are rejected; replace the whole list with
     * setSourceFileItems instead.
     */
    @IgnoreChanges
    public List<SourceFileItem> getSourceFileItems() {
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<SourceFileItem> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    /**
     * Keeps items whose last name part equals nameLastPart, where null matches only null. A blank
     * or null group matches any group; otherwise the group must match exactly. For example,
     * ("Main", "") returns every item named Main, whatever its group.
     */
    public List<SourceFileItem> getSourcesByName(String nameLastPart, @Nullable String group) {
        return sourceFileItems.stream()
                .filter(item -> Objects.equals(nameLastPart, item.getNameLastPart()) &&
                        (StringUtils.isBlank(group) || group.equals(item.getGroup())))
                .collect(Collectors.toList());
    }

    public List<SourceFileItem> getSourcesByName(String nameLastPart) {
        return getSourcesByName(nameLastPart, null);
    }

    /**
     * Returns the first property whose type is propertyType, or null when none matches.
     */
    @Nullable
    public TemplateProperty getProperty(TemplateProperty.PropertyType propertyType) {
        return properties.stream()
                .filter(p -> p.getPropertyType() == propertyType)
                .findFirst()
                .orElse(null);
    }


    /**
     * Matches on code with Objects.equals, so a null code matches a property with a null code. A
     * null properties list also gives null.
     */
    @Nullable
    public TemplateProperty getPropertyOrNull(String propertyCode) {
        if (properties == null) {
            return null;
        }
        return properties.stream()
                .filter(p -> Objects.equals(propertyCode, p.getCode()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Same lookup as getPropertyOrNull, but a missing code throws IllegalStateException instead of
     * returning null.
     */
    @Nonnull
    public TemplateProperty getProperty(String propertyCode) {
        TemplateProperty property = getPropertyOrNull(propertyCode);
        if (property == null) {
            throw new IllegalStateException("Property with code '" + propertyCode + "' not found");
        }

        return property;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only name, dirName and templateType count here, so two templates differing only in messages
     * or properties are equal. This matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommonTemplate)) return false;
        CommonTemplate that = (CommonTemplate) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dirName, templateType);
    }

    /**
     * Orders by name only, so two templates that are unequal can still compare as 0.
     */
    @Override
    public int compareTo(@Nonnull CommonTemplate other) {
        return Objects.compare(name, other.name, String::compareTo);
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

}
