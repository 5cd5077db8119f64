// Stand-in for the host engine's Client, written from the plug-in's callers: servlets are reached
// in-process, and an error response reaches the caller as a ClientException carrying its body.
package com.mirth.connect.client.core;

import com.mirth.connect.server.controllers.ExtensionController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.WebApplicationException;

public class Client {
    private static final Map<Class<?>, Object> servlets = new ConcurrentHashMap<>();

    public static <T> void registerServlet(Class<T> type, T servlet) {
        servlets.put(type, servlet);
    }

    /**
     * In this stub, servlets come from an in-process registry and are called directly, whereas the
     * host engine's Client sends each servlet call to the server over HTTP.
     */
    public <T> T getServlet(Class<T> type) {
        Object servlet = servlets.get(type);
        if (servlet == null) {
            throw new IllegalStateException("No servlet registered for " + type.getName());
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            try {
                return method.invoke(servlet, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof WebApplicationException) {
                    Object body = ((WebApplicationException) cause).getResponse().getEntity();
                    ClientException ce = new ClientException(body != null ? body.toString() : cause.getMessage());
                    ce.initCause(cause);
                    throw ce;
                }
                throw cause;
            }
        }));
    }

    public Properties getPluginProperties(String name) throws ClientException {
        return ExtensionController.getInstance().getPluginProperties(name);
    }
}
