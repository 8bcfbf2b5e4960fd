// Stand-in for the Groovy plug-in's call reference of a GrMethodCall (org.jetbrains.plugins.groovy
// .lang.resolve.api, not in kotlin-compiler): the called method's name and the call's arguments.
package org.jetbrains.plugins.groovy.lang.resolve.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GroovyCallReference {

    @NotNull
    String getMethodName();

    @Nullable
    List<?> getArguments();
}
