/*
 * Tests reminders: the binary record the engine writes to "n.d", how NotifyItem reads, writes and
 * reschedules one, and how ReminderManager and alarmreceiver turn the file into one alarm and a
 * notification with sound. Records are built field by field with StreamUtils, so the reader is
 * checked against the layout and not only against its own writer. Alarms are fired by hand through
 * the shadow AlarmManager, and the main looper is drained so the receiver has finished before any
 * check.
 */
package com.solletor.cloud.xianyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ReminderTest extends AppTest {
	/**
	 * One day in milliseconds; 86,400,000 still fits an int.
	 */
	private static final int DAY = 86400000;

	/** One reminder as the engine writes it to "n.d". */
	private static byte[] record(int id, String title, String text, int repeat, long nextTime, int interval, String sound)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.writeInt(out, id);
		StreamUtils.writeString(out, title);
		StreamUtils.writeString(out, text);
		StreamUtils.writeInt(out, repeat);
		// The next time goes in as eight bytes, low byte first; write keeps only the low 8 bits of
		// each shift, so 0x0102 gives 02 01 00 00 00 00 00 00.
		for (int i = 0; i < 8; i++) {
			out.write((int) (nextTime >> (8 * i)));
		}
		StreamUtils.writeInt(out, interval);
		StreamUtils.writeString(out, sound);
		return out.toByteArray();
	}

	private static NotifyItem item(byte[] record) {
		NotifyItem item = new NotifyItem();
		// readFrom must report true for a complete record.
		assertTrue(item.readFrom(new ByteArrayInputStream(record)));
		return item;
	}

	@Test
	public void recordReadsBackAsWritten() throws Exception {
		byte[] record = record(7, "Lunch", "Energy is full", 2, 1765000000123L, DAY, "");
		NotifyItem item = item(record);
		assertEquals(7, item.getId());
		assertEquals("Lunch", item.getTitle());
		assertEquals("Energy is full", item.getText());
		assertEquals(DAY, item.getInterval());
		// An empty sound string reads back as null, yet writeTo gives back the same bytes, so null
		// is written out as an empty string.
		assertNull(item.getSoundPath());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(item.writeTo(out));
		assertArrayEquals(record, out.toByteArray());
	}

	@Test
	public void nextTimeKeepsToTheReminderSchedule() throws Exception {
		// Repeat 1 with the time 5000 still ahead of 1000: the time is returned unchanged.
		assertEquals(5000L, item(record(1, "a", "b", 1, 5000L, DAY, "")).computeNextTime(1000L));
		// A daily reminder due at 20:00, looked at at 20:30, is next due at 20:00 the day after.
		long eight = 20 * 3600000L;
		// Half an hour late, so one interval is added.
		assertEquals(eight + DAY, item(record(1, "a", "b", 3, eight, DAY, "")).computeNextTime(eight + 1800000L));
		// Repeat 0 gives 0 even though 5000 is still ahead.
		assertEquals(0L, item(record(1, "a", "b", 0, 5000L, DAY, "")).computeNextTime(1000L));
	}

	private void writeReminders(byte[]... records) throws IOException {
		// MODE_PRIVATE replaces the file. Records are written back to back with no count or
		// separator, so the loader has to read until the stream ends.
		try (FileOutputStream out = app.openFileOutput("n.d", Context.MODE_PRIVATE)) {
			for (byte[] record : records) {
				out.write(record);
			}
		}
	}

	private ScheduledAlarm onlyAlarm() {
		// Requires exactly one alarm: only the earliest due reminder is scheduled, not one per
		// record.
		List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	private void deliver(ScheduledAlarm alarm) {
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
		// fireAlarm sends the alarm's PendingIntent, and idling the looper runs the receiver
		// before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmPostsTheDueReminderWhileTheGameIsInTheBackground() throws Exception {
		String sound = DATA_DIR + "/bell.ogg";
		new FileOutputStream(sound).close();
		// The empty file gets a known 1000 ms duration, so the player can be prepared and started.
		// The create listener collects every player the app makes.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		long now = System.currentTimeMillis();
		writeReminders(record(7, "Lunch", "Energy is full", 2, now + 30000, DAY, sound),
				record(8, "Boss", "The boss is back", 1, now + 3600000, 0, ""));

		ActivityController<GameActivity> controller = launch();
		ScheduledAlarm alarm = onlyAlarm();
		// A plain RTC alarm at the earliest record's time: Lunch at +30 s comes before Boss at +1
		// h.
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(now + 30000, alarm.triggerAtTime);
		assertEquals(alarmreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Pausing puts the game in the background, which the last test shows is needed for a
		// notification to be posted.
		controller.pause();
		deliver(alarm);

		// The notification id is the record's id, 7.
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		assertEquals("Lunch", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Energy is full", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Lunch has one repeat left, tomorrow, so the boss is next.
		try (FileInputStream in = app.openFileInput("n.d")) {
			assertEquals(7, StreamUtils.readInt(in));
			StreamUtils.readString(in);
			StreamUtils.readString(in);
			assertEquals(1, StreamUtils.readInt(in));
		}
		// Lunch is next due at +30 s plus a day, later than Boss at +1 h, so the alarm moves to
		// Boss.
		assertEquals(now + 3600000, onlyAlarm().triggerAtTime);
	}

	@Test
	public void remindersLoadThroughTheGivenContext() throws Exception {
		long now = System.currentTimeMillis();
		writeReminders(record(7, "Lunch", "Energy is full", 2, now + 30000, DAY, ""));
		ReminderManager reminders = ReminderManager.getInstance();
		// With the stored context null, a successful load shows loadEntries works through its
		// argument. setContext must come before scheduleNext for the alarm to appear.
		reminders.setContext(null);

		assertTrue(reminders.loadEntries(app));
		reminders.setContext(app);
		reminders.scheduleNext();

		assertEquals(now + 30000, onlyAlarm().triggerAtTime);
	}

	@Test
	public void nothingIsPostedWhileTheGameIsInTheForeground() throws Exception {
		writeReminders(record(7, "Lunch", "Energy is full", 2, System.currentTimeMillis() + 30000, DAY, ""));
		launch();

		// The alarm still fires, but launch ends resumed, with the game in the foreground, so
		// nothing is posted.
		deliver(onlyAlarm());

		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}
}
