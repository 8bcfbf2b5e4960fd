/*
 * Presents a Groovy method call in a build script as a ModuleDependency. It keeps only a smart
 * pointer to the call and rereads type and coordinates from the PSI on every getter call, each
 * read wrapped in a MetadataUtil.ra Computable. Instances come only from getInstance, which
 * accepts a known dependency type called with either exactly the group/name/version named
 * arguments or a single literal argument. getArgument handles both of those forms.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiLiteralValue;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hsqldb.lib.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentLabel;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;

public class ModuleDependencyPsi extends ModuleDependency {

    /**
     * List order matters: getArgument's positions 0, 1 and 2 select group, name and version.
     */
    private static final List<String> NAMED_ARGUMENTS = ImmutableList.of("group", "name", "version");
    private static final String DEPENDENCY_ARGS_SEPARATOR = ":";

    /**
     * A smart pointer, so the call is reached again through getPsiElement rather than held
     * directly.
     */
    private SmartPsiElementPointer<GrMethodCall> psiClassPointer;

    private ModuleDependencyPsi(@NotNull GrMethodCall grMethodCall) {
        this.psiClassPointer = SmartPointerManager.getInstance(grMethodCall.getProject())
                .createSmartPsiElementPointer(grMethodCall);
    }

    @Nullable
    public static ModuleDependencyPsi getInstance(@NotNull GrMethodCall grMethodCall) {
        return MetadataUtil.ra((Computable<ModuleDependencyPsi>) () -> {
            // A call whose name maps to UNKNOWN is not a dependency, so no instance is built.
            if (ModuleDependencyType.fromText(grMethodCall.getInvokedExpression().getText()) ==
                    ModuleDependencyType.UNKNOWN) {
                return null;
            }

            GrNamedArgument[] namedArguments = grMethodCall.getNamedArguments();
            if (namedArguments.length > 0) {
                // The named form needs exactly three named arguments, no more and no fewer.
                if (namedArguments.length != NAMED_ARGUMENTS.size()) {
                    return null;
                }

                // Names are collected in a set, so three arguments labelled group, group, version
                // give a set lacking "name" and are rejected below.
                Set<String> argsName = new HashSet<>();
                for (GrNamedArgument namedArgument : namedArguments) {
                    GrArgumentLabel grArgumentLabel = namedArgument.getLabel();
                    if (grArgumentLabel == null) {
                        return null;
                    }
                    String argumentName = grArgumentLabel.getName();
                    if (!NAMED_ARGUMENTS.contains(argumentName)) {
                        return null;
                    }
                    argsName.add(argumentName);
                }

                // every expected argument must be present exactly once
                if (!argsName.containsAll(NAMED_ARGUMENTS)) {
                    return null;
                }

                return new ModuleDependencyPsi(grMethodCall);
            }

            GrArgumentList grArgumentList = grMethodCall.getArgumentList();
            // The positional form needs exactly one argument, a literal with a non-null value. A
            // non-string literal passes this check, but getArgument then yields "" for every part.
            if (grArgumentList.getAllArguments().length == 1 &&
                    grArgumentList.getAllArguments()[0] instanceof GrLiteral &&
                    ((GrLiteral) grArgumentList.getAllArguments()[0]).getValue() != null) {
                return new ModuleDependencyPsi(grMethodCall);
            }

            return null;
        });
    }

    @NotNull
    @Override
    public ModuleDependencyType getType() {
        // Recomputed on every call from the current text of the invoked expression.
        return ModuleDependencyType.fromText(
                MetadataUtil.ra((Computable<String>) () -> getPsiElement().getInvokedExpression().getText()));
    }

    @NotNull
    @Override
    public String getGroupId() {
        return getArgument(0);
    }

    @NotNull
    @Override
    public String getArtifactId() {
        return getArgument(1);
    }

    @NotNull
    @Override
    public String getVersion() {
        return getArgument(2);
    }

    @NotNull
    public GrMethodCall getPsiElement() {
        // The pointer yields null once the call can no longer be found, and the method then throws
        // IllegalStateException.
        GrMethodCall lastPsiElement = MetadataUtil.ra((Computable<GrMethodCall>) psiClassPointer::getElement);
        if (lastPsiElement == null) {
            throw new IllegalStateException();
        }
        return lastPsiElement;
    }

    /**
     * In the named form, returns the literal value of the argument labelled
     * NAMED_ARGUMENTS[position], or "" if that label is missing or its value is not a string
     * literal. In the positional form, splits
     * the single literal on ":": "g:a:1.0" at position 1 gives "a", and "g:a" at position 2 gives
     * "".
     */
    private String getArgument(int position) {
        return MetadataUtil.ra((Computable<String>) () -> {
            GrMethodCall element = getPsiElement();

            GrNamedArgument[] namedArguments = element.getNamedArguments();

            if (namedArguments.length > 0) {
                for (GrNamedArgument namedArgument : namedArguments) {
                    if (NAMED_ARGUMENTS.get(position).equals(namedArgument.getLabelName())) {
                        Object namedValue = namedArgument.getExpression() instanceof PsiLiteralValue
                                ? ((PsiLiteralValue) namedArgument.getExpression()).getValue() : null;
                        // A matching label whose expression is not a literal, or whose literal is
                        // not a String (such as a number), gives "".
                        return namedValue instanceof String ? (String) namedValue : "";
                    }
                }

                return "";
            }

            Object value = ((PsiLiteralValue) element.getArgumentList().getAllArguments()[0]).getValue();
            if (!(value instanceof String)) {
                return "";
            }
            String[] arguments = StringUtil.split((String) value, DEPENDENCY_ARGS_SEPARATOR);
            // Extra parts are ignored: "g:a:1.0:sources" at position 2 gives "1.0".
            return arguments.length > position ? arguments[position] : "";
        });
    }
}
