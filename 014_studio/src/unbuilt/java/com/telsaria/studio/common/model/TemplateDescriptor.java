/*
 * Describes a code template: display data, the template kind and directory, a version range, and
 * lists of messages, properties and source files. copyFrom rebuilds every list by
 * copy-constructing each element, and the lookup methods pick a source file or property out of
 * those lists. Equality and hashing rest on name, dirName and templateType, and ordering on name
 * alone, so two descriptors with different list contents can still be equal.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.Exposed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class TemplateDescriptor implements Comparable {

    /**
     * String constants spelling the names of fields below.
     */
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
     * Each list starts empty rather than null, though the setters and copyFrom can store null.
     */
    private List<SourceFile> sourceFileItems = new ArrayList<>();
    private List<TemplateMessage> messages = new ArrayList<>();
    private List<TemplateMessage> processedMessages = new ArrayList<>();

    private List<TemplateProperty> properties = new ArrayList<>();

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    @Exposed
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Exposed
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Exposed
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Exposed
    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    @Exposed
    public List<TemplateProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<TemplateProperty> properties) {
        this.properties = properties;
    }

    @Exposed
    public List<TemplateMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TemplateMessage> messages) {
        this.messages = messages;
    }

    @Exposed
    public List<TemplateMessage> getProcessedMessages() {
        return processedMessages;
    }

    public void setProcessedMessages(List<TemplateMessage> processedMessages) {
        this.processedMessages = processedMessages;
    }

    public Path resolveTemplateDir(Path inputDir) {
        // Resolves two levels under inputDir, e.g. a SCREEN template with dirName "blank" maps to
        // inputDir/screen/blank.
        return inputDir
                .resolve(templateType.getTemplateDirName())
                .resolve(dirName);
    }

    public String getPlatformVersionRange() {
        return platformVersionRange;
    }

    public void setPlatformVersionRange(String platformVersionRange) {
        this.platformVersionRange = platformVersionRange;
    }

    /**
     * Overwrites this descriptor with other's values and returns this for chaining. Scalar fields
     * are assigned directly. Each list is rebuilt from new element copies, and a null list on the
     * other side becomes null here, so adding or removing entries on either descriptor does not
     * affect the other.
     */
    public TemplateDescriptor copyFrom(TemplateDescriptor other) {
        setName(other.getName());
        setDescription(other.getDescription());
        setIcon(other.getIcon());
        setDirName(other.getDirName());
        setTemplateType(other.getTemplateType());
        setBase(other.base);
        setPlatformVersionRange(other.getPlatformVersionRange());

        if (other.getMessages() == null) {
            messages = null;
        } else {
            messages = new ArrayList<>();
            for (TemplateMessage message : other.getMessages()) {
                messages.add(new TemplateMessage(message));
            }
        }

        if (other.getProcessedMessages() == null) {
            processedMessages = null;
        } else {
            processedMessages = new ArrayList<>();
            for (TemplateMessage message : other.getProcessedMessages()) {
                processedMessages.add(new TemplateMessage(message));
            }
        }

        if (other.getProperties() == null) {
            properties = null;
        } else {
            properties = new ArrayList<>();
            for (TemplateProperty property : other.getProperties()) {
                properties.add(new TemplateProperty(property));
            }
        }

        // Reads the field for the null check because getSourceFileItems would wrap it.
        // SourceFile's copy constructor drops the selected flag, so findSourceFile on the copy
        // falls back to the first match.
        if (other.sourceFileItems == null) {
            sourceFileItems = null;
        } else {
            sourceFileItems = new ArrayList<>();
            for (SourceFile sourceFile : other.getSourceFileItems()) {
                sourceFileItems.add(new SourceFile(sourceFile));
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

    @Exposed
    public List<SourceFile> getSourceFileItems() {
        // Returns a read-only view over the live list. Callers cannot add or remove through it,
        // yet they see later changes; replacing the list goes through setSourceFileItems.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<SourceFile> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    @Exposed
    @Nullable
    public SourceFile findSourceFile(String name) {
        // Chooses among files sharing the name: a single match is returned as is. With several,
        // the first selected one wins, otherwise the first match. With none the result is null.
        // Example: two files named "Main", the second selected, gives the second.
        List<SourceFile> sourceFiles = findSourceFiles(name);
        if (sourceFiles.size() == 1) {
            return sourceFiles.get(0);
        } else {
            SourceFile selectedFile = sourceFiles.stream()
                    .filter(SourceFile::isSelected)
                    .findFirst()
                    .orElse(null);

            return selectedFile == null && !sourceFiles.isEmpty() ?
                    sourceFiles.get(0) :
                    selectedFile;
        }
    }

    public List<SourceFile> findSourceFiles(String name) {
        // Objects.equals lets a null name match files whose name is null.
        return sourceFileItems.stream()
                .filter(sourceFile -> Objects.equals(name, sourceFile.getName()))
                .collect(Collectors.toList());
    }

    @Nullable
    public TemplateProperty findPropertyByType(PropertyType propertyType) {
        // Only property types whose isOnlyOne is true may be looked up this way; others throw
        // IllegalArgumentException. The first property of the given type is returned.
        if (!propertyType.isOnlyOne()) {
            throw new IllegalArgumentException("Incorrect property type");
        }
        return properties.stream()
                .filter(property -> property.getPropertyType() == propertyType)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public TemplateProperty findPropertyByCode(String code) {
        // A null list, possible after setProperties or copyFrom, yields null instead of an
        // exception.
        if (properties == null)
            return null;
        return properties.stream()
                .filter(property -> Objects.equals(code, property.getCode()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Non-null variant of findPropertyByCode that throws IllegalStateException naming the code
     * when no property matches.
     */
    @Nonnull
    public TemplateProperty getPropertyByCode(String code) {
        TemplateProperty property = findPropertyByCode(code);
        if (property == null) {
            throw new IllegalStateException("Property with code '" + code + "' not found");
        }
        return property;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matches on name, dirName and templateType only; instanceof lets subclasses compare
        // equal.
        if (!(o instanceof TemplateDescriptor)) return false;
        TemplateDescriptor that = (TemplateDescriptor) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(dirName, that.dirName) &&
                templateType == that.templateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, dirName, templateType);
    }

    public int compareByName(@Nonnull TemplateDescriptor other) {
        // ObjectUtils.compare ranks a null name below any non-null one.
        return ObjectUtils.compare(name, other.name);
    }

    @Override
    public int compareTo(@Nonnull Object o) {
        // Casts the argument, so passing a non-descriptor throws ClassCastException.
        return compareByName((TemplateDescriptor) o);
    }
}
