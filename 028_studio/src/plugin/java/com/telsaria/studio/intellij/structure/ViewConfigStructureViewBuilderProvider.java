/*
 * Supplies the structure view for XML files that the DOM layer maps to Views, and returns nothing
 * for other XML files. The tree has three levels: Root lists a ViewNode per view, and each
 * ViewNode lists PropertyNodes for properties found both in the resolved view model and in the XML
 * item. PropertyNode then recurses into nested properties in the same way. Each node is anchored
 * to the XML element or tag of its DOM item.
 */
package com.telsaria.studio.intellij.structure;

import com.telsaria.studio.backend.dom.view.PropertyItem;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewConfigStructureViewBuilderProvider implements XmlStructureViewBuilderProvider {

    @Override
    @Nullable
    public StructureViewBuilder createStructureViewBuilder(@NotNull XmlFile file) {
        // getFileElement yields null when the file is not mapped to Views, and the provider then
        // returns no builder.
        DomFileElement<Views> fileElement = DomManager.getDomManager(file.getProject()).getFileElement(file, Views.class);
        if (fileElement == null) {
            return null;
        }

        return new TreeBasedStructureViewBuilder() {
            @Override
            @NotNull
            public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
                // A new model is built on each call, with a Root wrapping the file's DOM root
                // element.
                return new StructureViewModelBase(file, new Root(fileElement.getRootElement()));
            }
        };
    }

    /**
     * The only non-static node class. It sits at the top of the tree and is labelled with the file
     * name.
     */
    class Root extends PsiTreeElementBase<PsiElement> {

        private Views views;

        public Root(Views views) {
            super(views.getXmlElement());
            this.views = views;
        }

        @NotNull
        @Override
        public Collection<StructureViewTreeElement> getChildrenBase() {
            // Each DOM view item is converted to its model through ViewPsi.getInstance, and
            // children keep the order of getViews.
            return views.getViews().stream()
                    .map(ViewPsi::getInstance)
                    .map(ViewNode::new)
                    .collect(Collectors.toList());
        }

        @Nullable
        @Override
        public String getPresentableText() {
            // For example, a file named views.xml is shown as "Views file 'views.xml'".
            return String.format("Views file '%s'", views.getXmlTag().getContainingFile().getName());
        }
    }

    static class ViewNode extends PsiTreeElementBase<PsiElement> {
        private ViewItem viewItem;
        private ViewPsi view;

        public ViewNode(ViewPsi view) {
            super(view.getConfigItem().getXmlTag());
            this.viewItem = view.getConfigItem();
            this.view = view;
        }

        @NotNull
        @Override
        public Collection<StructureViewTreeElement> getChildrenBase() {
            // Walks the model's properties and looks up the XML item of the same name. Properties
            // for which getProperty returns null are left out of the tree.
            return view.getProperties().stream()
                    .map(p -> {
                        PropertyItem propertyItem = view.getConfigItem().getProperty(p.getName());
                        // Top-level property nodes receive the view's entity, which
                        // getLocationString later uses to look up the attribute.
                        return propertyItem != null ? new PropertyNode(p, propertyItem, view.getEntity()) : null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        @Nullable
        @Override
        public String getPresentableText() {
            return viewItem.getName().getValue();
        }

        @Override
        public String getLocationString() {
            // The entity name is shown next to the view name.
            return view.getEntity().getName();
        }
    }

    static class PropertyNode extends PsiTreeElementBase<PsiElement> {
        private View.Property property;
        private PropertyItem propertyItem;
        private Entity entity;

        public PropertyNode(View.Property property, PropertyItem propertyItem, Entity entity) {
            super(propertyItem.getXmlTag());
            this.property = property;
            this.propertyItem = propertyItem;
            this.entity = entity;
        }

        @NotNull
        @Override
        public Collection<StructureViewTreeElement> getChildrenBase() {
            // The direction is reversed here: nested XML items are walked and the model
            // sub-property is looked up by name, and items with no matching sub-property are
            // dropped.
            return propertyItem.getProperties().stream()
                    .map(ip -> {
                        View.Property p = property.getSubProperty(ip.getName().getValue());
                        // Children get property.getEntity() rather than this node's entity, so
                        // nested names are resolved against the entity the property points to.
                        return p != null ? new PropertyNode(p, ip, property.getEntity()) : null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        @Nullable
        @Override
        public String getPresentableText() {
            return property.getName();
        }

        @Override
        public String getLocationString() {
            EntityAttribute attr = entity.getAttributeEx(property.getName());
            // When the entity has no such attribute, no location text is shown.
            if (attr == null) return null;

            // Class-typed attributes show their fully qualified name, while all other attributes
            // show the type's label.
            if (attr.isClass()) {
                return attr.getType().getFqn();
            }
            return attr.getType().getLabel();
        }
    }
}
