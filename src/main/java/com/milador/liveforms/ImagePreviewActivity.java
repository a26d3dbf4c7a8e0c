/*
 * Shows either the image from the intent's URI or a fixed barcode thumbnail, with an editable name
 * beneath it. The button sends the same intent back as RESULT_OK with the entered name in the
 * "name" extra, then closes.
 */
package com.milador.liveforms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class ImagePreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_preview);

        final Intent intent = getIntent();
        Uri imageUri = intent.getData();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the screen width to density-independent pixels before scaling, e.g. 1080 px at
        // density 3.0 gives 360.
        final int width = (int) (metrics.widthPixels / metrics.density);
        final String name = intent.getStringExtra("name");
        final Boolean barcode = intent.getBooleanExtra("barcode", false);
        Bitmap bitmap;
        // With the barcode flag set, the bundled thumbnail is shown and the image URI is not read.
        if (barcode) {
            bitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.barcode_thumb);
        } else {
            bitmap = Attachment.scaleImage(width, imageUri.getPath());
        }
        ImageView iv = (ImageView) findViewById(R.id.imageViewPreview);
        iv.setImageBitmap(bitmap);
        final EditText editText = (EditText) findViewById(R.id.imageViewTextView);
        editText.setText(name);
        // Selecting the suggested name lets the first keystroke replace it.
        editText.selectAll();
        Button btn = (Button) findViewById(R.id.imageViewButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is returned as "unnamed", so the caller never gets an empty name.
                String localname = editText.getText().toString().isEmpty() ?
                        "unnamed" : editText.getText().toString() ;
                // Returning the received intent hands its data URI and barcode extra back to the
                // caller along with the name.
                intent.putExtra("name", localname);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
