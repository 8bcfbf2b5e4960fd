package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.view.ViewController;

import java.util.List;

/**
 * The cyclic check of a name pattern's minimal view: a property whose entity's name pattern leads
 * back to it through the minimal views of the referenced entities.
 */
public class NamePatternCyclicInspection {

    /**
     * Loads the property's views through the view controller, which throws
     * CyclicViewReferenceException when they refer back to one another; the callers' list is not
     * needed for that walk.
     */
    public static void checkViewProperty(ViewController viewController, View.Property property, List<?> checked)
            throws CyclicViewReferenceException {
        viewController.populate(property, true);
    }
}
