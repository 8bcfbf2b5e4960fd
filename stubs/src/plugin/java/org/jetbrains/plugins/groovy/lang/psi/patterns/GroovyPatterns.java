// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.lang.psi.patterns.GroovyPatterns
// (not in kotlin-compiler): a PSI pattern for Groovy method calls, on the core's PsiElementPattern.
package org.jetbrains.plugins.groovy.lang.psi.patterns;

import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrMethodCall;
import org.jetbrains.plugins.groovy.lang.resolve.api.GroovyCallReference;

public class GroovyPatterns {

    @NotNull
    public static MethodCallPattern methodCall() {
        return new MethodCallPattern();
    }

    /** Matches a GrMethodCall; withName narrows it to calls of a method of that name. */
    public static class MethodCallPattern extends PsiElementPattern<GrMethodCall, MethodCallPattern> {

        MethodCallPattern() {
            super(GrMethodCall.class);
        }

        @NotNull
        public MethodCallPattern withName(@NotNull String name) {
            return with(new PatternCondition<GrMethodCall>("withName") {
                @Override
                public boolean accepts(@NotNull GrMethodCall call, ProcessingContext context) {
                    GroovyCallReference reference = call.getCallReference();
                    return reference != null && name.equals(reference.getMethodName());
                }
            });
        }
    }
}
