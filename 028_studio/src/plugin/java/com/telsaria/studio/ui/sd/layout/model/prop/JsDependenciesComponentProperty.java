/*
 * Edits a JsComponent's JavaScript dependencies as an object property held in a nested
 * <dependencies> tag, not an attribute. Reading parses the first such sub-tag into a
 * JsDependencies, and null means there is none. Writing first deletes every existing
 * <dependencies> sub-tag and then lets JsDependencies append its own XML, so repeated saves never
 * pile up duplicates. The editor comes from the project's UiDesignerAdapter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.JsDependencies;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsDependenciesComponentProperty extends InfoBarObjectComponentProperty {

	public static final String TAG = "dependencies";

	public JsDependenciesComponentProperty() {
		super("dependencies", null, JsComponent.class);
	}

	/**
	 * The editor depends only on the screen's project, not on the component or navigator.
	 */
	@Override
	public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator) {
		return UiDesignerAdapter.getInstance(screen.getProject()).createJsDependenciesEditor(screen.getProject());
	}


	/**
	 * Casts without a check, so the component must be a JsComponent.
	 */
	@Override
	public Object getValue(Component component) {
		return ((JsComponent) component).getJsDependencies();
	}

	@Override
	public void setValue(Component component, Object value) {
		((JsComponent) component).setJsDependencies((JsDependencies) value);
	}

	/**
	 * A null tag or a missing <dependencies> child both give null; if there are several children,
	 * only the first is read.
	 */
	@Override
	public JsDependencies fromXml(XmlTag xmlTag) {
		if (xmlTag == null) {
			return null;
		}

		XmlTag dependenciesElement = xmlTag.findFirstSubTag(TAG);
		if (dependenciesElement != null) {
			JsDependencies dependencies = new JsDependencies();
			dependencies.fromXml(dependenciesElement);
			return dependencies;
		}

		return null;
	}

	@Override
	protected void _toXml(XmlTag xmlTag, Object value) {
		XmlTag[] dependencies = xmlTag.findSubTags(TAG);
		for (XmlTag dependency : dependencies) {
			dependency.delete();
		}

		((JsDependencies) value).toXml(xmlTag);
	}

	/**
	 * Reports the nested tag so it is known to belong to this property.
	 */
	@Override
	public List<String> usedXmlTags() {
		return Collections.singletonList(TAG);
	}

	@Override
	public @NotNull String getInfoBarIcon() {
		return "img/canvas/quick-action-d.svg";
	}
}
