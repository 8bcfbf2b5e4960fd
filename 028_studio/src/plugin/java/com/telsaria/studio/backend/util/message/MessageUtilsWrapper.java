package com.telsaria.studio.backend.util.message;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.Nullable;

public interface MessageUtilsWrapper {

    /**
     * Resolved as a project-level service.
     */
    static MessageUtilsWrapper getInstance(Project project) {
        return ServiceManager.getService(project, MessageUtilsWrapper.class);
    }

    static String createFullMessageKey(PsiClass psiClass, @Nullable String propertyName) {
        String qualifiedName = psiClass.getQualifiedName();
        StringBuilder key = new StringBuilder(CubaMessages.MESSAGE_PREFIX + ClassUtil.extractPackageName(qualifiedName) + "/"
                + psiClass.getName());
        if (propertyName != null)
            key.append(".").append(propertyName);
        return key.toString();
    }

    /**
     * Search message from properties files for given keys.
     * @param clazz Start element for search.
     * @param message Full key of message. Starts with msg://.
     * @return value of message
     */
    @Nullable
    String findPropertyValue(PsiClass clazz, String message);

    @Nullable
    String findPropertyValue(XmlFile xmlFile, String message);

    boolean isMessageString(String strValue);
}
