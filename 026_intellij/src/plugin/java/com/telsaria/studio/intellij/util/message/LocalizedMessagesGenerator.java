/*
 * Keeps an entity's localized messages in step after its attributes change. For each added
 * attribute whose message key is found in no bundle file, it records a MessageSearchData. For each
 * removed attribute, it collects the properties that already exist for its key. generate runs both
 * checks first. Only if either found something does it make all edits in one write command, which
 * adds the missing keys to the pack's properties files and deletes the collected properties.
 * Lookups use a MessageUtils created with the main-pack-only flag, while key parsing uses a
 * default instance.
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
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalizedMessagesGenerator {
    private final Project project;
    private final PsiClass entityClass;
    /**
     * Search data for added attributes whose key has no property yet; filled by checkNewAttrNames
     * and read by updateMessageProperties. The list is never cleared, so it keeps growing over
     * every generate call on this instance.
     */
    private final List<MessageSearchData> problems;

    public LocalizedMessagesGenerator(Project project, PsiClass entityClass) {
        this.project = project;
        this.entityClass = entityClass;
        this.problems = new ArrayList<>();
    }

    /**
     * Both checks must finish before the write command starts, because updateMessageProperties
     * reads problems and the removed-property list they produce.
     */
    public void generate(Collection<String> removedAttrNames, Collection<String> newAttrNames) {
        MessageUtils messageUtils = new MessageUtils(project, true);
        // collect messages to check
        checkNewAttrNames(newAttrNames, messageUtils);
        List<IProperty> removedProperties = checkRemovedAttrNames(removedAttrNames, messageUtils);

        // When nothing is missing and nothing is to be deleted, no write command is created at
        // all.
        if (!problems.isEmpty() || !removedProperties.isEmpty()) {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Update message.properties file after commit entity: " + entityClass.getName())
                    .run(() -> updateMessageProperties(removedProperties));
        }
    }

    /**
     * Returns null when the parsed reference has no directory to search from or an empty key;
     * callers then skip that attribute.
     */
    @Nullable
    private MessageSearchData findSearchData(PsiClass pc, String attrName) {
        // parseDescriptorMessage with a class does not use the walker, so a default instance is
        // enough here; the class file's directory is the fallback search root.
        MessageSearchData searchData = new MessageUtils(project)
                .parseDescriptorMessage(
                        MessageUtilsWrapper.createFullMessageKey(pc, attrName),
                        pc);

        if (searchData.searchFrom == null || StringUtils.isEmpty(searchData.key)) {
            return null;
        }
        return searchData;
    }

    private void updateMessageProperties(List<IProperty> properties) {
        problems.forEach(searchData -> {
            // Each properties file found for the pack gets the key; if there are none, an info
            // dialog is shown once per missing key.
            List<PropertiesFile> propertyFiles = GenerateMessageFix.findPropertyFiles(searchData.searchFrom);
            if (!propertyFiles.isEmpty()) {
                for (PropertiesFile propertyFile : propertyFiles) {
                    GenerateMessageFix.addPropertyToFile(project, propertyFile, searchData.key);
                }
            } else {
                Messages.showInfoMessage(project,
                        "Messages pack doesn't have any messages.properties files", "Create Message");
            }
        });
        // Deletion runs after the additions, inside the same write command.
        for (IProperty property : properties) {
            property.getPsiElement().delete();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    private List<IProperty> checkRemovedAttrNames(Collection<String> removedAttributes, MessageUtils messageUtils) {
        List<IProperty> properties = new ArrayList<>();
        return MetadataUtil.ra(() -> {
            // Every property found for a removed key is collected, one per bundle file that has
            // it, so each locale's entry gets deleted.
            for (String removedAttribute : removedAttributes) {
                MessageSearchData searchData = findSearchData(entityClass, removedAttribute);
                if (searchData != null) {
                    List<IProperty> propertyList = messageUtils.findProperties(searchData);
                    properties.addAll(propertyList);
                }
            }
            return properties;
        });
    }

    private void checkNewAttrNames(Collection<String> addedAttributes, MessageUtils messageUtils) {
        MetadataUtil.ra(() -> {
            for (String addedAttribute : addedAttributes) {
                MessageSearchData searchData = findSearchData(entityClass, addedAttribute);
                if (searchData != null) {
                    List<IProperty> propertyList = messageUtils.findProperties(searchData);
                    // An attribute counts as missing only when no visited file has the key; if
                    // even one locale has it, nothing is generated.
                    if (propertyList.isEmpty()) {
                        problems.add(searchData);
                    }
                }
            }
        });
    }
}
