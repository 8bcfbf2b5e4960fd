// Stand-in for IntelliJ's com.intellij.psi.util.PropertyUtil (IDE platform, not in kotlin-compiler):
// the callers use getGetters, getSetters, isSimplePropertyGetter and isSimplePropertySetter, which it
// inherits from the jar's PropertyUtilBase.
package com.intellij.psi.util;

public class PropertyUtil extends PropertyUtilBase {
}
