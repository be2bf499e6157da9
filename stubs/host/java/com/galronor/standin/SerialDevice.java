package com.galronor.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

/**
 * Stands in for the far end of a serial cable on the Robolectric host: a device in the same JVM,
 * joined to the app's android.hardware.SerialPort (see ShadowSerialPort) by two java.nio Pipes.
 * Also maps port names to the stand-in devices: the board port (-Dtreadmill.board.port, default
 * /dev/ttyS3, as SerialUtils) to BoardStandIn, /dev/ttyS4 to WaHooStandIn, /dev/ttyS2 to
 * CabStandIn, /dev/ttyS5 and /dev/ttyS7 to the CSAFE masters of CsafeMasterStandIn; any other port
 * is a device that takes bytes and never answers.
 */
public abstract class SerialDevice {

    private static final String BOARD_PORT = System.getProperty("treadmill.board.port", "/dev/ttyS3");
    private static final String WAHOO_PORT = "/dev/ttyS4";
    private static final String CAB_PORT = "/dev/ttyS2";

    private Pipe toApp;
    private Pipe toDevice;
    private final Object sendLock = new Object();

    /** The app's end of a connection. */
    static final class Link {
        private final Pipe.SourceChannel in;
        private final Pipe.SinkChannel out;

        Link(Pipe.SourceChannel in, Pipe.SinkChannel out) {
            this.in = in;
            this.out = out;
        }

        /** Blocks until at least one byte has come, like the port's read. */
        int read(ByteBuffer buffer) throws IOException {
            if (!buffer.hasRemaining()) {
                return 0;
            }
            int n = in.read(buffer);
            if (n < 0) {
                throw new IOException("serial device closed");
            }
            return n;
        }

        void write(ByteBuffer buffer) throws IOException {
            while (buffer.hasRemaining()) {
                out.write(buffer);
            }
        }

        void close() {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    static String[] portNames() {
        return new String[]{BOARD_PORT, WAHOO_PORT, CAB_PORT};
    }

    static SerialDevice forPort(String name) {
        if (BOARD_PORT.equals(name)) {
            return BoardStandIn.DEVICE;
        } else if (WAHOO_PORT.equals(name)) {
            return WaHooStandIn.DEVICE;
        } else if (CAB_PORT.equals(name)) {
            return CabStandIn.DEVICE;
        } else if (CsafeMasterStandIn.RUN_PORT.equals(name) || CsafeMasterStandIn.UTIL_PORT.equals(name)) {
            return CsafeMasterStandIn.on(name);
        }
        return new SerialDevice() {
            @Override
            protected void onData(byte[] data, int len) {
            }
        };
    }

    /** Clears the state of every stand-in device (called before each test's application). */
    static void resetAll() {
        BoardStandIn.reset();
        WaHooStandIn.reset();
        CabStandIn.reset();
        CsafeMasterStandIn.resetAll();
    }

    /**
     * Opens a new connection to this device. A previous one is closed first, which ends the reads
     * still blocked on it.
     */
    synchronized Link connect() throws IOException {
        disconnect();
        final Pipe app = Pipe.open();
        final Pipe device = Pipe.open();
        // like a UART, bytes that the app does not read are lost rather than blocking the device
        app.sink().configureBlocking(false);
        toApp = app;
        toDevice = device;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(device.source());
            }
        }, getClass().getSimpleName() + "-rx");
        reader.setDaemon(true);
        reader.start();
        return new Link(app.source(), device.sink());
    }

    private synchronized void disconnect() {
        if (toApp != null) {
            closeQuietly(toApp.source());
            closeQuietly(toApp.sink());
            closeQuietly(toDevice.source());
            closeQuietly(toDevice.sink());
            toApp = null;
            toDevice = null;
        }
    }

    private void readLoop(Pipe.SourceChannel in) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        try {
            while (true) {
                buffer.clear();
                int n = in.read(buffer);
                if (n < 0) {
                    return;
                }
                onData(buffer.array(), n);
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    /** Sends bytes to the app; dropped when nothing is connected. */
    protected void send(byte[] data, int len) {
        Pipe pipe;
        synchronized (this) {
            pipe = toApp;
        }
        if (pipe == null) {
            return;
        }
        synchronized (sendLock) {
            try {
                pipe.sink().write(ByteBuffer.wrap(data, 0, len));
            } catch (IOException e) {
                // connection closed
            }
        }
    }

    /** Bytes written by the app, in the device's reader thread. */
    protected abstract void onData(byte[] data, int len);

    private static void closeQuietly(java.nio.channels.Channel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
