package com.milador.liveforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class AttachmentActivity extends Activity {
	private static final String IMAGE_QUALITY = "image_quality";
	private static final String BARCODE_SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String TAG = "PenDocumentAttachment";
	private static final int SELECT_ATTACHMENT_REQUEST_CODE = 1;
	private static final int SET_ATTACHMENT_NAME_REQUEST_CODE = 2;
	private static final int SELECT_SCAN_REQUEST_CODE = 3;
	private static final int ADD_NEW_ATTACHMENT_INDEX = 0;
	private File tempFile;
	private PenDocument penDocument;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        long documentId = i.getLongExtra("documentId", -1);
        String captureTypeStr = i.getStringExtra("captureType");
        CaptureType captureType  = CaptureType.ALL;
        if(captureTypeStr == null || captureTypeStr.isEmpty()){
        	finish();
        	return;
        }
        // valueOf throws IllegalArgumentException for a name not in CaptureType; a missing or
        // empty extra has already finished the activity.
        captureType = CaptureType.valueOf(captureTypeStr);
        if(savedInstanceState != null) {
        	// tempFile is restored so that a camera result delivered after recreation can still
        	// find the file the camera wrote into.
        	String filename = savedInstanceState.getString("tempFile");
        	if(filename != null)
        		tempFile = new File(filename);
        }
        // Only a fresh start fires a capture request. After recreation the pending result still
        // arrives through onActivityResult, so firing again would start a second capture.
        penDocument = MainActivity.getService().getPenDocuments().getDocumentById(documentId);
        if(savedInstanceState == null) {
        	try {
        		attach(captureType);
        	} catch (ActivityNotFoundException e) {
        		// No app on this device captures this type, e.g. no barcode scanner.
        		Log.e(TAG, "No app for " + captureType, e);
        		Toast.makeText(App.getContext(), "No app found to capture the attachment", Toast.LENGTH_LONG).show();
        		finish();
        	}
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if(tempFile != null)
    		outState.putString("tempFile", tempFile.getPath());
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The capture was copied into the app's own file, so the temp file goes when the flow ends.
    	if(isFinishing() && tempFile != null)
    		tempFile.delete();
    }

	private void attach(CaptureType captureType) {
		File f;
		try {
			// The file is created for every capture type and stored in tempFile, but only the
			// camera intent is given it as output.
			f = createAttachmentFile();
		} catch (IOException e1) {
			Log.e(TAG, "Failed creating attachment file", e1);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.error).setMessage("Failed creating attachment file: " + e1.getLocalizedMessage());
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return;
		}

		Intent pickIntent = new Intent();
		pickIntent.setType("image/*");
		pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		if(captureType == CaptureType.EXISTING_IMAGE){
			// Fire intent to choose from existing images
			startActivityForResult(pickIntent, SELECT_ATTACHMENT_REQUEST_CODE);
		} else { // If it's not existing image then it's a new
			Intent scanIntent = new Intent(BARCODE_SCAN_ACTION);
			scanIntent.setPackage("com.google.zxing.client.android");
			if(captureType == CaptureType.BARCODE) {
				// Fire intent to scan bar code with barcode app.
				startActivityForResult(scanIntent, SELECT_ATTACHMENT_REQUEST_CODE);
			} else { // If it's not a barcode then it's new photo, so fire photo intent
				// Let camera intent save image to the file we just created
				Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				if(captureType == CaptureType.NEW_IMAGE){
					startActivityForResult(photoIntent, SELECT_ATTACHMENT_REQUEST_CODE);
				} else {
					String title = getResources().getString(R.string.select_or_take_picture); 
					Intent chooserIntent = new Intent();
					// In ALL mode the chooser's main target is the scanner if installed, else the
					// camera. The initial intents add the remaining choices. Without a camera no
					// extra intents are added, so picking an existing image is not offered.
					Boolean hasScannerApp = scanIntent.resolveActivity(getPackageManager()) != null; // Check if scanner exists
					if(hasScannerApp)
						chooserIntent = Intent.createChooser(scanIntent, title);
					else
						chooserIntent = Intent.createChooser(photoIntent, title);
					
					Boolean hasCamera = photoIntent.resolveActivity(getPackageManager()) != null;
					if(hasCamera) {
						if(hasScannerApp)
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoIntent, pickIntent });
						else
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
							
					} else {
						Log.w(TAG, "There's no camera!");
					}
					// Every capture path shares SELECT_ATTACHMENT_REQUEST_CODE; the result handler
					// tells a scan from an image only by the returned intent's action.
					startActivityForResult(chooserIntent, SELECT_ATTACHMENT_REQUEST_CODE);
				}
				
				
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == SELECT_ATTACHMENT_REQUEST_CODE){
			handleSelectAttachmentRequestCode(resultCode, data);
		} else if(requestCode == SET_ATTACHMENT_NAME_REQUEST_CODE) {
			handleSetAttachmentNameRequestCode(resultCode, data);
		} else {
			// Any unknown request code ends the activity.
			finish();
		}
	}
	
	private void handleSetAttachmentNameRequestCode(int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String fileName = data.getStringExtra("name");
			Boolean isBarcode =  data.getBooleanExtra("barcode", false);

			if(isBarcode) {
				try {
					// Barcode attachments are never resized; the image quality setting applies
					// only to images.
					Attachment a = Attachment.createBarcodeAttachment(new File(new URI(uri.toString())), fileName);
					penDocument.addAttachment(a);
				} catch (URISyntaxException e) {
					Log.e(TAG, "Failed creating attachment '" + fileName + "'", e);
					Toast.makeText(App.getContext(), "Failed creating attachment '" + fileName + "'", Toast.LENGTH_LONG).show();
				}
			} else {
				try {
					Attachment a = Attachment.create(new File(new URI(uri.toString())), fileName);
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
					// The preference holds a pixel size as a string; "0", also the default, keeps
					// the image at its original size.
					String res = prefs.getString(IMAGE_QUALITY, "0");

					int resize = Integer.parseInt(res);
					if(resize != 0) {
						Log.d(TAG, "Resizing '" + a.getName() + "' to " + resize + "px");
						a.resize(resize);
					}
					penDocument.addAttachment(a);
				} catch (IOException e) {
					Log.e(TAG, "Failed creating attachment '" + fileName + "'", e);
					Toast.makeText(App.getContext(), "Failed creating attachment '" + fileName + "'", Toast.LENGTH_LONG).show();
				} catch (URISyntaxException e) {
					Log.e(TAG, "Failed creating attachment '" + fileName + "'", e);
					Toast.makeText(App.getContext(), "Failed creating attachment '" + fileName + "'", Toast.LENGTH_LONG).show();
				}
			}
			// The document is saved even when creating the attachment failed, in which case it is
			// saved without a new attachment.
			Log.i(TAG, "Persisting pen document with formidable id: " + penDocument.getFormidableId());
			PenDocumentStorage.getInstance().save(penDocument);
		}
		// Finishes after both OK and cancel, ending the capture flow.
		finish();
	}

	private void handleSelectAttachmentRequestCode(int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			Intent intent = new Intent(App.getContext(), ImagePreviewActivity.class);
			// When scanning barcode, data will not contain a path so we have to prepare another file to save given barcode in.	
			Uri uri = null;
			// Stays empty for images; it is only read on the barcode path.
			String barcodeText = "";
			File f;
            if (data != null && BARCODE_SCAN_ACTION.equals(data.getAction())) {
                barcodeText = data.getStringExtra("SCAN_RESULT");
                String barcodeFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
				// We need to create a new file and store it since it's not saved by the barcode-scanner
				try {
					// The scanner returns only text and format, so they are written as a one-line
					// barcode element into a new file that the preview step can open like an
					// image.
					f = Attachment.createFile("att");
					FileWriter writer = new FileWriter(f);
					writer.append("<barcode format=\"" + barcodeFormat + "\">"+TextUtils.htmlEncode(barcodeText)+"</barcode>");
					writer.flush();
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "Error", e);
					Toast.makeText(App.getContext(), "Unable to store barcode", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} else { // If we're not reading a barcode we can presume it is a file we want to attach (it's pick/take image)
				// If picture size is more than 0 then we know the file was actually saved.
				if(tempFile != null && tempFile.length() > 0) {
					// Only a non-empty tempFile is used. After a pick or a cancelled camera it
					// stays empty, so the URI in the result data is taken instead.
					Log.d(TAG, "image size is " + tempFile.length());
					uri = Uri.fromFile(tempFile);
				} else {
					// If no tempFile, we can try to get the image URI
					if (data.getData() == null) {
						Toast.makeText(App.getContext(), "Unable to get attachment", Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					uri = data.getData();
				}
				// We need to create a new file since original file might get deleted
				try {
					InputStream in = getContentResolver().openInputStream(uri);
					f = Attachment.createFile("att");
					OutputStream out = new FileOutputStream(f);
					copyStream(in, out);
					in.close();
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "Error", e);
					Toast.makeText(App.getContext(), "Unable to store image", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} 
			// Set the output to the file we just created and start new activity
			intent.setData(Uri.fromFile(f));
			String newDocName;
            if (data != null && BARCODE_SCAN_ACTION.equals(data.getAction())) {
                intent.putExtra("barcode", true);
                // A result of up to 19 characters, such as "12345", becomes the name. A longer one
                // gets the barcode label plus count + 1, e.g. "Barcode 3" when two barcode
                // attachments exist.
                if(barcodeText.length() < 20) // Short barcode contents are used as the default name
                    newDocName = barcodeText;
                else // otherwise name default is just "Barcode X"
                    newDocName = String.format("%s %d", getString(R.string.barcode), penDocument.getAttachments(Attachment.Type.BARCODE).size() + 1);
			} else { // Normal image get default name "Image X"
				newDocName = String.format("%s %d", getString(R.string.image), penDocument.getAttachments(Attachment.Type.IMAGE).size() + 1);
			}
	        intent.putExtra("name", newDocName);			
			startActivityForResult(intent, SET_ATTACHMENT_NAME_REQUEST_CODE);
		} else {
			finish();
		}
	}
	
	
	/**
	 * Creates a temp file in the public pictures directory.
	 * 
	 * @return a temporary file
	 * @throws IOException if the file could not be created
	 */
	private File createAttachmentFile() throws IOException {
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		storageDir.mkdirs();
		// createTempFile inserts a unique part between prefix and suffix, so repeated captures
		// never overwrite each other.
		File f = File.createTempFile("liveformsAttachment", ".temp", storageDir);
		tempFile = f;
		return f;
	}

	public enum CaptureType {
		ALL,
		NEW_IMAGE,
		EXISTING_IMAGE,
		BARCODE
	}
	
	/**
	 * Copies in 1 KB chunks until end of stream; it closes neither stream, so the caller must.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

}
