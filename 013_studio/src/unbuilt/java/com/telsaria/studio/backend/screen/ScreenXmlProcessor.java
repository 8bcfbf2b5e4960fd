/*
 * Keeps a Screen model and its XML descriptor in step in both directions. applyScreenProperties
 * parses the screen's XML, writes the root attributes, hands datasources, timers, actions and
 * dialog options to helpers, and stores the result back on the screen. loadScreenProperties reads
 * the processed XML into the model, rebuilds the component ids and then loads the ancestor. The
 * other methods rename datasource references and list component or table ids. Each method parses
 * its own document and keeps no DOM between calls. Output is serialised with the Project held in
 * xmlFormat.
 */
package com.telsaria.studio.backend.screen;

import com.google.common.base.Strings;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ScreenXmlProcessor {

    /**
     * Elements with these tag names do not count as components: the recursive id scan takes
     * neither their ids nor anything beneath them.
     */
    private List<String> ignoredTags = Arrays.asList("actions", "action", "property", "field", "column");

    private DatasourceContext datasourceContext;
    private Project xmlFormat;
    private AncestorScreenHelper ancestorScreenHelper;

    private XmlLoader xmlLoader;

    public ScreenXmlProcessor(DatasourceContext datasourceContext, XmlLoader xmlLoader, AncestorScreenHelper ancestorScreenHelper, Project xmlFormat) {
        this.datasourceContext = datasourceContext;
        this.ancestorScreenHelper = ancestorScreenHelper;
        this.xmlLoader = xmlLoader;
        this.xmlFormat = xmlFormat;
    }

    public void applyScreenProperties(Screen screen) {
        Document doc = XmlUtils.parseXmlStrict(screen.getXml());
        Element root = doc.getDocumentElement();
        // When "class" is inherited, the root's class attribute is neither set nor removed here,
        // and whatever value it has stays.
        if (!isInherited(screen, "class")) {
            root.setAttribute("class", screen.getControllerName());
        }
        // For a property whose inheritance state is PARENT, null is passed instead of the screen's
        // own value.
        XmlUtils.setAttributeOrRemove(root, "messagesPack", isInherited(screen, "messagesPack") ? null : screen.getMessagesPack());
        XmlUtils.setAttributeOrRemove(root, "caption", isInherited(screen, "caption") ? null : screen.getCaption());
        XmlUtils.setAttributeOrRemove(root, "focusComponent", isInherited(screen, "focusComponent") ? null : screen.getFocusComponent());
        XmlUtils.setAttributeOrRemove(root, "datasource", isInherited(screen, "datasource") ? null : screen.getDatasource());
        XmlUtils.setAttributeOrRemove(root, "lookupComponent", isInherited(screen, "lookupComponent") ? null : screen.getLookupComponent());
        // Unlike the attributes above, "extends" is written from the ancestor reference without an
        // inheritance check.
        XmlUtils.setAttributeOrRemove(root, "extends", screen.getAncestorRef());

        // The datasource context is written before the layout child is looked up, and the layout
        // is then passed to the helpers for timers, actions and dialog options.
        datasourceContext.writeDatasourceContext(root, "dsContext", screen.getDatasources());
        Element layout = DomUtil.getChild(root, "layout");
        TimersXmlHelper.writeTimers(root, layout, screen.getTimers());
        ActionXmlHelper.writeActions(root, layout, "actions", screen.getActions());
        DialogOptionsXmlHelper.writeDialogOptions(root, layout, screen.getDialogOptions());

        // Replaces the screen's XML string, so the model changes above only take effect through
        // this assignment.
        screen.setXml(XmlUtils.documentToString(doc, xmlFormat));
    }

    /**
     * True only when the inheritance map holds PARENT for the name. A missing entry or any other
     * state gives false; for example, with {caption: PARENT} "caption" is inherited and
     * "messagesPack" is not.
     */
    private boolean isInherited(Screen screen, String propName) {
        InheritanceState annotation = screen.getInheritanceMap().get(propName);
        if (annotation != null) {
            switch (annotation) {
                case PARENT:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * changeIds maps each current datasource to its previous one. For every datasource on the
     * screen that has a previous one with a non-empty id, every element whose datasource attribute
     * equals the old id is pointed at the new id. For example, old "ordersDs" becomes new
     * "salesDs". Lookup depends on the equals and hashCode of Datasource.
     */
    public void replaceDatasourceIds(Screen screen, Map<Datasource, Datasource> changeIds) {

        Document doc = XmlUtils.parseXmlStrict(screen.getXml());
        String nsPrefix = XmlUtils.namespaceUri(doc);

        for (Datasource ds : screen.getDatasources()) {
            Datasource oldDs = changeIds.get(ds);
            if (oldDs != null) {
                String oldId = oldDs.getId();
                if (!Strings.isNullOrEmpty(oldId)) {
                    // The default namespace is bound to the document's namespace URI so that ":*"
                    // matches its elements. The id is passed as an XPath variable rather than
                    // spliced into the expression text.
                    List<Node> list = new XPathWrapper("//:*[@datasource=$dsId]")
                            .bindDefaultNamespace(nsPrefix)
                            .bindVariable("dsId", oldId).evaluate(doc);
                    for (Node node : list) {
                        if (node instanceof Element) {
                            ((Element) node).setAttribute("datasource", ds.getId());
                        }
                    }
                }
            }
        }

        screen.setXml(XmlUtils.documentToString(doc, xmlFormat));
    }

    /**
     * Scans the processed XML, not the editable XML, and returns in document order the id of every
     * element that has one and whose node name is not in the exclusion list. Repeated ids are
     * kept.
     */
    public List<String> collectComponentIds(Screen screen) {
        Document doc = XmlUtils.parseXmlStrict(screen.getProcessedXml());
        String nsPrefix = XmlUtils.namespaceUri(doc);
        List<String> componentIds = new ArrayList<>();
        // These tags are skipped by name only; their descendants are still visited, because the
        // XPath query returns every element with an id.
        List<String> excludes = Arrays.asList("label", "progressBar", "tokenList", "action", "timer",
                "column", "collectionDatasource", "datasource", "groupDatasource",
                "hierarchicalDatasource", "runtimePropsDatasource", "groupDatasource");
        List<Node> list = new XPathWrapper("//:*[@id]").bindDefaultNamespace(nsPrefix).evaluate(doc);
        for (Node node: list) {
            NamedNodeMap attributes = node.getAttributes();
            if (!excludes.contains(node.getNodeName()))
                if (attributes.getNamedItem("id") != null)
                    componentIds.add(attributes.getNamedItem("id").getNodeValue());
        }
        return componentIds;
    }

    /**
     * Uses the same scan as collectComponentIds, but keeps only elements whose name is one of the
     * listed table and picker components.
     */
    public List<String> collectTableIds(Screen screen) {
        Document doc = XmlUtils.parseXmlStrict(screen.getProcessedXml());
        String nsPrefix = XmlUtils.namespaceUri(doc);
        List<String> tableIds = new ArrayList<>();
        List<String> tableComponents = Arrays.asList("table", "treeTable", "groupTable", "tree", "optionGroup",
                "lookupPickerField", "lookupField", "searchPickerField", "pickerField");
        List<Node> list = new XPathWrapper("//:*[@id]").bindDefaultNamespace(nsPrefix).evaluate(doc);
        for (Node node: list) {
            NamedNodeMap attributes = node.getAttributes();
            if (tableComponents.contains(node.getNodeName()))
                if (attributes.getNamedItem("id") != null)
                    tableIds.add(attributes.getNamedItem("id").getNodeValue());
        }
        return tableIds;
    }

    /**
     * Reads from the processed XML, whereas applyScreenProperties writes to getXml(). By the DOM
     * standard, getAttribute for "class" gives "" when the attribute is absent; the other
     * attributes are read through getAttributeOrNull.
     */
    public void loadScreenProperties(Screen screen) {
        Document doc = XmlUtils.parseXmlStrict(screen.getProcessedXml());
        Element root = doc.getDocumentElement();
        screen.setControllerName(root.getAttribute("class"));
        screen.setMessagesPack(XmlUtils.getAttributeOrNull(root, "messagesPack"));
        screen.setCaption(XmlUtils.getAttributeOrNull(root, "caption"));
        screen.setFocusComponent(XmlUtils.getAttributeOrNull(root, "focusComponent"));
        screen.setDatasource(XmlUtils.getAttributeOrNull(root, "datasource"));
        screen.setLookupComponent(XmlUtils.getAttributeOrNull(root, "lookupComponent"));
        datasourceContext.readDatasourceContext(root, "dsContext", screen);
        TimersXmlHelper.readTimers(root, screen.getTimers());
        ActionXmlHelper.readActions(root, "actions", screen.getActions());
        DialogOptionsXmlHelper.readDialogOptions(root, screen.getDialogOptions());
        // Cleared first so that repeated loads do not add the same ids again. Only the layout
        // subtree is scanned.
        screen.getComponentIds().clear();
        collectComponentIds(DomUtil.getChild(root, "layout"), screen.getComponentIds());
        // The ancestor is loaded after the screen's own values are in place, and only when an
        // ancestor screen is set.
        if (screen.getAncestorScreen() != null) {
            ancestorScreenHelper.loadAncestor(screen, false);
        }
    }

    /**
     * Returns "" for null or blank input. Otherwise it returns the package part of the
     * QualifiedName that QualifiedName.fromFilePath builds from the caption.
     */
    private String normalizeCaption(String caption) {
        if (StringUtils.isBlank(caption)) {
            return "";
        }
        QualifiedName name = QualifiedName.fromFilePath(caption);
        return name.getPackageName();
    }

    /**
     * Prefers a document freshly built by the loader. When the loader returns null, the stored XML
     * is returned unchanged.
     */
    public String getXmlForSave(Screen screen) {
        Document doc = xmlLoader.buildDocument(screen);
        if (doc != null) {
            return XmlUtils.documentToString(doc, xmlFormat);
        }
        return screen.getXml();
    }

    /**
     * Recursively gathers IDs of all visual components.
     *
     * @param parent parent element
     * @param ids    [out] parameter for resulting IDs
     */

    private void collectComponentIds(Element parent, Collection<String> ids) {

        // A null parent adds nothing. A parent in ignoredTags ends the branch, so a table with
        // column children contributes its own id but none from the columns. An empty id attribute
        // is skipped, but the children are still visited.
        if (parent != null) {
            if (isComponentElement(parent)) {
                String id = parent.getAttribute("id");
                if (!Strings.isNullOrEmpty(id)) {
                    ids.add(id);
                }

                List<Element> children = DomUtil.getChildren(parent);
                for (Element element : children) {
                    collectComponentIds(element, ids);
                }
            }
        }
    }

    /**
     * Compares the tag name as written, with any prefix and in exact case.
     */
    private boolean isComponentElement(Element element) {
        String name = element.getTagName();
        return !ignoredTags.contains(name);
    }
}
