/*
 * Guava predicate that keeps non-empty files modified within the last 24 hours; apply delegates to
 * isRecent.
 */
package com.telsaria.studio.ui.app;

import com.google.common.base.Predicate;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

class RecentFileFilter implements Predicate<File> {
    final ConsolePanel panel;

    RecentFileFilter(ConsolePanel panel) {
        this.panel = panel;
    }

    public boolean isRecent(File file) {
        Date lastModified = new Date(file.lastModified());
        Date dayBefore = DateUtils.addDays(new Date(), -1);
        // Both conditions must hold: a 0-byte file is rejected however new it is, and a file
        // modified 25 hours ago is rejected however large it is.
        return file.length() != 0 && dayBefore.before(lastModified);
    }

    @Override
    public boolean apply(File file) {
        return isRecent(file);
    }
}
