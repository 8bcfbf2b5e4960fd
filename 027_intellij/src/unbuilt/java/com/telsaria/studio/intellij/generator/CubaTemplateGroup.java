/*
 * Registers a "CUBA" group of file templates with the IDE's template settings. The IDE calls
 * getFileTemplatesDescriptor, which builds the group under the CUBA tree icon and adds one
 * descriptor per listed template name. Each descriptor comes from createDescriptor, which picks
 * the icon from the file type that the name's extension maps to. The group lists thirteen
 * templates; the other name constants are not added here.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CubaTemplateGroup implements FileTemplateGroupDescriptorFactory {

    /**
     * Template names double as file names: the part after the last dot (".java", ".kt", ".xml")
     * decides the file type and so the icon shown next to the template.
     */
    public static final String ENTITY_JAVA = "Entity.java";
    public static final String ENTITY_KOTLIN = "Entity.kt";

    public static final String JAVA_ENTITY_CHANGE_LISTENER = "EntityChangeListener.java";
    public static final String KT_ENTITY_CHANGE_LISTENER = "EntityChangeListener.kt";

    public static final String JAVA_APPLICATION_CONTEXT_LISTENER = "ApplicationContextListener.java";
    public static final String KT_APPLICATION_CONTEXT_LISTENER = "ApplicationContextListener.kt";

    public static final String JAVA_AUTH_LISTENER = "AuthListener.java";
    public static final String KT_AUTH_LISTENER = "AuthListener.kt";

    public static final String ENUMERATION_JAVA = "Enumeration.java";
    public static final String ENUMERATION_KOTLIN = "Enumeration.kt";

    public static final String SERVICE_INTERFACE_JAVA = "ServiceInterface.java";
    public static final String SERVICE_INTERFACE_KOTLIN = "ServiceInterface.kt";

    public static final String SERVICE_BEAN_JAVA = "ServiceBean.java";
    public static final String SERVICE_BEAN_KOTLIN = "ServiceBean.kt";

    public static final String COMPONENT_BEAN_JAVA = "ComponentBean.java";
    public static final String COMPONENT_BEAN_KOTLIN = "ComponentBean.kt";

    public static final String FRAME_XML = "Frame.xml";
    public static final String REST_QUERIES = "rest-queries.xml";
    public static final String REST_SERVICES = "rest-services.xml";

    public static final String CUBA_7_SCREEN_DESCRIPTOR = "cuba_7_descriptor.xml";
    public static final String CUBA_7_SCREEN_FRAGMENT_DESCRIPTOR = "cuba_7_fragment-descriptor.xml";

    public static final String CONFIG_JAVA = "Config.java";
    public static final String CONFIG_KOTLIN = "Config.kt";

    public static final String MBEAN_INTERFACE_JAVA = "MBeanInterface.java";
    public static final String MBEAN_INTERFACE_KOTLIN = "MBeanInterface.kt";

    public static final String MBEAN_BEAN_JAVA = "MBeanBean.java";
    public static final String MBEAN_BEAN_KOTLIN = "MBeanBean.kt";

    @Override
    public FileTemplateGroupDescriptor getFileTemplatesDescriptor() {
        // The group's display name and icon are shared by every template added below, and
        // insertion order is the order they are listed in.
        FileTemplateGroupDescriptor group = new FileTemplateGroupDescriptor(
                "CUBA", CubaIcons.Tree.Cuba);
        group.addTemplate(createDescriptor(ENTITY_JAVA));
        group.addTemplate(createDescriptor(JAVA_ENTITY_CHANGE_LISTENER));
        group.addTemplate(createDescriptor(SERVICE_INTERFACE_JAVA));
        group.addTemplate(createDescriptor(SERVICE_BEAN_JAVA));
        group.addTemplate(createDescriptor(COMPONENT_BEAN_JAVA));
        group.addTemplate(createDescriptor(FRAME_XML));
        group.addTemplate(createDescriptor(REST_QUERIES));
        group.addTemplate(createDescriptor(REST_SERVICES));
        group.addTemplate(createDescriptor(CUBA_7_SCREEN_DESCRIPTOR));
        group.addTemplate(createDescriptor(CONFIG_JAVA));
        group.addTemplate(createDescriptor(MBEAN_BEAN_JAVA));
        group.addTemplate(createDescriptor(MBEAN_INTERFACE_JAVA));
        // Entity.kt is the one Kotlin name added here; it gets the Kotlin file type icon through
        // its ".kt" extension, unlike the ".java" names above it.
        group.addTemplate(createDescriptor(ENTITY_KOTLIN));
        return group;
    }

    /**
     * Each call returns a fresh descriptor, so no descriptor is shared between groups or calls.
     */
    @Contract("_ -> new")
    private FileTemplateDescriptor createDescriptor(@NotNull @NonNls String fileName) {
        // The file type is looked up by extension only; for example "rest-queries.xml" resolves to
        // the XML type, so the template shows the XML icon.
        FileType fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName);
        //noinspection NullableProblems
        return new FileTemplateDescriptor(fileName, fileType.getIcon());
    }
}
