// Stand-in for the host engine's ClientException, written from the plug-in's callers.
package com.mirth.connect.client.core;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }
}
