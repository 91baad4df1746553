/*
 * Keeps reminders keyed by id and drives the alarm cycle around them. GameActivity.onResume sets
 * the context, loads the entries from a private file and calls scheduleNext, which drops finished
 * items, saves the rest and sets one RTC alarm for the earliest next time. The alarm reaches
 * alarmreceiver, which calls showDueNotification; that picks the item due now, notifies when the
 * game is in the background, counts down its repeats and calls scheduleNext again. appContext must
 * be set, by setContext or showDueNotification, before scheduleNext finds an item to schedule.
 */
package com.solletor.cloud.xianyuan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.SparseArray;

import com.solletor.cloud.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class ReminderManager
{
	private static ReminderManager instance = new ReminderManager();
	private static String fileName = "n.d";
	private SparseArray<NotifyItem> entries = new SparseArray<NotifyItem>();

	private Context appContext = null;

	public static ReminderManager getInstance()
	{
		return instance;
	}

	/**
	 * Overwrites the file with every entry's record, back to back in key order; returns false for
	 * a null context or on any exception.
	 */
	private Boolean saveEntries(Context context)
	{
		try
		{
			if(context != null)
			{
				FileOutputStream os = context.openFileOutput(fileName,
						Context.MODE_PRIVATE);
				for (int i = 0; i < this.entries.size(); ++i)
				{
					NotifyItem item = this.entries.valueAt(i);
					item.writeTo(os);
				}

				os.flush();
				os.close();

				return true;
			}
		} catch (Exception ex)
		{
		}
		return false;
	}

	public final Boolean loadEntries(Context context)
	{
		try
		{
			if(context != null)
			{
				// Cleared first so the file is the only source; a missing file throws, is caught,
				// and leaves the set empty while still returning true.
				this.entries.clear();

				FileInputStream is = context.openFileInput(fileName);
				if (is != null)
				{
					// read all items.
					while (is.available() > 0)
					{
						NotifyItem item = new NotifyItem();
						if (item.readFrom(is))
						{
							// A later record with the same id replaces the earlier one.
							if (this.entries.get(item.getId()) != null)
							{
								this.entries.remove(item.getId());
							}
							
							this.entries.put(item.getId(), item);
						}
					}
				}

				is.close();
			}
		} catch (Exception ex)
		{
		}

		return true;
	}

	/**
	 * Items whose computeNextTime gives 0 are removed; of the rest, the smallest time wins, with 0
	 * as the no-choice-yet marker. Example with now 1000: A at 5000 and B at 3000 selects B.
	 */
	public final void scheduleNext()
	{
		NotifyItem selectedItem = null;
		long minNextTime = 0L;

		long timeNow = System.currentTimeMillis();
		for (int i = 0; i < this.entries.size(); ++i)
		{
			NotifyItem item = this.entries.valueAt(i);
			long itemNextTime = item.computeNextTime(timeNow);
			if (itemNextTime == 0L)
			{
				this.entries.remove(item.getId());
				// Removal shifts later values down one index, so stepping back keeps the next item
				// from being skipped.
				--i;
			} else if (minNextTime == 0L || itemNextTime < minNextTime)
			{
				minNextTime = itemNextTime;
				selectedItem = item;
			}
		}

		if (selectedItem != null)
		{
			// persist all entries
			saveEntries(appContext);

			Intent intent = new Intent(appContext, alarmreceiver.class);
			PendingIntent operation = PendingIntent.getBroadcast(appContext, 0,
					intent, 0);
			AlarmManager alarmMgr = (AlarmManager) appContext
					.getSystemService(Context.ALARM_SERVICE);
			// The time is recomputed and stored as startTime so isDue matches when this alarm
			// fires; the same request code and intent make each call replace the previous alarm.
			long alarmTime = selectedItem.computeNextTime(System
					.currentTimeMillis());

			selectedItem.setStartTime(alarmTime);
			alarmMgr.set(AlarmManager.RTC, alarmTime, operation);
		}
	}

	public final void showDueNotification(Context context)
	{
		appContext = context;
		if(context != null)
		{
			NotifyItem selectedItem = null;
			long timeNow = System.currentTimeMillis();
			for (int i = 0; i < this.entries.size(); ++i)
			{
				NotifyItem item = this.entries.valueAt(i);
				if (item.isDue(timeNow))
				{
					selectedItem = item;
					break;
				}
			}
	
			if (selectedItem != null)
			{
				// In the foreground nothing is shown, but the repeat below is still consumed.
				if (!Engine.getInstance().isForeground())
				{
					NotificationManager mgr = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent intent = new Intent(context, GameActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							context, 0, intent, 0);
	
					Notification notif = new Notification();
					notif.icon = R.drawable.icon;
					notif.tickerText = selectedItem.getText();
					notif.defaults |= Notification.DEFAULT_SOUND;
					notif.setLatestEventInfo(context, selectedItem.getTitle(),
							selectedItem.getText(), pendingIntent);
					// Uses the item id as notification id, so a repeat of the same item replaces
					// its earlier notification.
					mgr.notify(selectedItem.getId(), notif);
					// play the custom sound file, if one is set
					if(selectedItem.getSoundPath() != null &&
					   !selectedItem.getSoundPath().equalsIgnoreCase("default") &&
					   selectedItem.getSoundPath().length() != 0 && 
					   new File(selectedItem.getSoundPath()).exists())
					{
						MediaPlayer mp = null;
						try {
							mp = new MediaPlayer();
							mp.setDataSource(selectedItem.getSoundPath());
							mp.prepare();
							mp.start();
							mp.setOnCompletionListener(new CompletionReleaser(this));
						}
						catch(Exception ex)
						{
							// A sound that cannot be played releases its player at once.
							if(mp != null) {
								mp.release();
							}
							ex.printStackTrace();
						}
					}				
				}
	
				// With no repeats left the item is removed; otherwise its next time becomes now
				// plus interval.
				if (selectedItem.consumeRepeat())
				{
					if (selectedItem != null)
					{
						int itemId = selectedItem.getId();
						this.entries.remove(itemId);
					}
				} else
				{
					selectedItem.setNextTime(System.currentTimeMillis()
							+ selectedItem.getInterval());
				}
			}
		}
		this.scheduleNext();
	}

	public final void setContext(Context context)
	{
		appContext = context;
	}
}
