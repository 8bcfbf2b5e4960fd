window.${project_rootPackage.replace('.', '_')}_web_toolkit_ui_${componentPackageName}_${componentClassName} = function () {
};
