/*
 * Shows a pen document's attachments in a grid. The first cell opens AttachmentActivity to add an
 * attachment, and each other cell shows a thumbnail, a name and the send status. The nested
 * ImageAdapter reads the inherited penDocument field on every bind. The grid is therefore
 * refreshed with notifyDataSetChanged after a resume, after a successful add, when a new document
 * is set and when an attachment's status changes. Tapping an existing attachment shows its details
 * in a toast.
 */
package com.milador.liveforms.documenttabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.liveforms.App;
import com.milador.liveforms.Attachment;
import com.milador.liveforms.AttachmentActivity;
import com.milador.liveforms.PenDocument;
import com.milador.liveforms.PenDocumentAttachmentListener;
import com.milador.liveforms.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PenDocumentAttachmentFragment extends BaseDocumentViewFragment {
    private static final String TAG = PenDocumentAttachmentFragment.class.getSimpleName();
    /**
     * Checked in onActivityResult so that only the result of this fragment's add request refreshes
     * the grid.
     */
    private static final int ADD_ATTACHMENT_REQUEST_CODE = 666;


    private GridView imageGrid;
    private ImageAdapter imageAdapter;
    /**
     * Grid position of the add cell, so attachment i sits at position i + 1.
     */
    private static final int ADD_NEW_ATTACHMENT_INDEX = 0;
    /**
     * Kept across recreation under the "tempFile" key in saved state.
     */
    private File tempFile;

	/**
	 * Stores the id under "documentId", the key BaseDocumentViewFragment reads in onCreate.
	 */
	public static PenDocumentAttachmentFragment newInstance(long firstDocumentId) {
		PenDocumentAttachmentFragment pendocumentAttachmentFragment = new PenDocumentAttachmentFragment();
        Bundle args = new Bundle();
        args.putLong("documentId", firstDocumentId);
        pendocumentAttachmentFragment.setArguments(args);
		return pendocumentAttachmentFragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first, so penDocument is resolved before the temp file path is restored.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            String tempFilename = savedInstanceState.getString("tempFile");
            if (tempFilename != null) {
                tempFile = new File(tempFilename);
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempFile != null) {
            outState.putString("tempFile", tempFile.getPath());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pendocument_attachments, null, false);
        imageGrid = (GridView) v.findViewById(R.id.gridView);
        imageAdapter = this.new ImageAdapter(inflater);
        imageGrid.setAdapter(imageAdapter);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Clicks only happen while penDocument is non-null, because getCount returns 0
                // otherwise.
                if (position == ADD_NEW_ATTACHMENT_INDEX) {
                    Intent attachmentIntent = new Intent(App.getContext(), AttachmentActivity.class);
                    attachmentIntent.putExtra("documentId", penDocument.getId());
                    attachmentIntent.putExtra("captureType", AttachmentActivity.CaptureType.ALL.toString());
                    startActivityForResult(attachmentIntent, ADD_ATTACHMENT_REQUEST_CODE);
                } else {
                    // The add cell takes position 0, so position 3 maps to attachment index 2.
                    Attachment att = penDocument.getAttachments().get(position - 1);
                    String attinfo = getString(R.string.name) + ": " + att.getName() + "\n" + getString(R.string.added) + ": " + att.getFileTimestamp() +"\n" + getString(R.string.type) +": " + att.getMimeType() +"\n";
                    // Images add their size in kB; any other type, such as a barcode, adds a blank
                    // line and the barcode content.
                    if(att.getType() == Attachment.Type.IMAGE)
                        attinfo += getString(R.string.size) +": " + att.getFileSize() + " kB";
                    else
                        attinfo += "\n" + att.getBarcodeContent();
                    Toast.makeText(App.getContext(), attinfo, Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the grid so attachments added or changed while paused show up.
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes leave the grid as it is.
        if (requestCode == ADD_ATTACHMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setPenDocument(PenDocument penDocument) {
        this.penDocument = penDocument;
        // The adapter is null until onCreateView runs; a grid created later reads the new document
        // then.
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
    }


    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int numRead;
        byte[] chunk = new byte[1024];
        while ((numRead = is.read(chunk)) != -1) {
            os.write(chunk, 0, numRead);
        }
    }

    public class ImageAdapter extends BaseAdapter implements PenDocumentAttachmentListener {
        private LayoutInflater mInflater;

        public ImageAdapter(LayoutInflater layoutInflater) {
            mInflater = layoutInflater;
        }

        @Override
        public int getCount() {
            // With 3 attachments the count is 4; with no document it is 0, so even the add cell is
            // hidden.
            return penDocument == null ? 0 : penDocument.getAttachments().size() + 1; // always add the "Add new attachment" item in the beginning of the list
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position, and getView looks up the attachment itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, so each branch below sets every child view the other
            // branch sets.
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.attachment_gallery_item, null);
            }

            if (penDocument != null) {

                ImageView imageView = (ImageView) v.findViewById(R.id.thumbImage);
                TextView nameView = (TextView) v.findViewById(R.id.textView);
                ImageView statusIconView = (ImageView) v.findViewById(R.id.statusIconView);
                ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                Bitmap bitmap;
                if( position == ADD_NEW_ATTACHMENT_INDEX ) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_new_attachment);
                    imageView.setImageBitmap(bitmap);
                    nameView.setText(getText(R.string.click_to_add));
                    statusIconView.setImageBitmap(null);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {

                    Attachment attachment = penDocument.getAttachments().get(position - 1);
                    // Registers the adapter on every bind so that this attachment's status changes
                    // redraw the grid through onStatusChanged.
                    attachment.addStatusChangeListener(this);

                    // Barcodes use a fixed icon. Other types try their thumbnail and fall back to
                    // the not-ok icon when it throws or returns null.
                    if (attachment.getType() == Attachment.Type.BARCODE) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.barcode_thumb);
                    } else {
                        try {
                            bitmap = attachment.getThumbnailBitmap();
                        }catch (Exception e){
                            Log.e(TAG,"Unable to get thumbnail for image "+position);
                            bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.attachment_not_ok);
                        }
                        if(bitmap == null) {
                            bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.attachment_not_ok);
                        }
                    }


                    imageView.setImageBitmap(bitmap);
                    nameView.setText(attachment.getName());

                    // FAILED shows the not-ok icon, SENT shows the ok icon and any other status
                    // shows none; the spinner appears only while SENDING.
                    if (attachment.getStatus() == Attachment.Status.FAILED) {
                        statusIconView.setImageResource(R.drawable.attachment_not_ok);
                    } else if (attachment.getStatus() == Attachment.Status.SENT) {
                        statusIconView.setImageResource(R.drawable.attachment_ok);
                    } else {
                        statusIconView.setImageBitmap(null);
                    }

                    progressBar.setVisibility(attachment.getStatus() == Attachment.Status.SENDING ? View.VISIBLE : View.INVISIBLE);
                }
            }


            return v;
        }

        @Override
        public void onStatusChanged(final Attachment attachment) {
            // Adapter updates must run on the UI thread, so the refresh is posted there; a
            // detached fragment has no activity and skips it.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
				    public void run() {
					    notifyDataSetChanged();
				    }
                });
            }
        }
    }

}
