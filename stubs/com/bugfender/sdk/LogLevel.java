// Stand-in for Bugfender's com.bugfender.sdk.LogLevel (not served by any registry here): the log
// levels util/LogHelper.java switches on.
package com.bugfender.sdk;

public enum LogLevel {
    Error,
    Fatal,
    Warning,
    Info,
    Debug,
    Trace
}
