package ru.zenmerel.dacarpro.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the serial-port (SPP) RFCOMM link to a Bluetooth ELM327 adapter.
 */
public class BluetoothManager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns a connected socket. Adapters that refuse a secure link get an insecure one; the
     * IOException of that second try reaches the caller.
     */
    public static BluetoothSocket connect(BluetoothDevice dev) throws IOException {
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            sock.connect();
        } catch (IOException e) {
            sock.close();
            sock = dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            sock.connect();
        }
        return sock;
    }
}
