// Stand-in for the Gradle plug-in's icons.GradleIcons (not in kotlin-compiler): the Gradle icon that the
// deployment build actions show, and the Gradle file icon of the login dialog's trial frame.
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class GradleIcons {

    public static final Icon Gradle = IconLoader.getIcon("/icons/gradle.svg", GradleIcons.class);

    public static final Icon GradleFile = IconLoader.getIcon("/icons/gradleFile.svg", GradleIcons.class);
}
