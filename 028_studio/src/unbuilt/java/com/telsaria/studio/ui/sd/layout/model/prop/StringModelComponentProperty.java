/*
 * Presents a collection held by a BrowserFrame as one space-separated string. The supplied
 * function selects the collection. Reading joins the collection with single spaces. Writing clears
 * the collection and refills it from the split string, turning each token into a Model value
 * through StringModelHelper.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.BrowserFrame;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.util.Model;
import com.telsaria.studio.ui.util.StringModelHelper;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class StringModelComponentProperty extends StringComponentProperty {

    private final StringModelHelper stringModelHelper;
    /**
     * Called afresh on every read and write. It must return the frame's live, modifiable
     * collection, because setValue clears it and adds to what is returned.
     */
    private Function<BrowserFrame, Collection<String>> function;

    public StringModelComponentProperty(String name, Collection<Model> models, Function<BrowserFrame, Collection<String>> function, Class<?>... componentClasses) {
        super(name, null, componentClasses);
        this.stringModelHelper = new StringModelHelper(models);
        this.function = function;
    }

    @Override
    protected String getStringValue(Component component) {
        if (component instanceof BrowserFrame) {
            final BrowserFrame frame = (BrowserFrame) component;
            return function.apply(frame).stream().collect(Collectors.joining(" ", "", ""));
        }
        // Components that are not BrowserFrame read as "", and setValue ignores them.
        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof BrowserFrame) {
            final BrowserFrame frame = (BrowserFrame) component;

            // The collection is cleared before the blank check, so a blank or null value leaves it
            // empty.
            function.apply(frame).clear();
            if (StringUtils.isBlank((String) value)) return;

            // The value is split on single spaces, so "x y" gives x and y. Each token is looked up
            // in stringModelHelper and replaced by its model's value before all of them are added.
            final String[] s = ((String) value).split(" ");
            function.apply(frame).addAll(Arrays.stream(s)
                    .map(stringModelHelper::getModelByString)
                    .map(Model::getValue)
                    .collect(Collectors.toList())
            );
        }
    }
}
