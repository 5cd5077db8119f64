// Stand-in for the host engine's CodeTemplate, written from the plug-in's callers.
package com.mirth.connect.model.codetemplates;

public class CodeTemplate {
    private final String name;
    private final String code;

    public CodeTemplate(String name, CodeTemplateProperties.CodeTemplateType type, CodeTemplateContextSet contextSet, String code, String description) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
