/*
 * Reads and writes database connection Resource entries inside an XML document whose root tag is
 * Context, keeping a descriptive comment above each entry. An entry is matched to a data store
 * when its name attribute equals the store's JNDI name. A typical write first calls
 * findResourceTag, which inserts the comment when no entry exists and returns null. It then calls
 * updateResource with that null, which appends the new tag right after the comment.
 * createDbProperties works in the other direction and turns an entry's attributes back into
 * DbProperties.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.OracleSystemCredentials;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.pm.ProjectParseHelper.getClosingTagStartElement;
import static com.telsaria.studio.backend.util.CubaXmlUtil.escape;
import static com.telsaria.studio.backend.util.CubaXmlUtil.unescape;

public class ContextXmlResourceManager implements ResourceManager {

    public static final String RESOURCE_TAG_NAME = "Resource";

    @Override
    public boolean accepts(@NotNull XmlTag rootTag) {
        // Only the local name is compared, so a namespace prefix on the root tag does not affect
        // acceptance.
        return rootTag.getLocalName().equals("Context");
    }

    @Nullable
    @Override
    public XmlTag findResourceTag(@NotNull XmlTag rootTag, RdbmsStore dataStore) {
        ProjectWriteHelper helper = ProjectWriteHelper.getInstance(rootTag.getProject());

        // The first Resource child whose name equals the JNDI name wins; any later duplicates are
        // ignored.
        XmlTag resourceTag = StreamEx.of(rootTag.findSubTags(RESOURCE_TAG_NAME))
                .findFirst(tag -> dataStore.getDataSourceJndiName().equals(tag.getAttributeValue("name")))
                .orElse(null);

        // The lookup has a side effect on a miss. It inserts the comment just before the root's
        // closing tag and then puts a newline with four spaces before that comment, so the tag
        // that updateResource adds later lands directly under it. The main store gets " Database
        // connection"; every other store gets "Data store '<name>' connection".
        if (resourceTag == null) {
            rootTag.addBefore(
                    helper.createText("\n    "),
                    rootTag.addBefore(
                            helper.createXmlComment(dataStore instanceof MainDataStore ?
                                    " Database connection" : "Data store '" + dataStore.getName() + "' connection"),
                            getClosingTagStartElement(rootTag))
            );
        }

        return resourceTag;
    }

    @Override
    public void removeDataStore(@NotNull XmlTag rootTag, @NotNull RdbmsStore dataStore) {
        // The prefix for a non-main store includes both quotes around the name. A store named a
        // therefore does not match a comment for store ab, because the character after "'a" must
        // be the closing quote.
        String startCommentText = dataStore instanceof MainDataStore ?
                "<!-- Database connection" : "<!--Data store '" + dataStore.getName() + "'";
        // The comment and the tag are deleted independently, and each only if it is found. If one
        // is missing or was edited by hand, the other is still removed; only the first match of
        // each is deleted.
        StreamEx.of(rootTag.getChildren())
                .findFirst(psiElement -> psiElement instanceof XmlComment
                        && psiElement.getText().startsWith(startCommentText))
                .ifPresent(PsiElement::delete);

        StreamEx.of(rootTag.findSubTags(RESOURCE_TAG_NAME))
                .findFirst(tag -> dataStore.getDataSourceJndiName().equals(tag.getAttributeValue("name")))
                .ifPresent(PsiElement::delete);
    }

    @Override
    public void removeNotExistentDataStores(@NotNull XmlTag rootTag, List<DataStore> notExistentDataStores) {
        StudioProject studioProject = StudioProject.getInstance(rootTag.getProject());
        // Keeps only RdbmsStore entries, then skips any whose name still belongs to a current
        // project data store. A store that was deleted and re-added under the same name therefore
        // keeps its XML entry.
        StreamEx.of(notExistentDataStores)
                .select(RdbmsStore.class)
                .filter(dataStore -> StreamEx.of(studioProject.getDataStores())
                        .noneMatch(existentDataStore -> existentDataStore.getName().equals(dataStore.getName())))
                .forEach(dataStore -> removeDataStore(rootTag, dataStore));
    }

    @Override
    public void updateResource(@NotNull XmlTag rootTag, @Nullable("Null means new resource") XmlTag resourceTag,
                               String newDataSourceJndiName, DbProperties dbProperties,
                               Map<String, String> additionalDbProperties) {
        XmlElementFactory factory = XmlElementFactory.getInstance(rootTag.getProject());
        // A null tag selects creation: the built tag receives the extra properties and is then
        // inserted just before the root's closing tag.
        if (resourceTag == null) {
            // create
            PsiElement closingTagStartElement = getClosingTagStartElement(rootTag);
            XmlTag newResourceTag = factory.createTagFromText(createResourceTagText(dbProperties, newDataSourceJndiName));
            setAdditionalProperties(newResourceTag, additionalDbProperties);
            rootTag.addBefore(newResourceTag, closingTagStartElement);
        } else {
            // This must run before the name attribute is overwritten, because it derives the
            // expected old comment text from the current name.
            tryUpdateComment(resourceTag, newDataSourceJndiName);

            // update
            resourceTag.setAttribute("name", newDataSourceJndiName);
            resourceTag.setAttribute("driverClassName", dbProperties.getDriver());
            resourceTag.setAttribute("url", escape(dbProperties.getUrl()));
            resourceTag.setAttribute("username", escape(dbProperties.getUser()));
            resourceTag.setAttribute("password", escape(dbProperties.getPassword()));
            // A null validation query removes any existing validationQuery attribute so that no
            // stale value is left behind.
            String validationQuery = dbProperties.getValidationQuery();
            if (validationQuery != null) {
                resourceTag.setAttribute("validationQuery", validationQuery);
            } else {
                XmlAttribute attribute = resourceTag.getAttribute("validationQuery");
                if (attribute != null) {
                    attribute.delete();
                }
            }

            XmlAttribute cubaDbHostAttribute = resourceTag.getAttribute("cubaDbHost");
            XmlAttribute cubaDbNameAttribute = resourceTag.getAttribute("cubaDbName");
            // The two attributes were looked up before this point so it is still known whether
            // each one is new after setAttribute runs.
            if (dbProperties.isCustomUrl()) {
                XmlAttribute xmlAttribute = resourceTag.setAttribute("cubaDbHost", escape(dbProperties.getHost()));
                if (cubaDbHostAttribute == null) {
                    // Only for a newly added attribute, the preceding whitespace is replaced with
                    // a newline and fourteen spaces so the attribute starts on its own line.
                    PsiElement prev = xmlAttribute.getPrevSibling();
                    if (prev instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) prev).replaceWithText("\n              ");
                    }
                }
                xmlAttribute = resourceTag.setAttribute("cubaDbName", escape(dbProperties.getDatabaseName()));
                if (cubaDbNameAttribute == null) {
                    PsiElement prev = xmlAttribute.getPrevSibling();
                    if (prev instanceof PsiWhiteSpaceImpl) {
                        ((PsiWhiteSpaceImpl) prev).replaceWithText("\n              ");
                    }
                }
            } else {
                boolean deleted = false;
                if (cubaDbHostAttribute != null) {
                    cubaDbHostAttribute.delete();
                    deleted = true;
                }
                if (cubaDbNameAttribute != null) {
                    cubaDbNameAttribute.delete();
                    deleted = true;
                }
                // After attributes are removed, the element following the last remaining attribute
                // is deleted unless it is the tag's final child, which drops leftover whitespace.
                // The name attribute was set above, so the attribute array is never empty here.
                if (deleted) {
                    XmlAttribute[] attributes = resourceTag.getAttributes();
                    PsiElement lastAttribute = attributes[attributes.length - 1];
                    PsiElement nextSibling = lastAttribute.getNextSibling();
                    if (nextSibling != resourceTag.getLastChild()) {
                        nextSibling.delete();
                    }
                }
            }
            // Applied last, so an extra property that shares a name with a standard attribute
            // overwrites the value written above.
            setAdditionalProperties(resourceTag, additionalDbProperties);
        }
    }

    public void tryUpdateComment(@NotNull XmlTag resourceTag, String newDataSourceJndiName) {
        // Finds the nearest earlier sibling that is a comment, skipping any non-comment siblings
        // in between.
        XmlComment prevComment = PsiTreeUtil.getPrevSiblingOfType(resourceTag, XmlComment.class);
        if (prevComment != null) {
            String oldJndiName = StringUtils.defaultString(resourceTag.getAttributeValue("name"));
            // only a comment with the default text for the old name is renamed
            String expectedOldCommentText = "Data store '" + StringUtils.replace(oldJndiName, "jdbc/", "") + "' connection";
            // Example: old name jdbc/orders expects "Data store 'orders' connection", and renaming
            // to jdbc/sales writes "Data store 'sales' connection". The main store's " Database
            // connection" comment never matches, so it is left unchanged. StringUtils.replace
            // removes every occurrence of jdbc/, not only a leading one.
            if (prevComment.getCommentText().equals(expectedOldCommentText)) {
                String newCommentText = "Data store '" + StringUtils.replace(newDataSourceJndiName, "jdbc/", "") + "' connection";
                prevComment.replace(ProjectWriteHelper.getInstance(prevComment.getProject()).createXmlComment(newCommentText));
            }
        }
    }

    private void setAdditionalProperties(XmlTag xmlTag, Map<String, String> additionalDbProperties) {
        for (Map.Entry<String, String> additionalProperty : additionalDbProperties.entrySet()) {
            // Each entry becomes an attribute and replaces any existing attribute with the same
            // name.
            xmlTag.setAttribute(additionalProperty.getKey(), additionalProperty.getValue());
        }
    }

    private String createResourceTagText(DbProperties dbProperties, String newDataSourceJndiName) {
        StringBuilder tagText = new StringBuilder();

        // Builds a self-closing tag with one attribute per line, each indented ten spaces. It uses
        // fixed pool settings (maxIdle 2, maxTotal 20, maxWaitMillis 5000) and type
        // javax.sql.DataSource, and passes name, password, url and username through escape.
        tagText.append("<")
                .append(RESOURCE_TAG_NAME)
                .append(" driverClassName=\"")
                .append(dbProperties.getDriver())
                .append('"')
                .append("\n          maxIdle=\"2\"")
                .append("\n          maxTotal=\"20\"")
                .append("\n          maxWaitMillis=\"5000\"")
                .append("\n          name=\"")
                .append(escape(newDataSourceJndiName))
                .append('"')
                .append("\n          password=\"")
                .append(escape(dbProperties.getPassword()))
                .append('"')
                .append("\n          type=\"javax.sql.DataSource\"")
                .append("\n          url=\"")
                .append(escape(dbProperties.getUrl()))
                .append('"')
                .append("\n          username=\"")
                .append(escape(dbProperties.getUser()))
                .append('"');

        // cubaDbHost and cubaDbName are written only for a custom URL, and validationQuery only
        // when it is non-null. This matches what updateResource adds or removes for an existing
        // tag.
        if (dbProperties.isCustomUrl()) {
            tagText.append("\n          cubaDbHost=\"")
                    .append(escape(dbProperties.getHost()))
                    .append('"')
                    .append("\n          cubaDbName=\"")
                    .append(escape(dbProperties.getDatabaseName()))
                    .append('"');
        }

        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            tagText.append("\n          validationQuery=\"")
                    .append(escape(validationQuery))
                    .append('"');
        }

        tagText.append("/>");

        return tagText.toString();
    }

    @Nullable
    @Override
    public DbProperties createDbProperties(XmlTag resourceTag,
                                           @Nullable String dataSourceJndiName) {
        Project project = resourceTag.getProject();
        StudioProject studioProject = StudioProject.getInstance(project);

        // url, username and password are unescaped when read; if the url read gives null,
        // defaultString turns it into an empty string. cubaDbHost and cubaDbName are copied as
        // they are.
        DbProperties dbProperties =
                DbProperties.createCurrentDbProperties(
                        project,
                        StringUtils.defaultString(unescape(resourceTag.getAttributeValue("url"))),
                        dataSourceJndiName)
                        .setUser(unescape(resourceTag.getAttributeValue("username")))
                        .setPassword(unescape(resourceTag.getAttributeValue("password")))
                        .setHost(resourceTag.getAttributeValue("cubaDbHost"))
                        .setDatabaseName(resourceTag.getAttributeValue("cubaDbName"));

        // Only Oracle types receive system credentials, which are looked up in StudioProject by
        // JNDI name. Each part is copied only when it is non-null; otherwise the value already
        // held by dbProperties stays.
        if (dbProperties.getType() instanceof OracleType) {
            OracleSystemCredentials credentials = studioProject.getOracleSystemCredentials(dataSourceJndiName);
            if (credentials != null) {
                String systemUser = credentials.getSystemUser();
                if (systemUser != null) {
                    dbProperties.setSystemUser(systemUser);
                }
                String systemPassword = credentials.getSystemPassword();
                if (systemPassword != null) {
                    dbProperties.setSystemPassword(systemPassword);
                }
            }
        }

        return dbProperties;
    }
}
