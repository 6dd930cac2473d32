package com.pelvaro.client.module.vd.xmcg.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.tallenia.emass.R;

/**
 * Shows the photo named by the "filename" extra. OK returns RESULT_OK, Cancel (or Back)
 * RESULT_CANCELED, so the caller can upload the photo or take/pick another.
 */
public class PhotoConfirm extends Activity {
	private ImageView ivPhoto = null;
	private Button btnOk = null;
	private Button btnCancel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoconfirm);
		ivPhoto = (ImageView) findViewById(R.id.xmcg_photo);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		String filename = getIntent().getStringExtra("filename");
		if (filename != null) {
			// A file that cannot be decoded leaves the image empty; the user can still cancel.
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
			if (bitmap != null) {
				ivPhoto.setImageBitmap(bitmap);
			}
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
