// Stand-in for TrueTime's com.instacart.library.truetime.TrueTimeRx (not served by any registry
// here): build, withRetryCount and initializeRx(host), which asks the host's time by SNTP, and
// now(), the device time corrected by the offset of the last successful sync, as
// util/SyncedTime.java calls them. The system property stubs.truetime.host names another host.
package com.instacart.library.truetime;

import io.reactivex.Single;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTimeRx {

    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    // Seconds from the NTP epoch (1900) to the Java epoch (1970)
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private static volatile Long sOffsetMs = null;

    private int mRetryCount = 0;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    public TrueTimeRx withRetryCount(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    /**
     * The system property stubs.truetime.host, when set, replaces the given host.
     */
    public Single<Date> initializeRx(final String ntpHost) {
        final String host = System.getProperty("stubs.truetime.host", ntpHost);
        return Single.fromCallable(() -> {
            sOffsetMs = requestOffset(host);
            return now();
        }).retry(mRetryCount);
    }

    /**
     * Throws IllegalStateException until a sync has succeeded.
     */
    public static Date now() {
        Long offset = sOffsetMs;
        if (offset == null) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(System.currentTimeMillis() + offset);
    }

    /**
     * One SNTP exchange; returns the server clock minus the device clock, in milliseconds.
     */
    private static long requestOffset(String ntpHost) throws IOException {
        byte[] buffer = new byte[48];
        // LI 0, version 3, mode 3 (client)
        buffer[0] = 0x1B;

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(ntpHost);

            long requestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(new byte[48], 48);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            byte[] data = response.getData();
            int mode = data[0] & 0x7;
            int stratum = data[1] & 0xff;
            if (mode != 4 || stratum == 0) {
                throw new IOException("Bad SNTP reply from " + ntpHost + " (mode " + mode + ", stratum " + stratum + ")");
            }

            long receiveTime = readTimestamp(data, 32);
            long transmitTime = readTimestamp(data, 40);

            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        }
    }

    private static long readTimestamp(byte[] data, int offset) {
        long seconds = readUnsigned32(data, offset);
        long fraction = readUnsigned32(data, offset + 4);
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static long readUnsigned32(byte[] data, int offset) {
        return ((long) (data[offset] & 0xff) << 24)
                | ((long) (data[offset + 1] & 0xff) << 16)
                | ((long) (data[offset + 2] & 0xff) << 8)
                | (long) (data[offset + 3] & 0xff);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        long seconds = timeMs / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = (timeMs % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}
