/*
 * Runs DeviceList under Robolectric with a faked adapter. One test pairs two devices, taps the
 * second row and follows the started intent into ledControl until it reports a connection, and the
 * other checks the empty case. Paired devices are set before launch because DeviceList reads the
 * bonded set only in onCreate.
 */
package com.raltanor.led;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashSet;
import java.util.Set;

/** Job 1, and the app's start: the launcher screen, a paired device tapped, ledControl connected. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Resolves the launcher activity from the manifest instead of naming DeviceList, so the tests
	 * also fail if DeviceList stops being the entry point; asSubclass throws if the launcher is
	 * some other class.
	 */
	private DeviceList launch() throws Exception {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> activity = Class.forName(launcher.getComponent().getClassName());
		return (DeviceList) Robolectric.buildActivity(activity.asSubclass(DeviceList.class), launcher).setup().get();
	}

	@Test
	public void tappingAPairedDeviceOpensItsConnectedControlScreen() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A LinkedHashSet keeps insertion order, which matches the assertion that row 1 is the
		// second device, named "Board A" after its address's first character.
		Set<BluetoothDevice> paired = new LinkedHashSet<>();
		for (String address : new String[] {"00:11:22:33:44:55", "AA:BB:CC:DD:EE:FF"}) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
			shadowOf(device).setName("Board " + address.charAt(0));
			paired.add(device);
		}
		shadowOf(adapter).setBondedDevices(paired);

		DeviceList list = launch();
		ListView view = (ListView) list.findViewById(R.id.listView);
		assertEquals("Board A\nAA:BB:CC:DD:EE:FF", view.getItemAtPosition(1));
		view.performItemClick(view.getChildAt(1), 1, view.getItemIdAtPosition(1));

		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(ledControl.class.getName(), started.getComponent().getClassName());
		assertEquals("AA:BB:CC:DD:EE:FF", started.getStringExtra(DeviceList.EXTRA_ADDRESS));

		// The connect is AsyncTask work held on a paused executor: it runs only at runAll, and the
		// main looper must then idle so its result reaches the UI thread and shows the toast.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Robolectric.buildActivity(ledControl.class, started).setup();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoPairedDeviceItSaysSo() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DeviceList list = launch();
		assertEquals("No Paired Bluetooth Devices Found.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) list.findViewById(R.id.listView)).getCount());
	}
}
