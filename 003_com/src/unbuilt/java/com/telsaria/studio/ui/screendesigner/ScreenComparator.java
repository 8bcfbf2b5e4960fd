/*
 * Orders the source files of a module for the navigator: screens come first, ordered by their own
 * compareWith, then any other file type, then screen descriptors. Within "other" and within
 * descriptors the order is by reference string. ScreenTree uses it for a TreeSet, where a result
 * of 0 means the second element is not added.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceFile;

import java.util.Comparator;

class ScreenComparator implements Comparator<SourceFile> {
    @Override
    public int compare(SourceFile item1, SourceFile item2) {
        return compareItems(item1, item2);
    }

    // screens first, descriptors ordered by reference, everything else after screens
    public int compareItems(SourceFile item1, SourceFile item2) {
        if (item1 instanceof Screen) {
            if (item2 instanceof Screen)
                return ((Screen) item1).compareWith((Screen) item2);
            else
                return -1;
        } else if (item1 instanceof ScreenDescriptor) {
            if (item2 instanceof ScreenDescriptor) {
                // Two descriptors with equal references compare as 0, so a TreeSet keeps only the
                // first one added.
                return item1.getReference().compareTo(item2.getReference());
            } else
                return 1;
        } else {
            // Anything that is neither a screen nor a descriptor, such as a menu config, sits
            // between the two: after screens, before descriptors.
            if (item2 instanceof Screen)
                return 1;
            else if (item2 instanceof ScreenDescriptor)
                return -1;
            else
                return item1.getReference().compareTo(item2.getReference());
        }
    }
}
