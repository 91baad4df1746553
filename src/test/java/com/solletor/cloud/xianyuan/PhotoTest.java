/*
 * Tests the photo round trip between the engine, GameActivity, the camera or gallery, the crop
 * screen PhotoActivity and CropView. The engine asks for a photo; the game starts the camera
 * (request 1001) or the picker (1002) for a result, then the crop screen (1003) with source file,
 * output path and size. The crop screen's result comes back to the game, which logs
 * nativePhotoResule(true) or (false). A provider under the media store's authority maps content
 * Uris to paths. Results are handed back by hand with receiveResult, since Robolectric runs no
 * other activity.
 */
package com.solletor.cloud.xianyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solletor.cloud.CropView;
import com.solletor.cloud.Engine;
import com.solletor.cloud.PhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PhotoTest extends AppTest {
	private static final String OUT = DATA_DIR + "/photo/head.jpg";
	private MediaStoreProvider mediaStore;

	/** The phone's media store: gives a scanned file a content Uri, and answers its DATA column. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Maps each content Uri to its file path.
		 */
		final Map<Uri, String> files = new HashMap<>();

		Uri add(String path) {
			// Numbered by size plus one, so the first file is .../media/1 and Uris stay unique
			// while nothing is removed.
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, path);
			return uri;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(path));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers one row with the path in the single requested column, ignoring selection; an
			// unknown Uri gives a row holding null.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { files.get(uri) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void installMediaStore() {
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** A 600x800 photo of four coloured quarters: red, green above; blue, yellow below. */
	private static void writePhoto(String path) throws Exception {
		Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int q = 0; q < 4; q++) {
			paint.setColor(colours[q]);
			// q % 2 picks the column and q / 2 the row: q = 0 fills (0,0)-(300,400) red, q = 1
			// (300,0)-(600,400) green, q = 2 (0,400)-(300,800) blue, q = 3 yellow.
			canvas.drawRect(q % 2 * 300, q / 2 * 400, q % 2 * 300 + 300, q / 2 * 400 + 400, paint);
		}
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			// JPEG smears colours near the edges, which is why colours are checked away from them
			// and with a margin.
			photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	private static void assertColour(int expected, int actual) {
		String text = Integer.toHexString(expected) + " != " + Integer.toHexString(actual);
		// Each channel may be off by up to 59, enough for JPEG artefacts after two compressions.
		assertTrue(text, Math.abs(Color.red(expected) - Color.red(actual)) < 60);
		assertTrue(text, Math.abs(Color.green(expected) - Color.green(actual)) < 60);
		assertTrue(text, Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
	}

	private static String lastGameLog() {
		List<String> log = gameLog();
		return log.get(log.size() - 1);
	}

	/** The engine asks for a photo; the camera writes it and answers OK. Returns the crop request. */
	private IntentForResult takePhoto(GameActivity game) throws Exception {
		Engine.getInstance().takePhoto(OUT, 300, 400);
		IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(1001, capture.requestCode);
		String output = mediaStore.files.get(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(Environment.getExternalStorageDirectory() + "/camera.jpg", output);
		writePhoto(output);
		// No result intent comes back, so the game must find the photo by the output path it
		// chose; the crop request then has to carry that path.
		shadowOf(game).receiveResult(capture.intent, Activity.RESULT_OK, null);
		return cropRequest(game, output);
	}

	private static IntentForResult cropRequest(GameActivity game, String filePath) {
		IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1003, crop.requestCode);
		assertEquals(PhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(filePath, crop.intent.getStringExtra("file_path"));
		assertEquals(OUT, crop.intent.getStringExtra("out_path"));
		assertEquals(300, crop.intent.getIntExtra("width", 0));
		assertEquals(400, crop.intent.getIntExtra("height", 0));
		return crop;
	}

	/** Opens the crop screen, which the phone then draws once. */
	private static PhotoActivity showCropScreen(Intent intent) {
		// The lookup assumes content, then a root group, then a first child group whose first
		// child is the CropView.
		PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		View cropView = ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		assertTrue(cropView instanceof CropView);
		// The crop-frame test below also draws after each loadImage before touching or saving, so
		// one draw is part of getting the view ready.
		cropView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		return screen;
	}

	private static void finishCrop(GameActivity game, IntentForResult crop, PhotoActivity screen) {
		assertTrue(screen.isFinishing());
		// Hands the crop screen's code and intent back to the game as the answer to its crop
		// request.
		shadowOf(game).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void cameraPhotoIsCroppedFromItsMiddleAndReported() throws Exception {
		GameActivity game = launch().get();
		IntentForResult crop = takePhoto(game);
		PhotoActivity screen = showCropScreen(crop.intent);

		// The photo and the target share the 3:4 shape, so the saved 300x400 image holds the whole
		// photo at half scale: output (75,100) comes from source (150,200), the middle of the red
		// quarter.
		screen.findViewById(R.id.photo_button_identify).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(OUT);
		assertEquals(300, saved.getWidth());
		assertEquals(400, saved.getHeight());
		assertColour(Color.RED, saved.getPixel(75, 100));
		assertColour(Color.GREEN, saved.getPixel(225, 100));
		assertColour(Color.BLUE, saved.getPixel(75, 300));
		assertColour(Color.YELLOW, saved.getPixel(225, 300));
		finishCrop(game, crop, screen);
		assertEquals("nativePhotoResule(true)", lastGameLog());

		// Cancelled at the camera: no crop screen is started and failure is logged at once.
		Engine.getInstance().takePhoto(OUT, 300, 400);
		IntentForResult capture = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertEquals("nativePhotoResule(false)", lastGameLog());
	}

	private void pick(GameActivity game, Uri uri) {
		Engine.getInstance().pickPhoto(OUT, 300, 400);
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		assertEquals(1002, pick.requestCode);
		// The result carries only the content Uri. The crop request must name the file path, so
		// the game resolves it through the provider's query.
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void galleryPickOpensTheCropScreenOnThePickedFile() throws Exception {
		GameActivity game = launch().get();
		String picked = DATA_DIR + "/DCIM/picked.jpg";
		writePhoto(picked);

		pick(game, mediaStore.add(picked));
		cropRequest(game, picked);

		// This Uri resolves to a path with no file behind it: no crop is started and failure is
		// logged.
		pick(game, mediaStore.add(DATA_DIR + "/DCIM/gone.jpg"));
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("nativePhotoResule(false)", lastGameLog());
	}

	@Test
	public void backOnTheCropScreenReportsFailure() throws Exception {
		GameActivity game = launch().get();
		IntentForResult crop = takePhoto(game);
		PhotoActivity screen = showCropScreen(crop.intent);

		screen.findViewById(R.id.photo_button_back).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertFalse(new File(OUT).exists());
		finishCrop(game, crop, screen);
		assertEquals("nativePhotoResule(false)", lastGameLog());
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, one per pointer; pointer ids run 0, 1, … in that order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0, so nothing here depends on timing.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cropFrameStaysOnTheImageThroughPansAndPinches() throws Exception {
		String path = DATA_DIR + "/photo.jpg";
		writePhoto(path);
		CropView view = new CropView(app);
		view.setCropWidth(300);
		view.setCropHeight(400);
		assertFalse(view.loadImage(null));
		assertTrue(view.loadImage(path));
		// Lays the view out at 1000x1000 before the first draw.
		view.layout(0, 0, 1000, 1000);
		view.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));

		// A pan 100 to the left moves the image; 200 more would push the frame off its right edge.
		touch(view, MotionEvent.ACTION_DOWN, 500, 500);
		// The frame starts over columns 150 to 450, the image's middle at full scale; moving the
		// finger 100 left brings it to 250 to 550.
		touch(view, MotionEvent.ACTION_MOVE, 400, 500);
		// The whole step is refused, not clamped: the frame stays on 250 to 550 rather than 300 to
		// 600.
		touch(view, MotionEvent.ACTION_MOVE, 200, 500);
		touch(view, MotionEvent.ACTION_UP, 200, 500);
		// Pinching in to a quarter would make the image smaller than the frame.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(view, MotionEvent.ACTION_DOWN, 300, 500);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 300, 500, 700, 500);
		// The span goes from 400 to 100, a quarter, and the pinch is refused as a whole, so the
		// scale stays at 1.
		touch(view, MotionEvent.ACTION_MOVE, 450, 500, 550, 500);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, 450, 500, 550, 500);

		// The frame now covers the image's columns 250 to 550 at full scale.
		assertTrue(view.saveImage(OUT));
		Bitmap saved = BitmapFactory.decodeFile(OUT);
		// Saved column x comes from image column 250 + x: 10 gives 260, red; 75 gives 325 and 290
		// gives 540, green.
		assertColour(Color.RED, saved.getPixel(10, 100));
		assertColour(Color.GREEN, saved.getPixel(75, 100));
		assertColour(Color.GREEN, saved.getPixel(290, 100));

		// Spreading the fingers to twice apart halves the scale; a drag then moves the image with
		// the finger: 100 pixels right brings the frame to the image's columns 175 to 325.
		assertTrue(view.loadImage(path));
		// Reloading puts the frame back on columns 150 to 450. The spread then keeps column 300 in
		// the middle and shows 225 to 375, and the 100-pixel drag moves 50 image columns at that
		// zoom.
		view.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)));
		touch(view, MotionEvent.ACTION_DOWN, 450, 500);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | second, 450, 500, 550, 500);
		touch(view, MotionEvent.ACTION_MOVE, 400, 500, 600, 500);
		touch(view, MotionEvent.ACTION_POINTER_UP | second, 400, 500, 600, 500);
		touch(view, MotionEvent.ACTION_DOWN, 500, 500);
		touch(view, MotionEvent.ACTION_MOVE, 600, 500);
		touch(view, MotionEvent.ACTION_UP, 600, 500);
		assertTrue(view.saveImage(OUT));
		saved = BitmapFactory.decodeFile(OUT);
		// Saved column x now comes from 175 + x / 2: 200 gives 275, red, and 290 gives 320, green.
		assertColour(Color.RED, saved.getPixel(200, 100));
		assertColour(Color.GREEN, saved.getPixel(290, 100));
	}
}
