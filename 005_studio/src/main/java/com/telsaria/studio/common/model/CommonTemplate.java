/*
 * Describes a template: display data, version and target-component settings, localized messages,
 * typed properties and the source file items it holds. resolveTemplateDir places it under a
 * subdirectory chosen by its TemplateType and its own dirName. copyFrom rebuilds each list from
 * copy constructors, so the copy can be changed without touching the source. Lookups find source
 * files by the last part of their name and properties by type or code. Equality uses only name,
 * dirName and type.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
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

public class CommonTemplate implements Comparable<CommonTemplate> {

    public static final String NAME = "name";
    public static final String ICON = "icon";
    public static final String DESCRIPTION = "description";
    public static final String DIR_NAME = "dirName";
    public static final String PLATFORM_VERSION_RANGE = "platformVersionRange";
    public static final String TARGET_COMPONENTS = "targetComponents";
    public static final String POLYMER_VERSION = "polymerVersion";

    /**
     * Each type names the subdirectory, under the common templates path, that holds templates of
     * that kind.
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
     * copyFrom does not copy this flag, so a copy keeps its own value.
     */
    private boolean external = false;

    /**
     * The lists start empty, but copyFrom carries a null list over as null instead of creating an
     * empty one.
     */
    private List<SourceFileItem> sourceFileItems = new ArrayList<>();
    private List<TemplateLocMessage> messages = new ArrayList<>();
    private List<TemplateLocMessage> overriddenMessages = new ArrayList<>();
    private List<TemplateLocMessage> processedMessages = new ArrayList<>();
    private List<TemplateProperty> properties = new ArrayList<>();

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

    public Path resolveTemplateDir(Path commonTemplatesPath) {
        // Example: base path "templates", type SCREEN and dirName "blank" resolve to
        // templates/screen/blank; with templateType unset this throws NullPointerException.
        return commonTemplatesPath.resolve(templateType.getTemplateDirName()).resolve(dirName);
    }

    @IgnoreChanges
    public List<String> getTargetComponentsAsList() {
        // Blank covers null, so an unset value yields an empty list.
        if (StringUtils.isBlank(targetComponents)) {
            return Collections.emptyList();
        }
        // Example: " a, ,b " gives [a, b]; empty strings are dropped after trimming, so the
        // whitespace-only middle part goes too. The returned list cannot be modified.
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
     * Scalar fields are copied as they are. Each list is rebuilt with copy constructors, so no
     * element object is shared, and a null list in other stays null here. Returns this for
     * chaining.
     */
    public CommonTemplate copyFrom(CommonTemplate other) {
        setName(other.getName());
        setDescription(other.getDescription());
        setIcon(other.getIcon());
        setDirName(other.getDirName());
        setTemplateType(other.getTemplateType());
        // Reads the field directly; this is the same value that other.isBase() returns.
        setBase(other.isBase);
        setPlatformVersionRange(other.getPlatformVersionRange());
        setTargetComponents(other.getTargetComponents());
        setPolymerVersion(other.getPolymerVersion());

        if (other.getMessages() == null) {
            this.messages = null;
        } else {
            this.messages = new ArrayList<>();
            for (TemplateLocMessage locMessage : other.getMessages()) {
                messages.add(new TemplateLocMessage(locMessage));
            }
        }

        if (other.getProcessedMessages() == null) {
            this.processedMessages = null;
        } else {
            this.processedMessages = new ArrayList<>();
            for (TemplateLocMessage locMessage : other.getProcessedMessages()) {
                processedMessages.add(new TemplateLocMessage(locMessage));
            }
        }

        if (other.getOverriddenMessages() == null) {
            this.overriddenMessages = null;
        } else {
            this.overriddenMessages = new ArrayList<>();
            for (TemplateLocMessage locMessage : other.getOverriddenMessages()) {
                overriddenMessages.add(new TemplateLocMessage(locMessage));
            }
        }

        if (other.getProperties() == null) {
            this.properties = null;
        } else {
            this.properties = new ArrayList<>();
            for (TemplateProperty templateProperty : other.getProperties()) {
                properties.add(new TemplateProperty(templateProperty));
            }
        }

        if (other.sourceFileItems == null) {
            this.sourceFileItems = null;
        } else {
            this.sourceFileItems = new ArrayList<>();
            for (SourceFileItem sourceFileItem : other.sourceFileItems) {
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

    @IgnoreChanges
    public List<SourceFileItem> getSourceFileItems() {
        // Callers cannot add or remove items through this view, but it still shows later changes
        // made to the underlying list object.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<SourceFileItem> sourceFileItems) {
        // Stores the given list itself, not a copy.
        this.sourceFileItems = sourceFileItems;

    }

    public List<SourceFileItem> getSourcesByName(String name, @Nullable String group) {
        // Matches the part of the name after the last '/', so "browse" matches an item named
        // "screens/browse"; a blank group matches any group, and otherwise the item's group must
        // equal it.
        return sourceFileItems.stream()
                .filter(sourceFileItem -> Objects.equals(name, sourceFileItem.getNameLastPart()) &&
                        (StringUtils.isBlank(group) || group.equals(sourceFileItem.getGroup())))
                .collect(Collectors.toList());
    }

    public List<SourceFileItem> getSourcesByName(String name) {
        return getSourcesByName(name, null);
    }

    @Nullable
    public TemplateProperty getProperty(TemplateProperty.PropertyType type) {
        // Only property types that may occur once can be looked up this way, because just the
        // first match is returned; any other type throws IllegalArgumentException.
        if (!type.isOnlyOne()) {
            throw new IllegalArgumentException("Incorrect property type");
        }
        return properties.stream()
                .filter(templateProperty -> templateProperty.getPropertyType() == type)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public TemplateProperty getPropertyOrNull(String propertyCode) {
        // A null list counts as no match.
        if (properties == null) {
            return null;
        }
        return properties.stream()
                .filter(screenTemplateProperty -> Objects.equals(propertyCode, screenTemplateProperty.getCode()))
                .findFirst()
                .orElse(null);
    }

    @Nonnull
    public TemplateProperty getProperty(String propertyCode) {
        TemplateProperty property = getPropertyOrNull(propertyCode);
        // Unlike getPropertyOrNull, a missing code is an error here.
        if (property == null) {
            throw new IllegalStateException("Property with code '" + propertyCode + "' not found");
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
        if (!(o instanceof CommonTemplate)) return false;
        CommonTemplate that = (CommonTemplate) o;
        // equals and hashCode use the same three fields, so they stay consistent; no other field
        // counts.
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
        // Orders by name alone, with null first, so two templates that differ only in dirName or
        // type compare as 0.
        return ObjectUtils.compare(name, o.name);
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * A source file within a template: the final name and extension identify it, and the template
     * file name, source code and group can be changed.
     */
    public static class SourceFileItem {

        private final String name;
        private final String fileExt;

        private String templateFileName;
        private String sourceCode;
        private String group;

        /**
         * Copies every field; all of them are immutable strings, so the copy is independent of
         * item.
         */
        public SourceFileItem(SourceFileItem item) {
            this.name = item.getName();
            this.templateFileName = item.getTemplateFileName();
            this.sourceCode = item.getSourceCode();
            this.fileExt = item.getFileExt();
            this.group = item.getGroup();
        }

        public SourceFileItem(String name, String fileExt) {
            this.name = name;
            this.fileExt = fileExt;
        }

        public Path resolveSourcePath(Path templatePath) {
            // Example: name "browse" and fileExt "xml" give templatePath/browse.xml; a name
            // containing '/' resolves to a nested path.
            return templatePath.resolve(name + '.' + fileExt);
        }

        public String getTemplateFileNameWithExt() {
            // Joins the extension to templateFileName, which is set on its own and can differ from
            // name.
            return templateFileName + '.' + fileExt;
        }

        public String getName() {
            return name;
        }

        public String getNameLastPart() {
            String nonNullName = Strings.nullToEmpty(name);
            // Example: "screens/browse" gives "browse"; with no '/', lastIndexOf returns -1 and
            // the whole name comes back; a null name gives "".
            return nonNullName.substring(nonNullName.lastIndexOf("/") + 1);
        }

        public String getFileExt() {
            return fileExt;
        }

        public String getTemplateFileName() {
            return templateFileName;
        }

        public void setTemplateFileName(String templateFileName) {
            this.templateFileName = templateFileName;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }
    }
}
