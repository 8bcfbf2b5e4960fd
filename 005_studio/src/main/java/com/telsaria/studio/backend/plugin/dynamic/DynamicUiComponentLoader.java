/*
 * Turns a UI component descriptor XML element into a plugin whose extension class is compiled at
 * runtime. loadPlugin reads the descriptor into a UiComponentInfo, passes its map form as the
 * binding for three Groovy templates under the studio templates directory, and parses each
 * processed source with the given GroovyClassLoader. The last class parsed becomes the extension,
 * and it is registered on the extension point only if it implements the point's interface. The
 * Plugin object is built and returned in either case.
 */
package com.telsaria.studio.backend.plugin.dynamic;

import com.telsaria.studio.backend.plugin.Extension;
import com.telsaria.studio.backend.plugin.ExtensionPoint;
import com.telsaria.studio.backend.plugin.Plugin;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.io.StringWriter;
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

public class DynamicUiComponentLoader {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The plugin is built from the descriptor id (passed twice), the fixed "0.1", an empty string
     * and the descriptor's parent directory. When the generated class does not implement the
     * extension point interface, an error is logged, the plugin is still returned, and nothing is
     * added to the point's extension list.
     */
    public Plugin loadPlugin(Element rootElement, Path pluginInfoPath, ExtensionPoint extensionPoint, GroovyClassLoader dynamicPluginsClassLoader) {

        UiComponentInfo info = getUiComponentInfo(rootElement, pluginInfoPath);

        String pluginId = info.getId();

        Class extensionClass = createExtensionClass(info.asMap(), dynamicPluginsClassLoader);
        if (!extensionPoint.getIntf().isAssignableFrom(extensionClass)) {
            log.error("Class {} of extension point {} in plugin {} should implement interface {}. Extension is not loaded",
                    extensionClass.getName(),
                    extensionPoint.getName(),
                    pluginId,
                    extensionPoint.getIntf().getName());
        }

        Plugin plugin = new Plugin(pluginId, pluginId, "0.1", "", pluginInfoPath.getParent());

        if (extensionPoint.getIntf().isAssignableFrom(extensionClass)) {
            Extension extension = new Extension(extensionPoint, plugin, extensionClass);
            extensionPoint.getExtensions().add(extension);
        }

        return plugin;
    }

    /**
     * Standard properties are recorded by presence only: each of the five names that appears as a
     * child of standardProperties is added to the set, whatever the child contains.
     */
    protected UiComponentInfo getUiComponentInfo(Element rootElement, Path pluginInfoPath) {
        UiComponentInfo info = new UiComponentInfo();

        Element standardPropertiesEl = DomUtil.getChild(rootElement, "standardProperties");
        String[] standardPropertiesNames = new String[]{"editable", "icon", "caption", "datasource", "property"};
        Set<String> standardComponentProperties = new HashSet<>();
        for (String standardProperty : standardPropertiesNames) {
            Element childEl = DomUtil.getChild(standardPropertiesEl, standardProperty);
            if (childEl != null) {
                standardComponentProperties.add(standardProperty);
            }
        }

        List<UiComponentInfo.UiComponentCustomProperty> customProperties = new ArrayList<>();
        Element customPropertiesEl = DomUtil.getChild(rootElement, "customProperties");
        for (Element property : DomUtil.getChildren(customPropertiesEl, "customProperty")) {
            // The type attribute must spell an enum constant exactly, such as INTEGER, or
            // Enum.valueOf throws IllegalArgumentException. The default value is kept as the raw
            // attribute string.
            UiComponentInfo.UiComponentCustomProperty uiComponentCustomProperty = new UiComponentInfo.UiComponentCustomProperty(
                    property.getAttribute("name"),
                    UiComponentInfo.UiComponentCustomPropertyType.valueOf(property.getAttribute("type")),
                    property.getAttribute("defaultValue"));
            customProperties.add(uiComponentCustomProperty);
        }

        String componentName = getNodeText(rootElement, "componentName");

        // The id is the last segment of the descriptor's parent directory, so
        // plugins/myButton/info.xml gives myButton.
        info.setId(pluginInfoPath.getParent().getName(pluginInfoPath.getParent().getNameCount() - 1).toString())
                .setComponentName(componentName)
                .setComponentPackage(getNodeText(rootElement, "componentPackage"))
                .setComponentClassName(getNodeText(rootElement, "componentClassName"))
                .setComponentModelClassName(getNodeText(rootElement, "componentModelClassName"))
                .setComponentNamespacePrefix(getNodeText(rootElement, "componentNamespacePrefix"))
                .setComponentNamespaceUri(getNodeText(rootElement, "componentNamespaceUri"))
                .setStandardProperties(standardComponentProperties)
                .setCustomProperties(customProperties);
        return info;
    }

    /**
     * Processes three templates in a fixed order (component, model, extension), all into the same
     * class loader, and returns only the class from the extension template. The ${...} segments
     * stay as literal characters of the file names, because these path strings are resolved as
     * written and are not passed through the template engine.
     */
    protected Class createExtensionClass(Map<String, Object> bindingMap, GroovyClassLoader classLoader) {
        String basePath = "plugin/to_process/component/src/main/java/${componentPackageSlashes}";
        createClassFromTemplate(Studio.getTemplatesPath().resolve(basePath + "/${componentClassName}.java"), bindingMap, classLoader);
        createClassFromTemplate(Studio.getTemplatesPath().resolve(basePath + "/${componentClassName}Model.java"), bindingMap, classLoader);
        return createClassFromTemplate(Studio.getTemplatesPath().resolve(basePath + "/${componentClassName}Extension.java"), bindingMap, classLoader);
    }

    /**
     * Reads the template file, fills it with the binding map, logs the result at trace level and
     * compiles it with the given loader.
     */
    protected Class createClassFromTemplate(Path templatePath, Map<String, Object> bindingMap, GroovyClassLoader classLoader) {
        String classTemplate = StudioFiles.readString(templatePath);
        String classSource = processString(classTemplate, bindingMap);

        log.trace("Processed source of template {}:", templatePath);
        log.trace(classSource);

        // escape $ for groovy parseClass
        classSource = classSource.replace("$", "\\$");

        return classLoader.parseClass(classSource);
    }

    /**
     * A new SimpleTemplateEngine is created for each call. Its checked ClassNotFoundException and
     * IOException, including any raised when the writer is closed, are rethrown wrapped in
     * RuntimeException, so callers see template errors as unchecked.
     */
    protected String processString(String template, Map<String, Object> binding) {
        try (StringWriter writer = new StringWriter()) {
            SimpleTemplateEngine templateEngine = new SimpleTemplateEngine();

            Writable writable = templateEngine.createTemplate(template).make(binding);
            writable.writeTo(writer);
            return writer.toString();
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns getTextContent of the named child, so text from nested elements is concatenated into
     * one string.
     */
    protected String getNodeText(Element rootElement, String childNodeName) {
        //noinspection ConstantConditions
        return DomUtil.getChild(rootElement, childNodeName).getTextContent();
    }
}
