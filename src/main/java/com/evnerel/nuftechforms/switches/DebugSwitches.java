/*
 * Compile-time boolean switches for debugging behaviour. As static final constants, their values
 * are copied into every class that reads them, so changing one means recompiling those readers,
 * and code guarded by a false switch is left out of the build.
 */
package com.evnerel.nuftechforms.switches;

public class DebugSwitches {

    public static final boolean DisableCache = false;

    public static final boolean enableRefreshMethod = false;

    public static final boolean CycleSync = false;
    public static final boolean FailEmailSend = false;
    public static final boolean DoNotSendOutput = false;
    public static final boolean ForceTimeout = false;
    public static final boolean PicassoLogging = false;
    public static final boolean NeverUpload = false;
    public static final boolean PublicUpload = false;
    public static final boolean DebugMode = false;
    public static final boolean ShowAllStatuses = false;
    public static final boolean ShowImageSourceIndicators = false;
    public static final boolean KeepAfterUpload = false;
    public static final boolean ShowUploadQueue = false;
    public static final boolean MultiplyAddPhotos = false;

    /**
     * The only switch that is on, so any code it guards is compiled in and runs.
     */
    public static final boolean LogPdfGeneration = true;
}
