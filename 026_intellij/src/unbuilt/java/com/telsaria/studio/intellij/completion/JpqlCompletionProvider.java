/*
 * Offers JPQL completion inside window descriptor XML, in the text or CDATA of a "query" tag or of
 * a "c" tag, where the enclosing query's text is put in front of the condition. The text up to the
 * caret is tested against regular expressions in a fixed order. A "from" clause ending the text
 * suggests entity names from the project index, a trailing "join" path suggests reference
 * attributes, and any other trailing dotted path suggests persistent attributes. A path is
 * resolved by finding its alias's entity in the query text, directly or through join aliases, and
 * then following each property segment; index and PSI lookups run inside read actions.
 */
package com.telsaria.studio.intellij.completion;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.EntityUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.util.ScopeUtil;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JpqlCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Completion is switched on and off by the screenJpqlCompletionEnabled flag of this state,
     * which is checked on every call.
     */
    private PluginApplicationConfigState applicationConfigState = PluginApplicationConfigState.getInstance();
    /**
     * Matches "from" followed by a partly typed entity name at the end of the text, e.g. " from
     * sec$Us"; an empty name also matches, so " from " alone suggests entities.
     */
    private final Pattern fromPattern = Pattern.compile("\\s+from\\s+[\\w\\d\\$]*$");
    /**
     * Same as fromPattern, but for a second entity after a comma, e.g. " from sec$User u, sec$Gr".
     */
    private final Pattern fromPattern2 = Pattern.compile("\\s+from\\s+[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]*$");
    /**
     * Third entity after two "name alias" pairs; a fourth entity is not covered by any of the
     * three patterns.
     */
    private final Pattern fromPattern3 = Pattern.compile("\\s+from\\s+[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]*$");
    /**
     * Captures the dotted path after the last "join" at the end of the text, e.g. " join u.gro"
     * gives "u.gro".
     */
    private final Pattern joinPattern = Pattern.compile("\\sjoin\\s+([\\w\\d\\.\\$]+)$");
    /**
     * Captures the trailing path only when a character that is not a word character or dot comes
     * before it, so a path at the very start of the text never matches.
     */
    private final Pattern propertyPattern = Pattern.compile("[^\\w\\d\\.]([\\w\\d\\.\\$]+)$");
    /**
     * A "name alias" pair must be followed by one more character that is not a dot. Every pair of
     * adjacent words is a candidate, including keyword pairs such as "select u".
     */
    private final Pattern entityPattern = Pattern.compile("([\\w\\d\\$]+)\\s+([\\w\\d\\$]+)\\s*[^\\.]");
    /**
     * Groups are the source alias, the property and the new alias, e.g. " join u.group g" gives
     * "u", "group", "g".
     */
    private final Pattern joinEntityPattern = Pattern.compile("\\sjoin\\s+([\\w\\d]+)\\s*\\.\\s*([\\w\\d\\$]+)\\s+([\\w\\d]+)");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
        if (!applicationConfigState.screenJpqlCompletionEnabled) return;

        PsiElement position = parameters.getPosition();
        // Only an XML token whose parent is plain text or a CDATA section qualifies.
        if (!isCorrectPosition(position)) return;

        String query = findQueryStart(position);
        if (query == null) return;

        processSuggestions(query, parameters, result);
    }

    private boolean isCorrectPosition(PsiElement position){
        return (position instanceof XmlToken && position.getParent() instanceof XmlText) ||
                (position instanceof XmlToken && position.getParent() instanceof CompositePsiElement &&
                        ((CompositePsiElement)position.getParent()).getElementType() == XmlElementType.XML_CDATA);
    }

    @Nullable
    private String findQueryStart(PsiElement position) {
        if (!(position instanceof XmlToken)) {
            return null;
        }
        XmlToken xmlToken = (XmlToken) position;
        // Positions outside window descriptor files yield no query, so no suggestions are made
        // there.
        if (!CubaWindows.isWindowDescriptor(xmlToken)) {
            return null;
        }
        XmlTag parentTag = XmlHelper.getContainingTag(xmlToken);

        if (parentTag == null) {
            return null;
        }

        String tagName = parentTag.getName();

        String query = null;
        // A "c" condition usually refers to aliases declared in the surrounding query, so that
        // query's text is placed first to let findEntity see those declarations.
        if ("c".equals(tagName)) {
            query = parentTag.getText();
            String queryText = findQueryText(parentTag);
            if (queryText != null) {
                query = queryText + " " + query;
            }
        } else if ("query".equals(tagName)) {
            query = parentTag.getText();
        }

        if (query == null) {
            return null;
        }

        // cut the query at the completion dummy identifier inserted at the caret
        int caretIndex = query.indexOf("IntellijIdeaRulezzz");
        if (caretIndex >= 0) {
            query = query.substring(0, caretIndex);
        }

        return query;
    }

    @Nullable
    private String findQueryText(XmlTag componentTag) {
        // Uses the nearest "query" ancestor and returns its first text child trimmed, or null when
        // there is no such ancestor or text child.
        XmlTag queryTag = XmlHelper.findParentWithName(componentTag, "query");
        if (queryTag == null) {
            return null;
        }

        for (PsiElement childElement : queryTag.getChildren()) {
            if (childElement instanceof XmlText) {
                XmlText xmlText = (XmlText) childElement;
                return xmlText.getValue().trim();
            }
        }
        return null;
    }

    private void processSuggestions(String query, CompletionParameters parameters,
                                    CompletionResultSet result) {
        // The from patterns are tested before the join and property patterns, so " from A a, "
        // suggests entities even though a property-like path could also match.
        if (fromPattern.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else if (fromPattern2.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else if (fromPattern3.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else {
            Matcher m = joinPattern.matcher(query);
            if (m.find()) {
                suggestJoinAttributes(query, m.group(1), parameters, result);
            } else {
                Matcher pm = propertyPattern.matcher(query);
                if (pm.find()) {
                    suggestAllAttributes(query, pm.group(1), parameters, result);
                }
            }
        }
    }

    private void suggestJoinAttributes(String query, String group, CompletionParameters parameters, CompletionResultSet result) {
        // a placeholder is appended so that a trailing dot yields an empty last segment
        String[] split = (group + "a").split("\\.");
        // A path without a dot, such as a bare alias, is not completed. Worked examples: "u.gro"
        // becomes ["u", "groa"] and "u." becomes ["u", "a"].
        if (split.length < 2) {
            return;
        }

        // PSI and index access need read access, so the lookups and suggestions run inside a read
        // action.
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiClass aClass = findEntityFromPropertyPath(split, parameters, query);
            if (aClass == null) return;

            List<PsiField> joinFields = findJoinFields(aClass);
            for (PsiField field : joinFields) {
                String fieldName = field.getName();
                if (fieldName != null) {
                    addPropertySuggestion(fieldName, field.getType().getPresentableText(), parameters, result);
                }
            }
        });
    }

    @Nullable
    private PsiClass findEntityFromPropertyPath(String[] split, CompletionParameters parameters, String query) {
        PsiClass aClass;
        int i = 1;
        String alias = split[0];
        PsiElement position = parameters.getPosition();
        EntitySearch entitySearch = EntitySearch.getInstance(position.getProject());
        aClass = findEntity(query, alias, entitySearch);
        if (aClass == null) return null;

        for (; i < split.length - 1; i++) {
            String property = split[i];
            aClass = entitySearch.getPropertyReferenceClass(aClass, property);
            if (aClass == null) return null;
        }

        return aClass;
    }

    private List<PsiField> findJoinFields(PsiClass aClass) {
        // Embedded and MetaProperty reference fields are left out, so only the remaining reference
        // fields are offered after "join".
        List<PsiField> allReferenceFields = MetadataUtil.collectAllReferenceFields(aClass);
        List<PsiField> result = new ArrayList<>();

        for (PsiField field : allReferenceFields) {
            if (!MetadataUtil.hasOneOfAnnotations(field,
                    new String[]{"javax.persistence.Embedded", "com.telsaria.chile.core.annotations.MetaProperty"})) {
                result.add(field);
            }
        }
        return result;
    }

    private void suggestAllAttributes(String query, String path, CompletionParameters parameters, CompletionResultSet result) {
        // a placeholder is appended so that a trailing dot yields an empty last segment
        String[] split = (path + "a").split("\\.");
        if (split.length < 2) {
            return;
        }

        ApplicationManager.getApplication().runReadAction(() -> {
            PsiClass aClass = findEntityFromPropertyPath(split, parameters, query);
            if (aClass == null) return;

            List<PsiField> allPersistentFields = MetadataUtil.collectAllPersistentFields(aClass);
            for (PsiField field : allPersistentFields) {
                String fieldName = field.getName();
                if (fieldName != null) {
                    // Type text here comes from ClassPropertyCompletionHelper rather than the
                    // field's presentable type used for join suggestions.
                    addPropertySuggestion(fieldName, ClassPropertyCompletionHelper.getFieldType(field), parameters, result);
                }
            }
        });
    }

    @Nullable
    private PsiClass findEntity(String query, String alias, EntitySearch entitySearch) {
        // The starting alias is recorded so that a join chain leading back to it stops instead of
        // recursing forever.
        Set<String> visitedAliases = Sets.newHashSet();
        visitedAliases.add(alias);

        return findEntity(query, alias, entitySearch, visitedAliases);
    }

    @Nullable
    private PsiClass findEntity(String query, String alias, EntitySearch entitySearch, Set<String> visitedAliases) {
        Matcher m = entityPattern.matcher(query);
        int lastIndex = -1;
        // Each search restarts one character after the previous match start, so overlapping pairs
        // are found. In "from sec$User u " the first match is "from sec$User", and only a restart
        // inside it reaches "sec$User u".
        while (m.find(lastIndex + 1)) {
            lastIndex = m.start();
            String foundAlias = m.group(2);
            if (foundAlias.equals(alias)) {
                String entityName = m.group(1);
                PsiClass entity = entitySearch.find(entityName);
                // A candidate whose name the index does not resolve is skipped and scanning goes
                // on, which lets keyword pairs fall through.
                if (entity != null) {
                    return entity;
                }
            }
        }
        // When the alias was declared by a join, the entity is the class referenced by the joined
        // property. For " join u.group g" and alias "g", u's entity is resolved recursively and
        // then its "group" property is followed.
        Matcher jm = joinEntityPattern.matcher(query);
        while (jm.find()) {
            String foundAlias = jm.group(3);
            if (foundAlias.equals(alias)) {
                String entityName = jm.group(1);
                // Source aliases already seen are skipped, which breaks cycles such as "join a.x b
                // join b.y a".
                if (!visitedAliases.add(entityName)) {
                    continue;
                }

                String propertyName = jm.group(2);
                PsiClass entity = findEntity(query, entityName, entitySearch, visitedAliases);
                if (entity != null) {
                    PsiClass result = entitySearch.getPropertyReferenceClass(entity, propertyName);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private void addSuggestion(String name, String type, CompletionParameters parameters, CompletionResultSet result) {
        if (parameters.getPosition() instanceof XmlToken) {
            LookupElementBuilder lookup = LookupElementBuilder.create(name);
            if (StringUtils.isNotEmpty(type)) {
                lookup = lookup.withTypeText(type, true);
            }
            result.addElement(lookup);
        }
    }

    private void addPropertySuggestion(String name, String type,
                                       CompletionParameters parameters, CompletionResultSet result) {
        if (parameters.getPosition() instanceof XmlToken) {
            // The lookup string has to replace the whole dotted token, so everything up to its
            // last dot is kept, e.g. a token "u.gr…" with field "group" gives "u.group".
            String prefix = parameters.getPosition().getText();
            int lastDotIndex = prefix.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                name = prefix.substring(0, lastDotIndex+1) + name;
            }

            LookupElementBuilder lookup = LookupElementBuilder.create(name);
            if (StringUtils.isNotEmpty(type)) {
                lookup = lookup.withTypeText(type, true);
            }
            result.addElement(lookup);
        }
    }

    private void suggestEntities(CompletionParameters parameters, CompletionResultSet result) {
        PsiElement originalPosition = parameters.getOriginalPosition();
        ApplicationManager.getApplication().runReadAction(() -> {
            Project project = parameters.getPosition().getProject();
            GlobalSearchScope scope;
            // Without an original position the search covers every project and library class;
            // otherwise it is limited to the compile scope of the original element.
            if (originalPosition == null) {
                scope = GlobalSearchScope.allScope(project);
            } else {
                scope = ScopeUtil.compileScope(originalPosition);
            }

            EntitySearch entitySearch = EntitySearch.getInstance(project);
            entitySearch.walkEntityClasses(scope, entityClass -> {
                String entityName = MetadataUtil.getEntityName(entityClass);
                if (entityName != null) {
                    addSuggestion(entityName, EntityUtil.getMetaModel(entityClass), parameters, result);
                }
                // Returning true continues the walk, so every indexed entity that has an entity
                // name is offered, with its meta-model as type text.
                return true;
            });
        });
    }
}
