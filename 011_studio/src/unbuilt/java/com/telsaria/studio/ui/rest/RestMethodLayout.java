/*
 * Builds one full-width row per REST method: an HTML label with the method name and one indented
 * line per parameter, a checkbox bound to the method's restInvocationAllowed property, and a
 * caption label. The checkbox writes straight into the method object and then adjusts the owning
 * panel's shared state: its service, config selector and savedConfig.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.ui.serviced.RestMethodsPanel;
import com.telsaria.studio.common.model.MethodParam;
import com.telsaria.studio.common.model.ScreenTemplate;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

@SuppressWarnings("serial")
class RestMethodLayout extends HorizontalLayout {
    /**
     * Owning panel; the checkbox listener reads and writes its restService, configSelector and
     * savedConfig, and the caption comes from its messages.
     */
    final RestMethodsPanel panel;
    private ScreenTemplate method;

    public RestMethodLayout(RestMethodsPanel panel, ScreenTemplate method) {
        this.panel = panel;
        this.method = method;

        setSpacing(true);
        setWidth(100f, Sizeable.Unit.PERCENTAGE);
        buildContent();
    }

    private void buildContent() {
        StringBuilder methodBuilder = new StringBuilder();
        methodBuilder.append("<b>").append(method.getName()).append("</b>");
        List<MethodParam> params = method.getParams();
        for (MethodParam param : params) {
            methodBuilder.append("<br/>");
            methodBuilder.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp");
            // The type text is HTML-escaped because the label renders HTML, so a type such as
            // List<String> keeps its angle brackets visible.
            methodBuilder.append(StringEscapeUtils.escapeHtml(String.valueOf(param.getType())));
            methodBuilder.append("&nbsp;&nbsp");
            methodBuilder.append("<b>").append(param.getName()).append("</b>");
        }
        Label methodLabel = new Label(methodBuilder.toString());
        methodLabel.setContentMode(ContentMode.HTML);
        methodLabel.setWidth(100f, Sizeable.Unit.PERCENTAGE);

        addComponent(methodLabel);
        // Expand ratio 1 gives the label all width left over by the checkbox and the fixed
        // 150-pixel caption.
        setExpandRatio(methodLabel, 1f);
        setComponentAlignment(methodLabel, Alignment.MIDDLE_LEFT);

        // The BeanItem exposes the method's properties, so the checkbox edits the method object
        // directly.
        BeanItem methodItem = new BeanItem(method);

        CheckBox invocationBox = new CheckBox();
        invocationBox.setPropertyDataSource(methodItem.getItemProperty("restInvocationAllowed"));
        // Keeps the config selector in step with whether any method may be invoked over REST,
        // remembering the config while it is cleared.
        invocationBox.addValueChangeListener(
                (Property.ValueChangeListener & Serializable) e -> {
                    // Runs after the checkbox has written its new value, so this already reflects
                    // the change; the parked config is put back only while the service has none.
                    boolean restInvocationAllowed = panel.restService.hasAllowedMethods();
                    panel.configSelector.setEnabled(restInvocationAllowed);
                    if (!restInvocationAllowed) {
                        panel.savedConfig = panel.restService.getRestServiceConfig();
                        panel.restService.setRestServiceConfig(null);
                        // The bound property changed through the service rather than through the
                        // selector, so the selector is marked for repaint.
                        panel.configSelector.markAsDirty();
                    } else if (panel.restService.getRestServiceConfig() == null && panel.savedConfig != null) {
                        panel.restService.setRestServiceConfig(panel.savedConfig);
                        panel.configSelector.markAsDirty();
                    }
                }
        );
        addComponent(invocationBox);
        setComponentAlignment(invocationBox, Alignment.MIDDLE_LEFT);

        Label invocationLabel = new Label(panel.messages.getMessage("RestMethodsPanel.restInvocation"));
        invocationLabel.setWidth(150f, Sizeable.Unit.PIXELS);
        addComponent(invocationLabel);
        setComponentAlignment(invocationLabel, Alignment.MIDDLE_LEFT);
    }
}
