/*
 * Registers a file template group named "CUBA" with the IDE, so these templates appear under that
 * group in the template settings, shown with the CUBA icon. Each template is identified by its
 * file name, and that name's extension picks the file type whose icon is shown next to it. The
 * public name constants let other code refer to the same templates, but only twelve of them are
 * placed in the group. Building the group happens on each call, and each descriptor is a new
 * object. No other state is kept.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory;
import com.intellij.openapi.fileTypes.FileTypeManager;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class CubaTemplateGroup implements FileTemplateGroupDescriptorFactory {

    /**
     * Each value is a template file name; its extension, such as .java or .xml, decides the file
     * type and icon in createDescriptor.
     */
    public static final String ENTITY_JAVA = "Entity.java";
    public static final String ENTITY_CHANGE_LISTENER = "EntityChangeListener.java";
    public static final String APPLICATION_CONTEXT_LISTENER = "ApplicationContextListener.java";
    public static final String AUTH_LISTENER = "AuthListener.java";
    public static final String ENUMERATION_JAVA = "Enumeration.java";
    public static final String SERVICE_INTERFACE_JAVA = "ServiceInterface.java";
    public static final String SERVICE_BEAN_JAVA = "ServiceBean.java";
    public static final String COMPONENT_BEAN_JAVA = "ComponentBean.java";
    public static final String FRAME_XML = "Frame.xml";
    public static final String REST_QUERIES = "rest-queries.xml";
    public static final String REST_SERVICES = "rest-services.xml";

    public static final String CUBA_7_SCREEN_DESCRIPTOR = "cuba_7_descriptor.xml";
    public static final String CUBA_7_SCREEN_FRAGMENT_DESCRIPTOR = "cuba_7_fragment-descriptor.xml";

    public static final String CONFIG_JAVA = "Config.java";
    public static final String MBEAN_INTERFACE_JAVA = "MBeanInterface.java";
    public static final String MBEAN_BEAN_JAVA = "MBeanBean.java";

    @Override
    public FileTemplateGroupDescriptor getFileTemplatesDescriptor() {
        // A new group is built on every call; the descriptor array sets which templates the group
        // holds.
        final FileTemplateGroupDescriptor group = new FileTemplateGroupDescriptor(
                "CUBA",
                CubaIcons.Cuba,
                new FileTemplateDescriptor[]{
                        createDescriptor(ENTITY_JAVA),
                        createDescriptor(ENTITY_CHANGE_LISTENER),
                        createDescriptor(SERVICE_INTERFACE_JAVA),
                        createDescriptor(SERVICE_BEAN_JAVA),
                        createDescriptor(COMPONENT_BEAN_JAVA),
                        createDescriptor(FRAME_XML),
                        createDescriptor(REST_QUERIES),
                        createDescriptor(REST_SERVICES),
                        createDescriptor(CUBA_7_SCREEN_DESCRIPTOR),
                        createDescriptor(CONFIG_JAVA),
                        createDescriptor(MBEAN_BEAN_JAVA),
                        createDescriptor(MBEAN_INTERFACE_JAVA),
                }
                );

        return group;
    }

    @Contract("_ -> new")
    private FileTemplateDescriptor createDescriptor(@NonNls @NotNull String fileName) {
        // The icon comes from the file type matched by extension, so "Entity.java" shows the Java
        // file icon and "Frame.xml" the XML one; a name with an unrecognized extension gets the
        // unknown file type's icon.
        return new FileTemplateDescriptor(fileName, FileTypeManager.getInstance().getFileTypeByFileName(fileName).getIcon());
    }

}
