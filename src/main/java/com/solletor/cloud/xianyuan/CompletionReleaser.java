/*
 * Releases each MediaPlayer it is attached to once playback completes, freeing the player.
 */
package com.solletor.cloud.xianyuan;

import android.media.MediaPlayer;

final class CompletionReleaser implements MediaPlayer.OnCompletionListener
{
	final ReminderManager owner;

	CompletionReleaser(ReminderManager owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		mp.release();
	}
}
