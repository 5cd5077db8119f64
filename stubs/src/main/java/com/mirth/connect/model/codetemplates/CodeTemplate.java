// Stand-in for the host engine's CodeTemplate, written from the plug-in's callers.
package com.mirth.connect.model.codetemplates;

public class CodeTemplate {
    private final String name;
    private final CodeTemplateProperties.CodeTemplateType type;
    private final CodeTemplateContextSet contextSet;
    private final String code;
    private final String description;

    public CodeTemplate(String name, CodeTemplateProperties.CodeTemplateType type, CodeTemplateContextSet contextSet, String code, String description) {
        this.name = name;
        this.type = type;
        this.contextSet = contextSet;
        this.code = code;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public CodeTemplateProperties.CodeTemplateType getType() {
        return type;
    }

    public CodeTemplateContextSet getContextSet() {
        return contextSet;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
