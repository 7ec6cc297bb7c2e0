package host;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator without a window, as MicroEmulator's own Headless does, but
 * with a display that really paints (into an image), so that the game's screens run as on a
 * phone. Tests drive it through {@link #key}; run by hand it reads key codes from standard input
 * (one per line; "shot FILE" saves the screen as PNG, "quit" ends).
 */
public final class HeadlessHost {
    private final J2SEMutableImage screen = new J2SEMutableImage(240, 320);
    private Common common;
    /** platformRequest calls the MIDlet made. */
    public final List<String> platformRequests = new ArrayList<String>();

    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        private final DisplayComponent component = new PaintingDisplay();

        public DisplayComponent getDisplayComponent() {
            return component;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            synchronized (platformRequests) {
                platformRequests.add(url);
            }
            return true;
        }
    };

    /** Paints the current Displayable into the screen image on every repaint request. */
    private final class PaintingDisplay implements DisplayComponent {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
            return screen;
        }

        public void repaintRequest(int x, int y, int w, int h) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma == null || ma.getDisplayAccess() == null || ma.getDisplayAccess().getCurrent() == null) {
                return;
            }
            J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            synchronized (screen) {
                Graphics g = screen.getImage().getGraphics();
                dd.paintDisplayable(g, x, y, w, h);
                g.dispose();
            }
        }
    }

    /**
     * Starts the MIDlet class, loaded from the appClassPath entries (the first one that holds a
     * resource wins) by the emulator's own class loader (which serves the MIDlet's resources),
     * with an in-memory record store and a 240x320 screen.
     */
    public void start(String midletClass, String... appClassPath) {
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        for (String entry : appClassPath) {
            params.add("--appclasspath");
            params.add(entry);
        }
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add(midletClass);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);
    }

    /**
     * Ends the MIDlet and starts it again, as a player restarting the game on the phone: the
     * record stores stay, everything else starts anew in a new class loader.
     */
    public void restart() {
        common.destroyMIDletContext(MIDletBridge.getMIDletContext());
        common.initMIDlet(true);
    }

    /** The class loader the MIDlet's classes come from. */
    public ClassLoader midletLoader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as a player does. */
    public void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Fills the text fields of the current Form in order (null leaves a field as it is). */
    public void fill(String... values) {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        int v = 0;
        for (int i = 0; i < form.size() && v < values.length; i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.TextField) {
                if (values[v] != null) {
                    ((javax.microedition.lcdui.TextField) form.get(i)).setString(values[v]);
                }
                v++;
            }
        }
    }

    /** Chooses the command with this label on the current Displayable, as a soft key would. */
    public void command(String label) throws Exception {
        Displayable d = current();
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(d)) {
            javax.microedition.lcdui.Command cmd = (javax.microedition.lcdui.Command) c;
            if (cmd.getLabel().equals(label)) {
                display().commandAction(cmd, d);
                return;
            }
        }
        throw new IllegalStateException("no command " + label + " on " + d);
    }

    public BufferedImage shot() {
        synchronized (screen) {
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            Graphics g = copy.getGraphics();
            g.drawImage(screen.getImage(), 0, 0, null);
            g.dispose();
            return copy;
        }
    }

    public static void main(String[] args) throws Exception {
        HeadlessHost host = new HeadlessHost();
        host.start("start.StartGame", args.length > 0 ? args : new String[] {"target/classes"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            } else if (line.startsWith("shot ")) {
                ImageIO.write(host.shot(), "png", new File(line.substring(5).trim()));
            } else if (line.length() > 0) {
                host.key(Integer.parseInt(line));
            }
        }
        System.exit(0);
    }
}
