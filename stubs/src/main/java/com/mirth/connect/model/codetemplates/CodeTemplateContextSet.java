// Stand-in for the host engine's CodeTemplateContextSet, written from the plug-in's callers.
package com.mirth.connect.model.codetemplates;

import java.util.TreeSet;

/** The script contexts a code template is offered in. */
public class CodeTemplateContextSet extends TreeSet<String> {
    public static CodeTemplateContextSet getConnectorContextSet() {
        CodeTemplateContextSet contexts = new CodeTemplateContextSet();
        contexts.add("CONNECTOR");
        return contexts;
    }
}
