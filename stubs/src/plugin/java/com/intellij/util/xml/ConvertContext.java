// Stand-in for IntelliJ's com.intellij.util.xml.ConvertContext (XML DOM framework, not in
// kotlin-compiler): passed to converters; only the members the callers use.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public interface ConvertContext {
    /** The project of the file being converted. */
    Project getProject();

    /** The scope in which references of the converted value are searched. */
    GlobalSearchScope getSearchScope();

    /** The DOM element whose value is being converted. */
    DomElement getInvocationElement();
}
