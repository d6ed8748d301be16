/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying the track info could
 * not be fetched, using the player as context.
 */
package com.ixlerel.dev519330.app772018;

import android.widget.Toast;

final class Audioplayer_1591351971_2760e591aa_TrackInfoErrorToast implements Runnable {
	final Audioplayer_1591351971_2760e591aa player;

	Audioplayer_1591351971_2760e591aa_TrackInfoErrorToast(Audioplayer_1591351971_2760e591aa player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
