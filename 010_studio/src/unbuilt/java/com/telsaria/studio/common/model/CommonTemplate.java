/*
 * Describes a code-generation template: its name, type, directory, version and component metadata,
 * plus lists of source files, prompt messages and properties. copyFrom makes a deep copy from
 * another template, the find and get methods look up source files and properties, and
 * resolveDirectory places the template on disk under a folder named by its type. Templates are
 * equal when name, directory and type all match, but they sort by name only.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.model.b.MethodAnnotation;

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

public class CommonTemplate implements Comparable<CommonTemplate> {

    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    public static final String DIR_NAME = "dirName";
    public static final String PLATFORM_VERSION_RANGE = "platformVersionRange";
    public static final String TARGET_COMPONENTS = "targetComponents";
    public static final String POLYMER_VERSION = "polymerVersion";
    private String templateName;
    private String templateDescription;
    private String templateIcon;
    private String dirName;
    private TemplateType templateType;
    private boolean base = false;
    private String platformVersionRange;
    private String polymerVersion;
    private String targetComponents;
    private boolean external = false;

    /**
     * The lists start empty rather than null, but copyFrom sets any of them to null when the
     * matching source list is null.
     */
    private List<FileTemplate> sourceFileItems = new ArrayList<>();
    private List<PromptTemplate> messages = new ArrayList<>();
    private List<PromptTemplate> overriddenMessages = new ArrayList<>();
    private List<PromptTemplate> processedMessages = new ArrayList<>();
    private List<TemplateProperty> properties = new ArrayList<>();

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    @MethodAnnotation
    public String getName() {
        return templateName;
    }

    public void setName(String name) {
        this.templateName = name;
    }

    @MethodAnnotation
    public String getDescription() {
        return templateDescription;
    }

    public void setDescription(String description) {
        this.templateDescription = description;
    }

    @MethodAnnotation
    public String getIcon() {
        return templateIcon;
    }

    public void setIcon(String icon) {
        this.templateIcon = icon;
    }

    @MethodAnnotation
    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    /**
     * Returns the live list, so a caller's edits change this template. The message getters below
     * behave the same way.
     */
    @MethodAnnotation
    public List<TemplateProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TemplateProperty> properties) {
        this.properties = properties;
    }

    @MethodAnnotation
    public List<PromptTemplate> getMessages() {
        return messages;
    }

    public void setMessages(List<PromptTemplate> messages) {
        this.messages = messages;
    }

    @MethodAnnotation
    public List<PromptTemplate> getProcessedMessages() {
        return processedMessages;
    }

    public List<PromptTemplate> getOverriddenMessages() {
        return overriddenMessages;
    }

    public Path resolveDirectory(Path parentDirectory) {
        // Example: a SCREEN template with dirName orders under the parent /t resolves to
        // /t/screen/orders. templateType and dirName must be set, or the call fails.
        return parentDirectory.resolve(templateType.getTemplateDirName()).resolve(dirName);
    }

    @MethodAnnotation
    public List<String> getTargetComponentsAsList() {
        // Null, empty or whitespace-only text gives an empty list.
        if (StringUtils.isBlank(targetComponents)) {
            return Collections.emptyList();
        }
        // Parts are trimmed, and parts that are empty after trimming are dropped, so "a, ,b "
        // gives [a, b]. The returned list cannot be modified.
        return Splitter.on(',').omitEmptyStrings().trimResults().splitToList(targetComponents);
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
     * Copies every scalar field except external, which keeps its current value. Each list is
     * rebuilt from new element objects made by their copy constructors, and a null source list
     * becomes a null list here. Returns this so calls can be chained.
     */
    public CommonTemplate copyFrom(CommonTemplate from) {
        setName(from.getName());
        setDescription(from.getDescription());
        setIcon(from.getIcon());
        setDirName(from.getDirName());
        setTemplateType(from.getTemplateType());
        setBase(from.base);
        setPlatformVersionRange(from.getPlatformVersionRange());
        setTargetComponents(from.getTargetComponents());
        setPolymerVersion(from.getPolymerVersion());

        if (from.getMessages() == null) {
            this.messages = null;
        } else {
            this.messages = new ArrayList<>();
            for (PromptTemplate messageTemplate : from.getMessages()) {
                this.messages.add(new PromptTemplate(messageTemplate));
            }
        }

        if (from.getProcessedMessages() == null) {
            this.processedMessages = null;
        } else {
            this.processedMessages = new ArrayList<>();
            for (PromptTemplate messageTemplate : from.getProcessedMessages()) {
                this.processedMessages.add(new PromptTemplate(messageTemplate));
            }
        }

        if (from.getOverriddenMessages() == null) {
            this.overriddenMessages = null;
        } else {
            this.overriddenMessages = new ArrayList<>();
            for (PromptTemplate messageTemplate : from.getOverriddenMessages()) {
                this.overriddenMessages.add(new PromptTemplate(messageTemplate));
            }
        }

        if (from.getProperties() == null) {
            this.properties = null;
        } else {
            this.properties = new ArrayList<>();
            for (TemplateProperty property : from.getProperties()) {
                this.properties.add(new TemplateProperty(property));
            }
        }

        // Reads the field directly rather than calling getSourceFileItems, because that getter
        // wraps the list in Collections.unmodifiableList, which throws on null, so the null check
        // must see the raw field.
        if (from.sourceFileItems == null) {
            this.sourceFileItems = null;
        } else {
            this.sourceFileItems = new ArrayList<>();
            for (FileTemplate sourceTemplate : from.getSourceFileItems()) {
                this.sourceFileItems.add(new FileTemplate(sourceTemplate));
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

    @MethodAnnotation
    public List<FileTemplate> getSourceFileItems() {
        // Returns a read-only view backed by the field. Changes go through setSourceFileItems,
        // which stores the given list as it is.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<FileTemplate> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    /**
     * The name must equal the file's last name part exactly, and a null name matches only a null
     * part. A null or blank group matches every group; otherwise the groups must be equal.
     * Example: findSourceFiles("edit.xml", "") returns every file whose last part is edit.xml,
     * whatever its group.
     */
    public List<FileTemplate> findSourceFiles(String name, @Nullable String group) {
        return sourceFileItems.stream()
                .filter(it -> Objects.equals(name, it.getNameLastPart())
                        && (StringUtils.isBlank(group) || group.equals(it.getGroup())))
                .collect(Collectors.toList());
    }

    public List<FileTemplate> findSourceFiles(String name) {
        return findSourceFiles(name, null);
    }

    @Nullable
    public TemplateProperty getPropertyByType(TemplateProperty.PropertyType type) {
        // A type whose isOnlyOne is false throws IllegalArgumentException before any search.
        // Otherwise the first property of that type is returned, or null if there is none.
        if (!type.isOnlyOne()) {
            throw new IllegalArgumentException("Incorrect property type");
        }
        return properties.stream()
                .filter(it -> it.getPropertyType() == type)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public TemplateProperty findPropertyByCode(String code) {
        // A null list, which copyFrom can leave, means no property is found.
        if (properties == null) {
            return null;
        }
        return properties.stream()
                .filter(p -> Objects.equals(code, p.getCode()))
                .findFirst()
                .orElse(null);
    }

    @Nonnull
    public TemplateProperty getPropertyByCode(String code) {
        // Runs the same search as findPropertyByCode, but when nothing is found it throws
        // IllegalStateException naming the code.
        TemplateProperty property = findPropertyByCode(code);
        if (property == null) {
            throw new IllegalStateException("Property with code '" + code + "' not found");
        }
        return property;
    }

    @Override
    public String toString() {
        return templateName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Using instanceof lets a subclass instance equal a base template that has the same three
        // fields.
        if (!(o instanceof CommonTemplate))
            return false;
        CommonTemplate that = (CommonTemplate) o;
        return Objects.equals(templateName, that.templateName) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(templateName, dirName, templateType);
    }

    public int compareByName(@Nonnull CommonTemplate o) {
        // commons-lang ObjectUtils.compare sorts a null name before any non-null name and treats
        // two null names as equal.
        return ObjectUtils.compare(this.templateName, o.templateName);
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    @Override
    public int compareTo(@Nonnull CommonTemplate o) {
        // Orders by name only, so two templates with the same name but a different directory or
        // type compare as 0 even though they are not equal.
        return compareByName(o);
    }

    /**
     * Each type names the subfolder that resolveDirectory uses: SCREEN maps to screen and
     * POLYMER_COMPONENT maps to polymer.
     */
    public enum TemplateType {
        SCREEN("screen"),
        POLYMER_COMPONENT("polymer");

        private String templateDirName;

        TemplateType(String templateDirName) {
            this.templateDirName = templateDirName;
        }

        public String getTemplateDirName() {
            return templateDirName;
        }
    }
}
