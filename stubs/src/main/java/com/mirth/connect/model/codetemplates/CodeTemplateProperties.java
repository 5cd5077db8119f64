// Stand-in for the host engine's CodeTemplateProperties, written from the plug-in's callers.
package com.mirth.connect.model.codetemplates;

public class CodeTemplateProperties {
    public enum CodeTemplateType {
        DRAG_AND_DROP_CODE
    }
}
