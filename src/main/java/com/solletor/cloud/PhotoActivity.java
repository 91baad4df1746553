/*
 * Crop screen launched by Engine: it reads file_path, out_path, width and height from the extras
 * and loads the image into a CropView of that crop size. The CropView fills the display width,
 * with a height 200 pixels short of the display, and the inflated button bar sits below it.
 * Identify saves the crop to out_path and sets RESULT_OK only if saving succeeded, then finishes.
 * Back finishes with no result set, which the caller receives as RESULT_CANCELED.
 */
package com.solletor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solletor.cloud.xianyuan.R;

public class PhotoActivity extends Activity implements View.OnClickListener {
	private CropView cropView = null;
	private LinearLayout rootLayout;
	private ImageButton buttonIdentify = null;				//identify button
	private ImageButton buttonBack = null;						//back button
	private String outPath = "";
	
	@Override
	public void onClick(View view) {
		if (view == buttonIdentify  ) {
			Intent intent = new Intent();
			if( cropView != null ) {
		        // A failed save still finishes, without setResult, so Engine reports failure.
		        if( cropView.saveImage(outPath ) ) {    	
					setResult(Activity.RESULT_OK, intent );	
		        }
		        
		        finish();
			}
		} else if( view == buttonBack ) {
			finish();
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cropView = new CropView(this);
        //从指定的文件读取图像
        Bundle bundle = getIntent().getExtras();
        String filePath = bundle.getString("file_path");
        
        outPath = bundle.getString("out_path");
        // getInt returns 0 for a missing extra, which makes a zero-size crop frame.
        cropView.setCropWidth(bundle.getInt("width"));
        cropView.setCropHeight(bundle.getInt("height"));
        Log.d("pic", "picWidth:" + bundle.getInt("width"));
        Log.d("pic", "picHeight:" + bundle.getInt("height"));
        // The return value is ignored; a failed load leaves only the mask and frame on screen.
        cropView.loadImage(filePath);
        
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
		
		//创建剪切界面
		LinearLayout cropLayout = new LinearLayout(this);
		cropLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		cropLayout.setOrientation(LinearLayout.VERTICAL);
		
		//导入按钮动作界面
		View buttonLayout = View.inflate(this,R.layout.photo_buttons,null);
		
		//设置图片预览区域
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		cropLayout.getLayoutParams().width = windowManager.getDefaultDisplay().getWidth();
		// The 200 pixels left over are for the button bar.
		cropLayout.getLayoutParams().height = windowManager.getDefaultDisplay().getHeight() - 200;
		cropLayout.addView(cropView);
		rootLayout.addView(cropLayout);
		rootLayout.addView(buttonLayout);
        
        //识别按钮
        buttonIdentify = (ImageButton) buttonLayout.findViewById(R.id.photo_button_identify);
        if (buttonIdentify != null)
        	buttonIdentify.setOnClickListener( this );
        //返回按钮
        buttonBack = (ImageButton) buttonLayout.findViewById(R.id.photo_button_back);
        if (buttonBack != null)
        	buttonBack.setOnClickListener( this );
		
		setContentView( rootLayout );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	
}
