/*
 * Shows the image paths passed in the Intent full screen in a ViewPager, opening at the selected
 * position. One ImageFetcher serves every page. The adapter creates an ImageDetailFragmentM1 for
 * each position and tracks the live pages by position. After each pager update it loads the image
 * into any page whose ImageView exists but is still empty. Tapping the logo closes the gallery.
 */
package net.welnetix.core.v1.commons.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.ui.ImageDetailFragmentM1;
import net.welnetix.core.v2.util.Util;

/**
 * Galeria a pantalla completa de las imagenes recibidas, empezando por la seleccionada.
 */
public class ImageGalleryActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * The list is read from the Intent; getCount and finishUpdate index into it by page position.
	 */
	private ArrayList<String> mImagesPaths;
	private ImageFetcher mImageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getImageGalleryActivityLayoutResId(this));

		mImagesPaths = getIntent().getStringArrayListExtra("com.welnetix.puublix2.extra.images_paths");
		// When the extra is missing the gallery opens at the first image.
		int position = getIntent().getIntExtra("com.welnetix.puublix2.extra.pos_image_selected", 0);

		mImageFetcher = new ImageFetcher(this, Utils.getLongestScreenDimension(this));
		// The cache is found or created under the name "welnetixCache" and attached before any
		// page asks for an image.
		mImageFetcher.setImageCache(ImageCache.findOrCreateCache(this, "welnetixCache"));

		// Color.parseColor throws IllegalArgumentException if the configured string is malformed;
		// the Configuration default is "#2B2B2B".
		findViewById(R.id.headBar).setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));
		findViewById(R.id.logoEmpresa).setOnClickListener(this);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new GalleryPagerAdapter());
		// Called after setAdapter, because the pager has no items before an adapter is set.
		pager.setCurrentItem(position);
	}

	@Override
	public void onClick(View v) {
		finish();
		// Swaps in the close animations for the exit transition; it runs right after finish.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Holds the pages currently instantiated, keyed by position. destroyItem removes entries,
		 * so finishUpdate only reaches pages that still exist.
		 */
		private final SparseArray<ImageDetailFragmentM1> mPages = new SparseArray<ImageDetailFragmentM1>();

		public GalleryPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return mImagesPaths.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment gets its position and the whole list of paths.
			return ImageDetailFragmentM1.newInstance(position, mImagesPaths);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super can return a fragment restored by the fragment manager instead of a new one
			// from getItem; either way it is recorded.
			ImageDetailFragmentM1 page = (ImageDetailFragmentM1) super.instantiateItem(container, position);
			mPages.put(position, page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mPages.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// The pages only build their views; the gallery loads each image once the view exists.
			for (int i = 0; i < mPages.size(); i++) {
				ImageView imageView = mPages.valueAt(i).getImageView();
				// The empty-drawable check stops pages that are already loaded from being fetched
				// again on every update. For example, after a swipe to page 3 with pages 2, 3 and
				// 4 alive, only the newly created page 4 loads; its path is taken by keyAt, not by
				// loop index.
				if (imageView != null && imageView.getDrawable() == null)
					mImageFetcher.loadImage(mImagesPaths.get(mPages.keyAt(i)), imageView);
			}
		}
	}
}
