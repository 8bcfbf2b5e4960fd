/*
 * Collapses Java string literals that are message keys into their localized text in the editor.
 * buildFoldRegions visits every literal, and doSearch asks JavaMessageFoldCaseSearch whether the
 * literal is a key, chooses where to search, and looks up the property. Each hit becomes a
 * FoldingDescriptor whose dependencies tell the IDE when to rebuild the fold. getPlaceholderText
 * runs the same search to show the property value. Results are kept on each literal under CACHE,
 * with the NULL marker stored for misses, and nothing is folded unless the project's foldClasses
 * setting is on.
 */
package com.telsaria.studio.intellij.folding;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.parsing.PropertiesElementTypes;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lang.properties.psi.impl.PropertyStubImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaMessageFoldingBuilder extends FoldingBuilderEx {

    /**
     * Per-literal store of the last lookup result. An entry counts only while its name equals the
     * literal's current value, so editing the literal makes the old entry stale.
     */
    public static final Key<IProperty> CACHE = Key.create("telsaria.cuba.property.cache.java");

    /**
     * Longest placeholder in characters, counting the three-character ellipsis that cutMaxLength
     * adds.
     */
    private static final int FOLD_MAX_LENGTH = 50;

    /**
     * Marker stored in CACHE when a literal does not resolve to a property, and compared by
     * identity in doSearch.
     */
    private static final IProperty NULL = new PropertyImpl(new PropertyStubImpl(new PsiFileStubImpl(null), null), PropertiesElementTypes.PROPERTY);

    @NotNull
    @Override
    public FoldingDescriptor[] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
        // The search resolves references and reads property files, so a quick pass builds no
        // folds.
        if (!(root instanceof PsiJavaFile) || quick) return FoldingDescriptor.EMPTY;

        PsiJavaFile javaFile = (PsiJavaFile) root;
        Project project = javaFile.getProject();
        if (!isFoldingEnabled(project)) return FoldingDescriptor.EMPTY;

        List<FoldingDescriptor> descriptors = new ArrayList<>();

        // Every literal kind is visited; doSearch drops values that are not non-empty strings.
        javaFile.accept(new JavaRecursiveElementWalkingVisitor() {
            @Override
            public void visitLiteralExpression(PsiLiteralExpression expression) {
                checkLiteral(project, javaFile, expression, descriptors);
            }
        });

        return descriptors.toArray(new FoldingDescriptor[0]);
    }

    /**
     * Clearing CACHE first forces a full search on every fold build, so the descriptor gets the
     * complete dependency set rather than the property-only set that a cache hit returns. The fold
     * covers the element and range given by the match case, falling back to the literal and its
     * own range.
     */
    final void checkLiteral(Project project, PsiJavaFile javaFile, PsiLiteralExpression expression,
                            List<FoldingDescriptor> descriptors) {
        expression.putUserData(CACHE, null);
        MessageSearchRes searchRes = doSearch(project, javaFile, expression);
        if (searchRes != null) {
            PsiElement psiElement = searchRes.element != null ? searchRes.element : expression;
            TextRange range = searchRes.textRange != null ? searchRes.textRange : psiElement.getTextRange();
            // The placeholder is passed as null, so the IDE asks getPlaceholderText for the shown
            // text.
            FoldingDescriptor descriptor = new FoldingDescriptor(
                    psiElement.getNode(),
                    range,
                    null,
                    searchRes.dependencies
            );
            descriptors.add(descriptor);
        }
    }

    @Nullable
    @Override
    public String getPlaceholderText(@NotNull ASTNode node) {
        PsiElement element = node.getPsi();
        if (element instanceof PsiLiteralExpression) {
            String messageText = getMessageText((PsiLiteralExpression) element);
            if (messageText != null) {
                return "\"" + cutMaxLength(messageText) + "\"";
            }
        } else if (element instanceof PsiMethodCallExpression) {
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) element;
            String text = getExpressionListText(methodCallExpression.getArgumentList());
            if (text != null) {
                return "\"" + cutMaxLength(text) + "\"";
            }
        } else if (element instanceof PsiExpressionList) {
            PsiExpressionList expressionList = (PsiExpressionList) element;
            String text = getExpressionListText(expressionList);
            if (text != null) {
                return "\"" + cutMaxLength(text) + "\"";
            }
        }
        return node.getText();
    }

    /**
     * A 60-character value becomes its first 47 characters plus "...", 50 in all; values of 50
     * characters or fewer pass unchanged.
     */
    private String cutMaxLength(String value) {
        if (value.length() > FOLD_MAX_LENGTH) {
            return value.substring(0, FOLD_MAX_LENGTH - 3) + "...";
        } else {
            return value;
        }
    }

    @Nullable
    private String getExpressionListText(PsiExpressionList expressionList) {
        PsiExpression[] expressions = expressionList.getExpressions();
        // With exactly one argument, that literal is the key. With two or more, the second
        // argument is used, matching the owner-plus-key calls, and the first is not looked at.
        if (expressions.length == 1
                && expressions[0] instanceof PsiLiteralExpression) {
            return getMessageText((PsiLiteralExpression) expressions[0]);
        } else if (expressions.length >= 2
                && expressions[1] instanceof PsiLiteralExpression) {
            return getMessageText((PsiLiteralExpression) expressions[1]);
        }
        return null;
    }

    @Nullable
    private String getMessageText(PsiLiteralExpression literalExpression) {
        PsiFile psiFile = literalExpression.getContainingFile();
        // After buildFoldRegions this normally meets the cache entry that checkLiteral's search
        // stored on the literal.
        MessageSearchRes searchRes = doSearch(literalExpression.getProject(), psiFile, literalExpression);
        if (searchRes != null) {
            return searchRes.property.getValue();
        }
        return null;
    }

    @Nullable
    private MessageSearchRes doSearch(
            Project project,
            PsiFile psiFile,
            PsiLiteralExpression psiLiteralExpression) {
        // Only non-empty String values are looked up. Numbers, chars and "" return null and leave
        // the cache untouched.
        Object value = psiLiteralExpression.getValue();
        if (value instanceof String
                && !StringUtils.isEmpty((String) value)) {
            IProperty cachedProperty = psiLiteralExpression.getUserData(CACHE);
            // The name check turns an entry left over from before the literal was edited into a
            // miss, so a fresh search runs.
            if (cachedProperty != null
                    && Objects.equals(value, cachedProperty.getName())) {
                if (cachedProperty == NULL) {
                    return null;
                } else {
                    // On a cache hit the fold depends only on the property itself, not on the
                    // original search inputs. checkLiteral clears the cache, so only placeholder
                    // text meets a hit.
                    return new MessageSearchRes(cachedProperty, Collections.singleton(cachedProperty));
                }
            }

            MessageFoldCase messageCase = new JavaMessageFoldCaseSearch()
                    .discoverMessage(psiFile, psiLiteralExpression);
            // A literal outside any known message call is marked as a miss and ends here.
            if (messageCase == null) {
                psiLiteralExpression.putUserData(CACHE, NULL);
                return null;
            }

            MessageUtils messageUtils = new MessageUtils(project, true);
            MessageSearchData searchData = determineMessageSearchData(project, psiFile, messageCase, messageUtils);
            // Search data with no starting location cannot be searched, so it is recorded as a
            // miss.
            if (searchData.searchFrom == null) {
                psiLiteralExpression.putUserData(CACHE, NULL);
                return null;
            }

            IProperty property = messageUtils.findLocaleProperty(searchData);
            if (property != null) {
                psiLiteralExpression.putUserData(CACHE, property);
                // The search's own dependencies are copied and the property is added, so the fold
                // rebuilds when either changes.
                Set<Object> dependencies = new HashSet<>(searchData.dependencies);
                dependencies.add(property);
                return new MessageSearchRes(property, dependencies, messageCase.element, messageCase.textRange);
            } else {
                psiLiteralExpression.putUserData(CACHE, NULL);
                return null;
            }
        }
        return null;
    }

    /**
     * Picks the lookup location in priority order. For a controller class it uses the messages
     * pack declared by its window descriptor, else the descriptor's directory, else the
     * controller's own directory. Without a controller it uses the case's directory, and last its
     * messages pack through MessageUtils. Directory-based search data carry no extra dependencies.
     */
    private MessageSearchData determineMessageSearchData(
            Project project,
            PsiFile psiFile,
            MessageFoldCase messageCase,
            MessageUtils messageUtils) {

        MessageSearchData searchData;

        WindowDescriptorService descriptorService = WindowDescriptorService.getInstance(project);
        if (messageCase.controller != null) {
            XmlFile windowDescriptor = descriptorService.findDescriptor(messageCase.controller);
            if (windowDescriptor != null) {
                String messagesPack = descriptorService.getMessagesPack(windowDescriptor);
                if (messagesPack != null) {
                    searchData = messageUtils.createSearchData(messageCase.key, messagesPack, psiFile);
                } else {
                    PsiDirectory directory = windowDescriptor.getContainingDirectory();
                    searchData = new MessageSearchData(messageCase.key, directory, Collections.emptySet());
                }
            } else {
                PsiClass controller = messageCase.controller;
                PsiDirectory directory = controller.getContainingFile().getContainingDirectory();
                searchData = new MessageSearchData(messageCase.key, directory, Collections.emptySet());
            }
        } else if (messageCase.directory != null) {
            searchData = new MessageSearchData(messageCase.key, messageCase.directory, Collections.emptySet());
        } else {
            searchData = messageUtils.createSearchData(messageCase.key, messageCase.messagesPack, psiFile);
        }

        return searchData;
    }

    @Override
    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // Folds start collapsed only while foldClasses is on; the setting is read again for each
        // node.
        return isFoldingEnabled(node.getPsi().getProject());
    }

    private boolean isFoldingEnabled(Project project) {
        return PluginProjectConfig.getInstance(project).getState().foldClasses;
    }
}
