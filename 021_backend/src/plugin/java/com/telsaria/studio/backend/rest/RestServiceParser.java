/*
 * Matches REST method declarations from service config against the Java interface methods of the
 * services they name. parseRestMethods keeps only the declared methods that some interface method
 * conforms to. isRestMethodConformsPsi matches by name, parameter count, and per-parameter name
 * and type, with hasParam comparing unboxed type text. areSameMethods compares two REST
 * declarations with each other and treats a missing type as a wildcard.
 */
package com.telsaria.studio.backend.rest;

import com.telsaria.studio.backend.dom.restservice.RestMethodElement;
import com.telsaria.studio.backend.model.RestMethod;
import com.telsaria.studio.backend.model.RestMethodParam;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RestServiceParser {

    /**
     * Resolved in the constructor and used to look up services by name.
     */
    private final StudioProject studioProject;

    public RestServiceParser(Project project) {
        this.studioProject = StudioProject.getInstance(project);
    }

    public static RestServiceParser getInstance(Project project) {
        return project.getComponent(RestServiceParser.class);
    }

    /**
     * The service is looked up by the REST service's name, and its interface methods are read once
     * for all declarations. Results pass through a HashSet, so declarations that RestMethod
     * equality treats as equal collapse into one, and the list order is not the XML order.
     */
    public List<RestMethod> parseRestMethods(RestService service) {
        Service interfaceService = studioProject.getService(service.getName());
        Set<RestMethod> methodSet = new HashSet<>();

        PsiMethod[] methods = interfaceService.getInterfaceClass().getMethods();
        for (RestMethodElement methodElement : service.getElement().getMethods()) {
            RestMethod method = new RestMethod(methodElement);
            if (checkMethod(method, methods)) {
                methodSet.add(method);
            }
        }

        return new ArrayList<>(methodSet);
    }

    /**
     * True as soon as any interface method conforms; an empty method array gives false.
     */
    private boolean checkMethod(RestMethod method, PsiMethod[] methods) {
        for (PsiMethod psiMethod : methods) {
            if (isRestMethodConformsPsi(method, psiMethod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parameter order is not checked: each declared param only needs a same-named PSI parameter of
     * matching type. The equal-count check stops extra parameters on either side from passing.
     */
    public Boolean isRestMethodConformsPsi(RestMethod method, PsiMethod psiMethod) {
        if (!psiMethod.getName().equals(method.getName())) {
            return false;
        }
        if (psiMethod.getParameters().length != method.getParams().size()) {
            return false;
        }

        for (RestMethodParam param : method.getParams()) {
            if (!hasParam(param, psiMethod.getParameterList().getParameters())) {
                return false;
            }
        }
        return true;
    }

    private boolean hasParam(RestMethodParam param, PsiParameter[] parameters) {
        for (PsiParameter jvmParameter : parameters) {
            if (Objects.equals(param.getName(), jvmParameter.getName())) {
                // Both sides are unboxed before comparing, so a declared java.lang.Integer matches
                // an int parameter and vice versa.
                String unboxedJvmType = PsiTypesUtil.unboxIfPossible(jvmParameter.getType().getCanonicalText());
                // A declared param without a type matches on name alone.
                if (param.getType() != null && !PsiTypesUtil.unboxIfPossible(param.getType()).equals(unboxedJvmType)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isRestMethodConformsPsi, this compares types as plain strings without unboxing, so
     * int and java.lang.Integer count as different here.
     */
    public boolean areSameMethods(RestMethod method, RestMethod otherMethod) {
        if (!otherMethod.getName().equals(method.getName())) {
            return false;
        }

        return paramsAreEqual(method, otherMethod);
    }

    /**
     * Equal sizes are required first. Then each param of method must find a same-named param in
     * otherMethod whose type is equal, or where either type is null. For example, (id:int,
     * name:null) matches (name:String, id:int). The matching is not one-to-one.
     */
    private boolean paramsAreEqual(RestMethod method, RestMethod otherMethod) {
        if (otherMethod.getParams().size() != method.getParams().size()) {
            return false;
        }
        for (RestMethodParam param : method.getParams()) {
            boolean isFound = false;
            for (RestMethodParam otherParam : otherMethod.getParams()) {
                if (otherParam.getName().equals(param.getName()) &&
                        (param.getType() == null || otherParam.getType() == null || param.getType().equals(otherParam.getType()))) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                return false;
            }
        }
        return true;
    }

}
