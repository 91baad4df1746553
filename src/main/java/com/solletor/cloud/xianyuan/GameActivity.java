/*
 * Hosts the game and connects its Java side to the Engine singleton. onCreate runs a fixed
 * sequence: set the static context, request a launcher shortcut on first start, initialise Engine
 * with data paths and, when version data is missing, the asset list, register a connectivity
 * receiver and seed its network state, copy the init resource to disk once, then compare the
 * installed version code with the stored one. Lifecycle callbacks keep Engine running and its
 * foreground flag current, and onResume reloads and reschedules reminders through ReminderManager.
 * The static helpers read appContext, so they work only after onCreate has set it.
 */
package com.solletor.cloud.xianyuan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.solletor.cloud.Engine;
import com.solletor.cloud.WebViewCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity{
	// data version info
	private static SharedPreferences prefs = null;
	/**
	 * Starts at 1; onCreate sets it to 0 when the stored version code equals the installed one,
	 * and zipAllAssetFile returns it.
	 */
	private static int zipFlag = 1;
	public static Context appContext;
	public static Activity currentActivity = null;
    private Engine engine = Engine.getInstance();
    com.solletor.cloud.NetworkChangeReceiver networkReceiver = null;
    
    static {
        System.loadLibrary("game");
    }

    /**
     * Returns the active network's ConnectivityManager type, or -1 when no network is active.
     */
    public static int get_network() {    	
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (cm != null && info != null) {
			return info.getType();
		}
		else
			return -1;
    }
    
    public static void openBrowser(String strUrl){
    	final Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setData(Uri.parse(strUrl));
		appContext.startActivity(intent);
		return;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
	  super.onActivityResult(requestCode, resultCode, i);
	  engine.onActivityResult(requestCode, resultCode, i);
	}
    
    /**
     * If the app version code changed since the last start, the version data file is deleted.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Set first so the static helpers can run as soon as onCreate starts.
    	appContext = this;
    	currentActivity = this;    	
		try {
			// The marker file's absence means a first start; creating it keeps the shortcut
			// request from being sent again, and any exception is swallowed so startup continues.
			File version = new File(getString(R.string.version_path));
			if (!version.exists()) {
				version.createNewFile();
	
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
	
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
						getString(R.string.app_name));
				shortcut.putExtra("duplicate", false);
	
				ComponentName comp = new ComponentName(this.getPackageName(), "."
						+ this.getLocalClassName());
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN)
						.setComponent(comp);
				shortcut
						.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						ShortcutIconResource.fromContext(this,
								R.drawable.icon));
	
				// This put replaces the EXTRA_SHORTCUT_INTENT set above, so the shortcut launches
				// GameActivity by explicit class.
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
						getApplicationContext(), GameActivity.class));
	
				sendBroadcast(shortcut);
			}
		} catch (Exception e) {
		}
		    	
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        engine.init(getString(R.string.version_data_path), getString(R.string.rom_data_path), getClass().getName());
        engine.setActivity(this);
        // This check runs before the version-code comparison below, so a data file deleted there
        // counts as missing only on the next start.
        if(!(new File(getString(R.string.version_data_path)).exists()))
        {
        	// A non-numeric size resource throws NumberFormatException out of onCreate, since
        	// nothing here catches it.
        	int size = Integer.parseInt(getString(R.string.asset_file_size));
                engine.setAssetSize(size);

        	String[] list = getResources().getStringArray(R.array.asset_file_list);
        	for(int i=0; i<list.length; i++){
            		engine.addAssetFile(list[i]);
            }
	    }
        
        networkReceiver = new com.solletor.cloud.NetworkChangeReceiver();  
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Seeds the receiver's stored type and subtype with the current network, or -1 for both
		// when none is active.
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				com.solletor.cloud.NetworkChangeReceiver.setNetworkType(info.getType());
				com.solletor.cloud.NetworkChangeReceiver.setNetworkSubtype(info.getSubtype());
			} else {
				com.solletor.cloud.NetworkChangeReceiver.setNetworkType(-1);
				com.solletor.cloud.NetworkChangeReceiver.setNetworkSubtype(-1);
			}
        }
        
		// copy the raw init resource to the init platform path
		File initFile = new File(getString(R.string.init_platform_path));
		// Runs only while the file is missing, so the resource is copied once; a null resource
		// still leaves an empty file that stops later copies.
		if (!initFile.exists()) {
			FileOutputStream fos = null;
			try {
				String initFilePath = getString(R.string.init_platform_path);
				if (initFilePath != null && initFilePath.length() > 0) {
					// Creates the parent directories first, taken as everything before the last
					// separator.
					int index = initFilePath.lastIndexOf(File.separator);
					if (index != -1) {
						String initDirPath = initFilePath.substring(0, index);
						InitFileHelper.makeDirs(initDirPath);

					}
				}
				fos = new FileOutputStream(
						getString(R.string.init_platform_path));
				byte[] initResource = InitFileHelper
						.readInitResource(GameActivity.this);
				if (initResource != null) {
					fos.write(initResource);
				}
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			} catch (OutOfMemoryError e) {

			} finally {
				// Closes the file on the failure paths too; a second close does nothing.
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}
		}
		
		prefs = getSharedPreferences(getResources().getString(R.string.config_shared_pref),Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so a first install with a non-zero version code
        // counts as a change.
        int oldVersionCode = prefs.getInt(getResources().getString(R.string.version_code), 0);
        try {
			String pkName = this.getPackageName();
	        int versionCode = this.getPackageManager().getPackageInfo(pkName, 0).versionCode;  
	        // On a change the version data file is deleted and the new code stored, leaving
	        // zipFlag at 1; an equal code sets it to 0.
	        if(versionCode != oldVersionCode) {
				File file = new File(getString(R.string.version_data_path));
				if(file.exists()){
					file.delete();
				}
				
				SharedPreferences.Editor editor = prefs.edit();
	        	editor.putInt(getResources().getString(R.string.version_code), versionCode);
	        	editor.commit();   
	        }
	        else {
	        	zipFlag = 0;
	        }
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        WebViewCache.getInstance().setActivity(currentActivity);
        
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this app's posted notifications, including reminders shown by ReminderManager,
        // each time the activity is created.
        if(manager != null)
          manager.cancelAll();
	}

	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new LuaGLSurfaceView(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(networkReceiver != null)
			unregisterReceiver(networkReceiver);
		WebViewCache.getInstance().release();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Engine's foreground flag decides whether ReminderManager posts a notification when an
		// alarm fires, so it is cleared on pause and stop.
		engine.stop();
		Engine.getInstance().setForeground(false);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    engine.start();
	    Engine.getInstance().setForeground(true);
	    // The stored context is the one that scheduleNext and the alarm use.
	    ReminderManager.getInstance().setContext(this);
	    // Reloads entries from the file and then arms the alarm for the earliest one.
	    ReminderManager.getInstance().loadEntries(this);
	    ReminderManager.getInstance().scheduleNext();
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    Engine.getInstance().setForeground(true);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	    Engine.getInstance().setForeground(false);
	}
	
	public static boolean saveDataToRom() {
		// Reads a boolean resource through appContext, so it needs onCreate to have run.
		return appContext.getResources().getBoolean(R.bool.default_save_data_to_rom);
	}
	
	public static int zipAllAssetFile(){
		return zipFlag;
	}
}
