/*
 * Base class for the app's Robolectric tests. Before each test it empties and recreates the fixed
 * data folder, sets GameActivity's static zipFlag back by reflection and keeps the Application.
 * After each test it deletes the highest folder it had to create. Subclasses call launch to start
 * the activity the manifest names as launcher, and gameLog to read the native calls the engine
 * logged.
 */
package com.solletor.cloud.xianyuan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Makes the app's data folder, as a phone's installer does, and removes it with any parent folder
 * it made; launches the app as the launcher does; reads what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String DATA_DIR = "/data/data/com.solletor.cloud.xianyuan";
	/**
	 * The highest ancestor of DATA_DIR that did not exist before the test, so cleanup removes only
	 * folders the test made; it stays DATA_DIR itself when that already existed.
	 */
	private File madeTop;
	protected Application app;

	@Before
	public void makeDataFolder() throws Exception {
		madeTop = new File(DATA_DIR);
		// Walks upward while folders are missing. If only /data exists, madeTop becomes /data/data
		// and the loop stops at /data.
		for (File f = madeTop; f != null && !f.exists(); f = f.getParentFile()) {
			madeTop = f;
		}
		// Clears anything left under DATA_DIR by an earlier run, so each test starts from an empty
		// folder.
		delete(new File(DATA_DIR));
		new File(DATA_DIR).mkdirs();
		// Each test is a new process of the app, whose static flag starts at 1.
		Field zipFlag = GameActivity.class.getDeclaredField("zipFlag");
		zipFlag.setAccessible(true);
		zipFlag.setInt(null, 1);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void removeDataFolder() {
		delete(madeTop);
	}

	/**
	 * Depth first, children before their parent, because File.delete fails on a non-empty folder;
	 * listFiles gives null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Resolves the manifest's MAIN/LAUNCHER activity, then creates, starts and resumes it. */
	@SuppressWarnings("unchecked")
	protected ActivityController<GameActivity> launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The cast is unchecked, so a launcher of another class is only caught where the result is
		// used as a GameActivity.
		return (ActivityController<GameActivity>) (ActivityController<?>) Robolectric.buildActivity(launcher, intent).setup();
	}

	/** What the engine's native side logged under the tag "game". */
	protected static List<String> gameLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
