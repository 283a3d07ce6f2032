/*
 * Holds an error message and the exception behind it, both set once in the constructor and exposed
 * only through getters.
 */
package com.dorbefen.locationmanager.event;

public class TemplateErrorEvent {
    private String message;
    private Exception error;
    public TemplateErrorEvent(String message, Exception error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public Exception getError() {
        return error;
    }
}
