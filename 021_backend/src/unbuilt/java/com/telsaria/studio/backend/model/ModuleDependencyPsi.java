/*
 * Reads a dependency declaration from a Groovy build script call. The call takes one of two forms:
 * named, with group, name and version arguments, or a single literal string with colon-separated
 * parts. getInstance checks that a call has one of these shapes and a known dependency type before
 * wrapping it. The getters then resolve the call again through a smart pointer and read the pieces
 * on each access. getArgument serves all three getters, mapping index 0, 1 and 2 to group, name
 * and version.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiLiteralValue;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.HashSet;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.hsqldb.lib.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentLabel;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrArgumentList;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.arguments.GrNamedArgument;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals.GrLiteral;

public class ModuleDependencyPsi extends ModuleDependency {

    /**
     * Order matters: getArgument picks the label by index into this set's list view. The size of
     * three is the exact count of named arguments getInstance accepts.
     */
    private static final ImmutableSet<String> NAMED_ARGUMENTS = ImmutableSet.of("group", "name", "version");
    private static final String DEPENDENCY_ARGS_SEPARATOR = ":";

    /**
     * Points at the wrapped method call and is resolved again on each read; getElement yields null
     * once the call is gone.
     */
    private SmartPsiElementPointer<GrMethodCall> psiClassPointer;

    /**
     * Private, so only getInstance creates instances, after its shape checks.
     */
    private ModuleDependencyPsi(@NotNull GrMethodCall grMethodCall) {
        this.psiClassPointer =  SmartPointerManager.getInstance(grMethodCall.getProject())
                .createSmartPsiElementPointer(grMethodCall);
    }

    @Nullable
    public static ModuleDependencyPsi getInstance(@NotNull GrMethodCall grMethodCall) {
        return MetadataUtil.ra(() -> {
            ModuleDependencyType type = ModuleDependencyType.fromText(grMethodCall.getInvokedExpression().getText());
            // The text of the invoked expression must map to a known ModuleDependencyType; calls
            // it does not recognise are rejected.
            if (type == ModuleDependencyType.UNKNOWN) {
                return null;
            }
            GrNamedArgument[] namedArguments = grMethodCall.getNamedArguments();
            if (namedArguments.length > 0) {
                // Exactly three named arguments are required.
                if (namedArguments.length != NAMED_ARGUMENTS.size()) {
                    return null;
                }
                Set<String> argNames = new HashSet<>();
                for (GrNamedArgument namedArgument: namedArguments) {
                    GrArgumentLabel label = namedArgument.getLabel();
                    if (label == null) {
                        return null;
                    }
                    String name = label.getName();
                    if (!NAMED_ARGUMENTS.contains(name)) {
                        return null;
                    }
                    argNames.add(name);
                }
                // The set removes duplicates, so group, group, name passes the checks in the loop
                // but fails here and falls through to return null.
                if (argNames.containsAll(NAMED_ARGUMENTS)) {
                    return new ModuleDependencyPsi(grMethodCall);
                }
            } else {
                GrArgumentList argumentList = grMethodCall.getArgumentList();
                // The positional form takes exactly one argument, which must be a literal with a
                // non-null value. A non-string literal is accepted here, but every getter then
                // returns an empty string.
                if (argumentList.getAllArguments().length != 1) {
                    return null;
                }
                GroovyPsiElement argValue = argumentList.getAllArguments()[0];
                if (argValue instanceof GrLiteral && ((GrLiteral) argValue).getValue() != null) {
                    return new ModuleDependencyPsi(grMethodCall);
                }
            }
            return null;
        });
    }

    @Override
    @NotNull
    public ModuleDependencyType getType() {
        // Derived again from the current call text on every call rather than stored.
        return ModuleDependencyType.fromText(
                MetadataUtil.ra(() -> getPsiElement().getInvokedExpression().getText()));
    }

    @Override
    @NotNull
    public String getGroupId() {
        return getArgument(0);
    }

    @Override
    @NotNull
    public String getArtifactId() {
        return getArgument(1);
    }

    @Override
    @NotNull
    public String getVersion() {
        return getArgument(2);
    }

    @NotNull
    public GrMethodCall getPsiElement() {
        GrMethodCall grMethodCall = MetadataUtil.ra(psiClassPointer::getElement);
        // Thrown when the call can no longer be resolved, for instance after it was deleted from
        // the script.
        if (grMethodCall == null) throw new IllegalStateException();
        return grMethodCall;
    }

    private String getArgument(int argIndex) {
        return MetadataUtil.ra(() -> {
            GrMethodCall grMethodCall = getPsiElement();
            GrNamedArgument[] namedArguments = grMethodCall.getNamedArguments();
            if (namedArguments.length > 0) {
                // Named form: takes the first argument labelled with the name at argIndex whose
                // expression is a literal with a String value, or an empty string if there is
                // none.
                return StreamEx.of(namedArguments)
                        .filterBy(GrNamedArgument::getLabelName, NAMED_ARGUMENTS.asList().get(argIndex))
                        .map(GrNamedArgument::getExpression)
                        .select(PsiLiteralValue.class)
                        .map(PsiLiteralValue::getValue)
                        .select(String.class)
                        .findFirst().orElse("");
            }
            GrArgumentList argumentList = grMethodCall.getArgumentList();
            GroovyPsiElement argument = argumentList.getAllArguments()[0];
            if (!(argument instanceof PsiLiteralValue) || !(((PsiLiteralValue) argument).getValue() instanceof String)) {
                return "";
            }
            // Positional form: splits the string on colons, so "org.example:lib:1.0" gives group
            // org.example, artifact lib and version 1.0, while "org.example:lib" gives an empty
            // version.
            String[] arguments = StringUtil.split((String) ((PsiLiteralValue) argument).getValue(), DEPENDENCY_ARGS_SEPARATOR);
            return (argIndex < arguments.length) ? arguments[argIndex] : "";
        });
    }
}
