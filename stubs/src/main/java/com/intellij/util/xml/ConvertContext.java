// Stand-in for IntelliJ's com.intellij.util.xml.ConvertContext (XML DOM framework, not in
// kotlin-compiler): passed to converters; the callers ask it for the project and the search scope.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public interface ConvertContext {
    Project getProject();

    GlobalSearchScope getSearchScope();
}
