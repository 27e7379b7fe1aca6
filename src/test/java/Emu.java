/*
 * Builds the emulator context from parts that need no window: a no-UI display component, J2SE
 * input and fonts, and a J2SE device display. Common.initParams then applies options in
 * command-line form to a default device entry.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator up once per JVM without a window (240x320, record stores in memory). */
public final class Emu {

	/**
	 * Set before any setup work, and setUp is synchronized, so tests calling it from several
	 * places set the emulator up once.
	 */
	private static boolean ready;

	public static synchronized void setUp() {
		if (ready) {
			return;
		}
		ready = true;
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		// The display is built from the context, yet the context must return that display, so a
		// one-element array is filled once the context exists.
		final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources resolve against the test class path.
			public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
			// Platform requests are always refused.
			public boolean platformRequest(String url) { return false; }
		};
		deviceDisplay[0] = new J2SEDeviceDisplay(context);
		Common common = new Common(context);
		// --rms memory keeps record stores in memory for the life of the JVM, and
		// --resizableDevice sets the 240x320 screen.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" })),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}
}
