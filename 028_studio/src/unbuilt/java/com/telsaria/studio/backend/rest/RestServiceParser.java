/*
 * Matches REST method declarations from service XML against the methods of the Java service
 * interface by name and parameters. parseRestMethods keeps the declared methods that conform to at
 * least one interface method. isRestMethodConformsPsi requires the same name and parameter count,
 * and every declared parameter must be found by name among the Java parameters with either no type
 * or the same canonical type. areSameMethods compares two REST methods the same way, except that a
 * null type on either side matches any type.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestMethodParam;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RestServiceParser {
    private final StudioProject studioProject;

    public RestServiceParser(StudioProject studioProject) {
        this.studioProject = studioProject;
    }

    public static RestServiceParser getInstance(Project project) {
        return project.getComponent(RestServiceParser.class);
    }


    public List<RestMethod> parseRestMethods(RestService service) {
        Service javaService = studioProject.getService(service.getName());

        // A HashSet collects the methods, so the returned list does not follow XML order, and
        // duplicates merge only as far as RestMethod's equals and hashCode treat them as equal.
        Set<RestMethod> restMethodSet = new HashSet<>();
        PsiMethod[] javaMethods = javaService.getInterfaceClass().getMethods();

        for (RestMethodElement be : service.getElement().getMethods()) {
            RestMethod method = new RestMethod(be);
            // A declaration is kept as soon as any interface method conforms to it.
            if (checkMethod(method, javaMethods)) {
                restMethodSet.add(method);
            }
        }
        return new ArrayList<>(restMethodSet);
    }

    private boolean checkMethod(RestMethod restMethod, PsiMethod[] methods) {
        for (PsiMethod iMethod : methods) {
            if (isRestMethodConformsPsi(restMethod, iMethod)) {
                return true;
            }
        }
        return false;
    }


    public Boolean isRestMethodConformsPsi(RestMethod restMethod, PsiMethod psiJavaMethod) {
        if (!psiJavaMethod.getName().equals(restMethod.getName())) {
            return false;
        }
        JvmParameter[] iParams = psiJavaMethod.getParameters();
        // Parameter order is ignored. Example: Java foo(String a, int b) conforms to a REST foo
        // with params a of type java.lang.String and b with no type.
        if (iParams.length != restMethod.getParams().size()) {
            return false;
        }
        for (RestMethodParam param : restMethod.getParams()) {
            if (!hasParam(param, iParams)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasParam(RestMethodParam param, JvmParameter[] iParams) {
        for (JvmParameter parameter : iParams) {
            if (Objects.equals(param.getName(), parameter.getName())) {
                if (param.getType() == null ||
                        param.getType().equals(((PsiType)parameter.getType()).getCanonicalText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean areSameMethods(RestMethod method1, RestMethod method2) {
        if (!method2.getName().equals(method1.getName())) {
            return false;
        }
        return paramsAreEqual(method1, method2);
    }

    private boolean paramsAreEqual(RestMethod method1, RestMethod method2) {
        // Sizes must match first. Then each param of method1 needs a param of method2 with the
        // same name, and their types must be equal or at least one must be null. Example: x:int
        // against x with no type counts as equal, while x:int against x:long does not.
        if (method2.getParams().size() != method1.getParams().size()) {
            return false;
        }
        for (RestMethodParam param1 : method1.getParams()) {
            boolean paramIsEqual = false;
            for (RestMethodParam param2 : method2.getParams()) {
                if (param2.getName().equals(param1.getName())) {
                    if (param1.getType() == null ||
                            param2.getType() == null ||
                            param1.getType().equals(param2.getType())) {
                        paramIsEqual = true;
                        break;
                    }
                }
            }
            if (!paramIsEqual) {
                return false;
            }
        }
        return true;
    }
}
