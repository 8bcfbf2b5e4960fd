/*
 * Keeps data store connection entries inside an XML document whose root is a Context element,
 * editing the IDE's PSI tree directly. Each RDBMS data store maps to one Resource tag whose name
 * attribute is the store's JNDI name, preceded by a comment naming the store. findResourceTag
 * locates that tag; if it is absent, it writes the comment, so a following updateResource call
 * with a null tag inserts the new tag right after it. Removal deletes both the comment and the
 * tag. New tags are built as text, while existing tags are edited attribute by attribute.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlTag;

import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextXmlResourceManager implements ResourceManager {
    public static final String RESOURCE_TAG_NAME = "Resource";

    @Override
    public boolean accepts(@NotNull XmlTag rootTag) {
        return rootTag.getLocalName().equals("Context");
    }

    @Override
    @Nullable
    public XmlTag findResourceTag(@NotNull XmlTag rootTag, RdbmsStore dataStore) {
        ProjectWriteHelper writeHelper = ProjectWriteHelper.getInstance(rootTag.getProject());
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());

        // Only the first Resource tag whose name equals the store's JNDI name is taken, and a root
        // with no such tag yields null.
        XmlTag resourceTag = StreamEx.of(rootTag.findSubTags(RESOURCE_TAG_NAME))
                .findFirst(t ->
                        dataStore.getDataSourceJndiName().equals(t.getAttributeValue("name"))
                ).orElse(null);

        if (resourceTag == null) {
            // The inner call inserts the comment before the root's closing tag and returns it, and
            // that comment then becomes the anchor for the newline and indent placed in front of
            // it. Null is still returned, and updateResource reads a null tag as a new resource.
            rootTag.addBefore(writeHelper.createText("\n    "),
                    rootTag.addBefore(writeHelper.createXmlComment("Data store '" + dataStore.getName() + "' connection"),
                            parseHelper.getClosingTagStartElement(rootTag)));
        }
        return resourceTag;
    }

    @Override
    public void removeDataStore(@NotNull XmlTag rootTag, @NotNull RdbmsStore dataStore) {
        // The comment prefix matches the text written by findResourceTag. Only the first matching
        // comment and the first matching tag are deleted, and either one being absent is simply
        // skipped.
        StreamEx.of(rootTag.getChildren())
                .findFirst(sub -> sub instanceof XmlComment &&
                        sub.getText().startsWith("<!--Data store '" + dataStore.getName() + "'"))
                .ifPresent(PsiElement::delete);

        StreamEx.of(rootTag.findSubTags(RESOURCE_TAG_NAME))
                .findFirst(tag -> dataStore.getDataSourceJndiName().equals(tag.getAttributeValue("name")))
                .ifPresent(PsiElement::delete);
    }

    @Override
    public void removeNotExistentDataStores(@NotNull XmlTag rootTag, List<DataStore> existingDataSources) {
        // A store is removed when it appears in the given list as an RdbmsStore but no data store
        // of the project has the same name. Matching is by name only, and non-RDBMS entries in the
        // list are ignored.
        StudioProject project = StudioProject.getInstance(rootTag.getProject());

        StreamEx.of(existingDataSources)
                .select(RdbmsStore.class)
                .filter(store -> StreamEx.of(project.getDataStores())
                        .noneMatch(ds -> ds.getName().equals(store.getName())))
                .forEach(ds -> removeDataStore(rootTag, ds));
    }

    @Override
    public void updateResource(@NotNull XmlTag rootTag,
                               @Nullable("Null means new resource") XmlTag resourceTag,
                               String dsName,
                               DbProperties dbProperties) {
        ProjectParseHelper parseHelper = ProjectParseHelper.getInstance(rootTag.getProject());
        XmlElementFactory elementFactory = XmlElementFactory.getInstance(rootTag.getProject());

        if (resourceTag == null) {
            // A new tag is parsed from generated text and placed just before the closing tag, so
            // it lands after any comment findResourceTag added there.
            PsiElement closingTagStart = parseHelper.getClosingTagStartElement(rootTag);
            rootTag.addBefore(elementFactory.createTagFromText(createResourceTagText(dbProperties, dsName)),
                    closingTagStart);
        } else {
            resourceTag.setAttribute("name", dsName);
            resourceTag.setAttribute("driverClassName", dbProperties.getDriver());
            resourceTag.setAttribute("url", CubaXmlUtil.escape(dbProperties.getUrl()));
            resourceTag.setAttribute("username", CubaXmlUtil.escape(dbProperties.getUser()));
            resourceTag.setAttribute("password", CubaXmlUtil.escape(dbProperties.getPassword()));

            String validationQuery = dbProperties.getValidationQuery();
            // A null validation query removes any earlier attribute rather than leaving a stale
            // value behind.
            if (validationQuery != null) {
                resourceTag.setAttribute("validationQuery", validationQuery);
            } else {
                XmlAttribute validationQueryAttr = resourceTag.getAttribute("validationQuery");
                if (validationQueryAttr != null) {
                    validationQueryAttr.delete();
                }
            }

            // These are read before any change so the code below can tell whether the host and
            // database attributes already existed or are being added now.
            XmlAttribute cubaDbHost = resourceTag.getAttribute("cubaDbHost");
            XmlAttribute cubaDbName = resourceTag.getAttribute("cubaDbName");

            if (dbProperties.isCustomUrl()) {
                XmlAttribute cubaDbHostAttr = resourceTag.setAttribute("cubaDbHost", CubaXmlUtil.escape(dbProperties.getHost()));
                // Only a newly added attribute gets its preceding whitespace replaced with a
                // newline and indent, which puts it on its own line; an attribute that already
                // existed keeps its layout.
                if (cubaDbHost == null) {
                    PsiElement prevSibling = cubaDbHostAttr.getPrevSibling();
                    if (prevSibling instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) prevSibling).replaceWithText("\n              ");
                    }
                }
                XmlAttribute cubaDbNameAttr = resourceTag.setAttribute("cubaDbName", CubaXmlUtil.escape(dbProperties.getDatabaseName()));
                if (cubaDbName == null) {
                    PsiElement prevSibling = cubaDbNameAttr.getPrevSibling();
                    if (prevSibling instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) prevSibling).replaceWithText("\n              ");
                    }
                }
            } else {
                boolean deleted = false;
                if (cubaDbHost != null) {
                    cubaDbHost.delete();
                    deleted = true;
                }
                if (cubaDbName != null) {
                    cubaDbName.delete();
                    deleted = true;
                }
                // After a deletion, the element right after the last remaining attribute is
                // deleted unless it is the tag's last child. The attribute array cannot be empty
                // here because name and the other attributes were set above.
                if (deleted) {
                    XmlAttribute[] attributes = resourceTag.getAttributes();
                    PsiElement lastAttribute = attributes[attributes.length - 1];
                    PsiElement nextElement = lastAttribute.getNextSibling();
                    if (nextElement != resourceTag.getLastChild()) {
                        nextElement.delete();
                    }
                }
            }
        }
    }

    private String createResourceTagText(DbProperties dbProperties, String dsName) {
        StringBuilder sb = new StringBuilder();
        // The pool settings maxIdle 2, maxTotal 20 and maxWaitMillis 5000 and the DataSource type
        // are fixed. Every value taken from the properties except the driver class is escaped, and
        // each attribute after the first starts on its own indented line.
        sb.append("<Resource")
                .append(" driverClassName=\"").append(dbProperties.getDriver()).append('"')
                .append("\n          maxIdle=\"2\"")
                .append("\n          maxTotal=\"20\"")
                .append("\n          maxWaitMillis=\"5000\"")
                .append("\n          name=\"").append(CubaXmlUtil.escape(dsName)).append('"')
                .append("\n          password=\"").append(CubaXmlUtil.escape(dbProperties.getPassword())).append('"')
                .append("\n          type=\"javax.sql.DataSource\"")
                .append("\n          url=\"").append(CubaXmlUtil.escape(dbProperties.getUrl())).append('"')
                .append("\n          username=\"").append(CubaXmlUtil.escape(dbProperties.getUser())).append('"');

        // Host and database name attributes are written only for a custom URL, in the same way
        // updateResource adds or drops them.
        if (dbProperties.isCustomUrl()) {
            sb.append("\n          cubaDbHost=\"").append(CubaXmlUtil.escape(dbProperties.getHost())).append('"')
                    .append("\n          cubaDbName=\"").append(CubaXmlUtil.escape(dbProperties.getDatabaseName())).append('"');
        }

        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            sb.append("\n          validationQuery=\"").append(CubaXmlUtil.escape(validationQuery)).append('"');
        }
        sb.append("/>");
        return sb.toString();
    }
}
