/*
 * Shows one gallery page: a photo decoded from an asset, with a title and caption beneath it that
 * can be shown or hidden, with or without a fade. newInstance puts the asset path, title and
 * caption in the arguments bundle. The caption flag and the ViewerStateHelper are plain fields, so
 * a page re-created by the system takes both back from the shared helper in onCreateView.
 * setCaptionsVisible writes the flag to the helper as well, so pages made later start in the same
 * state.
 */
package com.ixlerel.dev519330.app772018;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the photo gallery: a photo from the assets with its title and caption below it.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";

    /**
     * Null after a re-creation, since only newInstance sets it; onCreateView then fetches the
     * shared instance.
     */
    private ViewerStateHelper viewerStateHelper;
    private boolean captionsVisible;
    private View captions;

    public static PhotoViewerFragment newInstance(final String assetPath, final String title, final String caption, final boolean captionsVisible, final ViewerStateHelper viewerStateHelper) {
        final Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        final PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        fragment.captionsVisible = captionsVisible;
        fragment.viewerStateHelper = viewerStateHelper;
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The helper is null only when newInstance was skipped, so the flag is taken from the
        // helper rather than the field's default of false.
        if (viewerStateHelper == null) {
            // Re-created by the FragmentManager (after a rotation), not by newInstance.
            viewerStateHelper = ViewerStateHelper.getInstance(getActivity());
            captionsVisible = viewerStateHelper.captionsVisible;
        }
        final View view = inflater.inflate(R.layout.photo_viewer, container, false);
        final Bundle args = getArguments();
        final ImageView photo = view.findViewById(R.id.photo);
        try {
            final InputStream in = inflater.getContext().getAssets().open(args.getString(ARG_ASSET_PATH));
            photo.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A long press opens the activity's context menu (wallpaper, share).
        registerForContextMenu(photo);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captions = view.findViewById(R.id.captions);
        // Applied without a fade so a new page appears at once in the current state.
        setCaptionsVisible(captionsVisible, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view lets later setCaptionsVisible calls store the state without touching a
        // view that is gone.
        captions = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is set. Before the view
     * exists the state is kept for it.
     */
    public void setCaptionsVisible(final boolean visible, final boolean animate) {
        captionsVisible = visible;
        if (viewerStateHelper != null) {
            viewerStateHelper.captionsVisible = visible;
        }
        final View view = captions;
        if (view == null) {
            return;
        }
        // Cancelling stops a fade still running from an earlier call; its end action does not run,
        // so it cannot set the old visibility after this call.
        view.animate().cancel();
        if (animate) {
            // Made visible before a fade-in so the rising alpha can be seen; on a fade-out it
            // becomes GONE only when the fade ends.
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(visible ? 1f : 0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Alpha is set along with visibility so a later fade starts from a matching value.
            view.setAlpha(visible ? 1f : 0f);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
