/*
 * Factory for completion items: predefined view names, views declared in XML, screens, and plain
 * name-with-type-text items. Each item is a LookupElementBuilder whose grey right-hand text shows
 * where the name comes from.
 */
package com.telsaria.studio.intellij.completion;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.model.Screen;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CubaLookupElements {
    /**
     * Type text that marks the three built-in view names offered by systemViews.
     */
    public static final String PREDEFINED = "<predefined>";

    public static List<LookupElement> systemViews() {
        // A new mutable list is built on each call, so callers may add their own items to it.
        List<LookupElement> result = new ArrayList<>();
        result.add(element("_minimal", PREDEFINED));
        result.add(element("_local", PREDEFINED));
        result.add(element("_base", PREDEFINED));
        return result;
    }

    public static LookupElement viewElement(ViewItem view) {
        XmlTag tag = view.getXmlTag();
        // A view without an XML tag or containing file gets an empty type text.
        XmlFile file = tag != null ? XmlUtil.getContainingFile(tag) : null;
        return element(view.getName().getValue(), file != null ? file.getName() : "");
    }

    public static LookupElementBuilder element(String lookupString, @Nullable String tailText) {
        return LookupElementBuilder.create(lookupString).withTypeText(tailText, true);
    }

    public static LookupElement element(Screen screen) {
        String lookupString = screen.getId();
        // The reference is used only when the screen is defined in an XML file; otherwise the
        // controller class name is the fallback.
        String reference = screen.getContainingFile() instanceof XmlFile ? screen.getReference() : null;
        String controllerClass = screen.getControllerClassName();
        String screenFileName = null;
        if (reference != null) {
            // Keeps the part after the last slash, e.g. "com/app/user-browse.xml" gives
            // "user-browse.xml"; likewise a controller "com.app.UserBrowse" gives "UserBrowse"
            // below.
            final int p = reference.lastIndexOf("/");
            screenFileName = p >= 0 ? reference.substring(p + 1) : reference;
        } else if (controllerClass != null) {
            final int p = controllerClass.lastIndexOf(".");
            screenFileName = p >= 0 ? controllerClass.substring(p + 1) : controllerClass;
        }
        // With neither a reference nor a controller class, the item has no type text.
        LookupElementBuilder builder = screenFileName != null ? LookupElementBuilder.create(lookupString).withTypeText(screenFileName, true)
                : LookupElementBuilder.create(lookupString);
        return builder;
    }
}
