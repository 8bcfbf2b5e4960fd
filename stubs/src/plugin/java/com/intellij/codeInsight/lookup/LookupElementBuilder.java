// Stand-in for IntelliJ's com.intellij.codeInsight.lookup.LookupElementBuilder (not in kotlin-compiler): an immutable lookup element the code builds: strings, object, icon, texts and insert handler.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An immutable completion variant: each with-method returns a changed copy, and handleInsert runs
 * the insert handler only if one is set. Unlike IntelliJ's builder, this stub has no equals or
 * hashCode, so two builders with the same fields compare by identity. It also has no method that
 * sets the tail text, so that text stays null.
 */
public final class LookupElementBuilder extends LookupElement {
    private final String lookupString;
    private final Object object;
    private final Set<String> allLookupStrings;
    private final Icon icon;
    private final String typeText;
    private final boolean typeGrayed;
    private final String tailText;
    private final String presentableText;
    private final InsertHandler<LookupElement> insertHandler;

    private LookupElementBuilder(String lookupString, Object object, Set<String> allLookupStrings, Icon icon,
                                 String typeText, boolean typeGrayed, String tailText, String presentableText,
                                 InsertHandler<LookupElement> insertHandler) {
        this.lookupString = lookupString;
        this.object = object;
        this.allLookupStrings = allLookupStrings;
        this.icon = icon;
        this.typeText = typeText;
        this.typeGrayed = typeGrayed;
        this.tailText = tailText;
        this.presentableText = presentableText;
        this.insertHandler = insertHandler;
    }

    @NotNull
    public static LookupElementBuilder create(@NotNull String lookupString) {
        return create(lookupString, lookupString);
    }

    @NotNull
    public static LookupElementBuilder create(@NotNull Object lookupObject) {
        return create(lookupObject, lookupObject.toString());
    }

    @NotNull
    public static LookupElementBuilder create(@NotNull Object object, @NotNull String lookupString) {
        return new LookupElementBuilder(lookupString, object, Collections.singleton(lookupString), null, null,
                false, null, lookupString, null);
    }

    @NotNull
    public static LookupElementBuilder create(@NotNull PsiNamedElement element) {
        String name = element.getName();
        return create(element, name == null ? "" : name);
    }

    private LookupElementBuilder copy(Set<String> strings, Icon icon, String typeText, boolean typeGrayed,
                                      String tailText, String presentableText, InsertHandler<LookupElement> handler) {
        return new LookupElementBuilder(lookupString, object, strings, icon, typeText, typeGrayed, tailText,
                presentableText, handler);
    }

    @NotNull
    public LookupElementBuilder withIcon(@Nullable Icon icon) {
        return copy(allLookupStrings, icon, typeText, typeGrayed, tailText, presentableText, insertHandler);
    }

    @NotNull
    public LookupElementBuilder withTypeText(@Nullable String typeText) {
        return withTypeText(typeText, false);
    }

    @NotNull
    public LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
        return copy(allLookupStrings, icon, typeText, grayed, tailText, presentableText, insertHandler);
    }

    @NotNull
    public LookupElementBuilder withPresentableText(@NotNull String presentableText) {
        return copy(allLookupStrings, icon, typeText, typeGrayed, tailText, presentableText, insertHandler);
    }

    @NotNull
    public LookupElementBuilder withLookupStrings(@NotNull Collection<String> another) {
        Set<String> strings = new LinkedHashSet<>(allLookupStrings);
        strings.addAll(another);
        return copy(Collections.unmodifiableSet(strings), icon, typeText, typeGrayed, tailText, presentableText,
                insertHandler);
    }

    @NotNull
    public LookupElementBuilder withInsertHandler(@Nullable InsertHandler<LookupElement> insertHandler) {
        return copy(allLookupStrings, icon, typeText, typeGrayed, tailText, presentableText, insertHandler);
    }

    @Nullable
    public InsertHandler<LookupElement> getInsertHandler() {
        return insertHandler;
    }

    @NotNull
    @Override
    public String getLookupString() {
        return lookupString;
    }

    @Override
    public Set<String> getAllLookupStrings() {
        return allLookupStrings;
    }

    @NotNull
    @Override
    public Object getObject() {
        return object;
    }

    @Nullable
    public Icon getIcon() {
        return icon;
    }

    @Nullable
    public String getTypeText() {
        return typeText;
    }

    @NotNull
    public String getPresentableText() {
        return presentableText;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        if (insertHandler != null) {
            insertHandler.handleInsert(context, this);
        }
    }
}
