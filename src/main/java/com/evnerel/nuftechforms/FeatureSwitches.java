package com.evnerel.nuftechforms;

/**
 * Compile-time feature flags. ShowInbox adds the "Inbox" tab of assigned tasks.
 */
public class FeatureSwitches {

    public static final boolean ShowInbox = true;
}
