/*
 * Shows a camera preview, takes a photo on button press, saves the JPEG under /sdcard/xmcg_photo
 * with a millisecond-timestamp name and opens PhotoConfirm for that file. When PhotoConfirm
 * returns, the JPEG bytes and path are passed back to the caller with RESULT_OK and the activity
 * finishes. The camera is opened in surfaceCreated, previewed from surfaceChanged and released in
 * surfaceDestroyed, so the button relies on the surface already having been created.
 */
package com.pelvaro.client.module.vd.xmcg.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tallenia.emass.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TakePhotoActivity extends Activity implements SurfaceHolder.Callback{
	/**
	 * Request code that onActivityResult matches to the PhotoConfirm screen.
	 */
	private static final int UPLOAD_PHOTO = 0x31;
	
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	private Button btnTakePhoto = null;
	private Context context;
	//字节流：照片
	private byte[] photo = null;
	/**
	 * Full path of the last saved file, returned together with photo.
	 */
	private String photoName = "";
	
	//日志标记
	private String tag = "XMCGVirtualDriver";
	
    /**
     * Restarts the preview, which stops once a picture is taken.
     */
    Camera.PictureCallback raw = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera c) {
            c.startPreview();
        }
    };

    Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };
    
    
    /** Handles data for jpeg picture */
    Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera c) {
			// Kept so onActivityResult can return the bytes even though they are also written to
			// disk.
			photo = data;
			String filepath = "/sdcard/xmcg_photo/";
			File directory = new File(filepath);
			if (!directory.exists()) {
				// mkdir creates only the last path level, so /sdcard must already exist.
				directory.mkdir();		
			} 
			try {
				long timenow = System.currentTimeMillis();
				String filename = filepath
						+ String.format("%d.jpg", timenow);
				FileOutputStream outStream = new FileOutputStream(filename);
				
				// The finally closes the stream even if write fails; that exception then reaches
				// the outer catch and shows the toast.
				try {
					outStream.write(data);
				} finally {
					outStream.close();
				}
				//用于保存，给外面调用
				photoName = filename;
				Intent intent = new Intent(context, PhotoConfirm.class);
				intent.putExtra("filename", filename);
				// photoName is set before PhotoConfirm starts, so it is ready when the result
				// comes back.
				startActivityForResult(intent, UPLOAD_PHOTO);
					
			} catch (Exception e) {
				Toast.makeText(context, "Failed to save photo", Toast.LENGTH_SHORT).show();
			}
		}
    };
	
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.xmcg_camera);
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this); // 因为这个类实现了SurfaceHolder.Callback接口，所以回调参数直接this
		// Push buffers are the surface type the camera preview needs on older Android releases;
		// newer releases set it automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		btnTakePhoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
                //点击调用相机拍照。
                camera.takePicture(shutter, raw, jpeg);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the photo request is handled; PhotoConfirm's result code is not examined, and
		// RESULT_OK is returned in every case.
		switch(requestCode){
		case UPLOAD_PHOTO:
			Intent intent = new Intent();
			intent.putExtra("photo", photo);
			intent.putExtra("photoName", photoName);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() with no argument opens the first back-facing camera and returns null if
		// there is none.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException exception) {

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		try {
			// The display is attached again because the holder's surface may have changed size or
			// format.
			camera.setPreviewDisplay(surfaceHolder);// 通过surfaceview显示取景画面
		} catch (IOException e) {
		}
		camera.startPreview();// 开始预览
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// The preview must stop before release; after release this Camera object cannot be used,
		// and surfaceCreated opens a new one.
		camera.stopPreview();// 停止预览
		camera.release();// 释放资源
	}	
}
