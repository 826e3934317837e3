/*
 * Shows video entries as rows, each with a thumbnail loaded by an image fetcher and a caption in
 * the configured foreground color with a contrasting shadow. Tapping a row opens the entry's video
 * id as a URI with ACTION_VIEW in a new task, then plays a transition and vibrates.
 */
package net.welnetix.core.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.VideoEntry;
import net.welnetix.core.v2.util.Util;

public class VideosAdapter extends BaseAdapter {

	private ArrayList<VideoEntry> mVideos;
	private Activity mActivity;
	/**
	 * The field is static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater=null;
	private Context mContext;
    private ImageResizer mImageWorker;

	public VideosAdapter(Context context, Activity _activity, ArrayList<VideoEntry> _videos) {
        mActivity = _activity;
        mContext = context;
        mVideos = _videos;
        inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mVideos.size();
	}

	/**
	 * Returns the position instead of the VideoEntry; getView reads mVideos directly instead.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi=convertView;
		// Inflates only when no row is recycled, with no parent, so recycled rows keep their
		// layout.
		if(convertView == null)
			vi = inflater.inflate(R.layout.video_list_item_old, null);

        VideoEntry mVideo = mVideos.get(position);
		TextView mName = (TextView) vi.findViewById(R.id.text);
		final String videoId = mVideo.getVideoId();

		final ImageView imageThumb = (ImageView)vi.findViewById(R.id.imageVideo);
        imageThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// A new fetcher is built on every bind, but it uses the shared "welnetixCache" cache, so
		// images loaded before come from the cache.
		mImageWorker = new ImageFetcher(mContext, Utils.getLongestScreenDimension(mContext));
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "welnetixCache"));
		mImageWorker.setImageFadeIn(true);
        // The thumbnail URL is turned into a URI by Utils before loading.
        mImageWorker.loadImage(Utils.getUriForImageThumb(mVideo.getUrlThumb()), imageThumb);

		mName.setText(mVideo.getText());
        mName.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));
        // Shadow radius 2, offset 1 px right and 0 down, in a color chosen for contrast with the
        // foreground color.
        mName.setShadowLayer(2.0f, 1.0f, 0.0f, Util.getColorToShadowTextContrast(Util.getCfg(mContext).foregroundHEX));

		vi.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				// The video id is parsed directly as a URI, so it must hold a full link that some
				// installed app can open.
				Intent intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(videoId)); 
				intentLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// no mantiene el video adentro de un actividad
				startActivityWithTransition(intentLink);
			}
		});

		
		return vi;
	}

    private void startActivityWithTransition(Intent intent) {
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        Utils.vibrate(mContext);
    }

    /**
     * Does the same three steps as startActivityWithTransition.
     */
    private void startActivityWithTransitionYou(Intent intent) {
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        Utils.vibrate(mContext);
    }
}
