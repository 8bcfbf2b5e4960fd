/*
 * Holds one template's descriptive fields (name, directory, type, version range, target
 * components) plus mutable lists of steps, source and resource file items, localized messages and
 * properties. Callers fill it through setters or clone it with copyFrom, which copies the message,
 * property and source item lists element by element. Equality uses name, dirName and templateType,
 * while sorting uses order and then name. So compareTo may return 0 for two templates that equals
 * tells apart.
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

import org.apache.commons.lang.StringUtils;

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
     * Sort key for compareTo, ascending: a template left at 1000 sorts after any template given a
     * smaller order.
     */
    private Integer order = 1000;
    private boolean external = false;

    /**
     * These lists start empty, not null, but copyFrom sets a list to null when the source's list
     * is null.
     */
    private List<TemplateStep> steps = new ArrayList<>();

    private List<SourceFileItem> sourceFileItems = new ArrayList<>();

    private List<ResourceFileItem> resourceFileItems = new ArrayList<>();

    private List<TemplateLocMessage> messages = new ArrayList<>();
    /**
     * copyFrom clones this list and processedMessages separately from messages; this class only
     * hands them out through getters and never fills them.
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

    /**
     * Only external templates are reworded: each '-' becomes a space and the first character is
     * upper-cased, so "rest-api" shows as "Rest api"; other templates show the raw name.
     */
    public String getDisplayName() {
        if (isExternal()) {
            return StringUtils.capitalize(name.replace('-', ' '));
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

    /**
     * Resolves two levels below basePath: first the directory name the template type supplies,
     * then this template's own dirName. templateType must be set or the call fails.
     */
    public Path resolveTemplateDir(Path basePath) {
        return basePath.resolve(templateType.getTemplateDirName()).resolve(dirName);
    }

    /**
     * Blank or null input gives an immutable empty list. Otherwise the text is split on '&', each
     * part trimmed and empty parts dropped, so "web & portal&&" yields ["web", "portal"].
     */
    public List<String> getTargetComponentsAsList() {
        if (StringUtils.isBlank(targetComponents))
            return Collections.emptyList();

        return Splitter.on('&')
                .omitEmptyStrings().trimResults()
                .splitToList(targetComponents);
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
     * Overwrites this object's descriptive fields and replaces the message, processed-message,
     * overridden-message, property and source item lists with new lists. Each element is rebuilt
     * through its type's one-argument constructor, so the two templates never share a list. order,
     * external, steps and resourceFileItems keep this object's values. Returns this so a call can
     * be chained after construction.
     */
    public CommonTemplate copyFrom(CommonTemplate template) {
        this.setName(template.getName());
        this.setDescription(template.getDescription());
        this.setIcon(template.getIcon());
        this.setDirName(template.getDirName());
        this.setTemplateType(template.getTemplateType());
        this.setBase(template.isBase);
        this.setPlatformVersionRange(template.getPlatformVersionRange());
        this.setTargetComponents(template.getTargetComponents());
        this.setPolymerVersion(template.getPolymerVersion());

        if (template.getMessages() == null) {
            messages = null;
        } else {
            messages = new ArrayList<>();
            for (TemplateLocMessage message : template.getMessages()) {
                messages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getProcessedMessages() == null) {
            processedMessages = null;
        } else {
            processedMessages = new ArrayList<>();
            for (TemplateLocMessage message : template.getProcessedMessages()) {
                processedMessages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getOverriddenMessages() == null) {
            overriddenMessages = null;
        } else {
            overriddenMessages = new ArrayList<>();
            for (TemplateLocMessage message : template.getOverriddenMessages()) {
                overriddenMessages.add(new TemplateLocMessage(message));
            }
        }

        if (template.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>();
            for (TemplateProperty property : template.getProperties()) {
                properties.add(new TemplateProperty(property));
            }
        }

        // Reads the field directly for the null test, because getSourceFileItems wraps the list
        // and cannot report a null field.
        if (template.sourceFileItems == null) {
            sourceFileItems = null;
        } else {
            sourceFileItems = new ArrayList<>();
            for (SourceFileItem sourceFileItem : template.getSourceFileItems()) {
                sourceFileItems.add(new SourceFileItem(sourceFileItem));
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
     * Read-only view over the live list: later setSourceFileItems or copyFrom calls change what a
     * held view shows, and callers cannot add to it.
     */
    public List<SourceFileItem> getSourceFileItems() {
        return Collections.unmodifiableList(sourceFileItems);
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller's later changes show through
     * here.
     */
    public void setSourceFileItems(List<SourceFileItem> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    public void setResourceFileItems(List<ResourceFileItem> resourceFileItems) {
        this.resourceFileItems = resourceFileItems;
    }

    public List<ResourceFileItem> getResourceFileItems() {
        return resourceFileItems;
    }

    /**
     * nameLastPart must match exactly, with null matching null. group filters only when non-blank:
     * a null or blank group matches items of every group. Example: ("Foo", "web") keeps only items
     * named Foo in group web.
     */
    public List<SourceFileItem> getSourcesByName(String nameLastPart, @Nullable String group) {
        return sourceFileItems.stream()
                .filter(sourceFileItem ->
                        Objects.equals(nameLastPart, sourceFileItem.getNameLastPart()) &&
                                (StringUtils.isBlank(group) || group.equals(sourceFileItem.getGroup())))
                .collect(Collectors.toList());
    }

    public List<SourceFileItem> getSourcesByName(String nameLastPart) {
        return getSourcesByName(nameLastPart, null);
    }

    /**
     * Returns the first property of the given type in list order, or null when none matches.
     */
    @Nullable
    public TemplateProperty getProperty(TemplateProperty.PropertyType propertyType) {
        return properties.stream()
                .filter(property -> property.getPropertyType() == propertyType)
                .findFirst()
                .orElse(null);
    }

    /**
     * Unlike the type lookup, this one tolerates a null properties list and returns null for it.
     * The first property whose code equals the argument wins; a null code matches only a property
     * with a null code.
     */
    @Nullable
    public TemplateProperty getPropertyOrNull(String code) {
        if (properties == null)
            return null;

        return properties.stream()
                .filter(property -> Objects.equals(code, property.getCode()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Strict form of getPropertyOrNull for codes the template must define: a missing code throws
     * IllegalStateException naming the code.
     */
    @Nonnull
    public TemplateProperty getProperty(String code) {
        TemplateProperty property = getPropertyOrNull(code);
        if (property == null)
            throw new IllegalStateException("Property with code '" + code + "' not found");

        return property;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof, not a class check, so a subclass instance can equal a plain CommonTemplate
        // with the same three fields.
        if (!(o instanceof CommonTemplate)) return false;
        CommonTemplate that = (CommonTemplate) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields equals compares, keeping the two consistent for
        // hash-based collections.
        return Objects.hash(name, dirName, templateType);
    }

    @Override
    public int compareTo(@Nonnull CommonTemplate t) {
        // comparingInt unboxes getOrder, so order must not be null here. Templates with equal
        // order fall back to their names, e.g. (500, "b") sorts before (1000, "a"), and (1000,
        // "a") before (1000, "b").
        Comparator<CommonTemplate> comparator = Comparator.comparingInt(CommonTemplate::getOrder)
                .thenComparing(CommonTemplate::getName);
        return comparator.compare(this, t);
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

    /**
     * Copies the given list into a new ArrayList, so the caller's later edits do not reach the
     * template; getTemplateSteps returns a read-only view over this copy.
     */
    public void setTemplateSteps(List<TemplateStep> steps) {
        this.steps = new ArrayList<>(steps);
    }
}
