/*
 * Presents a view to templates, wrapping each collected property together with the same owning
 * project.
 */
package com.telsaria.studio.common.model.wrappers;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.List;

public class ViewWrapper {
    private Project owner;
    private final View view;

    public ViewWrapper(Project owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    public String getName() {
        return view.getName();
    }

    public View getEditableObject() {
        return view;
    }

    /**
     * Collects the view's properties with the owner passed in, so the result depends on the
     * project, and wraps each one in a new property wrapper in a new list.
     */
    public List<PropertyWrapper> getAllProperties() {
        List<PropertyWrapper> list = new ArrayList<>();
        for(ViewProperty property : view.collectProperties(owner)) {
            list.add(new PropertyWrapper(owner, property));
        }
        return list;
    }
}
