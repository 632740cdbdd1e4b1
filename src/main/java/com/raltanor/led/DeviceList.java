/*
 * Lists the phone's paired Bluetooth devices, one row each as name over address, and on a tap
 * starts ledControl with that row's address as the EXTRA_ADDRESS extra. onCreate fills the list
 * once, and the click listener reads the address back out of the row's text, so the row format and
 * the listener must change together.
 */
package com.raltanor.led;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class DeviceList extends ActionBarActivity {
	// key of the intent extra that hands the device's address to ledControl
	public static final String EXTRA_ADDRESS = "device_address";
	ListView devicelist;
	BluetoothAdapter myBluetooth = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		devicelist = (ListView) findViewById(R.id.listView);

		myBluetooth = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = myBluetooth.getBondedDevices();
		ArrayList<String> list = new ArrayList<String>();
		for (BluetoothDevice bt : pairedDevices) {
			// name, then the address in the last 17 characters
			list.add(bt.getName() + "\n" + bt.getAddress());
		}
		// The adapter is still attached when the list is empty, so the screen shows no rows along
		// with the toast.
		if (list.isEmpty()) {
			Toast.makeText(getApplicationContext(),
					"No Paired Bluetooth Devices Found.", Toast.LENGTH_LONG).show();
		}
		devicelist.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, list));
		devicelist.setOnItemClickListener(myListClickListener);
	}

	private AdapterView.OnItemClickListener myListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = av.getItemAtPosition(position).toString();
			// A Bluetooth address is 17 characters, so the tail of the row is the address: "Board
			// A\nAA:BB:CC:DD:EE:FF" has 25 characters, and substring(8) leaves
			// "AA:BB:CC:DD:EE:FF".
			String address = info.substring(info.length() - 17);
			Intent i = new Intent(DeviceList.this, ledControl.class);
			i.putExtra(EXTRA_ADDRESS, address);
			startActivity(i);
		}
	};
}
