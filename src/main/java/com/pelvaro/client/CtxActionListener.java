package com.pelvaro.client;

// Told when a CtxActionEvent happens.
public interface CtxActionListener {

    public void actionPerformed(CtxActionEvent e);
}
