/*
 * Each getter reads its system property on every call, so a property set at runtime takes effect
 * on the next call. The fallback's default is whatever getMainServerUrl returns at that moment.
 */
package com.evtazo.joyspace.home.security;

/**
 * The server addresses and the feedback URL. They are not kept in the code: each is read from a
 * system property, so a run points them at its own servers. An unset fallback is the main server
 * address itself, which leaves OkHttpUtil's fallback swap a no-op.
 */
public class EncryptedStrings {

    private static final String PREFIX = "com.evtazo.joyspace.home.";

    public static String getMainServerUrl() {
        return System.getProperty(PREFIX + "mainServerUrl", "");
    }

    public static String getFallbackServerUrl() {
        return System.getProperty(PREFIX + "fallbackServerUrl", getMainServerUrl());
    }

    public static String getFeedbackUrl() {
        return System.getProperty(PREFIX + "feedbackUrl", "");
    }
}
