/*
 * Folds Java string literals that name a message key into the localized text found in a properties
 * file, when the project's foldClasses setting is on. buildFoldRegions walks every literal in the
 * file, and checkLiteral runs doSearch on each one. doSearch asks JavaMessageFoldCaseSearch how
 * the key is used, picks where to look via determineMessageSearchData, and resolves the property
 * through MessageUtils. The property found, or the NULL marker, is stored on the literal under
 * CACHE, so getPlaceholderText, which searches again for each fold node, can reuse it. Each
 * descriptor lists the property and the search dependencies, so the fold is re-evaluated when they
 * change.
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
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaMessageFoldingBuilder extends FoldingBuilderEx {
    /**
     * Per-literal user-data slot holding the property last resolved for that literal, or NULL when
     * the search failed; an entry is checked against the literal's current text before it is
     * reused.
     */
    public static final Key<IProperty> CACHE = Key.create("telsaria.cuba.property.cache.java");
    /**
     * Longest placeholder text in characters; longer values are cut, so a 60-character value
     * becomes its first 47 characters plus "..." for exactly 50.
     */
    private static final int FOLD_MAX_LENGTH = 50;
    /**
     * Sentinel stored under CACHE to record a failed lookup, as distinct from null, which means
     * nothing is cached yet.
     */
    private static final IProperty NULL = new PropertyImpl(new PropertyStubImpl(null, null), PropertiesElementTypes.PROPERTY);

    @NotNull
    public FoldingDescriptor[] buildFoldRegions(@NotNull final PsiElement root, @NotNull Document document, final boolean quick) {
        // Only a full pass over a Java file does any work; when quick is set no regions are built,
        // so the property lookups stay off the fast pass.
        if (root instanceof PsiJavaFile && !quick) {
            PsiJavaFile file = (PsiJavaFile) root;
            Project project = file.getProject();

            // With folding switched off in the project settings no regions are produced, which
            // matches isCollapsedByDefault.
            if (!isFoldingEnabled(project)) {
                return FoldingDescriptor.EMPTY;
            }

            List<FoldingDescriptor> list = new ArrayList<>();

            // Every literal in the file, at any depth, goes through checkLiteral, which appends to
            // list only when a message is found.
            file.accept(new JavaRecursiveElementWalkingVisitor() {
                @Override
                public void visitLiteralExpression(PsiLiteralExpression expression) {
                    checkLiteral(project, file, expression, list);
                }
            });

            return list.toArray(new FoldingDescriptor[list.size()]);
        }

        return FoldingDescriptor.EMPTY;
    }

    final void checkLiteral(Project project, PsiJavaFile file, PsiLiteralExpression expression,
                            List<FoldingDescriptor> list) {
        // Clearing the cache forces a full search, so the descriptor gets its element, range and
        // dependencies, which a cached result lacks.
        expression.putUserData(CACHE, null);
        MessageSearchRes res = doSearch(project, file, expression);

        if (res != null) {
            // The fold may sit on a wider element than the literal, such as a call or its argument
            // list chosen by the search, and getPlaceholderText handles those node kinds; without
            // an explicit range the whole element is folded.
            PsiElement element = res.element != null ? res.element : expression;
            TextRange textRange = res.textRange != null ? res.textRange : element.getTextRange();
            // No folding group is used; res.dependencies tie the fold to the found property and to
            // the search inputs.
            FoldingDescriptor descriptor = new FoldingDescriptor(element.getNode(), textRange,
                    null, res.dependencies);
            list.add(descriptor);
        }
    }

    @Nullable
    public String getPlaceholderText(@NotNull ASTNode node) {
        // Each supported node kind resolves back to a literal and its property value, which is
        // shown in quotes and cut to FOLD_MAX_LENGTH; if nothing resolves, the node's own text is
        // shown.
        PsiElement psi = node.getPsi();
        if (psi instanceof PsiLiteralExpression) {
            String str = getMessageText((PsiLiteralExpression) psi);
            if (str != null) {
                str = cutMaxLength(str);
                return "\"" + str + "\"";
            }
        } else if (psi instanceof PsiMethodCallExpression) {
            String str = getExpressionListText(((PsiMethodCallExpression) psi).getArgumentList());
            if (str != null) {
                str = cutMaxLength(str);
                return "\"" + str + "\"";
            }
        } else if (psi instanceof PsiExpressionList) {
            String str = getExpressionListText((PsiExpressionList) psi);
            if (str != null) {
                str = cutMaxLength(str);
                return "\"" + str + "\"";
            }
        }
        return node.getText();
    }

    private String cutMaxLength(String str) {
        if (str.length() > FOLD_MAX_LENGTH) {
            str = str.substring(0, FOLD_MAX_LENGTH - 3) + "...";
        }
        return str;
    }

    @Nullable
    private String getExpressionListText(PsiExpressionList expressionList) {
        PsiExpression[] expressions = expressionList.getExpressions();
        // With one argument, that argument is the key; with two or more, the second is used, so
        // for (a, "title") the literal "title" is looked up. A non-literal pick or an empty list
        // gives null.
        if (expressions.length == 1) {
            PsiExpression expression = expressions[0];
            if (expression instanceof PsiLiteralExpression) {
                return getMessageText((PsiLiteralExpression) expression);
            }
        } else if (expressions.length >= 2) {
            PsiExpression expression = expressions[1];
            if (expression instanceof PsiLiteralExpression) {
                return getMessageText((PsiLiteralExpression) expression);
            }
        }
        return null;
    }

    @Nullable
    private String getMessageText(PsiLiteralExpression expression) {
        PsiFile containingFile = expression.getContainingFile();
        // This can be served from CACHE when checkLiteral stored a property for this same text.
        MessageSearchRes res = doSearch(expression.getProject(), containingFile, expression);
        if (res != null) {
            return res.property.getValue();
        }
        return null;
    }

    @Nullable
    private MessageSearchRes doSearch(Project project, PsiFile file, PsiLiteralExpression expression) {
        Object obj = expression.getValue();
        // Non-string literals such as numbers, chars or null, and empty strings, are never treated
        // as message keys.
        if (!(obj instanceof String) || StringUtils.isEmpty((String) obj)) {
            return null;
        }

        String text = (String) obj;
        IProperty cached = expression.getUserData(CACHE);
        // A cached entry is reused only while its name still equals the literal's text, so editing
        // the literal forces a new search.
        if (cached != null && Objects.equals(text, cached.getName())) {
            if (cached == NULL) {
                return null;
            } else {
                // A cache hit carries no element, range or search dependencies, so it only serves
                // placeholder text; checkLiteral clears the cache before searching.
                return new MessageSearchRes(cached, Collections.singleton(cached));
            }
        }

        // No usage pattern was recognised for this literal, so the failure is cached.
        MessageFoldCase messageFoldCase = new JavaMessageFoldCaseSearch().discoverMessage(file, expression);
        if (messageFoldCase == null) {
            expression.putUserData(CACHE, NULL);
            return null;
        }

        MessageUtils messageUtils = new MessageUtils(project, true);

        MessageSearchData messageSearchData = determineMessageSearchData(project, file, messageFoldCase, messageUtils);

        // No place to search means no fold; this is cached as a failure, like the other misses.
        if (messageSearchData.searchFrom == null) {
            expression.putUserData(CACHE, NULL);
            return null;
        }

        IProperty property = messageUtils.findLocaleProperty(messageSearchData);
        if (property != null) {
            expression.putUserData(CACHE, property);
            // Copying is needed because the search data may carry an immutable empty set, and
            // adding the property to that set would throw.
            Set<Object> deps = new HashSet<>(messageSearchData.dependencies);
            deps.add(property);
            return new MessageSearchRes(property, deps, messageFoldCase.element, messageFoldCase.textRange);
        } else {
            expression.putUserData(CACHE, NULL);
        }
        return null;
    }

    /**
     * Chooses where the key is looked up, in this order. For a controller class, use the messages
     * pack named by its window descriptor, else the descriptor's directory, else the controller's
     * own directory. Without a controller, use the case's directory, else its messagesPack.
     * Directory-based choices carry no extra dependencies.
     */
    private MessageSearchData determineMessageSearchData(Project project, PsiFile file, MessageFoldCase messageFoldCase, MessageUtils messageUtils) {
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(project);
        MessageSearchData messageSearchData;
        if (messageFoldCase.controller != null) {
            XmlFile windowDescriptor = windowDescriptorService.findDescriptor(messageFoldCase.controller);
            if (windowDescriptor != null) {
                String messagesPack = windowDescriptorService.getMessagesPack(windowDescriptor);
                if (messagesPack != null) {
                    // use messages locale files
                    messageSearchData = messageUtils.createSearchData(messageFoldCase.key, messagesPack, file);
                } else {
                    // use descriptor directory
                    messageSearchData = new MessageSearchData(messageFoldCase.key, windowDescriptor.getContainingDirectory(), Collections.emptySet());
                }
            } else {
                // use controller directory
                PsiDirectory dir = messageFoldCase.controller.getContainingFile().getContainingDirectory();
                messageSearchData = new MessageSearchData(messageFoldCase.key, dir, Collections.emptySet());
            }
        } else {
            if (messageFoldCase.directory != null) {
                messageSearchData = new MessageSearchData(messageFoldCase.key, messageFoldCase.directory, Collections.emptySet());
            } else {
                messageSearchData = messageUtils.createSearchData(messageFoldCase.key, messageFoldCase.messagesPack, file);
            }
        }

        return messageSearchData;
    }

    public boolean isCollapsedByDefault(@NotNull ASTNode node) {
        // Collapsed state follows the same project flag that enables folding.
        return isFoldingEnabled(node.getPsi().getProject());
    }

    private boolean isFoldingEnabled(Project project) {
        return PluginProjectConfig.getInstance(project).getState().foldClasses;
    }
}
