package com.ixlerel.dev519330.app772018;

final class Audioplayer_1591351971_2760e591aa_StreamInfoListener implements AudioResultSource.ResultListener {
	final Audioplayer_1591351971_2760e591aa player;
	final AudioItem item;

	Audioplayer_1591351971_2760e591aa_StreamInfoListener(Audioplayer_1591351971_2760e591aa player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		// Hands the item and its result to the player.
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onStateChanged(String url, int state) {
		// Only a bad page or an unreachable stream records the URL; other states leave lastBadUrl unchanged.
		if (state == AudioResultSource.STATE_BAD_PAGE || state == AudioResultSource.STATE_UNREACHABLE) {
			player.lastBadUrl = url;
		}
	}
}
