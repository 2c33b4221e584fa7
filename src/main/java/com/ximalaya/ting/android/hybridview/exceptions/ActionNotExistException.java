/*
 * Exception carrying a message plus the action and service names it concerns, read back through
 * getters.
 */
package com.ximalaya.ting.android.hybridview.exceptions;

public class ActionNotExistException extends Exception {
    private final String action;
    private final String service;

    public ActionNotExistException(String message, String action, String service) {
        super(message);
        this.action = action;
        this.service = service;
    }

    public String getAction() {
        return action;
    }

    public String getService() {
        return service;
    }
}
