// Stand-in for IntelliJ's com.intellij.util.xml.DomManager (XML DOM framework, not in
// kotlin-compiler): only the members the callers use. The instance is the project's service,
// registered by the host.
package com.intellij.util.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

public abstract class DomManager {
    public static DomManager getDomManager(Project project) {
        return ServiceManager.getService(project, DomManager.class);
    }

    public abstract <T extends DomElement> DomFileElement<T> getFileElement(XmlFile file, Class<T> domClass);

    public abstract DomElement getDomElement(XmlTag tag);

    public abstract Project getProject();

    public abstract DomFileDescription<?> getDomFileDescription(XmlFile file);

    public abstract <T extends DomElement> T createMockElement(Class<T> aClass, Module module, boolean physical);

    /** Tells the listener of each change of the DOM model until the parent is disposed. */
    public abstract void addDomEventListener(DomEventListener listener, Disposable parentDisposable);
}
