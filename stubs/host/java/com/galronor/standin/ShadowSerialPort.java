package com.galronor.standin;

import android.hardware.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stands in for the native part of android.hardware.SerialPort (the device's UART driver) on the
 * Robolectric host: the port's reads and writes go to the stand-in device that SerialDevice maps
 * to the port's name. A read blocks for at least one byte and fills the buffer from index 0, like
 * the real port. Listed in robolectric.properties (shadows=).
 */
@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {

    @RealObject
    private SerialPort realPort;

    private volatile SerialDevice.Link link;

    @Implementation
    protected void native_open(FileDescriptor fd, int speed) throws IOException {
        link = SerialDevice.forPort(realPort.getName()).connect();
    }

    /** The real close also closes the shared descriptor that the serial service hands out. */
    @Implementation
    protected void close() throws IOException {
        native_close();
    }

    @Implementation
    protected void native_close() {
        SerialDevice.Link current = link;
        if (current != null) {
            current.close();
        }
    }

    @Implementation
    protected int native_read_array(byte[] buffer, int length) throws IOException {
        return link().read(ByteBuffer.wrap(buffer, 0, length));
    }

    @Implementation
    protected int native_read_direct(ByteBuffer buffer, int length) throws IOException {
        ByteBuffer target = buffer.duplicate();
        target.clear();
        target.limit(length);
        return link().read(target);
    }

    @Implementation
    protected void native_write_array(byte[] buffer, int length) throws IOException {
        link().write(ByteBuffer.wrap(buffer, 0, length));
    }

    @Implementation
    protected void native_write_direct(ByteBuffer buffer, int length) throws IOException {
        ByteBuffer source = buffer.duplicate();
        source.clear();
        source.limit(length);
        link().write(source);
    }

    @Implementation
    protected void native_send_break() {
    }

    private SerialDevice.Link link() throws IOException {
        SerialDevice.Link current = link;
        if (current == null) {
            throw new IOException("serial port not open");
        }
        return current;
    }
}
