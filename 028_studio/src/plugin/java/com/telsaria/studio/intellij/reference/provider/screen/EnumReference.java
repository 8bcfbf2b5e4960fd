/*
 * Links an XML attribute value that holds a fully qualified enum class name to that enum's class.
 * Both resolving and completion scan the project's enums through EnumSearch; resolving matches the
 * qualified name exactly, and completion builds one lookup element per enum.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.IconUtil;

import java.util.Arrays;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * Taken from the element at construction and used for every later EnumSearch lookup.
     */
    private Project project;

    public EnumReference(@NotNull XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));
        project = element.getProject();
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return "Enum not found";
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        // A linear scan that returns the first enum whose qualified name equals the whole
        // attribute value, or null when none match or the value is null.
        EnumSearch enumSearch = EnumSearch.getInstance(project);
        return StreamEx.of(
                enumSearch.allEnums())
                .findFirst(
                        e -> Objects.equals(e.getQualifiedName(), myElement.getValue()))
                .orElse(null);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        EnumSearch enumSearch = EnumSearch.getInstance(project);
        @NotNull Object[] variants = StreamEx.of(
                enumSearch.allEnums())
                .map(
                        e -> {
                            String name = e.getName();
                            String fqn = e.getQualifiedName();
                            // Enums without a simple or qualified name (such as anonymous or local
                            // classes) map to null and are dropped by nonNull below.
                            if (StringUtils.isBlank(name) || StringUtils.isBlank(fqn)) {
                                return null;
                            }
                            String pkg = NamingUtil.getPackageName(fqn);
                            // For a qualified name like "a.b.Color" the type text becomes "(a.b)";
                            // an enum in the default package gets no type text.
                            String tail = StringUtils.isNotBlank(pkg) ? "(" + pkg + ")" : null;

                            // The qualified name is what gets inserted, while the lookup also
                            // matches on the simple name, so typing "Color" finds "a.b.Color".
                            return LookupElementBuilder.create(fqn)
                                    .withLookupStrings(Arrays.asList(fqn, name))
                                    .withPresentableText(name)
                                    .withTypeText(tail)
                                    .withIcon(IconUtil.getIcon(e.getContainingFile().getVirtualFile(), 0, project));
                        })
                .nonNull()
                .toArray();
        return variants;
    }
}
