// Stand-in for IntelliJ's org.intellij.plugins.xpathView.support.XPathSupport (XPath View plug-in,
// not in kotlin-compiler): compiles Jaxen XPath expressions over the XML PSI. The instance is the
// application's service, registered by the host.
package org.intellij.plugins.xpathView.support;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.psi.xml.XmlFile;

import java.util.Collection;

import org.intellij.plugins.xpathView.util.Namespace;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public abstract class XPathSupport {
    public static XPathSupport getInstance() {
        return ServiceManager.getService(XPathSupport.class);
    }

    /** The expression compiled for evaluation over the file's tags, with the namespaces bound. */
    public abstract XPath createXPath(XmlFile file, String expression, Collection<Namespace> namespaces)
            throws JaxenException;
}
