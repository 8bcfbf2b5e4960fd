// Stand-in for IntelliJ's com.intellij.ui.content.ContentFactory (not in kotlin-compiler): creates tool window contents over the code's components.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;

import javax.swing.JComponent;

public interface ContentFactory {
    Content createContent(JComponent component, String displayName, boolean isLockable);

    final class SERVICE {
        private static final ContentFactory INSTANCE = ContentImpl::new;

        private SERVICE() {
        }

        public static ContentFactory getInstance() {
            return INSTANCE;
        }
    }
}
