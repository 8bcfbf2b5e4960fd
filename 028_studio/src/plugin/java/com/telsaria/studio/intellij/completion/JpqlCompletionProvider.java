/*
 * Offers completion inside JPQL queries in screen XML descriptors: entity names after "from",
 * reference attributes after "join x.", and persistent attributes after a path such as "u.group.".
 * The text up to the caret is taken from a query tag, or from a condition tag prefixed by its
 * enclosing query text, and is then tested against regexes in a fixed order. Aliases are resolved
 * by scanning that same text for "Entity alias" pairs and join clauses, recursing through joins.
 * PSI lookups run inside read actions, and items are added only when the completion position is an
 * XML token.
 */
package com.telsaria.studio.intellij.completion;

import com.google.common.collect.Sets;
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
import com.intellij.util.Processor;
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
     * Caret right after "from " and a partial entity name, e.g. "select u from sec$Us".
     */
    private final Pattern fromPattern = Pattern.compile("\\s+from\\s+[\\w\\d\\$]*$");
    /**
     * Caret on the second entity of a from list, e.g. "from sec$User u, sec$Gr".
     */
    private final Pattern fromPattern2 = Pattern.compile("\\s+from\\s+[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]*$");
    private final Pattern fromPattern3 = Pattern.compile("\\s+from\\s+[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]+\\s+[\\w\\d]+\\s*,\\s*[\\w\\d\\$]*$");
    /**
     * Group 1 is the dotted path at the caret after "join", e.g. "u.gr" from "left join u.gr".
     */
    private final Pattern joinPattern = Pattern.compile("\\sjoin\\s+([\\w\\d\\.\\$]+)$");
    /**
     * Group 1 is any dotted path at the caret that follows a non-word character, e.g. "u.group.na"
     * from "where u.group.na".
     */
    private final Pattern propertyPattern = Pattern.compile("[^\\w\\d\\.]([\\w\\d\\.\\$]+)$");

    /**
     * Group 1 is an entity name and group 2 its alias. The alias must be followed by some
     * character other than a dot, so "from sec$User u where" gives (sec$User, u).
     */
    private final Pattern entityPattern = Pattern.compile("([\\w\\d\\$]+)\\s+([\\w\\d\\$]+)\\s*[^\\.]");
    /**
     * A join with an explicit alias: "join u.group g" gives groups u, group and g.
     */
    private final Pattern joinEntityPattern = Pattern.compile("\\sjoin\\s+([\\w\\d]+)\\s*\\.\\s*([\\w\\d\\$]+)\\s+([\\w\\d]+)");

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
        PsiElement pos = parameters.getPosition();
        // Only text inside XML text or a CDATA section is handled.
        if (!isCorrectPosition(pos)) {
            return;
        }
        // Null when the token is outside a window descriptor or outside a c or query tag.
        String query = findQueryStart(pos);
        if (query == null) {
            return;
        }

        processSuggestions(query, parameters, result);
    }

    private boolean isCorrectPosition(PsiElement pos) {
        return pos instanceof XmlToken && pos.getParent() instanceof XmlText
                || pos instanceof XmlToken && pos.getParent() instanceof CompositePsiElement
                && ((CompositePsiElement) pos.getParent()).getElementType() == XmlElementType.XML_CDATA;
    }

    @Nullable
    private String findQueryStart(PsiElement pos) {
        if (!(pos instanceof XmlToken))
            return null;

        XmlToken token = (XmlToken) pos;

        if (!CubaWindows.isWindowDescriptor(token)) {
            return null;
        }

        XmlTag tag = XmlHelper.getContainingTag(token);
        if (tag == null)
            return null;

        String tagName = tag.getName();
        String result = null;

        // For a condition tag, the parent query text is prepended so that aliases defined there
        // can be resolved.
        if ("c".equals(tagName)) {
            result = tag.getText();

            String queryText = findQueryText(tag);
            if (queryText != null)
                result = queryText + " " + result;

        } else if ("query".equals(tagName)) {
            // The tag text includes its markup, but the patterns below are anchored at the end, so
            // only the text just before the caret matters.
            result = tag.getText();
        }

        if (result == null)
            return null;

        // cut off the completion dummy identifier inserted at the caret
        int p = result.indexOf("IntellijIdeaRulezzz");
        // Cutting here makes the end of the string the caret, which is what the $-anchored
        // patterns rely on.
        if (p >= 0)
            result = result.substring(0, p);

        return result;
    }

    @Nullable
    private String findQueryText(XmlTag tag) {
        // Returns the first text child of the nearest enclosing query tag, trimmed.
        XmlTag parent = XmlHelper.findParentWithName(tag, "query");
        if (parent == null)
            return null;

        for (PsiElement child : parent.getChildren()) {
            if (child instanceof XmlText) {
                return ((XmlText) child).getValue().trim();
            }
        }
        return null;
    }

    private void processSuggestions(String query, CompletionParameters parameters, CompletionResultSet result) {
        // The order matters: a "join u.gr" tail also matches propertyPattern, so the join test
        // must come before the general property test.
        if (fromPattern.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else if (fromPattern2.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else if (fromPattern3.matcher(query).find()) {
            suggestEntities(parameters, result);
        } else {
            Matcher matcher = joinPattern.matcher(query);
            if (matcher.find()) {
                suggestJoinAttributes(query, matcher.group(1), parameters, result);
            } else {
                matcher = propertyPattern.matcher(query);

                if (matcher.find()) {
                    suggestAllAttributes(query, matcher.group(1), parameters, result);
                }
            }
        }
    }

    private void suggestJoinAttributes(String query, String property, CompletionParameters parameters, CompletionResultSet result) {
        // a trailing character keeps the last (possibly empty) path segment in the split result
        String q = property + "a";
        // For example, "u.gr" becomes "u.gra", giving ["u","gra"]; "u." becomes "u.a", giving
        // ["u","a"]; a bare "u" gives one segment and nothing is offered.
        String[] p = q.split("\\.");
        if (p.length < 2)
            return;

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                PsiClass pc = findEntityFromPropertyPath(p, parameters, query);
                if (pc == null)
                    return;

                List<PsiField> joinFields = findJoinFields(pc);

                for (PsiField field : joinFields) {
                    String name = field.getName();
                    if (name != null) {
                        String type = field.getType().getPresentableText();
                        addPropertySuggestion(name, type, parameters, result);
                    }
                }
            }
        });
    }

    @Nullable
    final PsiClass findEntityFromPropertyPath(String[] p, CompletionParameters parameters, String query) {
        String entityName = p[0];

        Project project = parameters.getPosition().getProject();
        EntitySearch entitySearch = EntitySearch.getInstance(project);

        PsiClass pc = findEntity(query, entityName, entitySearch);
        if (pc == null)
            return null;

        for (int q = 1; q < p.length - 1; q++) {
            pc = entitySearch.getPropertyReferenceClass(pc, p[q]);
            if (pc == null)
                return null;
        }
        return pc;
    }

    @SuppressWarnings("unchecked")
    final List<PsiField> findJoinFields(PsiClass pc) {
        List<PsiField> fields = (List<PsiField>) (List) MetadataUtil.collectAllReferenceFields(pc);
        List<PsiField> result = new ArrayList<>();
        for (PsiField field : fields) {
            // Embedded and meta properties are left out of the join suggestions.
            if (!MetadataUtil.hasOneOfAnnotations(field,
                    new String[]{"javax.persistence.Embedded", "com.telsaria.chile.core.annotations.MetaProperty"})) {
                result.add(field);
            }
        }
        return result;
    }

    private void suggestAllAttributes(String query, String property, CompletionParameters parameters, CompletionResultSet result) {
        // a trailing character keeps the last (possibly empty) path segment in the split result
        String q = property + "a";
        String[] p = q.split("\\.");
        if (p.length < 2)
            return;

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                PsiClass pc = findEntityFromPropertyPath(p, parameters, query);
                if (pc == null)
                    return;

                List<PsiField> fields = (List<PsiField>) (List) MetadataUtil.collectAllPersistentFields(pc);

                for (PsiField field : fields) {
                    String name = field.getName();
                    if (name != null) {
                        // The helper's type text also shows a getter type when it differs from the
                        // field type.
                        String type = ClassPropertyCompletionHelper.getFieldType(field);
                        addPropertySuggestion(name, type, parameters, result);
                    }
                }
            }
        });
    }

    @Nullable
    private PsiClass findEntity(String query, String entityName, EntitySearch entitySearch) {
        // Aliases already followed are recorded so that joins referring to each other in a cycle
        // cannot recurse forever.
        Set<String> analyzedVariables = Sets.newHashSet();
        analyzedVariables.add(entityName);

        return findEntity(query, entityName, entitySearch, analyzedVariables);
    }

    @Nullable
    private PsiClass findEntity(String query, String entityName, EntitySearch entitySearch,
                                Set<String> analyzedVariables) {
        Matcher matcher = entityPattern.matcher(query);
        int pos = -1;

        // Restarting one character after each match start, rather than at its end, allows
        // overlapping matches. Otherwise "select u f" would consume "u", and "from sec$User u"
        // would never be found.
        while (matcher.find(pos + 1)) {
            pos = matcher.start();
            if (matcher.group(2).equals(entityName)) {
                // The first pair whose alias matches and whose entity name resolves wins.
                PsiClass pc = entitySearch.find(matcher.group(1));
                if (pc != null) {
                    return pc;
                }
            }
        }

        matcher = joinEntityPattern.matcher(query);
        while (matcher.find()) {
            if (matcher.group(3).equals(entityName)) {
                String varName = matcher.group(1);
                // add returns false for an alias already seen, so that join is skipped.
                if (!analyzedVariables.add(varName)) {
                    continue;
                }
                String prop = matcher.group(2);
                // Resolves the alias being joined from, then follows its property: in "from
                // sec$User u join u.group g", g resolves to the class of the User group property.
                PsiClass pc = findEntity(query, varName, entitySearch, analyzedVariables);
                if (pc != null) {
                    PsiClass psiClass = entitySearch.getPropertyReferenceClass(pc, prop);
                    if (psiClass != null) {
                        return psiClass;
                    }
                }
            }
        }
        return null;
    }

    final void addSuggestion(String text, String metaModel, CompletionParameters parameters, CompletionResultSet result) {
        PsiElement pos = parameters.getPosition();

        if (pos instanceof XmlToken) {
            LookupElementBuilder t = LookupElementBuilder.create(text);
            // The meta model appears as grey text only when it is non-empty.
            if (StringUtils.isNotEmpty(metaModel))
                t = t.withTypeText(metaModel, true);

            result.addElement(t);
        }
    }

    final void addPropertySuggestion(String suggestion, String type, CompletionParameters parameters, CompletionResultSet result) {
        PsiElement pos = parameters.getPosition();

        if (pos instanceof XmlToken) {
            // Everything up to and including the last dot of the token is kept, so the item
            // replaces the whole token: a token starting "u.gr" yields "u.group".
            String text = parameters.getPosition().getText();
            String s;
            int p = text.lastIndexOf('.');
            if (p >= 0)
                s = text.substring(0, p + 1) + suggestion;
            else
                s = suggestion;

            LookupElementBuilder t = LookupElementBuilder.create(s);
            if (StringUtils.isNotEmpty(type))
                t = t.withTypeText(type, true);

            result.addElement(t);
        }
    }

    private void suggestEntities(CompletionParameters parameters, CompletionResultSet result) {
        // The position in the original file picks the compile scope; without it, the whole project
        // scope including libraries is searched.
        final PsiElement originalPosition = parameters.getOriginalPosition();

        ApplicationManager.getApplication().runReadAction(new Runnable() {
            @Override
            public void run() {
                Project project = parameters.getPosition().getProject();

                GlobalSearchScope searchScope;
                if (originalPosition == null) {
                    searchScope = GlobalSearchScope.allScope(project);
                } else {
                    searchScope = ScopeUtil.compileScope(originalPosition);
                }

                EntitySearch.getInstance(project).walkEntityClasses(searchScope, new Processor<PsiClass>() {
                    @Override
                    public boolean process(PsiClass pc) {
                        // Classes without an entity name are skipped, and returning true keeps the
                        // walk going over all entity classes.
                        String name = MetadataUtil.getEntityName(pc);
                        if (name != null) {
                            String metaModel = EntityUtil.getMetaModel(pc);

                            addSuggestion(name, metaModel, parameters, result);
                        }
                        return true;
                    }
                });
            }
        });
    }
}
