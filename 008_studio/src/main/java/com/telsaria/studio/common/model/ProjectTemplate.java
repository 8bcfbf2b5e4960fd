/*
 * Describes a project template: its display data, type, directory and platform version range, the
 * template files it produces, its prompted messages and its property definitions.
 * resolveTemplateDir builds the template's folder from its type and directory name, and the find
 * methods search the file and property lists. copyFrom turns this instance into a copy of another
 * one, rebuilding each list through the element copy constructors. Equality and hashing use the
 * name, directory name and template type; ordering uses the name alone.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.common.IgnoreChanges;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ProjectTemplate implements Comparable {
    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    public static final String DIR_NAME = "dirName";
    public static final String PLATFORM_VERSION_RANGE = "platformVersionRange";

    private String name;
    private String description;
    private String icon;
    private String dirName;
    private TemplateType templateType;
    private boolean base = false;
    private String platformVersionRange;
    /**
     * All five lists start empty, but the setters or copyFrom can set them to null;
     * findPropertyByCode then returns null instead of searching.
     */
    private List<TemplateFile> sourceFileItems = new ArrayList<>();
    private List<PromptedParameter> messages = new ArrayList<>();
    private List<PromptedParameter> overriddenMessages = new ArrayList<>();
    private List<PromptedParameter> processedMessages = new ArrayList<>();
    private List<PropertyDefinition> properties = new ArrayList<>();

    public ProjectTemplate() {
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
    public List<PropertyDefinition> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyDefinition> properties) {
        this.properties = properties;
    }

    @IgnoreChanges
    public List<PromptedParameter> getMessages() {
        return messages;
    }

    public void setMessages(List<PromptedParameter> messages) {
        this.messages = messages;
    }

    @IgnoreChanges
    public List<PromptedParameter> getProcessedMessages() {
        return processedMessages;
    }

    public List<PromptedParameter> getOverriddenMessages() {
        return overriddenMessages;
    }

    /**
     * Example: with templatesDir /t, type SCREEN and dirName browse, the result is
     * /t/screen/browse. templateType must be set before this is called.
     */
    public Path resolveTemplateDir(Path templatesDir) {
        return templatesDir.resolve(
                templateType.getTemplateDirName())
                .resolve(dirName);
    }

    public String getPlatformVersionRange() {
        return platformVersionRange;
    }

    public void setPlatformVersionRange(String platformVersionRange) {
        this.platformVersionRange = platformVersionRange;
    }

    /**
     * Overwrites every field of this template from the given one and returns this, so calls can be
     * chained.
     */
    public ProjectTemplate copyFrom(ProjectTemplate projectTemplate) {
        setName(projectTemplate.getName());
        setDescription(projectTemplate.getDescription());
        setIcon(projectTemplate.getIcon());
        setDirName(projectTemplate.getDirName());
        setTemplateType(projectTemplate.getTemplateType());
        setBase(projectTemplate.base);
        setPlatformVersionRange(projectTemplate.getPlatformVersionRange());

        // Each list is rebuilt as a new list of new element objects, so adding or removing entries
        // in one template does not change the other. A null source list stays null here.
        if (projectTemplate.getMessages() == null) {
            messages = null;
        } else {
            messages = new ArrayList<>();
            for (PromptedParameter promptedParameter : projectTemplate.getMessages()) {
                messages.add(new PromptedParameter(promptedParameter));
            }
        }

        if (projectTemplate.getProcessedMessages() == null) {
            processedMessages = null;
        } else {
            processedMessages = new ArrayList<>();
            for (PromptedParameter promptedParameter : projectTemplate.getProcessedMessages()) {
                processedMessages.add(new PromptedParameter(promptedParameter));
            }
        }

        if (projectTemplate.getOverriddenMessages() == null) {
            overriddenMessages = null;
        } else {
            overriddenMessages = new ArrayList<>();
            for (PromptedParameter promptedParameter : projectTemplate.getOverriddenMessages()) {
                overriddenMessages.add(new PromptedParameter(promptedParameter));
            }
        }

        if (projectTemplate.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>();
            for (PropertyDefinition propertyDefinition : projectTemplate.getProperties()) {
                properties.add(new PropertyDefinition(propertyDefinition));
            }
        }

        // Reads the field directly because getSourceFileItems wraps the list in an unmodifiable
        // view, and wrapping a null list throws NullPointerException.
        if (projectTemplate.sourceFileItems == null) {
            sourceFileItems = null;
        } else {
            sourceFileItems = new ArrayList<>();
            for (TemplateFile templateFile : projectTemplate.sourceFileItems) {
                sourceFileItems.add(new TemplateFile(templateFile));
            }
        }

        return this;
    }

    public boolean isBase() {
        return base;
    }

    public void setBase(boolean base) {
        this.base = base;
    }

    @IgnoreChanges
    public List<TemplateFile> getSourceFileItems() {
        // Returns a read-only view over the current list; any attempt to change it through the
        // view throws UnsupportedOperationException, so use setSourceFileItems to replace the
        // list.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<TemplateFile> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    /**
     * @param nameLastPart name without extension
     */
    public List<TemplateFile> findSourceFiles(String nameLastPart, @Nullable String group) {
        // Matches on the name part after the last slash; a blank or null group matches any group.
        // Example: findSourceFiles("browse", null) finds both web/browse and app/browse, while
        // group "web" keeps only files whose group is exactly "web".
        return sourceFileItems.stream()
                .filter(templateFile ->
                        Objects.equals(nameLastPart, templateFile.getNameLastPart())
                                && (StringUtils.isBlank(group) || group.equals(templateFile.getGroup())))
                .collect(Collectors.toList());
    }

    public List<TemplateFile> findSourceFiles(String nameLastPart) {
        // Runs the same search with no group filter.
        return findSourceFiles(nameLastPart, null);
    }

    @Nullable
    public PropertyDefinition findProperty(PropertyType propertyType) {
        // Property types not flagged isOnlyOne are rejected with IllegalArgumentException. For the
        // others, it returns the first definition of that type, or null if there is none.
        if (!propertyType.isOnlyOne()) {
            throw new IllegalArgumentException("Incorrect property type");
        }
        return properties.stream()
                .filter(propertyDefinition -> propertyDefinition.getPropertyType() == propertyType)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public PropertyDefinition findPropertyByCode(String code) {
        // Returns the first definition whose code equals the given one, compared null-safely on
        // both sides. Returns null when nothing matches or the list is null.
        return properties == null ? null
                : properties.stream()
                .filter(propertyDefinition -> Objects.equals(code, propertyDefinition.getCode()))
                .findFirst()
                .orElse(null);
    }

    @Nonnull
    public PropertyDefinition requirePropertyByCode(String code) {
        // Same lookup, but a missing code becomes an IllegalStateException that names the code.
        PropertyDefinition propertyDefinition = findPropertyByCode(code);
        if (propertyDefinition == null) {
            throw new IllegalStateException("Property with code '" + code + "' not found");
        }
        return propertyDefinition;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance can equal a ProjectTemplate that has the same
        // name, directory and type.
        if (!(o instanceof ProjectTemplate)) return false;
        ProjectTemplate that = (ProjectTemplate) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dirName, templateType);
    }

    public int compareByName(@Nonnull ProjectTemplate o) {
        // Commons Lang compare puts a null name before any non-null name, and two null names
        // compare as equal.
        return ObjectUtils.compare(name, o.name);
    }

    @Override
    public int compareTo(@Nonnull Object o) {
        // An argument that is not a ProjectTemplate throws ClassCastException.
        return compareByName((ProjectTemplate) o);
    }
}
