/*
 * Holds one template's metadata together with its steps, source and resource file items, localized
 * messages and properties. Identity uses name, dirName and templateType, while sort order uses
 * order and then name. copyFrom rebuilds the message, property and source item lists from each
 * element's copy constructor. The lookup methods search the current lists by name, group, code or
 * property type.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Splitter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class CommonTemplate implements Comparable<CommonTemplate> {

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

    /**
     * Default position 1000; compareTo sorts lower values first, so templates given a smaller
     * order come earlier.
     */
    private Integer order = 1000;

    /**
     * External templates show a display name derived from name instead of the raw name.
     */
    private boolean external = false;

    private List<TemplateStep> steps = new ArrayList<>();

    private List<SourceFileItem> sourceFileItems = new ArrayList<>();

    private List<ResourceFileItem> resourceFileItems = new ArrayList<>();

    private List<TemplateLocMessage> messages = new ArrayList<>();

    /**
     * processedMessages and overriddenMessages have no setters; they are filled through copyFrom
     * or by changing the list their getters return.
     */
    private List<TemplateLocMessage> overriddenMessages = new ArrayList<>();

    private List<TemplateLocMessage> processedMessages = new ArrayList<>();

    private List<TemplateProperty> properties = new ArrayList<>();

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        // For an external template, hyphens become spaces and only the first letter is
        // upper-cased: "rest-api" gives "Rest api". An external template therefore needs a
        // non-null name.
        String name = this.name;

        if (isExternal()) {
            name = StringUtils.capitalize(name.replace('-', ' '));
        }

        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<TemplateProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TemplateProperty> properties) {
        this.properties = properties;
    }

    public List<TemplateLocMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TemplateLocMessage> messages) {
        this.messages = messages;
    }

    public List<TemplateLocMessage> getProcessedMessages() {
        return processedMessages;
    }

    public List<TemplateLocMessage> getOverriddenMessages() {
        return overriddenMessages;
    }

    public Path resolveTemplateDir(Path templateConfigDir) {
        // Gives templateConfigDir/<the type's template dir name>/<dirName>; both templateType and
        // dirName must be set.
        return templateConfigDir.resolve(templateType.getTemplateDirName())
                .resolve(dirName);
    }

    public List<String> getTargetComponentsAsList() {
        // Null, empty or whitespace-only input gives an empty immutable list.
        if (StringUtils.isBlank(targetComponents)) {
            return Collections.emptyList();
        }
        // Splits on '&', trims each part and drops empty ones: " core & web &" gives [core, web].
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

    public CommonTemplate copyFrom(CommonTemplate template) {
        // Scalar fields are copied by reference; order, external, steps and resourceFileItems keep
        // this instance's values.
        setName(template.getName());
        setDescription(template.getDescription());
        setIcon(template.getIcon());
        setDirName(template.getDirName());
        setTemplateType(template.getTemplateType());
        setBase(template.isBase);
        setPlatformVersionRange(template.getPlatformVersionRange());
        setTargetComponents(template.getTargetComponents());
        setPolymerVersion(template.getPolymerVersion());

        // Each list is rebuilt from its elements' copy constructors. A null source list gives null
        // here; otherwise the new list is a separate object from the source's list.
        if (template.getMessages() == null) {
            this.messages = null;
        } else {
            this.messages = new ArrayList<>();
            for (TemplateLocMessage message : template.getMessages()) {
                messages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getProcessedMessages() == null) {
            this.processedMessages = null;
        } else {
            this.processedMessages = new ArrayList<>();
            for (TemplateLocMessage message : template.getProcessedMessages()) {
                processedMessages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getOverriddenMessages() == null) {
            this.overriddenMessages = null;
        } else {
            this.overriddenMessages = new ArrayList<>();
            for (TemplateLocMessage message : template.getOverriddenMessages()) {
                overriddenMessages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getProperties() == null) {
            this.properties = null;
        } else {
            this.properties = new ArrayList<>();
            for (TemplateProperty property : template.getProperties()) {
                properties.add(new TemplateProperty(property));
            }
        }

        // The null check reads the field directly because getSourceFileItems wraps it with
        // Collections.unmodifiableList, which throws on null.
        if (template.sourceFileItems == null) {
            this.sourceFileItems = null;
        } else {
            this.sourceFileItems = new ArrayList<>();
            for (SourceFileItem item : template.getSourceFileItems()) {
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

    public List<SourceFileItem> getSourceFileItems() {
        // Read-only view over the stored list. setSourceFileItems stores the caller's list itself,
        // so changes the caller later makes to that list still show here.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<SourceFileItem> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    public void setResourceFileItems(List<ResourceFileItem> resourceFileItems) {
        this.resourceFileItems = resourceFileItems;
    }

    public List<ResourceFileItem> getResourceFileItems() {
        return resourceFileItems;
    }

    public List<SourceFileItem> getSourcesByName(String name, @Nullable String group) {
        // A match needs the item's last name part to equal name. The group filter applies only
        // when group is non-blank, so null or "" matches any group.
        return sourceFileItems.stream()
                .filter(f -> Objects.equals(name, f.getNameLastPart())
                        && (StringUtils.isBlank(group) || group.equals(f.getGroup())))
                .collect(Collectors.toList());
    }

    public List<SourceFileItem> getSourcesByName(String name) {
        return getSourcesByName(name, null);
    }

    @javax.annotation.Nullable
    public TemplateProperty getProperty(TemplateProperty.PropertyType propertyType) {
        // Returns the first property of that type, or null; properties must be non-null here, as
        // this method streams it without a check.
        return this.properties.stream()
                .filter(f -> f.getPropertyType() == propertyType)
                .findFirst()
                .orElse(null);
    }

    @javax.annotation.Nullable
    public TemplateProperty getPropertyOrNull(String code) {
        if (properties == null)
            return null;

        // Returns the first property whose code equals the given one; Objects.equals lets a null
        // code match a property with a null code.
        return this.properties.stream()
                .filter(p -> Objects.equals(code, p.getCode()))
                .findFirst()
                .orElse(null);
    }

    @Nonnull
    public TemplateProperty getProperty(String code) {
        // Strict form of getPropertyOrNull for callers that require the property; absence is
        // reported as IllegalStateException naming the code.
        TemplateProperty templateProperty = getPropertyOrNull(code);
        if (templateProperty == null) {
            throw new IllegalStateException("Property with code '" + code + "' not found");
        }
        return templateProperty;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommonTemplate)) return false;
        CommonTemplate that = (CommonTemplate) o;
        // Only name, dirName and templateType take part; hashCode uses the same three, so equal
        // objects get equal hashes.
        return Objects.equals(name, that.name) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dirName, templateType);
    }

    @Override
    public int compareTo(@Nonnull CommonTemplate o) {
        // Lower order first, then name in natural String order: 10/"b" and 10/"a" put "a" first,
        // and 5/"z" comes before both. Both order and name must be non-null for the unboxing and
        // the String comparison.
        return Comparator.comparingInt(CommonTemplate::getOrder)
                .thenComparing(CommonTemplate::getName)
                .compare(this, o);
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public List<TemplateStep> getTemplateSteps() {
        return Collections.unmodifiableList(steps);
    }

    public void setTemplateSteps(List<TemplateStep> list) {
        // Copies the given list, so later changes to the caller's list leave the steps as they
        // are; the getter exposes an unmodifiable view.
        steps = new ArrayList<>(list);
    }
}
