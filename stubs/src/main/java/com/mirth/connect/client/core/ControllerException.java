// Stand-in for the host engine's ControllerException, written from the plug-in's callers.
package com.mirth.connect.client.core;

public class ControllerException extends Exception {
}
