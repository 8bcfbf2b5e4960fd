/*
 * Keeps message properties in step with an entity's attributes after they change. generate first
 * records, in problems, each new attribute whose message key resolves but has no property in any
 * walked bundle file. It then collects the existing properties of removed attributes. If either
 * list has entries, one named write command adds the missing keys and deletes the collected
 * properties, so both edits form a single command.
 */
package com.telsaria.studio.intellij.util.message;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.inspection.fix.GenerateMessageFix;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalizedMessagesGenerator {
    private final Project project;
    private final PsiClass entityClass;

    /**
     * Filled by checkNewAttrNames and read by updateMessageProperties. It is never cleared in this
     * class, so entries last for the life of the instance.
     */
    private final List<MessageSearchData> problems;

    public LocalizedMessagesGenerator(Project project, PsiClass entityClass) {

        this.problems = new ArrayList<>();

        this.project = project;
        this.entityClass = entityClass;
    }

    public void generate(Set<String> removedAttrNames, Set<String> newAttrNames) {
        MessageUtils messageUtils = new MessageUtils(project, true);

        checkNewAttrNames(newAttrNames, messageUtils);

        List<IProperty> propertiesToRemove = checkRemovedAttrNames(removedAttrNames, messageUtils);

        if (!problems.isEmpty() || !propertiesToRemove.isEmpty()) {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update message.properties file after commit entity: " + entityClass.getName())
                    .run(() -> updateMessageProperties(propertiesToRemove));
        }
    }

    /**
     * Returns data only when the attribute's full key resolved to a bundle directory and is
     * non-empty. This lets callers skip attributes that have nowhere to look. It builds its own
     * MessageUtils with the one-argument constructor.
     */
    @Nullable
    private MessageSearchData findSearchData(PsiClass entityClass, String attrName) {
        String fullMessageKey = MessageUtilsWrapper.createFullMessageKey(entityClass, attrName);
        MessageUtils messageUtils = new MessageUtils(project);
        MessageSearchData searchData = messageUtils.parseDescriptorMessage(fullMessageKey, entityClass);
        if (searchData.searchFrom != null && !StringUtils.isEmpty(searchData.key)) {
            return searchData;
        }
        return null;
    }

    /**
     * Runs inside generate's write command. Each missing key is added to every properties file
     * GenerateMessageFix finds from its directory, or the user is told none exist. Then each
     * collected property's PSI element is deleted.
     */
    private void updateMessageProperties(List<IProperty> propertyToRemove) {
        for (MessageSearchData searchData : problems) {
            List<PropertiesFile> foundMessageFiles = GenerateMessageFix.findPropertyFiles(searchData.searchFrom);
            if (!foundMessageFiles.isEmpty()) {
                for (PropertiesFile propertiesFile : foundMessageFiles) {
                    GenerateMessageFix.addPropertyToFile(project, propertiesFile, searchData.key);
                }
            } else {
                Messages.showInfoMessage(project,
                        "Messages pack doesn't have any messages.properties files",
                        "Create Message");
            }
        }

        for (IProperty properties : propertyToRemove) {
            properties.getPsiElement().delete();
        }
    }

    @NotNull
    private List<IProperty> checkRemovedAttrNames(Set<String> removedAttrNames, MessageUtils messageUtils) {
        List<IProperty> propertiesToRemove = new ArrayList<>();
        List<IProperty> result = MetadataUtil.ra(() -> {
            for (String attrName : removedAttrNames) {
                MessageSearchData searchData = findSearchData(entityClass, attrName);
                if (searchData != null) {
                    List<IProperty> properties = messageUtils.findProperties(searchData);
                    propertiesToRemove.addAll(properties);
                }
            }
            return propertiesToRemove;
        });
        return result;
    }

    private void checkNewAttrNames(Set<String> newAttrNames, MessageUtils messageUtils) {

        MetadataUtil.ra(() -> {
            for (String attrName : newAttrNames) {
                MessageSearchData searchData = findSearchData(entityClass, attrName);
                if (searchData != null) {
                    List<IProperty> properties = messageUtils.findProperties(searchData);
                    // Only a key with no property in any walked file counts; an attribute already
                    // defined somewhere is left alone.
                    if (properties.isEmpty()) {
                        problems.add(searchData);
                    }
                }
            }
        });
    }
}
