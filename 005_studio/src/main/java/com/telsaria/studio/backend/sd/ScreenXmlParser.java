package com.telsaria.studio.backend.sd;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Timer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads screen properties from the descriptor XML into the Screen model and writes them back:
 * the root attributes, the datasources (through DsContextParser), the timers and the ids of the
 * layout's components. Reading uses the processed XML (with the ancestors merged in) and marks what
 * an extending screen inherits; writing changes the screen's own XML, leaving out what is inherited
 * unchanged.
 */
public class ScreenXmlParser {

    /**
     * Elements with these tags are not visual components; their subtrees are skipped when
     * component ids are collected.
     */
    private static final List<String> IGNORED_TAGS = Arrays.asList("actions", "action", "property", "field", "column");

    /**
     * Components that cannot take the focus.
     */
    private static final List<String> NOT_FOCUSABLE_TAGS = Arrays.asList("label", "progressBar", "tokenList", "action", "timer",
            "column", "collectionDatasource", "datasource", "groupDatasource",
            "hierarchicalDatasource", "runtimePropsDatasource");

    /**
     * List-like components that can serve as a lookup screen's selection.
     */
    private static final List<String> LOOKUP_TAGS = Arrays.asList("table", "treeTable", "groupTable", "tree", "optionGroup",
            "lookupPickerField", "lookupField", "searchPickerField", "pickerField");

    public static final String TIMERS = "timers";
    public static final String TIMER = "timer";

    private Project project;
    private DsContextParser dsContextParser;
    private XmlInheritanceProcessor xmlInheritanceProcessor;
    private InheritanceProcessor inheritanceProcessor;

    public ScreenXmlParser(Project project, DsContextParser dsContextParser, XmlInheritanceProcessor xmlInheritanceProcessor,
                           InheritanceProcessor inheritanceProcessor) {
        this.project = project;
        this.dsContextParser = dsContextParser;
        this.xmlInheritanceProcessor = xmlInheritanceProcessor;
        this.inheritanceProcessor = inheritanceProcessor;
    }

    /**
     * Reads the processed XML (the raw XML while there is none) into the screen.
     */
    public void xmlToAttributes(Screen screen) {
        Document doc = StudioXml.parse(getProcessedOrRawXml(screen));
        Element root = doc.getDocumentElement();
        screen.setControllerName(StudioXml.getAttribute(root, "class"));
        screen.setMessagesPack(StudioXml.getAttribute(root, "messagesPack"));
        screen.setCaption(StudioXml.getAttribute(root, "caption"));
        screen.setFocusComponent(StudioXml.getAttribute(root, Screen.FOCUS_COMPONENT));
        screen.setDatasource(StudioXml.getAttribute(root, Screen.DATASOURCE));
        screen.setLookupComponent(StudioXml.getAttribute(root, Screen.LOOKUP_COMPONENT));

        dsContextParser.loadDatasources(root, DsContextParser.DS_CONTEXT, screen);

        screen.getTimers().clear();
        Element timers = DomUtil.getChild(root, TIMERS);
        if (timers != null) {
            for (Element element : DomUtil.getChildren(timers, TIMER)) {
                Timer timer = new Timer();
                timer.setId(StudioXml.getAttribute(element, Timer.ID));
                timer.setDelay(StudioXml.getAttribute(element, Timer.DELAY));
                timer.setOnTimer(StudioXml.getAttribute(element, Timer.ON_TIMER));
                timer.setRepeating(getBoolean(element, Timer.REPEATING));
                timer.setAutostart(getBoolean(element, Timer.AUTOSTART));
                screen.getTimers().add(timer);
            }
        }

        // Component ids are rebuilt from scratch so ids of an earlier load do not linger.
        screen.getComponentIds().clear();
        collectComponentIds(DomUtil.getChild(root, "layout"), screen.getComponentIds());

        // What an extending screen takes unchanged from its ancestor is marked, so that
        // attributesToXml leaves it to the ancestor instead of copying it.
        if (screen.getAncestorScreen() != null) {
            inheritanceProcessor.processScreenInheritance(screen, true);
        } else {
            screen.getInheritanceMap().clear();
        }
    }

    /**
     * Writes the screen's properties into its own XML. A property marked PARENT in the inheritance
     * map is left to the ancestor; datasources and timers marked PARENT are not written either.
     */
    public void attributesToXml(Screen screen) {
        Document doc = StudioXml.parse(screen.getXml());
        Element root = doc.getDocumentElement();
        if (!isInherited(screen, "controllerName")) {
            StudioXml.setAttribute(root, "class", screen.getControllerName());
        }
        StudioXml.setAttribute(root, "messagesPack", isInherited(screen, "messagesPack") ? null : screen.getMessagesPack());
        StudioXml.setAttribute(root, "caption", isInherited(screen, "caption") ? null : screen.getCaption());
        StudioXml.setAttribute(root, Screen.FOCUS_COMPONENT, isInherited(screen, Screen.FOCUS_COMPONENT) ? null : screen.getFocusComponent());
        StudioXml.setAttribute(root, Screen.DATASOURCE, isInherited(screen, Screen.DATASOURCE) ? null : screen.getDatasource());
        StudioXml.setAttribute(root, Screen.LOOKUP_COMPONENT, isInherited(screen, Screen.LOOKUP_COMPONENT) ? null : screen.getLookupComponent());
        StudioXml.setAttribute(root, "extends", screen.getAncestorRef());

        // Inherited datasources are left out by the parser.
        dsContextParser.saveDatasources(root, DsContextParser.DS_CONTEXT, screen.getDatasources());

        writeTimers(root, screen.getTimers().stream()
                .filter(timer -> timer.getInheritanceState() != InheritanceState.PARENT)
                .collect(Collectors.toList()));

        screen.setXml(StudioXml.print(doc, project));
    }

    private void writeTimers(Element root, List<Timer> timerList) {
        Element timers = DomUtil.getChild(root, TIMERS);
        if (timers == null) {
            if (timerList.isEmpty()) {
                return;
            }
            timers = createElement(root, TIMERS);
            root.insertBefore(timers, DomUtil.getChild(root, "layout"));
        }
        StudioXml.removeChildren(timers);
        for (Timer timer : timerList) {
            Element element = createElement(timers, TIMER);
            StudioXml.setAttribute(element, Timer.ID, timer.getId());
            StudioXml.setAttribute(element, Timer.DELAY, timer.getDelay());
            StudioXml.setAttribute(element, Timer.ON_TIMER, timer.getOnTimer());
            StudioXml.setAttribute(element, Timer.REPEATING, timer.getRepeating() == null ? null : timer.getRepeating().toString());
            StudioXml.setAttribute(element, Timer.AUTOSTART, timer.getAutostart() == null ? null : timer.getAutostart().toString());
            timers.appendChild(element);
        }
        if (timerList.isEmpty()) {
            root.removeChild(timers);
        }
    }

    /**
     * The screen's XML with its ancestors merged in; the screen's own XML when it extends nothing
     * or the ancestor cannot be found.
     */
    public String processXmlInheritance(Screen screen) {
        Document doc = StudioXml.parse(screen.getXml());
        String ancestorRef = StudioXml.getAttribute(doc.getDocumentElement(), "extends");
        screen.setAncestorRef(ancestorRef);
        if (ancestorRef != null) {
            Document inherited = xmlInheritanceProcessor.getInheritedDocument(screen);
            if (inherited != null) {
                return StudioXml.print(inherited, project);
            }
        }
        return screen.getXml();
    }

    /**
     * changeDatasources maps each current datasource to its state before editing. Every element
     * whose datasource attribute still holds a renamed datasource's old id gets the new id.
     */
    public void replaceAllDatasourceAttrs(Screen screen, Map<Datasource, Datasource> changeDatasources) {
        Document doc = StudioXml.parse(screen.getXml());
        boolean changed = false;
        for (Map.Entry<Datasource, Datasource> e : changeDatasources.entrySet()) {
            String newId = e.getKey().getId();
            String oldId = e.getValue().getId();
            if (!Strings.isNullOrEmpty(oldId) && !oldId.equals(newId)) {
                changed |= replaceDatasourceAttr(doc.getDocumentElement(), oldId, newId);
            }
        }
        if (changed) {
            screen.setXml(StudioXml.print(doc, project));
        }
    }

    private boolean replaceDatasourceAttr(Element element, String oldId, String newId) {
        boolean changed = false;
        if (oldId.equals(element.getAttribute(Screen.DATASOURCE))) {
            StudioXml.setAttribute(element, Screen.DATASOURCE, newId);
            changed = true;
        }
        for (Element child : DomUtil.getChildren(element)) {
            changed |= replaceDatasourceAttr(child, oldId, newId);
        }
        return changed;
    }

    /**
     * Ids of the components in the processed XML that can take the focus, in document order.
     */
    public List<String> getFocusComponentFields(Screen screen) {
        List<String> ids = new ArrayList<>();
        collectIds(StudioXml.parse(getProcessedOrRawXml(screen)).getDocumentElement(), ids, false);
        return ids;
    }

    /**
     * Ids of the list-like components (tables, trees, option groups, lookup and picker fields) in
     * the processed XML, in document order.
     */
    public List<String> getLookupComponentFields(Screen screen) {
        List<String> ids = new ArrayList<>();
        collectIds(StudioXml.parse(getProcessedOrRawXml(screen)).getDocumentElement(), ids, true);
        return ids;
    }

    private void collectIds(Element element, List<String> ids, boolean lookup) {
        for (Element child : DomUtil.getChildren(element)) {
            String id = child.getAttribute("id");
            String name = name(child);
            if (!Strings.isNullOrEmpty(id)
                    && (lookup ? LOOKUP_TAGS.contains(name) : !NOT_FOCUSABLE_TAGS.contains(name) && !name.endsWith("Datasource"))) {
                ids.add(id);
            }
            collectIds(child, ids, lookup);
        }
    }

    /**
     * Recursively gathers the ids of the visual components; an ignored element stops the descent.
     */
    private void collectComponentIds(Element parent, Collection<String> ids) {
        if (parent == null || IGNORED_TAGS.contains(name(parent))) {
            return;
        }
        String id = parent.getAttribute("id");
        if (!Strings.isNullOrEmpty(id)) {
            ids.add(id);
        }
        for (Element element : DomUtil.getChildren(parent)) {
            collectComponentIds(element, ids);
        }
    }

    /**
     * Only PARENT counts as inherited; a missing entry means the screen owns the value.
     */
    private boolean isInherited(Screen screen, String property) {
        return screen.getInheritanceMap().get(property) == InheritanceState.PARENT;
    }

    private String getProcessedOrRawXml(Screen screen) {
        return screen.getProcessedXml() != null ? screen.getProcessedXml() : screen.getXml();
    }

    private Boolean getBoolean(Element element, String name) {
        String value = StudioXml.getAttribute(element, name);
        return value == null ? null : Boolean.valueOf(value);
    }

    private Element createElement(Element parent, String name) {
        Document document = parent.getOwnerDocument();
        String ns = parent.getNamespaceURI();
        return ns != null ? document.createElementNS(ns, name) : document.createElement(name);
    }

    private String name(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }
}
