/*
 * Registers a "CUBA" group of file templates with the IDE's file-template settings. Each constant
 * holds the file name of a template, extension included. getFileTemplatesDescriptor turns a chosen
 * list of these names into descriptors through createDescriptor. That method gives each descriptor
 * the icon of the file type matching the name's extension. The group itself carries the CUBA tree
 * icon.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory;
import com.intellij.openapi.fileTypes.FileTypeManager;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The IDE calls this factory to learn which templates to list and under which group heading.
 */
public class CubaTemplateGroup implements FileTemplateGroupDescriptorFactory {

    /**
     * The extension of each name decides the icon createDescriptor picks, so renaming a constant's
     * extension changes its file type.
     */
    public static final @NonNls String ENTITY_JAVA = "Entity.java";
    public static final @NonNls String ENTITY_KOTLIN = "KtEntity.kt";
    public static final @NonNls String JAVA_ENTITY_CHANGE_LISTENER = "EntityChangeListener.java";
    public static final @NonNls String KT_ENTITY_CHANGE_LISTENER = "KtEntityChangeListener.kt";
    public static final @NonNls String JAVA_APPLICATION_CONTEXT_LISTENER = "ApplicationContextListener.java";
    public static final @NonNls String KT_APPLICATION_CONTEXT_LISTENER = "KtApplicationContextListener.kt";
    public static final @NonNls String JAVA_AUTH_LISTENER = "AuthListener.java";
    public static final @NonNls String KT_AUTH_LISTENER = "KtAuthListener.kt";
    public static final @NonNls String ENUMERATION_JAVA = "Enumeration.java";
    public static final @NonNls String ENUMERATION_KOTLIN = "KtEnumeration.kt";
    public static final @NonNls String SERVICE_INTERFACE_JAVA = "ServiceInterface.java";
    public static final @NonNls String SERVICE_INTERFACE_KOTLIN = "KtServiceInterface.kt";
    public static final @NonNls String SERVICE_BEAN_JAVA = "ServiceBean.java";
    public static final @NonNls String SERVICE_BEAN_KOTLIN = "KtServiceBean.kt";
    public static final @NonNls String COMPONENT_BEAN_JAVA = "ComponentBean.java";
    public static final @NonNls String COMPONENT_BEAN_KOTLIN = "KtComponentBean.kt";
    /**
     * XML templates for screens and REST configuration; their ".xml" names resolve to the XML file
     * type.
     */
    public static final @NonNls String FRAME_XML = "Frame.xml";
    public static final @NonNls String REST_QUERIES = "rest-queries.xml";
    public static final @NonNls String REST_SERVICES = "rest-services.xml";
    public static final @NonNls String CUBA_7_SCREEN_DESCRIPTOR = "cuba_7_descriptor.xml";
    public static final @NonNls String CUBA_7_SCREEN_FRAGMENT_DESCRIPTOR = "cuba_7_fragment-descriptor.xml";
    public static final @NonNls String CONFIG_JAVA = "Config.java";
    public static final @NonNls String CONFIG_KOTLIN = "KtConfig.kt";
    public static final @NonNls String MBEAN_INTERFACE_JAVA = "MBeanInterface.java";
    public static final @NonNls String MBEAN_INTERFACE_KOTLIN = "KtMBeanInterface.kt";
    public static final @NonNls String MBEAN_BEAN_JAVA = "MBeanBean.java";
    public static final @NonNls String MBEAN_BEAN_KOTLIN = "KtMBeanBean.kt";
    public static final @NonNls String ROLE_JAVA = "Role.java";
    public static final @NonNls String ROLE_KOTLIN = "KtRole.kt";
    /**
     * Names containing spaces still resolve to a file type, because the lookup goes by the
     * trailing extension.
     */
    public static final @NonNls String JUNIT_4_TEST_CONTAINER_DECLARATION = "JUnit4 test container declaration.java";
    public static final @NonNls String JUNIT_4_TEST_UI_ENVIRONMENT_DECLARATION = "JUnit4 test ui environment declaration.java";
    public static final @NonNls String JUNIT_5_TEST_CONTAINER_DECLARATION = "JUnit5 test container declaration.java";
    public static final @NonNls String JUNIT_5_TEST_UI_ENVIRONMENT_DECLARATION = "JUnit5 test ui environment declaration.java";
    public static final @NonNls String WEB_TEST_CONTAINER_JAVA = "Web Test Container.java";
    /**
     * Kotlin templates carry a "Kt" or "Kotlin" prefix and a ".kt" extension beside their Java
     * counterparts.
     */
    public static final @NonNls String WEB_TEST_CONTAINER_KOTLIN = "Kotlin Web Test Container.kt";
    public static final @NonNls String MIDDLEWARE_TEST_CONTAINER_JAVA = "Middleware Test Container.java";
    public static final @NonNls String MIDDLEWARE_TEST_CONTAINER_KOTLIN = "Kotlin Middleware Test Container.kt";

    @Override
    public FileTemplateGroupDescriptor getFileTemplatesDescriptor() {
        // Only the 21 names passed here appear in the group, and they appear in this order. A
        // constant left out of this call gets no descriptor from this factory.
        FileTemplateDescriptor[] templateDescriptors = StreamEx.of(ENTITY_JAVA, JAVA_ENTITY_CHANGE_LISTENER,
                SERVICE_INTERFACE_JAVA, SERVICE_BEAN_JAVA, COMPONENT_BEAN_JAVA, FRAME_XML, REST_QUERIES, REST_SERVICES, CUBA_7_SCREEN_DESCRIPTOR,
                CONFIG_JAVA, MBEAN_BEAN_JAVA, MBEAN_INTERFACE_JAVA, ENTITY_KOTLIN, JUNIT_4_TEST_CONTAINER_DECLARATION, JUNIT_4_TEST_UI_ENVIRONMENT_DECLARATION,
                JUNIT_5_TEST_CONTAINER_DECLARATION, JUNIT_5_TEST_UI_ENVIRONMENT_DECLARATION, WEB_TEST_CONTAINER_JAVA,
                WEB_TEST_CONTAINER_KOTLIN, MIDDLEWARE_TEST_CONTAINER_JAVA,
                MIDDLEWARE_TEST_CONTAINER_KOTLIN)
                .map((this::createDescriptor))
                .toArray(FileTemplateDescriptor[]::new);

        // The group title "CUBA" and the tree icon label the group in the template settings.
        return new FileTemplateGroupDescriptor("CUBA", CubaIcons.Tree.Cuba, templateDescriptors);
    }

    @Contract("_ -> new")
    private FileTemplateDescriptor createDescriptor(@NonNls @NotNull String name) {
        // The icon comes from the file type registered for the name: "Frame.xml" gets the XML
        // type's icon and "Entity.java" the Java type's icon.
        return new FileTemplateDescriptor(name, FileTypeManager.getInstance().getFileTypeByFileName(name).getIcon());
    }
}
