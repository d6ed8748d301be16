package com.ixlerel.dev519330.app772018;

/*synthetic*/
final class Audioplayer_1591351971_2760e591aa$16 implements AudioResultSource.ResultListener {
	/*synthetic*/
	final Audioplayer_1591351971_2760e591aa player;
	/*synthetic*/
	final AudioItem item;

	/*synthetic*/Audioplayer_1591351971_2760e591aa$16(Audioplayer_1591351971_2760e591aa player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		// Hands the item and its result to the player.
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onStateChanged(String str, int state) {
		// Only states -3 and -1 record the URL; other states leave lastBadUrl unchanged.
		if (state == -3 || state == -1) {
			player.lastBadUrl = str;
		}
	}
}
