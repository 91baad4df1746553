/*
 * Cocos2d-x GL surface view whose Back key ends the whole process at once; other keys go to the
 * base view.
 */
package com.solletor.cloud.xianyuan;

import android.content.Context;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	
	public LuaGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK){
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}
}
