/*
 * Singleton that links native code to the photo flows. takePhoto or pickPhoto stores the output
 * path and crop size, then launches the camera (request 1001) or the gallery (request 1002)
 * through the stored activity. onActivityResult turns either result into a PhotoActivity crop
 * (request 1003) and finally reports success or failure through nativePhotoResule. setActivity
 * must run before the photo methods, which use the activity without a null check. The other public
 * methods pass lifecycle and setup calls to native methods.
 */
package com.solletor.cloud;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class Engine {
	private int width  = 0;
	private int height = 0;
	private String outPath  = "";
	private Boolean foreground      = false;
	private Activity activity       = null;
	
	/**
	 * Created eagerly; the private constructor keeps this the sole instance.
	 */
	private static Engine instance = new Engine();
	public static Engine getInstance() {
		return instance;
	}
	
	private Engine() {
        
    }
	
	public final void start() {
		nativeOnStart();
	}
	
	public final void stop() {
		nativeOnStop();
	}
	
	// 1001: camera capture, 1002: gallery pick, 1003: crop in PhotoActivity
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("image", "onActivityResult result");
		if (requestCode == 1001) {
			if( resultCode == Activity.RESULT_OK) {
				//create new Intent
				Intent intent = new Intent(activity, PhotoActivity.class);
				
				// Same file that takePhoto told the camera to write.
				String path = Environment.getExternalStorageDirectory().toString() + "/camera.jpg";
				intent.putExtra("file_path",            path);
				
				intent.putExtra("out_path",             outPath);
				// The camera path sends type 2 and the gallery path sends 1.
				intent.putExtra("type",				2);
				intent.putExtra("width",            width);
				intent.putExtra("height",           height);
				activity.startActivityForResult(intent, 1003);
			} else {
				nativePhotoResule(false);
			}
		} else if (requestCode == 1002) {
			Log.d("image", "CAPTURE_IMAGE_REQUEST: " + resultCode);
			
			if( resultCode == Activity.RESULT_OK) {
				try {			
					Log.d("image", "receive result_ok");

					Uri selectedImage = data.getData();
			        // MediaStore.Images.Media.DATA needs to be used with a
			        // query in order to access the image file from here on.
					
			        //absolute path of the image  
			        String[] filePathColumn = { MediaStore.Images.Media.DATA };  
			        // Resolves the picked content URI to a file path through the DATA column; a
			        // null data intent or cursor throws, and the catch reports failure.
			        Cursor cursor = activity.managedQuery(selectedImage, filePathColumn, null, null, null);  
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
			        cursor.moveToFirst();  
			        String image_path = cursor.getString(column_index);  
			          
			        Log.d("Image path", image_path);
			        
			        File file = new File(image_path);
			        if(false == file.exists()) {
			        	Log.d("ImageRequst", "File is Not Exit");
			        	nativePhotoResule(false);
			        	throw new Exception();
			        }
			        
			        //create new Intent
					Intent intent = new Intent(activity, PhotoActivity.class);

					intent.putExtra("file_path",    image_path);
					
					intent.putExtra("out_path",             outPath);
					intent.putExtra("type",             		1);
					intent.putExtra("width",            		width);
					intent.putExtra("height",           		height);
				
					activity.startActivityForResult(intent, 1003);
			    } catch (Exception e) {
			        nativePhotoResule(false);
			        Log.d("Active Result", e.toString());
			    }
	        } else {
	        	Log.d("image", "CAPTURE_IMAGE_REQUEST not ok");
	        	nativePhotoResule(false);
	        }
		} else if(requestCode == 1003) {
			Log.d("image", "CAPTURE_IMAGE_PROCESS_REQUEST");
			if(resultCode == Activity.RESULT_OK) {
				// PhotoActivity sets RESULT_OK only when saveImage succeeded, so this reports a
				// written crop file.
				nativePhotoResule(true);
			} else {
				nativePhotoResule(false);
			}
		}
		// Cleared after every result, even when a crop screen was just started; that screen
		// already holds the path in its extras.
		outPath = "";
	}
	
	// Called by native code: the capture writes external storage's camera.jpg, which request 1001
	// hands to the crop screen.
	public final void takePhoto(String outPath, int width, int height) {
		this.outPath = outPath;
		this.width   = width;
		this.height  = height;
		File file = new File(Environment.getExternalStorageDirectory().toString() + "/camera.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		// The camera writes to EXTRA_OUTPUT, so the image comes back as a file, not in the result
		// intent.
		activity.startActivityForResult(intent, 1001);
	}
	
	// Called by native code: the picked image comes back as request 1002.
	public final void pickPhoto(String outPath, int width, int height) {
		this.outPath = outPath;
		this.width   = width;
		this.height  = height;
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, 1002);
	}
	
	public final void addAssetFile(String filepath) {
		nativeAddAssetFile(filepath);
	}
	
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Whether the game activity is in the foreground; GameActivity sets it as it starts and stops.
	 */
	public final void setForeground(Boolean foreground) {
		this.foreground  = foreground;
	}
	
	public final void setAssetSize(int size) {
		nativeSetAssetSize(size);
	}
	
	public final void init(String packageName, String androidId, String subDir) {
		nativeInit(packageName, androidId, subDir);
	}
	
	public final Boolean isForeground() {
		return foreground;
	}
	
	private native void nativeAddAssetFile(String str);
	
	private native void nativeOnStart();
	
	private native void nativeOnStop();
	
	private native void nativePhotoResule(Boolean success);
	
	private native void nativeSetAssetSize(int size);
	
	private native void nativeInit(String packageName, String androidId, String subDir);
	
}
