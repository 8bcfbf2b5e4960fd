/*
 * Adapts message lookups to the MessageUtilsWrapper interface by delegating to one MessageUtils
 * built for the project with its walking flag set to true. Both findPropertyValue overloads reject
 * non-message strings first, because parseDescriptorMessage throws on them. They then resolve the
 * search directory and the property inside a read action and return the property's value or null.
 */
package com.telsaria.studio.intellij.util.message;

import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.Nullable;

public class MessageUtilsImpl implements MessageUtilsWrapper {

    /**
     * Shared by every lookup on this instance and created once in the constructor.
     */
    private final MessageUtils messageUtils;

    public MessageUtilsImpl(Project project) {
        this.messageUtils = new MessageUtils(project, true);
    }

    @Nullable
    @Override
    public String findPropertyValue(PsiClass controllerClass, String message) {
        if (!isMessageString(message)) {
            return null;
        }

        // Parsing resolves packages and directories, so it runs under ReadAction.compute. A null
        // searchFrom means no bundle directory was found, so no bundle is searched.
        return ReadAction.compute(() -> {
            MessageSearchData searchData = messageUtils.parseDescriptorMessage(message, controllerClass);
            if (searchData.searchFrom == null)
                return null;
            IProperty property = messageUtils.findLocaleProperty(searchData);
            return property == null ? null : property.getValue();
        });
    }

    @Nullable
    @Override
    public String findPropertyValue(XmlFile descriptor, String message) {
        if (!isMessageString(message)) {
            return null;
        }

        return ReadAction.compute(() -> {
            MessageSearchData searchData = messageUtils.parseDescriptorMessage(message, descriptor);
            if (searchData.searchFrom == null)
                return null;
            IProperty property = messageUtils.findLocaleProperty(searchData);
            return property == null ? null : property.getValue();
        });
    }

    @Override
    public boolean isMessageString(String s) {
        return MessageUtils.isMessageString(s);
    }
}
