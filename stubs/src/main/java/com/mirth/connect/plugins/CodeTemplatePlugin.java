// Stand-in for the host engine's CodeTemplatePlugin, written from the plug-in's callers.
package com.mirth.connect.plugins;

import com.mirth.connect.model.codetemplates.CodeTemplate;

import java.util.List;
import java.util.Map;

public abstract class CodeTemplatePlugin {
    public CodeTemplatePlugin(String name) {
    }

    /** The reference items by category name. */
    public abstract Map<String, List<CodeTemplate>> getReferenceItems();

    public abstract String getPluginPointName();

    public abstract void start();

    public abstract void stop();

    public abstract void reset();
}
