/*
 * Lets the user drive a Bluetooth serial device from an Android screen by sending one short ASCII
 * string per button press. onCreate binds the buttons, sets a scale factor from the screen
 * density, and starts the ConnectBT task. It then attaches listeners that choose which string to
 * send from three shared mode fields: keKode for normal or master mode, keKodeSET for set mode,
 * and keKodeVol for time or volume. Every send goes through turnKey, which writes on the single
 * btSocket that ConnectBT opens. onDestroy, the settings menu item and Disconnect close that
 * socket.
 */
package com.raltanor.led;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.UUID;

public class ledControl extends ActionBarActivity {
	TextView lumn;
	SeekBar brightness;
	/**
	 * Field used as the loop index when the digit-key listeners are attached. After onCreate it
	 * holds 10, and no listener reads it.
	 */
	int i;
	/**
	 * Pixel multiplier applied to the fixed widths and heights used in mode switches. It stays 1.0
	 * for any density not matched in onCreate.
	 */
	double ScreenFact = 1.0;
	Button btnVolM;
	Button btnONOFF;
	Button btnSet;
	Button btnEnter;
	Button btnSH;
	/**
	 * Set-mode flag. It is 0 normally and 1 after a long press on SET, which changes what SET and
	 * ON/OFF do.
	 */
	int keKodeSET = 0;
	/**
	 * When 1, the +/- buttons send the volume strings "J"/"K" instead of "+"/"-". It only takes
	 * effect outside master mode.
	 */
	int keKodeVol = 0;
	/**
	 * Mode selector read by most listeners. Value 4 means master mode, the digit keys collect a
	 * code only when it is 3, and any other value means normal mode.
	 */
	int keKode = 0;
	/**
	 * Decimal accumulator for digits typed in code mode. Each digit shifts it left one place.
	 */
	int keValu = 0;
	Button btnTime;
	Button btnRamadan;
	Button btnAuto;
	Button btnVolH;
	Button btnVolL;
	Button btnAzan;
	Button btnTMP;
	Button btnTMM;
	Button btnMaster;
	/**
	 * Holds btnTime's width as it was just before master mode widens it.
	 */
	int WidVal = 0;
	/**
	 * Ten digit keys. Each one's view tag is both its digit value and the string it sends.
	 */
	Button[] btnkee = new Button[10];
	ColorDrawable MasterColor;
	String address = null;
	private ProgressDialog progress;
	BluetoothAdapter myBluetooth = null;
	BluetoothSocket btSocket = null;
	private boolean isBtConnected = false;
	// SPP UUID
	static final UUID myUUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent newint = getIntent();
		address = newint.getStringExtra(DeviceList.EXTRA_ADDRESS); // receive
																	// the
		// address of
		// the bluetooth
		// device
		setContentView(R.layout.activity_led_control);
		// These ids come from activity_led_control, and every later listener assumes each lookup
		// found its button.
		btnSet = (Button) findViewById(R.id.button2);
		btnTime = (Button) findViewById(R.id.button3);
		btnAuto = (Button) findViewById(R.id.button5);
		btnRamadan = (Button) findViewById(R.id.button6);
		btnONOFF = (Button) findViewById(R.id.button7);
		btnAzan = (Button) findViewById(R.id.button8);
		btnTMP = (Button) findViewById(R.id.button9);
		btnTMM = (Button) findViewById(R.id.button10);
		btnMaster = (Button) findViewById(R.id.keeM);
		btnVolH = (Button) findViewById(R.id.volH);
		btnVolL = (Button) findViewById(R.id.volL);
		btnVolM = (Button) findViewById(R.id.volM);
		btnkee[0] = (Button) findViewById(R.id.kee1);
		btnkee[1] = (Button) findViewById(R.id.kee2);
		btnkee[2] = (Button) findViewById(R.id.kee3);
		btnkee[3] = (Button) findViewById(R.id.kee4);
		btnkee[4] = (Button) findViewById(R.id.kee5);
		btnkee[5] = (Button) findViewById(R.id.kee6);
		btnkee[6] = (Button) findViewById(R.id.kee7);
		btnkee[7] = (Button) findViewById(R.id.kee8);
		btnkee[8] = (Button) findViewById(R.id.kee9);
		btnkee[9] = (Button) findViewById(R.id.kee10);
		btnSH = (Button) findViewById(R.id.btn1);
		btnEnter = (Button) findViewById(R.id.btn2);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		// Maps the density bucket to a multiplier. For example, XHIGH gives 2.0, so the 79-unit
		// button width used below becomes 158 px.
		if (density == DisplayMetrics.DENSITY_HIGH) {
			msg("Screen Density: HIGH");
			ScreenFact = 1.5;
		} else if (density == DisplayMetrics.DENSITY_MEDIUM) {
			msg("Screen Density: MEDIUM");
			ScreenFact = 1.0;
		} else if (density == DisplayMetrics.DENSITY_LOW) {
			msg("Screen Density: LOW");
			ScreenFact = .75;
		} else if (density == DisplayMetrics.DENSITY_XHIGH) {
			msg("Screen Density: XHIGH");
			ScreenFact = 2.0;
		} else if (density == DisplayMetrics.DENSITY_XXHIGH) {
			msg("Screen Density: XXHIGH");
			ScreenFact = 3.0;
		} else {
			msg("Screen Density: UNKNOWN_CATEGORY");
		}

		// Starts the connection in the background. Until it assigns btSocket, turnKey does
		// nothing, so early presses are dropped.
		new ConnectBT().execute(); // Call the class to connect

		// Toggle master mode
		btnMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any keKode of 4 or more counts as master mode here, so this branch restores
				// normal labels. It sets btnTime and btnAuto to 79 × ScreenFact wide, which is 118
				// px at HIGH density (79 × 1.5, truncated).
				if (keKode >= 4) {
					keKode = 0;
					btnTMP.setText("TIME +");
					btnTMM.setText("TIME -");
					btnAzan.setText("AZAN");
					btnTime.setText("TIME");

					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btnTime
							.getLayoutParams();
					param.width = (int) (79 * ScreenFact);
					btnTime.setLayoutParams(param);

					param = (RelativeLayout.LayoutParams) btnAuto
							.getLayoutParams();
					param.width = (int) (79 * ScreenFact);
					btnAuto.setLayoutParams(param);

					btnMaster.setText("Advanced");

					param = (RelativeLayout.LayoutParams) btnVolH
							.getLayoutParams();
					// A height of 0 hides the volume buttons in both modes.
					param.height = 0;
					btnVolH.setLayoutParams(param);
					param = (RelativeLayout.LayoutParams) btnVolL
							.getLayoutParams();
					param.height = 0;
					btnVolL.setLayoutParams(param);
					btnSH.setText("SHAFAI HANAFI");
					btnRamadan.setText("RAMADAN");
					Toast.makeText(getApplicationContext(),
							"MASTER MODE DE-ACTIVATED", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(),
							"MASTER MODE ACTIVE ", Toast.LENGTH_SHORT).show();
					keValu = 0;
					// Enters master mode with the same labels as the digit-code path. Setting
					// btnAuto's width to 0 hides it, since its command has no master counterpart
					// here.
					keKode = 4;
					btnTMP.setText("Day Light");
					btnTMM.setText("CH Jump");
					btnAzan.setText("Interval");
					btnTime.setText("Lat Long");

					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btnTime
							.getLayoutParams();
					WidVal = param.width;
					param.width = (int) (160 * ScreenFact);
					btnTime.setLayoutParams(param);

					btnMaster.setText("Back");

					param = (RelativeLayout.LayoutParams) btnAuto
							.getLayoutParams();
					param.width = 0;
					btnAuto.setLayoutParams(param);

					param = (RelativeLayout.LayoutParams) btnVolH
							.getLayoutParams();
					param.height = 0;
					btnVolH.setLayoutParams(param);
					param = (RelativeLayout.LayoutParams) btnVolL
							.getLayoutParams();
					param.height = 0;
					btnVolL.setLayoutParams(param);
					btnSH.setText("DIM");
					btnRamadan.setText("Int");
				}
			}
		});

		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A short press sends "S" only outside set mode. Inside set mode it just leaves
				// set mode and sends nothing.
				if (keKodeSET == 0) {
					turnKey("S");
				} else {
					keKodeSET = 0;
					btnSet.setText("SET");
				}
			}
		});

		btnSet.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				keKodeSET = 1;
				btnSet.setText("SET MODE ON");
				// Returning true consumes the long press, so the ordinary click listener does not
				// also run. Without this, it would immediately clear set mode again.
				return true;
			}
		});

		btnTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In master mode the same button sends "W" instead of "T". The byte sent depends
				// on keKode at click time, not on the label.
				if (keKode == 4) {// If master Mode is active
					turnKey("W");
				} else {
					turnKey("T");
				}
			}
		});

		btnAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// btnAuto is shrunk to zero width in master mode, so this "A" is reachable only in
				// normal mode.
				turnKey("A");
			}
		});

		btnRamadan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnKey("R");
			}
		});

		btnVolH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnKey("J");
			}
		});

		btnVolL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnKey("K");
			}
		});

		// In set mode, switches the +/- buttons between time and volume
		btnONOFF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keKodeSET == 0) {
					// Outside set mode this sends "P". In set mode it sends nothing and flips
					// keKodeVol, relabelling the +/- pair.
					turnKey("P");
				} else {
					if (keKodeVol == 0) {
						btnTMP.setText("Vol +");
						btnTMM.setText("Vol -");
						keKodeVol = 1;
					} else {
						btnTMP.setText("Time +");
						btnTMM.setText("Time -");
						keKodeVol = 0;
					}
				}
			}
		});

		btnAzan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keKode == 4) {// If master Mode is active
					turnKey("Y");
				} else {
					turnKey("Z");
				}
			}
		});

		// Time Change Function
		btnTMP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Master mode takes priority over keKodeVol, so "X" is sent even if the volume
				// labels were chosen in set mode.
				if (keKode == 4) {// If master Mode is active
					turnKey("X");
				} else {
					if (keKodeVol == 0) {
						turnKey("+");
					} else {
						// Sends the same string as btnVolH, so the +/- pair can stand in for the
						// hidden volume buttons.
						turnKey("J");
					}
				}
			}
		});

		// Time Change Function
		btnTMM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keKode == 4) {// If master Mode is active
					turnKey("C");
				} else {
					if (keKodeVol == 0) {
						turnKey("-");
					} else {
						// Sends the same string as btnVolL.
						turnKey("K");
					}
				}
			}
		});

		// Digit keys: collect a code in code mode, otherwise send the key's tag
		for (i = 0; i < btnkee.length; i++) {
			// Each handler reads the digit from the clicked view's tag, not from the loop index,
			// so one body serves all ten keys.
			btnkee[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (keKode == 3) {
						Object tag = v.getTag();

						if (tag != null) {
							try {
								// A tag that is not an integer leaves keValu unchanged. A missing
								// tag does the same.
								int digit = Integer.parseInt(tag.toString());
								// For example, pressing keys tagged 2 then 3 gives 0 × 10 + 2 = 2,
								// then 2 × 10 + 3 = 23.
								keValu = keValu * 10 + digit;
							} catch (NumberFormatException nfe) {
								// non-numeric tag is ignored
							}
						}

						// A fifth digit always reaches 10000 or more, which rejects the code and
						// leaves code mode. This also keeps keValu far below int overflow.
						if (keValu >= 10000) {
							Toast.makeText(getApplicationContext(),
									"Invalid Code ", Toast.LENGTH_SHORT).show();
							keValu = 0;
							keKode = 0;
						} else if (keValu == 1508) {
							Toast.makeText(getApplicationContext(),
									"MASTER MODE ACTIVE ", Toast.LENGTH_SHORT)
									.show();
							keValu = 0;
							keKode = 4;
							btnTMP.setText("Day Light");
							btnTMM.setText("CH Jump");
							btnAzan.setText("Interval");
							btnTime.setText("Lat Long");

							RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) btnTime
									.getLayoutParams();
							WidVal = param.width;
							param.width = (int) (160 * ScreenFact);
							btnTime.setLayoutParams(param);

							param = (RelativeLayout.LayoutParams) btnMaster
									.getLayoutParams();
							param.height = (int) (40 * ScreenFact);
							param.width = (int) (80 * ScreenFact);
							param.leftMargin = 0;
							param.topMargin = (int) (60 * ScreenFact);

							btnMaster.setLayoutParams(param);
							btnMaster.setText("Back");

							param = (RelativeLayout.LayoutParams) btnAuto
									.getLayoutParams();
							param.width = 0;
							btnAuto.setLayoutParams(param);

							param = (RelativeLayout.LayoutParams) btnVolM
									.getLayoutParams();
							param.height = 0;
							btnVolM.setLayoutParams(param);
							param = (RelativeLayout.LayoutParams) btnVolH
									.getLayoutParams();
							param.height = 0;
							btnVolH.setLayoutParams(param);
							param = (RelativeLayout.LayoutParams) btnVolL
									.getLayoutParams();
							param.height = 0;
							btnVolL.setLayoutParams(param);
							btnSH.setText("DIM");
							btnRamadan.setText("Int");
						}

					} else {
						// Sends the tag's text, for example "5". If a key has no tag, this sends
						// "null". Clearing keValu means a later code entry starts from zero.
						turnKey("" + v.getTag());
						keValu = 0;
					}
				}
			});
		}

		btnSH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In master mode this sends "D", matching its "DIM" label. Otherwise it sends the
				// backtick string.
				if (keKode == 4) {// If master Mode is active
					turnKey("D");
				} else {
					turnKey("`");
				}
			}
		});

		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnKey("E");
			}
		});
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Closes the socket if one exists and then ends the activity even if the close failed. finish
	 * leads to onDestroy, which calls close again.
	 */
	private void Disconnect() {
		if (btSocket != null) // If the btSocket is busy
		{
			try {
				btSocket.close(); // close connection
			} catch (IOException e) {
				msg("Error");
			}
		}
		finish(); // return to the first layout

	}

	/**
	 * Writes the two bytes "TF" on the open socket. A write error is shown as a toast and
	 * otherwise ignored.
	 */
	private void turnOffLed() {
		if (btSocket != null) {
			try {
				btSocket.getOutputStream().write("TF".getBytes());
			} catch (IOException e) {
				msg("Error");
			}
		}
	}

	private void turnOnLed() {
		if (btSocket != null) {
			try {
				btSocket.getOutputStream().write("TO".getBytes());
			} catch (IOException e) {
				msg("Error");
			}
		}
	}

	/**
	 * Central send path for every button. It writes keysend's bytes in the platform default
	 * charset, which for the ASCII strings used here is one byte per character. It does nothing
	 * when btSocket is null, and it reports but does not retry an IOException.
	 */
	private void turnKey(String keysend) {
		if (btSocket != null) {
			try {
				btSocket.getOutputStream().write(
						keysend.getBytes());
			} catch (IOException e) {
				msg("Error");
			}
		}
	}

	// fast way to call Toast
	private void msg(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_led_control, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item works as a disconnect. It closes the socket and leaves the screen,
		// then still passes the item to the superclass.
		if (id == R.id.action_settings) {

			if (btSocket != null) // If the btSocket is busy
			{
				try {
					btSocket.close(); // close connection
				} catch (IOException e) {
					msg("Error");
				}
			}
			finish(); // return to the first layout

		}

		return super.onOptionsItemSelected(item);
	}

	private GoogleApiClient client;

	/**
	 * Describes this screen to the App Indexing API as a completed view action. onStart and onStop
	 * both build it.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("ASTI Control Page")
				.setUrl(Uri.parse("http://www.vendor.example")).build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// client is built at the end of onCreate, which always runs before onStart, so it is never
		// null here.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		// The view is ended before disconnecting because the end call needs the client still
		// connected.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back, a rotation and a failed connect all end here: the socket is closed.
		if (btSocket != null) {
			try {
				btSocket.close(); // close connection
			} catch (IOException e) {
				msg("Error");
			}
		}
	}

	private class ConnectBT extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Starts true and is cleared only by an IOException during connect. A socket that was
		 * already connected therefore counts as success.
		 */
		private boolean ConnectSuccess = true;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work. The dialog it stores is dismissed
			// in onPostExecute.
			progress = ProgressDialog.show(ledControl.this, "Connecting...",
					"Please wait!!!"); // show a progress dialog
		}

		@Override
		protected Void doInBackground(Void... devices) // while the progress
														// dialog is shown, the
														// connection is done in
														// background
		{
			try {
				// Skips reconnecting when a socket already exists and a previous run marked it
				// connected.
				if (btSocket == null || !isBtConnected) {
					myBluetooth = BluetoothAdapter.getDefaultAdapter();// get the
																		// mobile
																		// bluetooth
																		// device
					BluetoothDevice dispositivo = myBluetooth
							.getRemoteDevice(address);// connects to the device's
														// address and checks if
														// it's available
					btSocket = dispositivo
							.createInsecureRfcommSocketToServiceRecord(myUUID);// create
																				// a
																				// RFCOMM
																				// (SPP)
																				// connection
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					// This call blocks until the link is up or fails, which is why it runs off the
					// UI thread. Discovery is cancelled first because an active scan slows the
					// connection.
					btSocket.connect();// start connection
				}
			} catch (IOException e) {
				ConnectSuccess = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) // after the doInBackground,
													// it checks if everything
													// went fine
		{
			super.onPostExecute(result);

			if (!ConnectSuccess) {
				msg("Connection Failed. Is it a SPP Bluetooth? Try again.");
				// A failed connect closes this screen, and onDestroy then closes the unconnected
				// socket. The dialog is still dismissed below because finish does not stop this
				// method.
				finish();
			} else {
				msg("Connected.");
				// Set only on the UI thread after success. doInBackground reads it to decide
				// whether to connect again.
				isBtConnected = true;
			}
			progress.dismiss();
		}
	}

}
