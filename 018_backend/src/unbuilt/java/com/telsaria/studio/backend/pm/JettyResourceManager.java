/*
 * Implements the same resource-sync contract for a Jetty XML configuration (root tag "Configure").
 * There each data source is a New element of class org.eclipse.jetty.plus.jndi.Resource,
 * identified by its id attribute, whose third Arg holds a nested commons-dbcp2 BasicDataSource New
 * element with one Set child per connection property. Existing entries are edited through
 * setResourceProperty, missing ones are built whole by createResourceTagText, and additional
 * databases are written as commented-out copies of that text.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.patterns.XmlElementPattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlPsiUtil;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JettyResourceManager implements ResourceManager {

    /**
     * Matches any New tag whose class attribute is the Jetty JNDI Resource class, whatever its id.
     */
    private static final XmlElementPattern RESOURCE_PATTERN = XmlPatterns.xmlTag().withName("New")
            .withAttributeValue("class", "org.eclipse.jetty.plus.jndi.Resource");

    @Override
    public boolean accepts(@NotNull XmlTag rootTag) {
        return rootTag.getLocalName().equals("Configure");
    }

    @Nullable
    @Override
    public XmlTag findResourceTag(XmlTag rootTag, RdbmsStore rdbmsStore) {
        for (XmlTag tag : rootTag.getSubTags()) {
            if (RESOURCE_PATTERN.accepts(tag) && rdbmsStore.getName().equals(tag.getAttributeValue("id")))
                return tag;
        }
        return null;
    }

    @Override
    public void removeNotExistentDataStores(XmlTag rootTag, List<DataStore> dataStores) {
        for (DataStore dataStore : dataStores) {
            if (!(dataStore instanceof RdbmsStore))
                continue;
            XmlTag resourceTag = findResourceTag(rootTag, (RdbmsStore) dataStore);
            if (resourceTag != null) {
                resourceTag.delete();
            }
        }
    }

    /**
     * Walks the descendants of resourceTag until it reaches the first New tag of class
     * BasicDataSource. Within that tag, the first Set with a matching name gets its text replaced
     * when value is non-null, or is deleted when value is null. If no such Set exists and value is
     * non-null, a new escaped Set is appended. Returning false ends the walk, so at most one data
     * source is edited.
     */
    private void setResourceProperty(XmlTag resourceTag, String propertyName, String value) {
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(resourceTag.getProject());
        XmlPsiUtil.processXmlElements(resourceTag, element -> {
            if (element instanceof XmlTag) {
                XmlTag childTag = (XmlTag) element;
                if (childTag.getLocalName().equals("New")
                        && "org.apache.commons.dbcp2.BasicDataSource".equals(childTag.getAttributeValue("class"))) {
                    for (XmlTag fieldTag : childTag.findSubTags("Set")) {
                        if (propertyName.equals(fieldTag.getAttributeValue("name"))) {
                            if (value != null)
                                fieldTag.getValue().setText(value);
                            else
                                fieldTag.delete();
                            return false;
                        }
                    }
                    if (value != null) {
                        XmlTag setTag = elementFactory.createTagFromText("<Set name=\"" + propertyName + "\">"
                                + XmlUtil.escape(value) + "</Set>");
                        childTag.addSubTag(setTag, false);
                    }
                    return false;
                }
            }
            // Any other element returns true, so the walk continues until the data source tag is
            // found.
            return true;
        }, true);
    }

    @Override
    public void updateResource(XmlTag rootTag, @Nullable XmlTag resourceTag, String resourceName, DbProperties dbProperties) {
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(rootTag.getProject());
        if (resourceTag == null) {
            PsiElement closingTagElement = parseHelper.getClosingTagStartElement(rootTag);
            rootTag.addBefore(
                    elementFactory.createTagFromText(createResourceTagText(dbProperties, resourceName)), closingTagElement);
        } else {
            setResourceProperty(resourceTag, "driverClassName", dbProperties.getDriver());
            setResourceProperty(resourceTag, "url", XmlUtil.escape(dbProperties.getUrl()));
            setResourceProperty(resourceTag, "username", XmlUtil.escape(dbProperties.getUser()));
            setResourceProperty(resourceTag, "password", XmlUtil.escape(dbProperties.getPassword()));
            // A null validation query is passed through, which makes setResourceProperty delete
            // that Set.
            setResourceProperty(resourceTag, "validationQuery", dbProperties.getValidationQuery());
            if (dbProperties.isCustomUrl()) {
                setResourceProperty(resourceTag, "cubaDbHost", dbProperties.getHost());
                setResourceProperty(resourceTag, "cubaDbName", dbProperties.getDatabaseName());
            } else {
                setResourceProperty(resourceTag, "cubaDbHost", null);
                setResourceProperty(resourceTag, "cubaDbName", null);
            }
        }
    }

    /**
     * Builds the full Jetty Resource element: the id is the resource name with "jdbc/" stripped,
     * the first Arg is empty and the second Arg carries the full JNDI name. The third Arg wraps a
     * BasicDataSource with escaped url, username and password and fixed pool sizes (maxIdle 2,
     * maxTotal 20, maxWaitMillis 5000). Custom host and name are added only for a custom URL, and
     * validationQuery, unescaped, only when non-null.
     */
    private String createResourceTagText(DbProperties dbProperties, String resourceName) {
        StringBuilder resourceTagText = new StringBuilder();
        resourceTagText.append("<New id=\"").append(resourceName.replace("jdbc/", "")).append("\" ")
                .append("class=\"org.eclipse.jetty.plus.jndi.Resource\">")
                .append("\n    ").append("<Arg/>")
                .append("\n    ").append("<Arg>").append(resourceName).append("</Arg>")
                .append("\n    ").append("<Arg>")
                .append("\n        ").append("<New class=\"org.apache.commons.dbcp2.BasicDataSource\">")
                .append("\n            ").append("<Set name=\"driverClassName\">").append(dbProperties.getDriver()).append("</Set>")
                .append("\n            ").append("<Set name=\"url\">").append(XmlUtil.escape(dbProperties.getUrl())).append("</Set>")
                .append("\n            ").append("<Set name=\"username\">").append(XmlUtil.escape(dbProperties.getUser())).append("</Set>")
                .append("\n            ").append("<Set name=\"password\">").append(XmlUtil.escape(dbProperties.getPassword())).append("</Set>")
                .append("\n            ").append("<Set name=\"maxIdle\">2</Set>")
                .append("\n            ").append("<Set name=\"maxTotal\">20</Set>")
                .append("\n            ").append("<Set name=\"maxWaitMillis\">5000</Set>");
        if (dbProperties.isCustomUrl()) {
            resourceTagText.append("\n            ").append("<Set name=\"cubaDbHost\">").append(dbProperties.getHost())
                    .append("</Set>")
                    .append("\n            ").append("<Set name=\"cubaDbName\">").append(dbProperties.getDatabaseName())
                    .append("</Set>");
        }
        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            resourceTagText.append("\n            ").append("<Set name=\"validationQuery\">")
                    .append(validationQuery).append("</Set>");
        }
        resourceTagText.append("\n        ").append("</New>")
                .append("\n    ").append("</Arg>")
                .append("\n").append("</New>");
        return resourceTagText.toString();
    }

    @Override
    public void updateAdditionalResource(@NotNull XmlTag rootTag) {
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        StudioProject studioProject = StudioProject.getInstance(rootTag.getProject());
        ProjectWriteHelper writeHelper = ProjectWriteHelper.getInstance(rootTag.getProject());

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
