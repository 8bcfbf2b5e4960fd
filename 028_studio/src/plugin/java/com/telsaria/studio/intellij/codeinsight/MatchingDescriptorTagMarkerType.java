/*
 * Gutter marker type for controller methods that lists the XML descriptor tags invoking them. The
 * tooltip and the navigator both take the method containing the marked element and its class. They
 * gather the window descriptors WindowDescriptorService matches to that class and ask the shared
 * MatchingTagsSearch for the tags in each descriptor that refer to the method name. The tooltip
 * lists those tags as HTML; the navigator sorts them and opens a chooser popup. The same search
 * object goes to both helpers and is kept in a field for findInvokingElements.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInsight.daemon.impl.LineMarkerNavigator;
import com.intellij.codeInsight.daemon.impl.MarkerType;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.xml.util.XmlUtil;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UMethod;
import org.jetbrains.uast.UastUtils;

public class MatchingDescriptorTagMarkerType extends MarkerType {
    /**
     * Used only by findInvokingElements; the tooltip and navigator keep their own references to
     * the same object.
     */
    private MatchingTagsSearch methodInvokersSearch;

    public MatchingDescriptorTagMarkerType(String text, MatchingTagsSearch methodInvokersSearch) {
        super(text,
                new Tooltip(methodInvokersSearch),
                new Navigator(methodInvokersSearch)
        );
        this.methodInvokersSearch = methodInvokersSearch;
    }

    /**
     * Collects each descriptor file the service reports for the class, in the order reported.
     */
    static List<XmlFile> gatherDescriptors(PsiClass psiClass) {
        // Five is only the initial capacity; the list grows as needed.
        final List<XmlFile> list = new ArrayList<XmlFile>(5);

        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(psiClass.getProject());

        Processor<XmlFile> processor = new Processor<XmlFile>() {
            @Override
            public boolean process(XmlFile xmlFile) {
                list.add(xmlFile);
                // Returning true asks the service to keep going, so every corresponding descriptor
                // is collected.
                return true;
            }
        };

        windowDescriptorService.findCorrespondingDescriptors(psiClass, processor);

        return list;
    }

    /**
     * Searches a single descriptor file with the search passed to the constructor.
     */
    public List<XmlTag> findInvokingElements(String methodName, XmlFile xmlFile) {
        return methodInvokersSearch.findInvokingElements(methodName, xmlFile);
    }

    static class Navigator extends LineMarkerNavigator {
        private MatchingTagsSearch methodInvokersSearch;

        public Navigator(MatchingTagsSearch methodInvokersSearch) {
            this.methodInvokersSearch = methodInvokersSearch;
        }

        @Override
        public void browse(MouseEvent e, PsiElement p) {
            UMethod m = UastUtils.findContaining(p, UMethod.class);
            // A click on an element outside a method, or in a method with no containing class,
            // does nothing.
            if (m == null) return;

            UClass c = UastUtils.getContainingUClass(m);
            if (c == null) return;

            PsiClass psiClass = c.getJavaPsi();
            List<XmlFile> descriptors = MatchingDescriptorTagMarkerType.gatherDescriptors(psiClass);
            // Matches from all descriptors are joined into one list before sorting.
            List<XmlTag> found = new ArrayList<XmlTag>(5);
            for (XmlFile descriptor : descriptors)
                found.addAll(methodInvokersSearch.findInvokingElements(m.getName(), descriptor));

            XmlTagCellRenderer cellRenderer = new XmlTagCellRenderer();

            // Sorting uses the renderer's own comparator, so the popup is ordered the way the
            // renderer orders its items.
            Collections.sort(found, cellRenderer.getComparator());

            // The count is the total over all descriptors; with two matching buttons the caption
            // ends with (2 elements found).
            String caption = String.format("<html><body>Choose Invoking Element for <b>%s</b> (%s elements found)</body></html>",
                    m.getName(), found.size());
            MyPsiElementListNavigator.openTargets(e, found.toArray(XmlTag.EMPTY), caption, cellRenderer);
        }
    }

    static class Tooltip implements Function<PsiElement,String> {
        private MatchingTagsSearch methodInvokersSearch;

        public Tooltip(MatchingTagsSearch methodInvokersSearch) {
            this.methodInvokersSearch = methodInvokersSearch;
        }

        @Override
        public String fun(PsiElement e) {
            UMethod m = UastUtils.findContaining(e, UMethod.class);
            // With no enclosing method or class the tooltip text is empty.
            if (m == null) return "";

            UClass c = UastUtils.getContainingUClass(m);
            if (c == null) return "";

            PsiClass psiClass = c.getJavaPsi();
            List<XmlFile> descriptors = MatchingDescriptorTagMarkerType.gatherDescriptors(psiClass);
            List<XmlTag> found = new ArrayList<XmlTag>(5);
            for (XmlFile xmlFile : descriptors)
                found.addAll(methodInvokersSearch.findInvokingElements(m.getName(), xmlFile));

            return composeText(found, "Invoked by <br>");
        }

        private String composeText(List<XmlTag> matchedTags, String header) {
            StringBuilder bld = new StringBuilder();
            bld.append("<html><body>");
            bld.append(header);

            // A LinkedHashSet drops duplicate lines but keeps first-seen order, so two tags with
            // the same name and id appear once.
            Set<String> lines = new LinkedHashSet<String>();

            for (XmlTag t : matchedTags) {
                String id = t.getAttributeValue("id");
                // Entities are escaped because the text goes into HTML, and &nbsp; indents each
                // line; a button with id ok becomes &lt;button id=&quot;ok&quot;&gt;.
                String ethalon = "&lt;%s id=&quot;%s&quot;&gt;";
                // A missing id becomes empty, so a timer tag without an id reads &lt;timer
                // id=&quot;&quot;&gt;.
                id = String.format(ethalon, t.getName(), id != null ? id : "");
                lines.add(String.format("&nbsp;&nbsp;&nbsp;&nbsp;%s", id));
            }

            // sep is empty for the first line and <br> after it, so breaks fall only between
            // lines; with no matches only the header remains.
            String sep = "";
            for (String id : lines) {
                bld.append(sep);
                sep = "<br>";
                bld.append(id);
            }

            bld.append("</body></html>");
            return bld.toString();
        }
    }

    /**
     * Renders a tag in the popup as its name and id, with the containing file's name as the
     * container text.
     */
    public static class XmlTagCellRenderer extends PsiElementListCellRenderer<XmlTag> {

        @Override
        public String getElementText(XmlTag t) {
            String id = t.getAttributeValue("id");
            // Plain quotes and angle brackets here, since this text is not built as HTML the way
            // the tooltip is.
            String ethalon = "<%s id=\"%s\">";
            return String.format(ethalon, t.getName(), id != null ? id : "");
        }

        @Nullable
        @Override
        protected String getContainerText(XmlTag t, String name) {
            XmlFile file = XmlUtil.getContainingFile(t);
            // Null when the tag has no containing XML file, which leaves the container text out.
            return file == null ? null : file.getName();
        }

        @Override
        protected int getIconFlags() {
            // Zero asks for no extra icon flags.
            return 0;
        }
    }
}
