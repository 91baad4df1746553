/*
 * Tests GameActivity's first-launch setup, the engine calls made by its lifecycle, and the back
 * key. A launch is judged by what it leaves behind: shortcut broadcasts, files under DATA_DIR, a
 * preference, the native calls in gameLog and the view set as content. A second launch in the same
 * test shows which of these happen only once.
 */
package com.solletor.cloud.xianyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.solletor.cloud.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class GameActivityTest extends AppTest {

	/**
	 * The shadow keeps every broadcast since the test began, which is why they are cleared before
	 * the second launch.
	 */
	private List<Intent> shortcuts() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toList();
	}

	@Test
	public void launchSetsUpTheEngineOnceAndShowsTheGameView() throws Exception {
		GameActivity game = launch().get();

		List<Intent> shortcuts = shortcuts();
		assertEquals(1, shortcuts.size());
		assertEquals("Xianyuan", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(new File(game.getString(R.string.version_path)).exists());
		List<String> log = gameLog();
		// nativeInit gets the version file path, the rom folder with a trailing slash, and the
		// activity's class name.
		assertTrue(log.toString(), log.contains("nativeInit(" + DATA_DIR + "/version.dat, " + DATA_DIR
				+ "/rom/, com.solletor.cloud.xianyuan.GameActivity)"));
		assertTrue(log.contains("nativeSetAssetSize(82)"));
		assertTrue(log.contains("nativeAddAssetFile(main.lua)"));
		assertTrue(log.contains("nativeAddAssetFile(config.json)"));
		byte[] init = Files.readAllBytes(new File(game.getString(R.string.init_platform_path)).toPath());
		// The init file written at launch must equal the bundled resource byte for byte.
		assertArrayEquals(InitFileHelper.readInitResource(game), init);
		assertEquals(1, game.getSharedPreferences("config", 0).getInt("version_code", 0));
		// AppTest sets the static flag to 1 before each test; here it reads 1 after the first
		// launch and 0 after the second.
		assertEquals(1, GameActivity.zipAllAssetFile());
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);

		// A reminder left showing is cleared by the next launch, which finds the same version.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted only so the second launch can be seen clearing it.
		notifications.notify(5, new Notification());
		shadowOf(app).clearBroadcastIntents();
		launch();
		assertTrue(shortcuts().isEmpty());
		assertEquals(0, GameActivity.zipAllAssetFile());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void lifecycleStartsAndStopsTheEngine() throws Exception {
		ActivityController<GameActivity> controller = launch();
		List<String> log = gameLog();
		// setup ends with resume, and pause alone brings nativeOnStop below, so the engine's start
		// and stop follow resume and pause.
		assertEquals("nativeOnStart()", log.get(log.size() - 1));
		assertTrue(Engine.getInstance().isForeground());

		controller.pause();
		log = gameLog();
		assertEquals("nativeOnStop()", log.get(log.size() - 1));
		assertFalse(Engine.getInstance().isForeground());

		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver is registered while the activity lives and is gone after stop
		// and destroy.
		assertTrue(shadowOf(app).hasReceiverForIntent(change));
		controller.stop().destroy();
		assertFalse(shadowOf(app).hasReceiverForIntent(change));
	}

	@Test
	public void backOnTheGameViewEndsTheProcess() throws Exception {
		GameActivity game = launch().get();
		ViewGroup content = game.findViewById(android.R.id.content);
		// Key events go to the focused view; the Cocos2dxGLSurfaceView constructor requests focus,
		// so the game view has it once launched.
		assertTrue(content.getChildAt(0).hasFocus());

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Back ends by killing the app's own process, which ShadowProcess records instead of
		// ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
