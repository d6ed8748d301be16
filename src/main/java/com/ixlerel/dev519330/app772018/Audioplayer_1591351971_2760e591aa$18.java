package com.ixlerel.dev519330.app772018;

/*synthetic*/
final class Audioplayer_1591351971_2760e591aa$18 implements Runnable {
	/*synthetic*/
	final Audioplayer_1591351971_2760e591aa player;
	/*synthetic*/
	final AudioItem item;

	/*synthetic*/Audioplayer_1591351971_2760e591aa$18(Audioplayer_1591351971_2760e591aa player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 without loaded info, with only title and description filled.
		this.player.removeDialog(3);
		Audioplayer_1591351971_2760e591aa.access$5300(this.player);
		// Unlike the info-loaded path, access$5500 runs here before the fields are set.
		Audioplayer_1591351971_2760e591aa.access$5500(this.player);
		this.player.trackTitle = this.item.title;
		// The other fields are blanked so an earlier track's values do not carry over.
		this.player.trackArtist = "";
		this.player.trackAlbum = "";
		this.player.trackYear = "";
		this.player.trackShoutcast = "";
		this.player.trackDescription = this.item.description;
		Audioplayer_1591351971_2760e591aa.access$5100(this.player);
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
