/*
 * Main screen of the app: it hosts a document list fragment and, in some layouts, a document view
 * fragment, and drives them from a background PenPusherService. onCreate starts the service so it
 * outlives the activity. onResume binds to it, and on connection the service is published in a
 * static field, given the inner listener, and its document list is handed to the list fragment.
 * The service reports events through that listener, whose dialog and toast work is posted with
 * runOnUiThread. Menu and context-menu actions read the static service, so they rely on the
 * binding having completed first.
 */
package com.milador.liveforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.milador.live.penaccess.client.BluetoothDeviceList;
import com.milador.liveforms.documenttabs.PenDocumentTabsActivity;
import com.milador.liveforms.documenttabs.PenDocumentTabsFragment;
import com.milador.liveforms.settings.SettingsActivity;

import java.util.Vector;

/**
 * Implements the list fragment's selection callback, so a chosen document opens either in the
 * embedded view fragment or in a separate activity.
 */
public class MainActivity extends Activity implements
        DocumentListFragment.OnPenDocumentSelectedListener {

	private final static String TAG = "MainActivity";

	private final static int REQUEST_CONNECT_DEVICE_SECURE = 4;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until binding
	 * completes; other classes read it through getService().
	 */
	public static PenPusherService service;
	private IPenPusherServiceListener serviceListener;

	public MainActivity() {
		// Created once per activity instance, so onDestroy can unregister the very object that
		// onServiceConnected registered.
		this.serviceListener = new PenPusherServiceListener();
	}

	/**
	 * Receives service events; the dialog, progress and toast methods post their UI work to the
	 * main thread rather than touching views directly.
	 */
	private class PenPusherServiceListener implements IPenPusherServiceListener {

		@Override
		public void notifyPenDocumentsChanged() {
			// Forwards without posting to the UI thread, so the refresh runs on whichever thread
			// the service calls from.
			MainActivity.this.notifyPenDocumentsChanged();
		}

		@Override
		public void handleChooseDevice(
				final BluetoothDeviceList bluetoothDeviceList) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(getString(R.string.choose_pen_device));

			final Vector<BluetoothDevice> devices = bluetoothDeviceList
					.getDevices();

			// names is parallel to devices: dialog item i maps back to devices.elementAt(i), and a
			// device with a null or empty name is listed as "Unknown".
			final String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				BluetoothDevice cur = devices.elementAt(i);
				names[i] = (cur.getName() == null || cur.getName().length() == 0) ?
						"Unknown" : cur.getName();
			}
			builder.setItems(names, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int index) {
					Log.i(TAG, "HandleChooseDevice clicked: " + names[index]);
					// Passes both the original list and the picked device back to the service;
					// this reads the static field, so the binding must still be live when the user
					// clicks.
					service.chooseDevice(bluetoothDeviceList,
							devices.elementAt(index));
				}

			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only logs; the service is not told that no device was chosen.
					Log.i(TAG, "HandleChooseDevice cancelled");
				}

			});

			// The dialog is created on the UI thread too, since it needs that thread's Looper.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			});

		}

		@Override
		public void handleDiscoveryStarted() {

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes the scanning options dialog, if it is still shown, before the
					// progress dialog appears.
					DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("scanningOptionsDialog");
					if (df != null) {
						dismissFragment(df);
					}
					DialogFragment progressDialogFragment = (ScanForPensProgressDialogFragment) MainActivity.this
							.getFragmentManager().findFragmentByTag(
									"scanForPensDialog");

					// An existing progress dialog is removed and the same instance shown again
					// under the same tag; otherwise a new one is created, so at most one is
					// registered under "scanForPensDialog".
					if (progressDialogFragment != null) {
						dismissFragment(progressDialogFragment);
                    } else {
						progressDialogFragment = ScanForPensProgressDialogFragment
								.newInstance();
					}
					progressDialogFragment.show(MainActivity.this
							.getFragmentManager(), "scanForPensDialog");
				}

			});

		}

		private void dismissFragment(DialogFragment dialogFragment) {
			// commitAllowingStateLoss lets the removal run even after the activity's state has
			// been saved, where commit() would throw IllegalStateException.
			MainActivity.this.getFragmentManager().beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
		}

		@Override
		public void handleDiscoveryEnded(final boolean foundPens) {

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFragment progressDialogFragment = (ScanForPensProgressDialogFragment) MainActivity.this
							.getFragmentManager().findFragmentByTag(
									"scanForPensDialog");
					if (progressDialogFragment != null) {
						dismissFragment(progressDialogFragment);

					}

					// The progress dialog is dismissed whatever the result; the toast appears only
					// when the scan found no pens.
					if (!foundPens)
						Toast.makeText(
								MainActivity.this,
								MainActivity.this
										.getString(R.string.scanning_complete_but_no_pens_found),
								Toast.LENGTH_SHORT).show();

				}
			});
		}

		@Override
		public void showToast(final String message) {
			MainActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(MainActivity.this, message,
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Both options set the service's mode flag and then start scanning with the same boolean: true
	 * for the first option, false for the second.
	 */
	private final ScanningOptionsDialogFragment.ScanningOptionsDialogListener scanningOptionsDialogListener = new ScanningOptionsDialogFragment.ScanningOptionsDialogListener() {
        @Override
        public void onStartDP201() {
            service.setDP201Mode(true);
            service.startScanningForPens(true);
        }

        @Override
        public void onStartLivePen2() {
            service.setDP201Mode(false);
            service.startScanningForPens(false);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A dialog fragment restored from saved state gets this listener only through
			// setListener, so it is attached again here.
			ScanningOptionsDialogFragment df = (ScanningOptionsDialogFragment) getFragmentManager().findFragmentByTag("scanningOptionsDialog");
			if (df != null) {
				df.setListener(scanningOptionsDialogListener);
			}
		}
		setContentView(R.layout.activity_main);
		// Starting the service (not only binding) keeps it running after onDestroy unbinds, until
		// the quit item stops it.
		startService(new Intent(this, PenPusherService.class));
	}

	private void showSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// The debug entry's item id is handled in onOptionsItemSelected.
		if (DEBUG_SETTINGS.DEBUG_MODE) {
			menu.add(Menu.NONE, DEBUG_SETTINGS.debugMenuItemNumber, Menu.NONE, "Send last strokes file");
		}
		// files_selection_mode stuff
		menu.removeItem(R.id.menu_exit_select_mode);
		menu.removeItem(R.id.menu_select_all);
		menu.removeItem(R.id.action_delete);

		SearchView searchView = (SearchView) menu.findItem(R.id.search_view).getActionView();

		setupSearchView(searchView);

		return true;
	}

	private void setupSearchView(SearchView searchView) {

		searchView.setIconifiedByDefault(false);
		// The list fragment acts as the query listener; if it is not in the layout, typing in the
		// search view filters nothing.
		DocumentListFragment dfl = (DocumentListFragment)getFragmentManager().findFragmentById(R.id.documentListFragment);
		if (dfl != null) {
			searchView.setOnQueryTextListener(dfl);
		}

		//set background
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		LinearLayout linearLayout = (LinearLayout) searchView.findViewById(id);
		linearLayout.setBackgroundResource(R.drawable.search_textview);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			showSettings();
			break;
		case R.id.menu_quit:
			// stopService returns true only if a running service was stopped; finish() then leads
			// to onDestroy, which unbinds.
			if (stopService(new Intent(this, PenPusherService.class)))
				Log.i(TAG, "Successfully stopped service");
			else
				Log.e(TAG, "FAILED stopping service!");
			finish();
			break;
		case R.id.menu_scan_for_pens_milador:
			showScanningOptionsDialog();
			break;
			case R.id.menu_edit_mode:
				DocumentListFragment dfl= (DocumentListFragment)getFragmentManager().findFragmentById(R.id.documentListFragment);
				if (dfl != null) {
					// Clears the search filter before edit mode is toggled, so edit mode works on
					// the unfiltered list.
					dfl.onQueryTextChange("");
					dfl.switchEditMode();
				}
				break;
		// A case label, so debugMenuItemNumber must be a compile-time constant; it matches the
		// item added in onCreateOptionsMenu.
		case DEBUG_SETTINGS.debugMenuItemNumber:
			DEBUG_SETTINGS.sendLastStrokesFile(service, this);

            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showScanningOptionsDialog() {
		// The tag is the one that onCreate and handleDiscoveryStarted look up to find this dialog
		// again.
		ScanningOptionsDialogFragment df = ScanningOptionsDialogFragment.newInstance();
		df.setListener(scanningOptionsDialogListener);
		df.show(getFragmentManager(), "scanningOptionsDialog");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);

		// Hide the "Barcode" menu item if no barcode scanner is installed
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_context_menu, menu);

		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent("com.google.zxing.client.android.SCAN")
				.setPackage("com.google.zxing.client.android");

		// resolveActivity returns null when no installed app handles the scan intent.
		if (intent.resolveActivity(packageManager) == null) {
			MenuItem menuItem = menu.findItem(R.id.addBarcode);
			menuItem.setVisible(false);
		}
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The row's document is taken from the list's adapter, which leaves out filtered rows.
		int pdIndex = info.position;
		PenDocument pd = (PenDocument) ((AdapterView<?>) view).getItemAtPosition(pdIndex);
		// Resend is enabled only for a FAILED or RETRY document whose strokes collection is
		// COMPLETE, as PenDocument.isReSendable decides.
		if (!pd.isReSendable()) {
			MenuItem menuItem = menu.findItem(R.id.resend);
			menuItem.setEnabled(false);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = true;
		// Retrieve the selected document
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The row's document is taken from the list's adapter, as in onCreateContextMenu.
		PenDocument penDocument = (PenDocument) ((AdapterView<?>) info.targetView.getParent()).getItemAtPosition(info.position);

		// A single intent carrying the document id is built first; only the three attachment cases
		// add a captureType name and start it.
		Intent attachmentIntent = new Intent(App.getContext(),
				AttachmentActivity.class);
		attachmentIntent.putExtra("documentId", penDocument.getId());

		switch (item.getItemId()) {
		case R.id.addBarcode:
			attachmentIntent.putExtra("captureType",
					AttachmentActivity.CaptureType.BARCODE.toString());
			startActivity(attachmentIntent);
			break;
		case R.id.addNewPicture:
			attachmentIntent.putExtra("captureType",
					AttachmentActivity.CaptureType.NEW_IMAGE.toString());
			startActivity(attachmentIntent);
			break;
		case R.id.addExistingPicture:
			attachmentIntent.putExtra("captureType",
					AttachmentActivity.CaptureType.EXISTING_IMAGE.toString());
			startActivity(attachmentIntent);
			break;
		case R.id.resend:
			// Moves the retry time to now, so isSendable reports the document as due; nothing is
			// sent from here.
			penDocument.setRetryIn(0);

			break;
		case R.id.delete:
			// Removes the document from the service's own list, which needs the binding, then
			// refreshes the list fragment.
			service.getPenDocuments().remove(penDocument);
			notifyPenDocumentsChanged();
			break;

		default:
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cName, IBinder binder) {
			Log.i(TAG, "Service connected");
			// The cast assumes the binder comes from PenPusherService in the same process.
			service = ((PenPusherService.PenPusherBinder) binder).getService();
			service.setPenPusherServiceListener(MainActivity.this.serviceListener);

			DocumentListFragment dfl = (DocumentListFragment) getFragmentManager()
					.findFragmentById(R.id.documentListFragment);
			if (dfl != null) {
				// The list fragment gets its data only here, so it shows no service documents
				// before the connection is made.
				dfl.setupListAdapter(service.getPenDocuments());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cName) {
			Log.i(TAG, "Service disconnected");
			service = null;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Binding to service..");
		// Binds on every resume; BIND_AUTO_CREATE creates the service if it is not running.
		bindService(new Intent(this, PenPusherService.class), connection,
				Context.BIND_AUTO_CREATE);

		// Runs before the connection callback, so it refreshes whatever adapter the fragment
		// already holds.
		notifyPenDocumentsChanged();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// The started service outlives this activity, so it must not call back into it.
		if (service != null)
			service.removePenPusherServiceListener(serviceListener);
		if(connection != null) {
			unbindService(connection);
			// Nulling the field makes the unbind run at most once per instance.
			connection = null;
			Log.d(TAG, "onDestroy, unbound service");
		}
		super.onDestroy();
	}

	/**
	 * Shared by the service listener and the delete action; it does nothing when the list fragment
	 * is not in the current layout.
	 */
	public void notifyPenDocumentsChanged() {
		DocumentListFragment dfl = (DocumentListFragment) getFragmentManager()
				.findFragmentById(R.id.documentListFragment);
		if (dfl != null)
			dfl.notifyPenDocumentsChanged();
	}

	@Override
	public void onPenDocumentSelected(PenDocument penDocument) {
		PenDocumentTabsFragment penDocumentTabsFragment = (PenDocumentTabsFragment) getFragmentManager()
				.findFragmentById(R.id.documentViewFragment);
		// The view fragment exists only in layouts that include it; without it, the document id is
		// passed to a new PenDocumentTabsActivity.
		if (penDocumentTabsFragment != null) {
			penDocumentTabsFragment.setPenDocument(penDocument);
		} else {
			Intent intent = new Intent(this, PenDocumentTabsActivity.class);
			intent.putExtra("documentId",
					penDocument.getId());
			startActivity(intent);
		}
	}

	/**
	 * Returns null until a binding has connected.
	 */
	public static PenPusherService getService() {
		return service;
	}
}
