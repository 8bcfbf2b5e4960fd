/*
 * Describes one code-generation template: its descriptive fields, the source files it produces,
 * its localized messages and its properties. A template is stored under the templates directory in
 * a folder named by its TemplateType, then by dirName, and resolveTemplateDir and
 * SourceFileItem.resolveSourcePath build that path. copyFrom gives a deep copy of the lists, so a
 * template can be edited without touching the one it was copied from. Templates sort by order,
 * then by name, but equality uses only name, dirName and type.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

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

    /**
     * Key strings whose values match the names of the fields below.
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

    /**
     * Default sort weight used by compareTo; templates that never set it sort together at 1000 and
     * are then ordered by name.
     */
    private Integer order = 1000;
    private boolean external = false;

    private List<SourceFileItem> sourceFileItems = new ArrayList<>();
    private List<TemplateLocMessage> messages = new ArrayList<>();
    private List<TemplateLocMessage> overriddenMessages = new ArrayList<>();
    /**
     * Copied by copyFrom like the other lists, but there is no setter, so this list is filled only
     * through the live list returned by its getter.
     */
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

    public String getName() {
        return name;
    }

    /**
     * External templates take their name with each hyphen replaced by a space and the first letter
     * in upper case, so "my-new-screen" shows as "My new screen". Other templates show the name
     * unchanged.
     */
    public String getDisplayName() {
        if (isExternal()) {
            return StringUtils.capitalize(name.replace('-', ' '));
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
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
     * templateType must be set or this throws; for SCREEN and dirName "browse" the result is
     * templatesDir/screen/browse.
     */
    public Path resolveTemplateDir(Path templatesDir) {
        return templatesDir.resolve(templateType.getTemplateDirName()).resolve(dirName);
    }

    public List<String> getTargetComponentsAsList() {
        // A null, empty or whitespace-only value gives an empty, immutable list.
        if (StringUtils.isBlank(targetComponents)) {
            return Collections.emptyList();
        }
        // Splits on '&', trims each part and drops empty parts, so " a & b&&c " gives [a, b, c].
        return Splitter.on('&')
                .omitEmptyStrings()
                .trimResults()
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
     * Copies every descriptive field, then builds new lists of copies made with each element's
     * copy constructor, so later edits to either template's items leave the other's alone. A null
     * list in the source stays null here. order and external are not copied. Returns this so the
     * call can be chained after a constructor.
     */
    public CommonTemplate copyFrom(CommonTemplate other) {

        setName(other.getName());
        setDescription(other.getDescription());
        setIcon(other.getIcon());
        setDirName(other.getDirName());
        setTemplateType(other.getTemplateType());
        setBase(other.isBase);
        setPlatformVersionRange(other.getPlatformVersionRange());
        setTargetComponents(other.getTargetComponents());
        setPolymerVersion(other.getPolymerVersion());

        if (other.getMessages() == null) {
            this.messages = null;
        } else {
            this.messages = new ArrayList<>();
            for (TemplateLocMessage msg : other.getMessages()) {
                messages.add(new TemplateLocMessage(msg));
            }
        }
        if (other.getProcessedMessages() == null) {
            this.processedMessages = null;
        } else {
            this.processedMessages = new ArrayList<>();
            for (TemplateLocMessage msg : other.getProcessedMessages()) {
                processedMessages.add(new TemplateLocMessage(msg));
            }
        }
        if (other.getOverriddenMessages() == null) {
            this.overriddenMessages = null;
        } else {
            this.overriddenMessages = new ArrayList<>();
            for (TemplateLocMessage msg : other.getOverriddenMessages()) {
                overriddenMessages.add(new TemplateLocMessage(msg));
            }
        }
        if (other.getProperties() == null) {
            this.properties = null;
        } else {
            this.properties = new ArrayList<>();
            for (TemplateProperty prop : other.getProperties()) {
                properties.add(new TemplateProperty(prop));
            }
        }
        if (other.sourceFileItems == null) {
            this.sourceFileItems = null;
        } else {
            this.sourceFileItems = new ArrayList<>();
            for (SourceFileItem sourceFileItem : other.getSourceFileItems()) {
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

    public List<SourceFileItem> getSourceFileItems() {
        // A read-only view over the same list: callers can't add or remove items, but changes made
        // through setSourceFileItems or copyFrom show in the view.
        return Collections.unmodifiableList(sourceFileItems);
    }

    public void setSourceFileItems(List<SourceFileItem> sourceFileItems) {
        this.sourceFileItems = sourceFileItems;
    }

    /**
     * Matches on the part of the item name after its last '/', so "edit" matches an item named
     * "ui/edit". A blank or null group matches every group; otherwise the group must be equal.
     * Returns every match in list order, or an empty list.
     */
    public List<SourceFileItem> getSourcesByName(String name, @Nullable String group) {
        return sourceFileItems.stream()
                .filter(sfi -> Objects.equals(name, sfi.getNameLastPart())
                        && (StringUtils.isBlank(group)
                            || group.equals(sfi.getGroup())))
                .collect(Collectors.toList());
    }

    public List<SourceFileItem> getSourcesByName(String name) {
        return getSourcesByName(name, null);
    }

    @Nullable
    public TemplateProperty getProperty(TemplateProperty.PropertyType type) {
        // Returns the first property of the given type, or null when there is none.
        return properties.stream().filter(prop -> prop.getPropertyType() == type).findFirst().orElse(null);
    }

    @Nullable
    public TemplateProperty getPropertyOrNull(String code) {
        if (properties == null)
            return null;
        return properties.stream().filter(prop -> Objects.equals(code, prop.getCode())).findFirst().orElse(null);
    }

    /**
     * Use this when the property must exist; a missing code throws IllegalStateException, while
     * getPropertyOrNull returns null.
     */
    @Nonnull
    public TemplateProperty getProperty(String code) {
        TemplateProperty property = getPropertyOrNull(code);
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

    @Override
    public int compareTo(@Nonnull CommonTemplate o) {
        // Lower order first; equal orders fall back to the name in natural String order.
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

    /**
     * One source file that a template produces, named by a path-like name and a file extension.
     */
    public static class SourceFileItem {

        private final String name;
        private final String fileExt;
        private String templateFileName;
        private String sourceCode;
        private String group;

        /**
         * Copies every field, including the template file name and the source text.
         */
        public SourceFileItem(SourceFileItem other) {
            this.name = other.getName();
            this.templateFileName = other.getTemplateFileName();
            this.sourceCode = other.getSourceCode();
            this.fileExt = other.getFileExt();
            this.group = other.getGroup();
        }

        public SourceFileItem(String name, String ext) {
            this.name = name;
            this.fileExt = ext;
        }

        public Path resolveSourcePath(Path templateDir) {
            // Joins name and extension with a dot, so name "browse" and ext "xml" give
            // templateDir/browse.xml.
            return templateDir.resolve(name + "." + fileExt);
        }

        public String getTemplateFileNameWithExt() {
            // Uses the same extension as the produced file, so templateFileName "edit" with ext
            // "java" gives "edit.java".
            return templateFileName + "." + fileExt;
        }

        public String getName() {
            return name;
        }

        public String getNameLastPart() {
            // A null name becomes "", so the result is never null.
            String safeName = Strings.nullToEmpty(name);
            // With no '/' lastIndexOf gives -1 and the whole name is kept; for "a/b/c" the result
            // is "c".
            return safeName.substring(safeName.lastIndexOf("/") + 1);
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

    /**
     * Each kind of template names the subdirectory of the templates folder that holds its
     * templates.
     */
    public enum TemplateType {

        SCREEN("screen"),
        FRONT_COMPONENT("polymer");

        private String templateDirName;

        TemplateType(String templateDirName) {
            this.templateDirName = templateDirName;
        }

        public String getTemplateDirName() {
            return templateDirName;
        }
    }

}
