package com.pelvaro.client.util;

/**
 * Fatal is a marker interface.
 */
public interface Fatal {}
