/*
 * Represents one dependency declaration in a Groovy Gradle script, read from a method call in one
 * of two forms: a single coordinate literal such as compile 'grp:art:2.1', or the three named
 * arguments group, name and version. getInstance checks the call's shape and only then builds an
 * instance, which keeps nothing but a smart pointer to the call. Every getter resolves that
 * pointer again through getPsiElement and re-reads the call text, so values follow edits to the
 * script. All PSI access is wrapped in MetadataUtil.ra. getArgument serves both forms, mapping
 * indexes 0, 1 and 2 to group, artifact and version.
 */
package com.telsaria.studio.backend.model;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.util.MetadataUtil;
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
     * Order matters here: getArgument maps indexes 0, 1 and 2 onto group, name and version by
     * their position in this set, which ImmutableSet keeps in insertion order.
     */
    private static final ImmutableSet<String> NAMED_ARGUMENTS = ImmutableSet.of("group", "name", "version");
    private static final String DEPENDENCY_ARGS_SEPARATOR = ":";

    /**
     * A smart pointer is held instead of the element itself, so the call can still be found after
     * the PSI tree is rebuilt; getPsiElement throws once it no longer resolves.
     */
    private SmartPsiElementPointer<GrMethodCall> psiClassPointer;

    private ModuleDependencyPsi(@NotNull GrMethodCall grMethodCall) {
        psiClassPointer = SmartPointerManager.getInstance(grMethodCall.getProject())
                .createSmartPsiElementPointer(grMethodCall);
    }

    @Nullable
    public static ModuleDependencyPsi getInstance(@NotNull GrMethodCall grMethodCall) {
        return MetadataUtil.ra(() -> {
            String dependencyName = grMethodCall.getInvokedExpression().getText();
            // Calls whose invoked name is not a known dependency type, such as any other method in
            // the script, are rejected first.
            if (ModuleDependencyType.fromText(dependencyName) == ModuleDependencyType.UNKNOWN) return null;

            // Check for named or unnamed arguments
            GrNamedArgument[] namedArguments = grMethodCall.getNamedArguments();
            // The named form needs exactly three labelled arguments, each named group, name or
            // version. Because the count must be three and every label must be one of the three,
            // the containsAll check rejects a repeated label, such as two name entries.
            if (namedArguments.length > 0) {
                // Check size of named arguments
                if (namedArguments.length != NAMED_ARGUMENTS.size()) {
                    return null;
                }

                // Check arguments name
                Set<String> argumentNames = new HashSet<>();
                for (GrNamedArgument namedArgument : namedArguments) {
                    GrArgumentLabel grArgumentLabel = namedArgument.getLabel();
                    // A named argument without a label cannot be matched to group, name or
                    // version.
                    if (grArgumentLabel == null) {
                        return null;
                    }
                    String labelName = grArgumentLabel.getName();
                    if (!NAMED_ARGUMENTS.contains(labelName)) {
                        return null;
                    }
                    argumentNames.add(labelName);
                }
                if(!argumentNames.containsAll(NAMED_ARGUMENTS)) {
                    return null;
                }
            } else {
                // Check for literal
                GrArgumentList argumentList = grMethodCall.getArgumentList();
                // The positional form needs exactly one argument, and it must be a literal with a
                // non-null value. Its text is not checked here, so a string without colons still
                // passes, and its missing parts read as empty later.
                if (argumentList.getAllArguments().length != 1) {
                    return null;
                }
                GroovyPsiElement literal = argumentList.getAllArguments()[0];
                if (!(literal instanceof GrLiteral)) {
                    return null;
                }

                if(((GrLiteral) literal).getValue() == null) {
                    return null;
                }
            }

            return new ModuleDependencyPsi(grMethodCall);
        });
    }

    @NotNull
    @Override
    public ModuleDependencyType getType() {
        // The type is recomputed from the current call text on every call rather than stored, so
        // it follows edits to the script.
        String dependencyName = MetadataUtil.ra(() -> getPsiElement().getInvokedExpression().getText());
        return ModuleDependencyType.fromText(dependencyName);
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
        return MetadataUtil.ra(() -> {
            GrMethodCall grMethodCall = psiClassPointer.getElement();
            // The pointer yields null once the call has been removed or cannot be restored.
            // Callers get an exception instead of a null, which keeps the @NotNull contract.
            if (grMethodCall == null) {
                throw new IllegalStateException();
            }
            return grMethodCall;
        });
    }

    private String getArgument(int index) {
        return MetadataUtil.ra(() -> {
            GrMethodCall grMethodCall = getPsiElement();
            GrNamedArgument[] namedArguments = grMethodCall.getNamedArguments();
            if (namedArguments.length > 0) {
                // Picks the named argument whose label belongs to this index (index 2, for
                // example, looks for version) and returns its string literal value. A missing
                // label, or a value that is not a String literal, gives an empty string.
                return StreamEx.of(namedArguments)
                        .filterBy(GrNamedArgument::getLabelName, NAMED_ARGUMENTS.asList().get(index))
                        .map(GrNamedArgument::getExpression)
                        .select(PsiLiteralValue.class)
                        .map(PsiLiteralValue::getValue)
                        .select(String.class)
                        .findFirst()
                        .orElse("");
            } else {
                // In the positional form this relies on the single argument that getInstance
                // checked.
                GroovyPsiElement literalValue = grMethodCall.getArgumentList().getAllArguments()[0];
                if (!(literalValue instanceof PsiLiteralValue)) {
                    return "";
                }
                Object literalObject = ((PsiLiteralValue) literalValue).getValue();
                if (!(literalObject instanceof String)) {
                    return "";
                }
                String dependencyLiteralValue = (String) literalObject;

                // Splits the coordinate on colons: grp:art:2.1 gives grp, art and 2.1, so index 1
                // yields art. A shorter string such as grp:art gives an empty version.
                String[] parts = StringUtil.split(dependencyLiteralValue, DEPENDENCY_ARGS_SEPARATOR);
                if (index < parts.length) {
                    return parts[index];
                } else {
                    return "";
                }
            }
        });
    }
}
