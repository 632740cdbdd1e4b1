/*
 * Drives ledControl under Robolectric, opened with the address extra as DeviceList sends it, and
 * checks what its keys send over the shadow Bluetooth socket. One paused executor is installed
 * before each test, so the connect queued during setup runs only when finishConnect drains it.
 * Sent bytes are read back from the socket's output sink, and each read takes only what arrived
 * since the last one.
 */
package com.raltanor.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.time.Duration;

/** Jobs 2 to 9 on the control screen, opened with a device's address as DeviceList opens it. */
@RunWith(RobolectricTestRunner.class)
public class LedControlTest {
	/**
	 * Holding the connect here until finishConnect is what lets connectsBehindAProgressDialog
	 * still see the dialog showing.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private ActivityController<ledControl> controller;
	private ledControl led;

	@Before
	public void pauseConnect() {
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/**
	 * Each call builds a new activity and replaces controller and led, so later button and press
	 * calls reach the newest screen.
	 */
	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ledControl.class)
				.putExtra(DeviceList.EXTRA_ADDRESS, "00:11:22:33:44:55");
		controller = Robolectric.buildActivity(ledControl.class, intent).setup();
		led = controller.get();
	}

	/**
	 * Order matters: the background connect must run before the main looper idles, or its result
	 * never reaches the UI thread that shows the toast and closes the dialog.
	 */
	private void finishConnect() {
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The adapter must be enabled before open(). Left disabled, no socket can be made and the
	 * screen finishes, as aFailedConnectSaysSoAndGoesBack shows.
	 */
	private void connected() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		open();
		finishConnect();
	}

	private Button button(int id) {
		return (Button) led.findViewById(id);
	}

	/** Clicks the buttons in turn and returns what reached the board. */
	private String press(int... ids) throws IOException {
		for (int id : ids) {
			button(id).performClick();
		}
		// available() counts bytes written but not yet read, so each press returns only what its
		// own clicks sent; for example, press(R.id.button2) on a fresh link gives "S".
		InputStream board = shadowOf(led.btSocket).getOutputStreamSink();
		byte[] sent = new byte[board.available()];
		board.read(sent);
		return new String(sent);
	}

	@Test
	public void connectsBehindAProgressDialog() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		open();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertEquals("Connecting...", shadowOf(progress).getTitle());
		finishConnect();
		assertEquals("Connected.", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		assertTrue(led.btSocket.isConnected());
		controller.pause().stop().destroy(); // back, or a rotation
		assertFalse(led.btSocket.isConnected());
	}

	@Test
	public void aFailedConnectSaysSoAndGoesBack() {
		open(); // Robolectric's adapter starts disabled: no socket can be made
		finishConnect();
		assertEquals("Connection Failed. Is it a SPP Bluetooth? Try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(led.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theScreenDensityIsNamedAndScalesWidths() {
		open();
		assertTrue(ShadowToast.showedToast("Screen Density: MEDIUM"));
		assertEquals(1.0, led.ScreenFact, 0);
		RuntimeEnvironment.setQualifiers("hdpi");
		open();
		assertTrue(ShadowToast.showedToast("Screen Density: HIGH"));
		button(R.id.keeM).performClick();
		assertEquals(240, button(R.id.button3).getLayoutParams().width);
		RuntimeEnvironment.setQualifiers("tvdpi");
		open();
		assertTrue(ShadowToast.showedToast("Screen Density: UNKNOWN_CATEGORY"));
		assertEquals(1.0, led.ScreenFact, 0);
	}

	@Test
	public void eachKeySendsItsCode() throws IOException {
		connected();
		// Keys and codes pair in order: button2 sends S, button3 T, button5 A, and so on, ending
		// with kee1 to kee10 sending 1 to 9 and then 0.
		assertEquals("STARPZ+-`EJK1234567890", press(R.id.button2, R.id.button3, R.id.button5, R.id.button6,
				R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.btn1, R.id.btn2, R.id.volH,
				R.id.volL, R.id.kee1, R.id.kee2, R.id.kee3, R.id.kee4, R.id.kee5, R.id.kee6, R.id.kee7,
				R.id.kee8, R.id.kee9, R.id.kee10));
	}

	@Test
	public void aFailedWriteShowsError() {
		connected();
		// An unconnected PipedOutputStream throws IOException on write, which the SET click turns
		// into the "Error" toast.
		shadowOf(led.btSocket).setOutputStream(new PipedOutputStream());
		button(R.id.button2).performClick();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPressOnSetTurnsSetModeOnAndOnOffSwapsToVolume() throws IOException {
		connected();
		Button set = button(R.id.button2);
		long down = SystemClock.uptimeMillis();
		// A long press made by hand: touch down, advance the clock past the long-press timeout so
		// the long click fires, then lift.
		set.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		set.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SET MODE ON", set.getText().toString());

		// In set mode button7 sends nothing and swaps button9 and button10 to volume, where they
		// send J and K like volH and volL; a second button7 swaps them back to + and -.
		assertEquals("JK", press(R.id.button7, R.id.button9, R.id.button10));
		assertEquals("Vol +", button(R.id.button9).getText().toString());
		assertEquals("Vol -", button(R.id.button10).getText().toString());
		assertEquals("+", press(R.id.button7, R.id.button9));
		assertEquals("Time +", button(R.id.button9).getText().toString());

		// SET clicked in set mode sends nothing and ends set mode, after which button7 and SET
		// send P and S again.
		assertEquals("", press(R.id.button2));
		assertEquals("SET", set.getText().toString());
		assertEquals("PS", press(R.id.button7, R.id.button2));
	}

	@Test
	public void advancedSwitchesToMasterModeAndBackRestores() throws IOException {
		connected();
		button(R.id.keeM).performClick();
		assertEquals("Back", button(R.id.keeM).getText().toString());
		// Advanced relabels six keys, widens button3 to 160 and hides button5, volH and volL by
		// giving them zero sizes; the relabelled keys send W, Y, X, C and D.
		assertEquals("Lat Long|Day Light|CH Jump|Interval|DIM|Int", labels());
		assertEquals(160, button(R.id.button3).getLayoutParams().width);
		assertEquals(0, button(R.id.button5).getLayoutParams().width);
		assertEquals(0, button(R.id.volH).getLayoutParams().height);
		assertEquals(0, button(R.id.volL).getLayoutParams().height);
		assertEquals("WYXCD", press(R.id.button3, R.id.button8, R.id.button9, R.id.button10, R.id.btn1));

		button(R.id.keeM).performClick();
		assertEquals("Advanced", button(R.id.keeM).getText().toString());
		assertEquals("TIME|TIME +|TIME -|AZAN|SHAFAI HANAFI|RAMADAN", labels());
		assertEquals(79, button(R.id.button3).getLayoutParams().width);
		assertEquals(79, button(R.id.button5).getLayoutParams().width);
		assertEquals("TZ+-`A", press(R.id.button3, R.id.button8, R.id.button9, R.id.button10, R.id.btn1, R.id.button5));
	}

	private String labels() {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.button3, R.id.button9, R.id.button10, R.id.button8, R.id.btn1, R.id.button6}) {
			text.append(text.length() > 0 ? "|" : "").append(button(id).getText());
		}
		return text.toString();
	}

	@Test
	public void masterCode1508TurnsMasterModeOnAndAFifthDigitIsInvalid() throws IOException {
		connected();
		// With keKode at 3 the digit keys send nothing; kee1, kee5, kee10 and kee8 type 1508,
		// which enters master mode with the Advanced labels and a resized keeM.
		led.keKode = 3;
		assertEquals("", press(R.id.kee1, R.id.kee5, R.id.kee10, R.id.kee8));
		assertEquals("MASTER MODE ACTIVE ", ShadowToast.getTextOfLatestToast());
		assertEquals("Lat Long", button(R.id.button3).getText().toString());
		Button master = button(R.id.keeM);
		assertEquals("Back", master.getText().toString());
		assertEquals(80, master.getLayoutParams().width);
		assertEquals(40, master.getLayoutParams().height);
		assertEquals(0, button(R.id.volM).getLayoutParams().height);
		assertEquals("W", press(R.id.button3));

		// A fifth digit is refused: the toast says so, keKode drops to 0, and the keys send again,
		// with button3 giving T rather than master mode's W.
		led.keKode = 3;
		press(R.id.kee1, R.id.kee2, R.id.kee3, R.id.kee4, R.id.kee5);
		assertEquals("Invalid Code ", ShadowToast.getTextOfLatestToast());
		assertEquals(0, led.keKode);
		assertEquals("T1", press(R.id.button3, R.id.kee1));
	}

	@Test
	public void theMenuItemDisconnectsAndGoesBack() {
		connected();
		shadowOf(led).clickMenuItem(R.id.action_settings);
		assertFalse(led.btSocket.isConnected());
		assertTrue(led.isFinishing());
	}

	@Test
	public void appIndexingStartsAndEndsTheViewAction() {
		open();
		String action = "http://schema.org/ViewAction ASTI Control Page http://www.vendor.example"
				+ " http://schema.org/CompletedActionStatus";
		// The message is Action's toString, which gives type, page name, URL and status. Start is
		// logged during setup and end on stop.
		assertEquals("start " + action, ShadowLog.getLogsForTag("AppIndex").get(0).msg);
		controller.stop();
		assertEquals("end " + action, ShadowLog.getLogsForTag("AppIndex").get(1).msg);
	}
}
