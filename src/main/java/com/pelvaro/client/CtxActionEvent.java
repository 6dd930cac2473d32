package com.pelvaro.client;

// An action, such as a cancel or a redraw request, optionally named by a command string.
public class CtxActionEvent {

    private final String command;

    public CtxActionEvent() {
        this(null);
    }

    public CtxActionEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
