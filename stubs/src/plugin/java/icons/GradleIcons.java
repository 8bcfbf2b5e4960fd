// Stand-in for the Gradle plug-in's icons.GradleIcons (not in kotlin-compiler): the Gradle icon that the
// deployment build actions show.
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class GradleIcons {

    public static final Icon Gradle = IconLoader.getIcon("/icons/gradle.svg", GradleIcons.class);
}
