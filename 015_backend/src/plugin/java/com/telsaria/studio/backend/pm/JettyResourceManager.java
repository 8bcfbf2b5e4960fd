/*
 * Reads and edits a Jetty XML configuration whose JNDI data sources are
 * org.eclipse.jetty.plus.jndi.Resource elements, each wrapping a DBCP2 BasicDataSource configured
 * by Set children. findResourceTag finds a store's resource by its id attribute. updateResource
 * creates the resource from a text template when it is absent, then writes each connection
 * property through setResourceProperty. createDbProperties reads the properties back into a
 * DbProperties object. Reads use cached XML patterns keyed by property name, while writes walk the
 * tag tree directly.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.dbprop.UnknownDbProperties;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.XmlElementPattern;
import com.intellij.patterns.XmlPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.util.containers.FactoryMap;
import com.intellij.xml.util.XmlPsiUtil;
import com.intellij.xml.util.XmlUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JettyResourceManager implements ResourceManager {
    /**
     * FactoryMap builds the pattern for a property name on its first lookup and reuses it
     * afterwards. The pattern matches a Set tag with that name attribute anywhere inside a
     * BasicDataSource New tag.
     */
    private static final Map<String, ElementPattern<XmlTag>> PROPERTY_PATTERNS =
            FactoryMap.create(key -> XmlPatterns.xmlTag()
                    .withName("Set")
                    .withAttributeValue("name", key)
                    .inside(XmlPatterns.xmlTag().withName("New")
                            .withAttributeValue("class", "org.apache.commons.dbcp2.BasicDataSource")));
    private static final XmlElementPattern RESOURCE_PATTERN = XmlPatterns.xmlTag()
            .withName("New")
            .withAttributeValue("class", "org.eclipse.jetty.plus.jndi.Resource");

    @Override
    public boolean accepts(@NotNull XmlTag rootTag) {
        // Only the local name is compared, so any namespace prefix on the root element is ignored.
        return rootTag.getLocalName().equals("Configure");
    }

    @Override
    @Nullable
    public XmlTag findResourceTag(XmlTag configureTag, RdbmsStore store) {
        // Only direct children of Configure are searched. The id written by createResourceTagText
        // is the JNDI alias without "jdbc/" ("jdbc/main" gives "main"), so a match needs the store
        // name to equal that stripped form.
        XmlTag[] subTags = configureTag.getSubTags();

        for (XmlTag tag : subTags) {
            if (RESOURCE_PATTERN.accepts(tag)) {
                if (store.getName().equals(tag.getAttributeValue("id"))) {
                    return tag;
                }
            }
        }
        return null;
    }

    @Override
    public void removeDataStore(@NotNull XmlTag rootTag, RdbmsStore store) {
        XmlTag tag = findResourceTag(rootTag, store);
        // A store with no matching resource leaves the file unchanged.
        if (tag != null)
            tag.delete();
    }

    @Override
    public void removeNotExistentDataStores(XmlTag rootTag, List<DataStore> dataStores) {
        // Every RdbmsStore in the list has its resource removed; stores of other types are
        // skipped.
        for (DataStore ds: dataStores) {
            if (ds instanceof RdbmsStore) {
                removeDataStore(rootTag, (RdbmsStore) ds);
            }
        }
    }

    /**
     * The walk stops at the first BasicDataSource New tag, because returning false ends processing
     * and true continues it, so only that data source is edited. The first Set with a matching
     * name is deleted when value is null, otherwise its text is replaced. When nothing matches, a
     * new Set is appended, but only for a non-null value.
     */
    private void setResourceProperty(final XmlTag resourceTag, final String property, final String value) {
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(resourceTag.getProject());
        XmlPsiUtil.processXmlElements(resourceTag, element -> {
            if (element instanceof XmlTag) {
                XmlTag tag = (XmlTag) element;
                if (tag.getLocalName().equals("New") &&
                        "org.apache.commons.dbcp2.BasicDataSource".equals(tag.getAttributeValue("class"))) {
                    XmlTag[] setProperties = tag.findSubTags("Set");
                    for (XmlTag setProperty : setProperties) {
                        if (property.equals(setProperty.getAttributeValue("name"))) {
                            if (value == null) {
                                setProperty.delete();
                            } else {
                                XmlTagValue textElement = setProperty.getValue();
                                textElement.setText(value);
                            }
                            return false;
                        }
                    }
                    if (value != null) {
                        // The value goes through XmlUtil.escape, so characters such as & or <
                        // become entities in the new tag.
                        XmlTag propertyTag = elementFactory.createTagFromText("<Set name=\"" + property + "\">" + XmlUtil.escape(value) + "</Set>");
                        tag.addSubTag(propertyTag, false);
                    }
                    return false;
                }
            }
            return true;
        }, true);
    }


    @Override
    public void updateResource(XmlTag configure,
                               @Nullable XmlTag existing,
                               String dataSourceName,
                               DbProperties dbProperties,
                               Map<String,
                                       String> additionalProperties) {
        XmlElementFactory factory = XmlElementFactory.getInstance(configure.getProject());
        // A new resource is inserted just before the closing part of Configure, so it becomes the
        // last child. The property writes below then run on new and existing tags alike: they
        // overwrite values from the template and add password, which the template does not
        // contain.
        if (existing == null) {
            PsiElement anchorToAdd = ProjectParseHelper.getClosingTagStartElement(configure);
            String text = createResourceTagText(dbProperties, dataSourceName);
            existing = (XmlTag) configure.addBefore(factory.createTagFromText(text), anchorToAdd);
        }
        XmlTag tag = existing;
        setResourceProperty(tag, "driverClassName", dbProperties.getDriver());
        setResourceProperty(tag, "url", dbProperties.getUrl());
        setResourceProperty(tag, "username", dbProperties.getUser());
        setResourceProperty(tag, "password", dbProperties.getPassword());
        setResourceProperty(tag, "validationQuery", dbProperties.getValidationQuery());

        // Host and database name are kept only for custom URLs; otherwise any earlier values are
        // deleted.
        if (dbProperties.isCustomUrl()) {
            setResourceProperty(tag, "cubaDbHost", dbProperties.getHost());
            setResourceProperty(tag, "cubaDbName", dbProperties.getDatabaseName());
        } else {
            setResourceProperty(tag, "cubaDbHost", null);
            setResourceProperty(tag, "cubaDbName", null);
        }
    }

    private String createResourceTagText(DbProperties dbProperties, String jndiAlias) {
        StringBuilder sb = new StringBuilder();

        String url = dbProperties.getUrl();
        // If escaping would change the URL, it is wrapped in CDATA instead of being escaped. For
        // example, "jdbc:x?a=1&b=2" contains &, so it is wrapped.
        if (!XmlUtil.escape(url).equals(url)) {
            url = String.format("<![CDATA[%s]]>", url);
        }

        // The id drops the "jdbc/" prefix, while the second Arg keeps the full alias.
        sb.append("<New id=\"").append(jndiAlias.replace("jdbc/", "")).append("\" class=\"org.eclipse.jetty.plus.jndi.Resource\">");
        sb.append("\n    <Arg/>");
        sb.append("\n    <Arg>").append(jndiAlias).append("</Arg>");
        sb.append("\n    <Arg>");
        sb.append("\n        <New class=\"org.apache.commons.dbcp2.BasicDataSource\">");
        sb.append("\n            <Set name=\"driverClassName\">").append(dbProperties.getDriver()).append("</Set>");
        sb.append("\n            <Set name=\"url\">").append(url).append("</Set>");
        sb.append("\n            <Set name=\"username\">").append(XmlUtil.escape(dbProperties.getUser())).append("</Set>");
        // These pool limits are written only when the resource is created; updateResource never
        // touches them, so later edits to them in the file are kept.
        sb.append("\n            <Set name=\"maxIdle\">2</Set>");
        sb.append("\n            <Set name=\"maxTotal\">20</Set>");
        sb.append("\n            <Set name=\"maxWaitMillis\">5000</Set>");
        if (dbProperties.isCustomUrl()) {
            sb.append("\n            <Set name=\"cubaDbHost\">").append(dbProperties.getHost()).append("</Set>");
            sb.append("\n            <Set name=\"cubaDbName\">").append(dbProperties.getDatabaseName()).append("</Set>");
        }
        // Without a validation query no Set is written for it.
        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            sb.append("\n            <Set name=\"validationQuery\">").append(validationQuery).append("</Set>");
        }

        sb.append("\n        </New>");
        sb.append("\n    </Arg>");
        sb.append("\n</New>");
        return sb.toString();
    }

    @Override
    public DbProperties createDbProperties(XmlTag resourceTag, @Nullable String dsType) {
        // A resource without a url yields UnknownDbProperties, and its other properties are not
        // read.
        String url = getProperty(resourceTag, "url");
        if (url == null) {
            return new UnknownDbProperties();
        }

        // The url is unescaped to undo entity escaping. Each other property is null when its Set
        // tag is absent.
        return DbProperties.createCurrentDbProperties(resourceTag.getProject(), XmlUtil.unescape(url), dsType)
                .setUser(getProperty(resourceTag, "username"))
                .setPassword(getProperty(resourceTag, "password"))
                .setHost(getProperty(resourceTag, "cubaDbHost"))
                .setDatabaseName(getProperty(resourceTag, "cubaDbName"));
    }

    private String getProperty(XmlTag tag, String name) {
        // Takes the first Set tag in the subtree that matches the cached pattern and returns its
        // text with surrounding whitespace trimmed.
        XmlTag property = CubaXmlUtil.findFirst(tag, PROPERTY_PATTERNS.get(name));
        if (property == null) {
            return null;
        }
        return property.getValue().getTrimmedText();
    }
}
