/*
 * Shows a swipeable gallery of photos stored as app assets, with one PhotoViewerFragment per page,
 * and lets the user toggle captions, share the current photo or set it as wallpaper. getPhotoPath
 * turns a page index into an asset path, and that path feeds sharing (a copy in private storage
 * exposed through a FileProvider) and wallpaper setting (a copy in a public Pictures subfolder).
 * Setting the wallpaper first checks the storage permission, then uses either a system chooser or
 * a direct WallpaperManager write, whose success wallpaperPending and a broadcast receiver report.
 * Caption visibility is one shared flag that is pushed to the fragments the adapter holds by weak
 * reference and saved across recreation under "CaptionState".
 */
package com.ixlerel.dev519330.app772018;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is registered as its own page-change listener in onCreate, so caption state follows
 * the page that is shown and the neighbour scrolling in.
 */
public class Photogallery_1591349372_77297dceb7 extends AndromoActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Request code for the storage permission; onRequestPermissionsResult matches it to carry on
	 * setting the wallpaper after a grant.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Request code used by the rationale dialog's OK button; setWallpaperWithPermission sets it to
	 * the same value as the constant before asking.
	 */
	private int storagePermissionRequest;
	/**
	 * When true, onCreate opens on the page named by the "index_position" extra; while it is false
	 * the intent's index is ignored.
	 */
	private boolean useIntentIndex = false;
	/**
	 * Computed once when the activity is built; it controls the wallpaper menu entries and both
	 * wallpaper paths.
	 */
	private boolean canSetWallpaper = !WallpaperCapability.isUnsupported();
	private boolean canShare = true;
	private boolean captionsEnabled = true;
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager write. WallpaperChangeReceiver shows the success
	 * toast only while it is true, then clears it; an IOException during the write clears it as
	 * well.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts equal to captionsEnabled; onCreate and onRestoreInstanceState overwrite it from saved
	 * state.
	 */
	private boolean captionsVisible = captionsEnabled;
	private ViewerStateHelper viewerStateHelper = null;
	int pendingIndex = -1;

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// While dragging, both the current page and the page to its right can be on screen, so
		// both get the caption state without animation. updateFragment ignores a position equal to
		// the page count.
		updateFragment(position, this.captionsVisible, false);
		updateFragment(position + 1, this.captionsVisible, false);
	}

	@Override
	public void onPageSelected(final int position) {
		this.viewPager.pageChangeListener = null;
		this.updateFragment(position, this.captionsVisible, false);
	}

	private Uri saveImage(final int position, boolean wallpaper) {
		Uri selectedImageUri;
		String path = getPhotoPath(position);

		if (path != "") {
			selectedImageUri = Uri.parse(path);

			if (selectedImageUri != null) {

				String name = selectedImageUri.getLastPathSegment();
				// The extension keeps its dot and is taken from the last dot, so "a.b.png" gives
				// ".png". A name without a dot falls back to ".jpg".
				String ext = (name != null && name.contains(".")) ? name.substring(name.lastIndexOf(".")) : ".jpg";

				if (wallpaper) {
					if (name == null || "".equals(name)) {
						name = "wallpaper";
						ext = ".jpg";
					} else {
						name = "wallpaper";
					}
				} else if (name == null || "".equals(name)) {
					name = "image";
					ext = ".jpg";
				}

				final File pictures;
				// Froyo added the public Pictures directory call; older releases build the same
				// location by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "The Elephant");
				} else {
					pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "The Elephant");
				}
				// Creates the folder and any missing parent folders on the first save.
				if (!pictures.exists()) pictures.mkdirs();

				File outputFile = null;
				String outputPath = pictures.getAbsolutePath();

				if (outputPath != null) {
					outputPath = uniqueFilePath(outputPath, name, ext);
				}
				if (outputPath != null) {
					Uri uri = Uri.parse(outputPath);
					if (uri != null) {
						outputFile = new File(uri.getPath());
					}
					selectedImageUri = uri;
				} else {
					selectedImageUri = null;
				}
				if (outputFile != null) {
					try {
						// openFd reads the asset through a file descriptor, which AssetManager
						// allows only for assets stored uncompressed; otherwise it throws and the
						// copy is skipped.
						copyAsset(getResources().getAssets().openFd(path), outputFile);
						// Asks the media scanner to index the new file so other apps can see it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, selectedImageUri);
						this.sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				selectedImageUri = null;
			}
		} else {
			selectedImageUri = null;
		}

		return selectedImageUri;
	}

	/**
	 * Returns a content URI for imageFile. An existing MediaStore row is matched by its DATA path.
	 * Otherwise a row is inserted, but only if the file exists (or, where the MediaStore refuses
	 * that, its FileProvider URI is returned). Returns null when neither applies.
	 */
	private static Uri getMediaStoreUri(final Context context, final File imageFile) {
		final String imagePath = imageFile.getAbsolutePath();
		final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final Cursor cursor = context.getContentResolver().query(uri,
			new String[] { MediaStore.Images.Media._ID },
			MediaStore.Images.Media.DATA + "=? ",
			new String[] { imagePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt( cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			// The row id is appended to the images collection URI, so id 42 gives that
			// collection's URI followed by /42.
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null) cursor.close();
		if (imageFile.exists()) {
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, imagePath);

			try {
				return context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (IllegalArgumentException e) {
				// Android 10 and later refuse rows by DATA path: the file goes out through the FileProvider.
				return FileProviderWrapper.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
			}
		} else {
			return null;
		}
	}

	private static String uniqueFilePath(final String path, final String name, final String ext) {
		String file = name + ext;
		File output = new File(path, file);
		int suffix = 0;
		while (output.exists()) {
			suffix++;
			file = name + suffix + ext;
			output = new File(path, file);
		}
		return "file://" + path + File.separator + file;
	}

	/**
	 * Setting the wallpaper saves a copy to public storage, so WRITE_EXTERNAL_STORAGE is checked
	 * first. If it is granted, the current page is set at once. If not, the permission is
	 * requested, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult carries on after a grant. Cancelling the dialog does nothing.
	 */
	private void setWallpaperWithPermission() {
		storagePermissionRequest = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Photogallery_1591349372_77297dceb7.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									storagePermissionRequest);
								break;
							default:
								break;
						}
					}
				};
				showRationaleDialog(getString(R.string.file_save_permission_request), listener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		} else {
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * Only positions inside the adapter's range are touched. instantiateItem returns the fragment
	 * the adapter already has for that position or makes the adapter create one, and records it in
	 * the adapter's weak map.
	 */
	private void updateFragment(final int position, final boolean captionsVisible, final boolean animate) {
		if (position >= 0 && position < pagerAdapter.getCount()) {
			final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captionsVisible, animate);
			}
		}
	}

	/**
	 * Streams the asset into outFile in 8 KB chunks. A failure is printed and rethrown to the
	 * caller. Both streams are closed in finally, and an error while closing is rethrown too.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File outFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outFile));
			byte[] b = new byte[1024*8];
			for (int read; (read = in.read(b)) != -1;) {
				out.write(b, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showRationaleDialog(final String message, final DialogInterface.OnClickListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
		dialog.show();
	}

	/**
	 * Copies the photo asset into app-private storage under a name made of the current time in
	 * milliseconds plus the asset's extension, such as 1700000000000.jpg. It then attaches a
	 * FileProvider URI for the copy and grants the receiving app read permission. An exception
	 * inside the copy, an index with no photo, or sharing being off all give null.
	 */
	private Intent createShareIntent(final int index){
		Intent share = null;
		if (this.canShare) {
			share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			String path = getPhotoPath(index);
			if (path != "") {
				String ext = path.substring(path.lastIndexOf("."));
				String name = System.currentTimeMillis() + ext;
				File file = new File(getFilesDir(), name);
				try (InputStream is = getAssets().open(path); FileOutputStream fos = new FileOutputStream(file)) {
					int size = 1024;
					byte[] buffer = new byte[size];
					int len = 0;
					// Till file is available to read, we will keep writing it to device memory
					while ((len = is.read(buffer, 0, size)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
					is.close();
					// The authority is the package name plus ".provider"; FileProvider accepts it
					// only if it matches the provider declared for the app.
					Uri shareUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					share.putExtra(Intent.EXTRA_STREAM, shareUri);
				} catch (Exception e) {
					share = null;
				}
			} else
				share = null;
		}
		return share;
	}

	/**
	 * Wraps the share intent in a system chooser with a title from resources. It returns null when
	 * sharing is off or the intent could not be built.
	 */
	private Intent createShareChooser(final int index) {
		if (this.canShare) {
			final Intent share = createShareIntent(index);

			if (share != null) {
				return Intent.createChooser(share, getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * Maps a page index to an asset path under the gallery_0 folder. An index out of range or an
	 * empty entry in the resource array gives an empty string, which callers check before they use
	 * the path.
	 */
	private String getPhotoPath(final int index) {
		String[] photo_files = getResources().getStringArray(R.array.Photogallery_1591349372_77297dceb7_photo_files);
		String photo_dir;

		if (index >= 0 && index < photo_files.length ) {
			if (!photo_files[index].isEmpty()) {
				photo_dir = "Photogallery_1591349372_77297dceb7/gallery_0/";
				return photo_dir + photo_files[index];
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * On Gingerbread and later, or when WallpaperSetter prefers a chooser, the work goes to
	 * setAsWallpaper. Otherwise the asset stream is written straight to WallpaperManager.
	 * wallpaperPending is set first so the change broadcast can show the success toast; a failure
	 * clears it and shows an error toast.
	 */
	private void setWallpaper(final int index) {
		if (this.canSetWallpaper) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSetter.prefersChooser()) {
				setAsWallpaper(index);
			} else {
				final String path = getPhotoPath(index);

				if (path != "") {
					try {
						this.wallpaperPending = true;
						final InputStream stream = getResources().getAssets().open(path);
						final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						try {
							wallpaperManager.setStream(stream);
						} finally {
							stream.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						this.wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Saves a public copy of the photo, gets a MediaStore or FileProvider URI for it, and offers
	 * that URI through an ACTION_ATTACH_DATA chooser with read and write grants. If no activity
	 * can handle the chooser, WallpaperSetter's fallback is launched when there is one; otherwise
	 * the asset is streamed to WallpaperManager as in setWallpaper. A null save result stops with
	 * an error toast, and a null content URI stops silently.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setAsWallpaper(final int index) {
		if (this.canSetWallpaper) {
			final String path = getPhotoPath(index);

			if (path != "") {
				// canSetWallpaper is passed as the wallpaper flag. It is always true at this point
				// because the method returned earlier otherwise, so the copy is named after
				// "wallpaper".
				Uri capturedUri = saveImage(index, this.canSetWallpaper);
				if (capturedUri == null) { Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show(); return; }
				File file = new File(capturedUri.getPath());

				final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
				final Uri dataUri = getMediaStoreUri(this, file);
				if (dataUri != null) {
					intent.setDataAndType(dataUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					Intent setter = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					setter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					getActivityTitleForAnalytics();
					try
					{
						this.startActivity(setter);
					}
					catch (ActivityNotFoundException anfe)
					{
						if (WallpaperSetter.hasFallback()) {
							WallpaperSetter.launchFallback(this);
						} else {
							try {
								if (path != "") {
									try {
										this.wallpaperPending = true;
										final InputStream stream = getResources().getAssets().open(path);
										final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										try {
											wallpaperManager.setStream(stream);
										} finally {
											stream.close();
										}
										getActivityTitleForAnalytics();
									} catch (IOException ioe) {
										this.wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {}
						}
					}
				}
			}
		}
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps both unpinned detail styles to their pinned counterparts; any other style id passes
		// through unchanged.
		int resId = super.getDetailOverridesResId();
		// Detail pages are always shown with a pinned toolbar
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Photogallery_1591349372_77297dceb7_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The switch maps the context menu group added in onCreateContextMenu to an action. Group
		// 2 is consumed with no action, and any other group goes to the superclass.
		final int current = viewPager.getCurrentItem();
		if (current != -1) {
			switch (item.getGroupId()) {
				case GROUP_WALLPAPER:
					if (this.canSetWallpaper) {
						setWallpaperWithPermission();
					}
					break;
				case 2:
					break;
				case GROUP_SHARING:
					if (this.canShare) {
						final Intent share = this.createShareChooser(current);
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Photogallery_1591349372_77297dceb7_activity_title);

        // Restores the caption visibility saved in onSaveInstanceState, with captions shown when
        // the key is missing; a fresh start uses captionsEnabled.
        this.captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsEnabled;

		this.viewerStateHelper = ViewerStateHelper.getInstance(this);

		final IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver stays registered for the life of the activity and is unregistered in
		// onDestroy; it tells the user when a direct wallpaper write has finished.
		registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		final Resources resources = getResources();
		// Converts a 16dp gap between pages into pixels for this screen's density, for example 32
		// px at density 2.0.
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(this);
		if (this.useIntentIndex) {
			final Bundle data = getIntent().getExtras();
			final int index = (data != null) ? data.getInt("index_position", -1) : -1;
			if (index != -1) {
				viewPager.setCurrentItem(index, false);
			}
		}

		// Loads the content ad into its layout; onDelayedAdLoad repeats this load.
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (this.canSetWallpaper) { menu.add(GROUP_WALLPAPER, 0, 0, R.string.photo_context_menu_wallpaper); }
		if (this.canShare) { menu.add(GROUP_SHARING, 0, 0, R.string.photo_context_menu_share); }
	}

	/**
	 * Context menu group ids that onContextItemSelected dispatches on; they must stay different
	 * from 2, which that method consumes with no action.
	 */
	private static final int GROUP_WALLPAPER = 1;

	private static final int GROUP_SHARING = 3;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		// Remove captions if disabled
		if (menu != null) {
			if (!this.captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			// Remove set wallpaper if not available
			if (!this.canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// Add specific controls for option menu
		if (this.canShare) {
			// Share is added in code rather than from the menu resource, pinned to the action bar
			// and given its icon.
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon(R.drawable.ic_share_black_24dp );
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				setWallpaperWithPermission();
				return true;
			case R.id.captions:
				// Toggling flips the shared flag, animates the change on the visible page and
				// applies it without animation to every other page whose fragment is still
				// referenced. Pages created later read captionsVisible in getItem.
				this.captionsVisible = !this.captionsVisible;
				final int current = viewPager.getCurrentItem();
				this.updateFragment(current, this.captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment existing = null;
					WeakReference<Fragment> ref = pagerAdapter.fragments.get(i);
					if (ref != null) {
						existing = ref.get();
					}
					final PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
					if (i != current && fragment != null) {
						fragment.setCaptionsVisible(this.captionsVisible, false);
					}
				}
				return true;
			case R.id.share:
				final Intent share = this.createShareChooser(viewPager.getCurrentItem());
				if (share != null) {
					startActivity(share);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// A grant carries on with the page that is current when the result arrives.
					setWallpaper(viewPager.getCurrentItem());
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and default as onCreate, and runs before the superclass restores
			// the rest of the saved state.
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("CaptionState", this.captionsVisible);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Creates one PhotoViewerFragment for each entry of the photo file array and keeps a weak
	 * reference to each instantiated fragment, keyed by position. This lets the activity reach
	 * live pages without holding destroyed ones in memory. destroyItem clears a reference but
	 * leaves its key in the map, so readers must check for a null referent.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			WeakReference<Fragment> ref = fragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount() {
			// Re-reads the resource array on every call. getItem indexes the titles and captions
			// arrays with the same position, so those arrays need at least as many entries.
			return getResources().getStringArray(R.array.Photogallery_1591349372_77297dceb7_photo_files).length;
		}

		@Override
		public Fragment getItem(final int position) {
			final Resources resources = getResources();
			if (resources != null) {
				final String[] files = resources.getStringArray(R.array.Photogallery_1591349372_77297dceb7_photo_files);
				final String[] titles = resources.getStringArray(R.array.Photogallery_1591349372_77297dceb7_photo_titles);
				final String[] captions = resources.getStringArray(R.array.Photogallery_1591349372_77297dceb7_photo_captions);
				if (files != null && titles != null && captions != null) {
					// Unlike getPhotoPath, an empty file entry still gives a folder path here. The
					// fragment gets the activity's current caption state.
					return PhotoViewerFragment.newInstance("Photogallery_1591349372_77297dceb7/gallery_0/" + files[position], titles[position], captions[position], captionsVisible, viewerStateHelper);
				}
			}
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> ref = fragments.get(position);
				// The old reference for this position is cleared before it is replaced, so only
				// the newest fragment is tracked.
				if (ref != null) {
					ref.clear();
				}
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}

	/**
	 * Runs for every wallpaper-changed broadcast, whatever its source. It shows a toast only while
	 * this activity has a direct write pending, then clears the flag so one change gives one
	 * toast.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
