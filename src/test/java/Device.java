/*
 * Wraps whichever MicroEmulator MIDletBridge holds and forwards every call to it except two:
 * getAppProperty answers first from the properties table, and platformRequest records the URL and,
 * while refuseLinks is set, throws instead of opening anything. Tests install it before the game
 * reads a property or opens a link.
 */
import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: wraps the emulator the MIDlet talks to, so a test can give it MIDlet properties
 * and make the phone refuse to open links. Everything else goes to the emulator.
 */
public final class Device implements MicroEmulator {

    final MicroEmulator emulator;
    final Hashtable properties = new Hashtable();
    boolean refuseLinks;
    String lastRequest;

    private Device(MicroEmulator emulator) {
        this.emulator = emulator;
    }

    /**
     * Reuses a Device that is already installed, so wrappers never nest; its properties,
     * refuseLinks and lastRequest stay as earlier tests left them.
     */
    static Device install() {
        MicroEmulator current = MIDletBridge.getMicroEmulator();
        Device device = current instanceof Device ? (Device) current : new Device(current);
        MIDletBridge.setMicroEmulator(device);
        return device;
    }

    public RecordStoreManager getRecordStoreManager() {
        return emulator.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return emulator.getLauncher();
    }

    public String getAppProperty(String key) {
        String value = (String) properties.get(key);
        return value != null ? value : emulator.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return emulator.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        emulator.notifyDestroyed(context);
    }

    public void destroyMIDletContext(MIDletContext context) {
        emulator.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return emulator.checkPermission(permission);
    }

    /**
     * The URL is kept before the check, so refused requests are seen too. The exception makes
     * MainMidlet.openUrl return false; the false return value means no exit is needed, and openUrl
     * then reports success.
     */
    public boolean platformRequest(String url) {
        lastRequest = url;
        if (refuseLinks) {
            throw new IllegalStateException("no browser on this phone");
        }
        return false;
    }
}
