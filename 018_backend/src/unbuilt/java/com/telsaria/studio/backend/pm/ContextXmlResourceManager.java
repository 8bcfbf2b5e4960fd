/*
 * Keeps JDBC Resource entries in an XML context descriptor (root tag "Context") in step with the
 * project's data stores by editing the IDE's PSI tree in place. Each store's Resource is labelled
 * by a preceding "Data store '<name>' connection" comment, and findResourceTag creates that
 * comment when the tag is missing, so updateResource's later insertion before the closing tag
 * lands right after it. removeNotExistentDataStores deletes both the comment and the tag, and
 * updateAdditionalResource regenerates commented-out Resource samples for the project's additional
 * databases.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextXmlResourceManager implements ResourceManager {

    @Override
    public boolean accepts(@NotNull XmlTag rootTag) {
        // The local name must equal "Context" exactly, case included.
        return rootTag.getLocalName().equals("Context");
    }

    @Nullable
    @Override
    public XmlTag findResourceTag(XmlTag rootTag, RdbmsStore rdbmsStore) {
        ProjectWriteHelper writeHelper = ProjectWriteHelper.getInstance(rootTag.getProject());
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        XmlTag[] resources = rootTag.findSubTags("Resource");
        XmlTag resourceTag = Arrays.stream(resources)
                .filter(tag -> rdbmsStore.getDataSourceJndiName().equals(tag.getAttributeValue("name")))
                .findFirst().orElse(null);
        if (resourceTag == null) {
            PsiElement comment = rootTag.addBefore(
                    writeHelper.createXmlComment("Data store '" + rdbmsStore.getName() + "' connection"),
                    parseHelper.getClosingTagStartElement(rootTag));
            // The whitespace goes before the comment so that the comment starts on its own line,
            // indented by four spaces.
            rootTag.addBefore(writeHelper.createText("\n    "), comment);
        }
        return resourceTag;
    }

    @Override
    public void removeNotExistentDataStores(@NotNull XmlTag rootTag, List<DataStore> dataStores) {
        StudioProject studioProject = StudioProject.getInstance(rootTag.getProject());
        for (DataStore dataStore : dataStores) {
            if (dataStore instanceof RdbmsStore
                    && studioProject.getDataStores().stream().noneMatch(ds -> ds.getName().equals(dataStore.getName()))) {
                Arrays.stream(rootTag.getChildren())
                        .filter(psiElement -> psiElement instanceof XmlComment)
                        .filter(psiElement -> psiElement.getText().startsWith("<!--Data store '" + dataStore.getName() + "'"))
                        .findFirst().ifPresent(PsiElement::delete);
                XmlTag[] resources = rootTag.findSubTags("Resource");
                Arrays.stream(resources)
                        .filter(tag -> ((RdbmsStore) dataStore).getDataSourceJndiName().equals(tag.getAttributeValue("name")))
                        .findFirst().ifPresent(PsiElement::delete);
            }
        }
    }

    @Override
    public void updateResource(@NotNull XmlTag rootTag, @Nullable XmlTag resourceTag, String resourceName,
                               DbProperties dbProperties) {
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(rootTag.getProject());

        if (resourceTag == null) {
            PsiElement closingTagElement = parseHelper.getClosingTagStartElement(rootTag);
            rootTag.addBefore(elementFactory.createTagFromText(createResourceTagText(dbProperties, resourceName)),
                    closingTagElement);
        } else {
            resourceTag.setAttribute("driverClassName", dbProperties.getDriver());
            resourceTag.setAttribute("url", XmlUtil.escape(dbProperties.getUrl()));
            resourceTag.setAttribute("username", XmlUtil.escape(dbProperties.getUser()));
            resourceTag.setAttribute("password", XmlUtil.escape(dbProperties.getPassword()));
            String queryValue = dbProperties.getValidationQuery();
            // A null validation query removes the attribute instead of writing an empty one.
            if (queryValue != null) {
                resourceTag.setAttribute("validationQuery", queryValue);
            } else {
                XmlAttribute queryAttr = resourceTag.getAttribute("validationQuery");
                if (queryAttr != null) {
                    queryAttr.delete();
                }
            }
            // Both attributes are read before any setAttribute call, so a null here means the
            // attribute is being newly created below.
            XmlAttribute hostAttr = resourceTag.getAttribute("cubaDbHost");
            XmlAttribute dbNameAttr = resourceTag.getAttribute("cubaDbName");
            if (dbProperties.isCustomUrl()) {
                XmlAttribute hostSetAttr = resourceTag.setAttribute("cubaDbHost", dbProperties.getHost());
                // Only a newly created attribute has the whitespace before it replaced with a
                // newline and 14 spaces, putting it on its own indented line; attributes that
                // already existed keep their layout.
                if (hostAttr == null) {
                    PsiElement space = hostSetAttr.getPrevSibling();
                    if (space instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) space).replaceWithText("\n              ");
                    }
                }
                XmlAttribute dbNameSetAttr = resourceTag.setAttribute("cubaDbName", dbProperties.getDatabaseName());
                if (dbNameAttr == null) {
                    PsiElement space = dbNameSetAttr.getPrevSibling();
                    if (space instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) space).replaceWithText("\n              ");
                    }
                }
            } else {
                // With a standard URL, both custom host and database name attributes are removed.
                boolean customFieldsRemoved = false;
                if (hostAttr != null) {
                    hostAttr.delete();
                    customFieldsRemoved = true;
                }
                if (dbNameAttr != null) {
                    dbNameAttr.delete();
                    customFieldsRemoved = true;
                }
                // Once attributes are deleted, the whitespace they leave after the new last
                // attribute is removed unless it is the tag's last child, so "/>" follows
                // directly.
                if (customFieldsRemoved) {
                    XmlAttribute[] attributes = resourceTag.getAttributes();
                    XmlAttribute lastAttribute = attributes[attributes.length - 1];
                    PsiElement whiteSpace = lastAttribute.getNextSibling();
                    if (whiteSpace != resourceTag.getLastChild())
                        whiteSpace.delete();
                }
            }
        }
    }

    /**
     * Builds a self-closing Resource tag with one attribute per line and fixed pool settings
     * (maxIdle 2, maxTotal 20, maxWaitMillis 5000). cubaDbHost and cubaDbName are added only for a
     * custom URL, and validationQuery only when non-null. url, username, password and
     * validationQuery are escaped; driver, host and database name are not.
     */
    private String createResourceTagText(DbProperties dbProperties, String resourceName) {
        StringBuilder resourceTagText = new StringBuilder();
        resourceTagText.append("<Resource driverClassName=\"").append(dbProperties.getDriver()).append("\"")
                .append("\n          maxIdle=\"2\"")
                .append("\n          maxTotal=\"20\"")
                .append("\n          maxWaitMillis=\"5000\"")
                .append("\n          name=\"").append(resourceName).append("\"")
                .append("\n          password=\"").append(XmlUtil.escape(dbProperties.getPassword())).append("\"")
                .append("\n          type=\"javax.sql.DataSource\"")
                .append("\n          url=\"").append(XmlUtil.escape(dbProperties.getUrl())).append("\"")
                .append("\n          username=\"").append(XmlUtil.escape(dbProperties.getUser())).append("\"");
        if (dbProperties.isCustomUrl()) {
            resourceTagText.append("\n          cubaDbHost=\"").append(dbProperties.getHost()).append("\"")
                    .append("\n          cubaDbName=\"").append(dbProperties.getDatabaseName()).append("\"");
        }
        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            resourceTagText.append("\n          validationQuery=\"").append(XmlUtil.escape(validationQuery)).append("\"");
        }
        resourceTagText.append("/>");
        return resourceTagText.toString();
    }

    @Override
    public void updateAdditionalResource(@NotNull XmlTag rootTag) {
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        StudioProject studioProject = StudioProject.getInstance(rootTag.getProject());
        ProjectWriteHelper writeHelper = ProjectWriteHelper.getInstance(rootTag.getProject());

        Arrays.stream(rootTag.getChildren())
                .filter(psiElement -> psiElement instanceof XmlComment)
                .filter(psiElement -> psiElement.getText().startsWith("<!--<Resource"))
                .collect(Collectors.toList())
                .forEach(PsiElement::delete);

        PsiElement lastAddedElement = parseHelper.getClosingTagStartElement(rootTag);
        List<DbProperties> dbPropertiesList = new ArrayList<>(studioProject.getAdditionalDb());
        Collections.reverse(dbPropertiesList);
        for (DbProperties dbProperties : dbPropertiesList) {
            PsiElement resourceComment = rootTag.addBefore(
                    writeHelper.createXmlComment(createResourceTagText(dbProperties, "jdbc/CubaDS")),
                    lastAddedElement);
            lastAddedElement = rootTag.addBefore(writeHelper.createText("\n    "), resourceComment);
        }
    }
}
