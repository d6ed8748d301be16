package com.ixlerel.dev519330.app772018;

/*synthetic*/
final class Audioplayer_1591351971_2760e591aa$17 implements TrackInfoListener {
	/*synthetic*/
	final Audioplayer_1591351971_2760e591aa player;
	/*synthetic*/
	final AudioItem item;

	/*synthetic*/Audioplayer_1591351971_2760e591aa$17(Audioplayer_1591351971_2760e591aa player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Closes dialog 3 once the track info arrives, then fills the track fields and shows
		// dialog 2.
		this.player.removeDialog(3);
		Audioplayer_1591351971_2760e591aa.access$5300(this.player);
		this.player.trackTitle = this.item.title;
		// A null trackInfo blanks artist, album and year, so values from the previous track are
		// not shown.
		if (trackInfo != null) {
			this.player.trackArtist = trackInfo.artist;
			this.player.trackAlbum = trackInfo.album;
			this.player.trackYear = trackInfo.year;
		} else {
			this.player.trackArtist = "";
			this.player.trackAlbum = "";
			this.player.trackYear = "";
		}
		// Shoutcast text is always cleared for a plain item.
		this.player.trackShoutcast = "";
		this.player.trackDescription = this.item.description;
		Audioplayer_1591351971_2760e591aa.access$5100(this.player);
		// The flag is set before dialog 2 is shown.
		this.player.showingTrackInfo = true;
		Audioplayer_1591351971_2760e591aa.access$5500(this.player);
		this.player.showDialog(2);
	}
}
