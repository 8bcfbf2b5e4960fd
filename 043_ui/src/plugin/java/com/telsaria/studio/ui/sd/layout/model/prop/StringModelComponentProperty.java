/*
 * Exposes a string property of BrowserFrame components backed by the live collection that the
 * supplied function returns. Reading joins that collection with spaces; writing clears it, splits
 * the new text on spaces, resolves each token through a StringModelHelper built from the given
 * models and adds each resolved model's value. Components that are not BrowserFrame read as an
 * empty string and ignore writes.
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

import org.apache.commons.lang3.StringUtils;

public class StringModelComponentProperty extends StringComponentProperty {

    private final StringModelHelper stringModelHelper;
    /**
     * Must return the component's own mutable collection, because setValue clears and fills
     * whatever it returns, calling it twice per write.
     */
    private Function<BrowserFrame, Collection<String>> function;

    public StringModelComponentProperty(String property, Collection<Model> models, Function<BrowserFrame, Collection<String>> function, Class<?>... componentClasses) {
        super(property, null, componentClasses);

        this.stringModelHelper = new StringModelHelper(models);
        this.function = function;
    }

    @Override
    protected String getStringValue(Component component) {
        if (component instanceof BrowserFrame) {
            Collection<String> values = function.apply((BrowserFrame) component);
            // For example ["a", "b"] gives "a b" and an empty collection gives "".
            return values.stream().collect(Collectors.joining(" ", "", ""));
        }

        return "";
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof BrowserFrame) {
            // Clearing comes before the blank check, so a blank or null value leaves the
            // collection empty.
            function.apply((BrowserFrame) component).clear();

            String models = (String) value;
            if (StringUtils.isBlank(models)) return;

            // For example "x y" gives the tokens "x" and "y", each looked up as a model string.
            String[] modelsArray = models.split(" ");

            function.apply((BrowserFrame) component).addAll(
                    Arrays.stream(modelsArray)
                            .map(stringModelHelper::getModelByString)
                            .map(model -> (String) model.getValue())
                            .collect(Collectors.toList()));
        }
    }
}
