package com.obsarel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the DP680 DSP, which these machines do not have: a plain BLE device on Robolectric's
 * Bluetooth shadows. It shows up in the app's LE scan as "DP680", takes the GATT connection, and
 * answers each frame the app writes as the DSP would, after the frame layout in SerializeUtil's
 * comment, with frame code of its own. It keeps what it is sent, so a later read returns it.
 */
public class Dp680 implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final int PRO_ID = -16317694;
    public static final int INPUT = 1, MAIN = 2, SUB = 3, OUT4 = 7;   // module ids
    static final int ADDRESS = 0x0101;
    // The function id of each module's readback, as the app's moudeid.xml gives it.
    static final int[] FUNGET = {0, 0x1B, 0x1B, 0x06, 0x1B, 0x1B, 0x1B, 0x1B};
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String[] presetNames = {"Default", "Flat", "Rock", "Jazz", "Pop", "Vocal", "Club", "Movie"};
    public volatile int bootPreset = 4;
    /** The values of each module by its id: a gain's dB bits and mute, a mode, a speaker code. */
    public final Map<Integer, int[]> modules = new ConcurrentHashMap<>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public volatile boolean answering = true;

    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic serial;

    public Dp680(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("DP680");
        shadowOf(device).setGattConnectionInterceptor(this);
        modules.put(INPUT, new int[] {1});
        modules.put(MAIN, new int[] {Float.floatToIntBits(-12.5f), 0});
        modules.put(SUB, new int[] {Float.floatToIntBits(-4.0f), 0});
        for (int id = 4; id <= OUT4; id++) {
            modules.put(id, new int[] {id == OUT4 ? 8 : id - 3});
        }
    }

    public float gain(int module) {
        return Float.intBitsToFloat(modules.get(module)[0]);
    }

    /** One advertisement to every LE scan running on the adapter. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The link drops with this GATT status (0 a closed link, anything else a failure). */
    public void drop(int status) {
        air.post(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                // The stack reports the write on its own thread, not inside the app's call.
                air.post(() -> app.onCharacteristicWrite(g, c, status));
                answer(frame);
            }
        });
        // The link comes up after connectGatt has returned, as a phone's Bluetooth stack does it.
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void answer(byte[] f) {
        received.add(f);
        if (!answering) {
            return;
        }
        int fun = (f[10] & 0xff) | (f[11] & 0xff) << 8;
        int[] words = new int[intAt(f, 12)];
        for (int i = 0; i < words.length; i++) {
            words[i] = word(f, i);
        }
        switch (fun) {
            case 3:
                send(frame(3, 0));
                break;
            case 8:
                int[] flags = new int[1 + presetNames.length];
                flags[0] = bootPreset;
                Arrays.fill(flags, 1, flags.length, 1);
                send(frame(8, flags));
                break;
            case 0x11:
                int[] name = new int[5];
                name[0] = words[0];
                byte[] ascii = presetNames[words[0]].getBytes();
                for (int i = 0; i < ascii.length && i < 16; i++) {
                    name[1 + i / 4] |= (ascii[i] & 0xff) << (8 * (i % 4));
                }
                send(frame(0x11, name));
                break;
            case 10:
                bootPreset = words[0];
                send(frame(1, 10));
                break;
            case 4:
                send(frame(4, 0));
                break;
            case 26:
            case 27:
                // A MCU module names itself in its first word, an audio module in its second.
                int id = words[0] & 0xffff;
                int at = 1;
                if (id >= FUNGET.length || FUNGET[id] != 0x1B) {
                    id = words[1] & 0xffff;
                    at = 2;
                }
                if (fun == 26) {
                    modules.put(id, Arrays.copyOfRange(words, at, words.length));
                    send(frame(1, 26));
                } else {
                    int[] values = modules.get(id);
                    int[] back = Arrays.copyOf(Arrays.copyOf(words, at), at + values.length);
                    System.arraycopy(values, 0, back, at, values.length);
                    send(frame(FUNGET[id], back));
                }
                break;
        }
    }

    /** Sends a reply as BLE carries it: notifications of at most 20 bytes each. */
    private void send(byte[] reply) {
        for (int from = 0; from < reply.length; from += 20) {
            byte[] piece = Arrays.copyOfRange(reply, from, Math.min(reply.length, from + 20));
            air.post(() -> app.onCharacteristicChanged(gatt, serial, piece));
        }
    }

    /** A frame from this device: head, product id, address, function id, length, words, checksum. */
    public static byte[] frame(int fun, int... words) {
        byte[] f = new byte[20 + 4 * words.length];
        putInt(f, 0, 0x5A5A1A1A);
        putInt(f, 4, PRO_ID);
        putInt(f, 8, ADDRESS | fun << 16);
        putInt(f, 12, words.length);
        for (int i = 0; i < words.length; i++) {
            putInt(f, 16 + 4 * i, words[i]);
        }
        int sum = 0;
        for (int i = 0; i < 16 + 4 * words.length; i++) {
            sum += f[i] & 0xff;
        }
        putInt(f, 16 + 4 * words.length, sum);
        return f;
    }

    static void putInt(byte[] f, int at, int value) {
        for (int i = 0; i < 4; i++) {
            f[at + i] = (byte) (value >> (8 * i));
        }
    }

    static int intAt(byte[] f, int at) {
        return (f[at] & 0xff) | (f[at + 1] & 0xff) << 8 | (f[at + 2] & 0xff) << 16 | (f[at + 3] & 0xff) << 24;
    }

    static int word(byte[] f, int index) {
        return intAt(f, 16 + 4 * index);
    }
}
