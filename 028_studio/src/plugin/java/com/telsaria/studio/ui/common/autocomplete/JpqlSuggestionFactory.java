package com.telsaria.studio.ui.common.autocomplete;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.autocompleate.EntitySuggestionHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.ui.common.autocomplete.impl.HintProvider;
import com.telsaria.studio.ui.common.autocomplete.jpql.EntityPath;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.vaadin.aceeditor.Suggestion;

/**
 * Completion for JPQL queries typed in the code editors. The word before the cursor decides what
 * is offered:
 * <ul>
 * <li>after FROM or JOIN: the entity names of the project;</li>
 * <li>a dotted path such as "e.customer.na": the attributes of the entity the path reaches, the
 * first part being an alias declared in the query ("from sample$Order e", "join e.customer c");</li>
 * <li>a word starting with ":": the query parameter names passed in params (each value is a name
 * or a collection of names, e.g. the datasource names under "ds");</li>
 * <li>any other word: the aliases of the query and the JPQL keywords.</li>
 * </ul>
 */
public class JpqlSuggestionFactory {

    private static final List<String> KEYWORDS = Arrays.asList(
            "select", "distinct", "from", "where", "join", "left", "inner", "fetch", "as", "and", "or",
            "not", "in", "is", "null", "empty", "member", "of", "like", "escape", "between", "exists",
            "order", "group", "by", "having", "asc", "desc", "count", "sum", "avg", "min", "max",
            "update", "set", "delete", "new", "case", "when", "then", "else", "end", "lower", "upper",
            "trim", "concat", "substring", "length", "locate", "abs", "sqrt", "mod", "size");

    /**
     * "from Name alias", "join path alias", each with an optional AS.
     */
    private static final Pattern ALIAS_DECLARATION = Pattern.compile(
            "(?i)\\b(from|join(?:\\s+fetch)?)\\s+([\\w$.]+)\\s+(?:as\\s+)?([A-Za-z_]\\w*)");

    private static final Pattern WORD_BEFORE = Pattern.compile("(\\S+)\\s+$");

    private final Project project;

    public JpqlSuggestionFactory(Project project) {
        this.project = project;
    }

    public static JpqlSuggestionFactory getInstance(Project project) {
        return new JpqlSuggestionFactory(project);
    }

    public List<Suggestion> requestHint(String query, int queryPosition, Map<String, ?> params) {
        List<Suggestion> result = new ArrayList<>();
        if (query == null || queryPosition < 0 || queryPosition > query.length()) {
            return result;
        }
        AutoCompleteSupport sender = new AutoCompleteSupportImpl(queryPosition, query);
        String lastWord = HintProvider.getLastWord(query, queryPosition - 1);

        if (lastWord.startsWith(":")) {
            String pattern = lastWord.substring(1);
            for (Object value : params.values()) {
                Collection<?> names = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                for (Object name : names) {
                    if (name != null && name.toString().startsWith(pattern)) {
                        result.add(SearchableSuggestionFactory.produce(sender, name.toString(), null,
                                queryPosition, pattern));
                    }
                }
            }
            return result;
        }

        Map<String, Entity> entities = getEntities();

        if (lastWord.contains(".")) {
            EntityPath path = EntityPath.parseEntityPath(lastWord);
            Entity owner = parseAliases(query.substring(0, queryPosition - lastWord.length()) + " "
                    + query.substring(queryPosition), entities).get(path.topEntityVariableName);
            if (owner == null) {
                return result;
            }
            return AttributeSuggestionFactory.requestHint(path.traversedFields, path.lastEntityFieldPattern,
                    queryPosition, owner, sender);
        }

        String wordBefore = getWordBefore(query, queryPosition - lastWord.length());
        if ("from".equalsIgnoreCase(wordBefore) || "join".equalsIgnoreCase(wordBefore)
                || "fetch".equalsIgnoreCase(wordBefore) || "update".equalsIgnoreCase(wordBefore)) {
            for (String entityName : entities.keySet()) {
                if (entityName.startsWith(lastWord)) {
                    result.add(SearchableSuggestionFactory.produce(sender, entityName, null, queryPosition, lastWord));
                }
            }
            return result;
        }

        Map<String, Entity> aliases = parseAliases(query, entities);
        for (Map.Entry<String, Entity> alias : aliases.entrySet()) {
            if (alias.getKey().startsWith(lastWord) && !alias.getKey().equals(lastWord)) {
                result.add(SearchableSuggestionFactory.produce(sender, alias.getKey(), alias.getValue().getName(),
                        queryPosition, lastWord));
            }
        }
        if (!lastWord.isEmpty()) {
            String lowerWord = lastWord.toLowerCase();
            for (String keyword : KEYWORDS) {
                if (keyword.startsWith(lowerWord) && !keyword.equals(lowerWord)) {
                    // The keyword is offered in the case the user started typing it in.
                    String value = Character.isUpperCase(lastWord.charAt(0)) ? keyword.toUpperCase() : keyword;
                    result.add(SearchableSuggestionFactory.produce(sender, lastWord + value.substring(lastWord.length()),
                            null, queryPosition, lastWord));
                }
            }
        }
        return result;
    }

    /**
     * Aliases declared in the query, resolved to entities. A JOIN over a path ("e.customer") is
     * resolved through the attributes of the entity of its first alias; declarations are read in
     * order, so a path may use any alias declared before it.
     */
    protected Map<String, Entity> parseAliases(String query, Map<String, Entity> entities) {
        Map<String, Entity> aliases = new HashMap<>();
        Matcher matcher = ALIAS_DECLARATION.matcher(query);
        while (matcher.find()) {
            String target = matcher.group(2);
            String alias = matcher.group(3);
            if (isKeyword(alias)) {
                continue;
            }
            Entity entity;
            if (target.contains(".") && !entities.containsKey(target)) {
                String[] parts = target.split("\\.");
                Entity owner = aliases.get(parts[0]);
                entity = owner == null ? null
                        : EntitySuggestionHelper.getTargetEntity(owner, Arrays.copyOfRange(parts, 1, parts.length));
            } else {
                entity = entities.get(target);
            }
            if (entity != null) {
                aliases.put(alias, entity);
            }
        }
        return aliases;
    }

    /**
     * The entities a query of the project can name, by entity name: those of the base projects
     * that suit the project, then the project's own, so that an entity of the project replaces a
     * base-project entity of the same name. Unnamed entities are skipped.
     */
    private Map<String, Entity> getEntities() {
        StudioProject studioProject = StudioProject.getInstance(project);
        List<Entity> allEntities = new ArrayList<>();
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            allEntities.addAll(baseProject.getSuitableEntities(studioProject));
        }
        allEntities.addAll(studioProject.getEntities());

        Map<String, Entity> result = new LinkedHashMap<>();
        for (Entity entity : allEntities) {
            if (Strings.isNullOrEmpty(entity.getName())) continue;
            result.put(entity.getName(), entity);
        }
        return result;
    }

    private static boolean isKeyword(String word) {
        return KEYWORDS.contains(word.toLowerCase());
    }

    private static String getWordBefore(String query, int end) {
        Matcher matcher = WORD_BEFORE.matcher(query.substring(0, Math.max(0, end)));
        return matcher.find() ? matcher.group(1) : "";
    }
}
