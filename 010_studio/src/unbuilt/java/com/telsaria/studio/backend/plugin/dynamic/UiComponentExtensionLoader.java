/*
 * Turns an XML component element into a compiled extension class. parseComponentInfo fills a
 * UiComponentInfo from child elements, and its map becomes the bindings for Groovy's
 * SimpleTemplateEngine. compileComponentClasses then renders three Java source templates and
 * compiles each into the caller's GroovyClassLoader, keeping the last class. createExtension
 * checks that class against the extension point and, if it fits, adds an Extension to the point's
 * list.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.plugin.Extension;
import com.telsaria.studio.backend.plugin.ExtensionPoint;
import com.telsaria.studio.backend.plugin.PluginDescriptor;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;

import groovy.lang.GroovyClassLoader;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Loads a UI component extension from its XML descriptor element.<br>
 * Processes templates of java classes (component implementation).
 */
public class UiComponentExtensionLoader {

    /**
     * Created with getClass(), so a subclass logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Compiles the component classes into classLoader and registers the class returned last with
     * extensionPoint; a class that does not implement the point's interface is not registered, and
     * the plugin comes back without it. The plugin id is the name of the directory that contains
     * pluginPath.
     */
    public PluginDescriptor createExtension(Element element, Path pluginPath, ExtensionPoint extensionPoint, GroovyClassLoader classLoader) {
        UiComponentInfo uiComponentInfo = parseComponentInfo(element, pluginPath);

        String pluginId = uiComponentInfo.getId();

        Map<String, Object> bindings = uiComponentInfo.toMap();
        Class extensionClass = compileComponentClasses(bindings, classLoader);
        // Built before the check because both return paths hand it back; its last argument is the
        // plugin's directory, the parent of pluginPath.
        PluginDescriptor descriptor = new PluginDescriptor(pluginId, pluginId, "0.1", "", pluginPath.getParent());
        // isAssignableFrom passes when the compiled class implements or extends the point's
        // interface class.
        if (!extensionPoint.getInterfaceClass().isAssignableFrom(extensionClass)) {
            logger.error(
                    "Class {} of extension point {} in plugin {} should implement interface {}." +
                            " Extension is not loaded",
                    extensionClass.getName(), extensionPoint.getId(), pluginId, extensionPoint.getInterfaceClass().getName());
            return descriptor;
        }

        Extension extension = new Extension(extensionPoint, descriptor, extensionClass);
        extensionPoint.getExtensions().add(extension);
        return descriptor;
    }

    protected UiComponentInfo parseComponentInfo(Element element, Path pluginPath) {
        UiComponentInfo uiComponentInfo = new UiComponentInfo();

        Element standardPropertiesEl = DomUtil.getChild(element, "standardProperties");

        Set<String> standardProperties = new HashSet<>();
        // Only these five names are recognized, and only the presence of the child element counts,
        // not its text.
        for (String standardPropName : new String[]{"editable", "icon", "caption", "datasource", "property"}) {
            if (DomUtil.getChild(standardPropertiesEl, standardPropName) != null) {
                standardProperties.add(standardPropName);
            }
        }

        List<CustomComponentProperty> componentProperties = new ArrayList<>();

        Element customPropertiesEl = DomUtil.getChild(element, "customProperties");

        for (Element customPropEl : DomUtil.getChildren(customPropertiesEl, "customProperty")) {
            // The type attribute must spell an enum constant exactly, or valueOf throws
            // IllegalArgumentException.
            CustomComponentProperty componentProperty = new CustomComponentProperty(
                    customPropEl.getAttribute("name"),
                    UiComponentInfo.UiComponentCustomPropertyType.valueOf(customPropEl.getAttribute("type")),
                    customPropEl.getAttribute("defaultValue"));

            componentProperties.add(componentProperty);
        }

        String componentName = getChildText(element, "componentName");

        // Example: for pluginPath /data/plugins/chart/plugin.xml, the parent /data/plugins/chart
        // has three names, so index 2 gives the id chart.
        uiComponentInfo
                .setId(pluginPath.getParent().getName(pluginPath.getParent().getNameCount() - 1).toString())
                .setComponentName(componentName)
                .setComponentPackage(getChildText(element, "componentPackage"))
                .setComponentClassName(getChildText(element, "componentClassName"))
                .setComponentModelClassName(getChildText(element, "componentModelClassName"))
                .setComponentNamespacePrefix(getChildText(element, "componentNamespacePrefix"))
                .setComponentNamespaceUri(getChildText(element, "componentNamespaceUri"))
                .setStandardProperties(standardProperties)
                .setCustomProperties(componentProperties);
        return uiComponentInfo;
    }

    protected Class compileComponentClasses(Map<String, Object> bindings, GroovyClassLoader classLoader) {
        Class clazz;
        // The ${...} parts are not substituted; the template files on disk are named with these
        // placeholders literally.
        String srcRoot = "plugin/to_process/component/src/main/java/${componentPackageSlashes}";
        Path componentClassPathTemplate = AppDirectories.getResourcesDir().resolve(srcRoot + "/${componentClassName}.java");
        // The component and model classes are compiled first into the shared loader and their
        // Class results discarded; only the extension class, compiled last, is returned.
        compileTemplate(componentClassPathTemplate, bindings, classLoader);

        Path modelClassPathTemplate = AppDirectories.getResourcesDir().resolve(srcRoot + "/${componentClassName}Model.java");
        compileTemplate(modelClassPathTemplate, bindings, classLoader);

        Path extClassPathTemplate = AppDirectories.getResourcesDir().resolve(srcRoot + "/${componentClassName}Extension.java");
        clazz = compileTemplate(extClassPathTemplate, bindings, classLoader);

        return clazz;
    }

    protected Class compileTemplate(Path classPathTemplate, Map<String, Object> bindings, GroovyClassLoader groovyLoader) {
        Class clazz;
        String source = FileUtils2.readFile(classPathTemplate);
        source = renderTemplate(source, bindings);
        logger.trace("Processed source of template {}:", classPathTemplate);
        logger.trace(source);
        // Every $ left after rendering is escaped before Groovy parses the source, so Groovy does
        // not read it as interpolation in double-quoted strings.
        clazz = groovyLoader.parseClass(source.replace("$", "\\$"));
        return clazz;
    }

    protected String renderTemplate(String template, Map<String, Object> bindings) {
        try {
            // SimpleTemplateEngine fills ${...} and <% %> forms from the bindings; a new engine is
            // built per call, and its checked exceptions are wrapped in RuntimeException.
            Template groovyTemplate = new SimpleTemplateEngine().createTemplate(template);
            try (Writer writer = new StringWriter()) {
                groovyTemplate.make(bindings).writeTo(writer);
                return writer.toString();
            }
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    protected String getChildText(Element element, String elementName) {
        // Returns the text content of the named child element, which includes the text of any
        // nested elements.
        return DomUtil.getChild(element, elementName).getTextContent();
    }
}
