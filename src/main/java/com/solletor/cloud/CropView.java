/*
 * Shows a decoded image behind a dimmed mask with a centred crop frame, pans it with one finger
 * and zooms it with a two-finger pinch, then writes the framed area to a JPEG file. loadImage
 * decodes the bitmap and clears initialized, so the next onDraw recentres the image. onTouchEvent
 * moves offsetX/offsetY, the image-pixel point shown at the view centre, and changes
 * baseScale/pinchScale. onDraw and saveImage both map view pixels to image pixels through
 * baseScale * pinchScale. A successful saveImage recycles the bitmap, so nothing is drawn until
 * loadImage runs again.
 */
package com.solletor.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public final class CropView extends View {
	private int cropWidth   = 300;		    //文件保存的宽度
	private int cropHeight  = 400;		    //文件保存的高度
	private Bitmap bitmap   = null;			//图像
	private float downX     = 0.0f;         //触摸按下时的屏幕x坐标
	private float downY     = 0.0f;         //触摸按下时的屏幕y坐标
	private float lastX     = 0.0f;         //触摸上一次移动时的屏幕x坐标
	private float lastY     = 0.0f;         //触摸上一次移动时的屏幕y坐标
	private float imageWidth  = 0.0f;       //图像宽度
	private float imageHeight = 0.0f;       //图像高度
	/**
	 * Effective scale is baseScale * pinchScale, in image pixels per view pixel, so a larger value
	 * shows more of the image (zoomed out); pinchScale only differs from 1 during a pinch.
	 */
	private float baseScale   = 1.0f;       //缩放的基本比例
	private float pinchScale  = 1.0f;       //手指移动时缩放比例
	private float pinchStartDistance = 0.0f;//手指移动缩放时，手指起始距离
	/**
	 * offsetX/offsetY are image-pixel coordinates, not screen coordinates: the image point drawn
	 * at the centre of the view.
	 */
	private float offsetX = 0.0f;			//图像显示中心x坐标
	private float offsetY = 0.0f;			//图像显示中心y坐标
	/**
	 * These limits apply to the effective scale a pinch would produce; a pinch past them is
	 * ignored.
	 */
	private float maxScale = 10.0f;          //图像最大缩放比例
	private float minScale = 0.2f;          //图像最小缩放比例
	/**
	 * 0 means idle: after a finger lifts, moves do nothing until a new ACTION_DOWN.
	 */
	private int touchMode = 0;				//触摸模式：1单点触摸移动，2双点手指移动
	/**
	 * While false, the next onDraw resets baseScale and recentres on the image.
	 */
	private Boolean initialized = false;
	private String errorMessage = "";

	public CropView(Context context) {
		super(context);
		
		//设置注册焦点，不设置无法监听触摸事件
		setFocusable(true);
		//设置注册焦点后还需要设置点击事件，否则在横屏的时候无法使用
		setClickable(true);
	}
	
	//判断越界
	private boolean isOutOfBounds(float scale, float centerX, float centerY) {
		// Returns true when centering on (centerX, centerY) at this scale would push a crop-frame
		// edge to or past the image edge. The test turns the overhang into view pixels and
		// compares it with the margin around the frame. Example: a 1000-wide view and 300-wide
		// crop give a 350 margin.
		boolean outOfBounds = false;
		
		// dstRect is the view's area in image pixels; e.g. a 1000-wide view at scale 2 centred on
		// x 1500 spans 500 to 2500.
		Rect dstRect = new Rect();
		dstRect.left   = (int)(centerX - (scale * getWidth()/2.0f));
		dstRect.right  = (int)(dstRect.left + (getWidth() * scale));
		dstRect.top    = (int)(centerY - (scale * getHeight()/2.0f));
		dstRect.bottom = (int)(dstRect.top + (getHeight() * scale));
		
		//判断越界
		if( ((dstRect.right-imageWidth)/scale) > (getWidth() - cropWidth)/2
			|| ((dstRect.bottom-imageHeight)/scale) > (getHeight() - cropHeight)/2 
			|| (dstRect.left/scale) + (getWidth() - cropWidth)/2 <= 0  
			|| (dstRect.top/scale) + (getHeight() - cropHeight)/2 <= 0  ) {
			// Continuing the example with a 2000-wide image: the right overhang is 500 image
			// pixels, 250 view pixels, under the 350 margin, so that edge passes.
			outOfBounds = true;
		}
		
		return outOfBounds;
	}
	
	//加载图像，如果成功返回true
    public final Boolean loadImage(String filePath) {
    	// Returns false without a message when the file is missing or cannot be decoded; only an
    	// exception shows a toast.
    	try
        {
    		File file = new File(filePath);  
    		if( file.exists() ) {
    			bitmap = BitmapFactory.decodeFile( filePath );
				if(bitmap != null) {
					// pinchScale is left as is; only baseScale and the centre are reset, in
					// onDraw.
					initialized = false;
					imageWidth  = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					
					return true;
				}
    		}
        }
        catch(Exception e)
        {
        	Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    	
    	return false;
    }

	//保存图像
	public final Boolean saveImage(String filePath) {
		Boolean result  = false;
		// filePath must contain '/': otherwise lastIndexOf gives -1 and substring throws before
		// the try.
		int pos = filePath.lastIndexOf("/");
		String dir    = filePath.substring(0, pos);
		File fileDir = new File(dir);
		fileDir.mkdirs();
		
		File file   = new File(filePath);
		try {
			file.createNewFile();
			FileOutputStream out = new FileOutputStream( file );

			// Output is exactly cropWidth x cropHeight whatever the zoom; drawBitmap resamples the
			// source area into it with filtering.
			Bitmap dstBitmap = Bitmap.createBitmap( cropWidth, cropHeight, Bitmap.Config.ARGB_8888 );

	        Canvas dstCanvas = new Canvas(dstBitmap);
	        float scale      = baseScale * pinchScale;
	        
	        Rect srcRect     = new Rect();
	        // The frame is centred in the view, so its image area is the crop size times the scale
	        // around the offset; e.g. crop 300x400, scale 2, offset (800, 600) gives left 500,
	        // right 1100, top 200, bottom 1000.
	        srcRect.left     = (int)(offsetX - (scale * cropWidth)/2.0f);
	        srcRect.right    = (int)(srcRect.left + (cropWidth * scale));
	        srcRect.top      = (int)(offsetY - (scale * cropHeight)/2.0f);
	        srcRect.bottom   = (int)(srcRect.top + (cropHeight * scale));
	        
	        Rect dstRect     = new Rect();
	        dstRect.left     = 0;
	        dstRect.right    = cropWidth;
	        dstRect.top      = 0;
	        dstRect.bottom   = cropHeight;
	        dstCanvas.drawBitmap( bitmap, srcRect, dstRect,
	        		new Paint(Paint.FILTER_BITMAP_FLAG));
			
			// Written as JPEG at quality 50 whatever extension filePath has.
			dstBitmap.compress( Bitmap.CompressFormat.JPEG, 50, out );
			out.flush();
			out.close();
			
			if( dstBitmap != null ) {
				dstBitmap.recycle();
			}
			
			// After a successful write the source image is released; the view then draws only the
			// mask until another loadImage.
			if( bitmap != null ) {
				bitmap.recycle();
				bitmap = null;
			}
			
			result = true;
		}
		catch(Exception e) {
			// Any failure in creating, drawing or writing lands here, and the method returns
			// false.
			errorMessage = e.toString();
		}
		
		return result;
	}

    //设置保存的照片宽度
	public final void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}
	
	//设置保存的照片高度
	public final void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// This also runs before any image is loaded, when imageWidth is 0 and the centre becomes
		// (0, 0).
		if(!initialized) {
			baseScale   = 1.0f;
			offsetX     = imageWidth/2.0f;
			offsetY     = imageHeight/2.0f;
			initialized = true;
		}

		if(bitmap != null) {
			float scale      = baseScale * pinchScale;
			Rect srcRect     = new Rect();
	        // The whole view shows getWidth()*scale by getHeight()*scale image pixels centred on
	        // the offset, stretched to fill the view.
	        srcRect.left     = (int)(offsetX - (scale * getWidth())/2.0f);
	        srcRect.right    = (int)(srcRect.left + (getWidth() * scale));
	        srcRect.top      = (int)(offsetY - (scale * getHeight())/2.0f);
	        srcRect.bottom   = (int)(srcRect.top + (getHeight() * scale));
	        
	        Rect dstRect     = new Rect();
	        dstRect.left     = 0;
	        dstRect.right    = getWidth();
	        dstRect.top      = 0;
	        dstRect.bottom   = getHeight();
	        canvas.drawBitmap( bitmap, srcRect, dstRect, null);
		}

		//先将整个背景设置为半透明
        Paint paint = new Paint();    
        paint.setColor(0xA0000000);
	    paint.setStyle(Paint.Style.FILL);
	    // Four bands (top strip, left and right of the frame, bottom strip) cover everything but
	    // the crop frame.
	    canvas.drawRect(0, 0, getWidth(), (getHeight() - cropHeight)/2, paint);
	    canvas.drawRect(0, (getHeight() - cropHeight)/2, (getWidth() - cropWidth)/2, (getHeight() - cropHeight)/2 + cropHeight, paint);
	    canvas.drawRect((getWidth() - cropWidth)/2 + cropWidth, (getHeight() - cropHeight)/2, (getWidth() - cropWidth)/2 + cropWidth + (getWidth() - cropWidth)/2, (getHeight() - cropHeight)/2 + cropHeight, paint);
	    canvas.drawRect(0, (getHeight() - cropHeight)/2 + cropHeight, getWidth(),(getHeight() - cropHeight)/2 + cropHeight + (getHeight() - cropHeight)/2, paint);
        
		//绘制边框
	    paint.setAntiAlias(true);
        paint.setColor(0xFF7A7A7A);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(3.0f);
	    // The outline uses the same centred rectangle that saveImage crops and isOutOfBounds
	    // measures against.
	    canvas.drawRect((getWidth() - cropWidth)/2, (getHeight() - cropHeight)/2, (getWidth() + cropWidth)/2, (getHeight() + cropHeight)/2, paint);
	    
		return;
	}


	//触屏监听
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so ACTION_POINTER_DOWN/UP match for any finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN://按下触屏
			downX = event.getX();
			downY = event.getY();
	
			lastX = downX;
			lastY = downY;
			touchMode = 1;
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			if(touchMode == 1) {//单点触摸模式
				float moveX = lastX;
				float moveY = lastY;
				lastX = event.getX();
				lastY = event.getY();
				float scale  = baseScale * pinchScale;
				// Screen Y grows downward and the offset moves against the finger, so dragging
				// right shows image content further left.
				float offset = offsetX - (lastX - moveX) * scale;
				
				// The finger's move in view pixels times the scale is the move in image pixels.
				// The pan is applied only if it keeps the crop frame inside the image. Otherwise
				// that move is dropped, but lastX and lastY still advance.
				if(!isOutOfBounds(scale, offset, offsetY - (lastY - moveY) * scale)) {
					offsetX -= (lastX - moveX) * scale;
					offsetY -= (lastY - moveY) * scale;
					invalidate();
				}
			} else if(touchMode == 2) {//双点手指移动
				// Distance between the first two pointers, the same formula as pinchStartDistance.
				float pinchMoveDistance = (float)Math.sqrt((event.getX(0)-event.getX(1))*(event.getX(0)-event.getX(1)) + (event.getY(0)-event.getY(1))*(event.getY(0)-event.getY(1)));
				//当两个按下的点的距离大于10才认为有效
				if(pinchMoveDistance > 10) {
					// E.g. fingers spreading from 200 to 400 apart with baseScale 1 give 0.5: each
					// view pixel covers half an image pixel, a 2x zoom-in.
					float newScale = pinchStartDistance / pinchMoveDistance ;
					newScale       = newScale * baseScale;
					// imageWidth/newScale is the image's width in view pixels; a zoom-out that
					// makes the image narrower or shorter than the frame is refused.
					if( imageWidth/newScale < cropWidth ){
						break;
					} else if( imageHeight/newScale < cropHeight ){
						break;
					} 
					if(newScale > maxScale){
						break;
					} else if(newScale < minScale){
						break;
					}
					// Checked around the current centre; a refused step leaves pinchScale at the
					// last accepted ratio.
					if(!isOutOfBounds( newScale , offsetX, offsetY)) {
						// pinchScale stores only the ratio; baseScale multiplies in when the
						// gesture ends.
						pinchScale = pinchStartDistance / pinchMoveDistance ;
						invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN://多点触摸
			// Measured when a second finger lands; if 10 or less, touchMode stays 1 and the first
			// finger keeps panning.
			pinchStartDistance = (float)Math.sqrt((event.getX(0)-event.getX(1))*(event.getX(0)-event.getX(1)) + (event.getY(0)-event.getY(1))*(event.getY(0)-event.getY(1)));
			//当两个按下的点的距离大于10才认为有效
			if(pinchStartDistance > 10) {
				touchMode = 2;
			}
			break;
		case MotionEvent.ACTION_UP://离开触屏
		case MotionEvent.ACTION_POINTER_UP://多点松开
			if(touchMode == 2) {//双点手指移动
				// Commits the pinch into baseScale, e.g. 1 * 0.5 = 0.5, so the next pinch starts
				// from the new zoom.
				baseScale *= pinchScale;
				pinchScale = 1.0f;
			}
	      	
			touchMode = 0;
			break;
		}
	
		// Every event is consumed so that MOVE and UP keep arriving for this gesture.
		return true;
	}

}
