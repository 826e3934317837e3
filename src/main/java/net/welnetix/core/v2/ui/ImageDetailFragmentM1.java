/*
 * Shows one image from a list of image paths, and picks its layout and behaviour from the type of
 * the hosting activity. newInstance packs the index and the path list into the fragment arguments,
 * and onCreate reads them back. onCreateView inflates the view. Under the two notification detail
 * hosts it also wires a tap that opens the full gallery at the same index. onActivityCreated then
 * asks the host's ImageWorker to load the path into that view, and cancelWork undoes the load and
 * drops the view reference.
 */
package net.welnetix.core.v2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.customcontrols.ScaleImageView;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.m1.ui.DetailFidelizacionNotificationActivity;
import net.welnetix.core.v1.m1.ui.DetailNotificationActivity;
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;

public class ImageDetailFragmentM1 extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate; if only one side is renamed, onCreate
     * reads defaults instead.
     */
    private static final String IMAGE_DATA_EXTRA = "resId";
    private static final String IMAGE_DATA_EXTRA_ARRAY = "resArray";
    private ImageView mImageView;
    /**
     * Index into mPaths of the image this fragment shows; it is -1 when the fragment has no
     * arguments bundle.
     */
    private int mImageNum;
    private ArrayList<String> mPaths = new ArrayList<String>();
    private ImageWorker mImageWorker;


    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number to load
     * @param mPaths The paths of all images
     * @return A new instance of ImageDetailFragmentM1 with imageNum and paths extras
     */
    public static ImageDetailFragmentM1 newInstance(int imageNum,ArrayList<String> mPaths) {

        Log.i("Welnetix", "Crear DetailFragment");
        // The values go into the arguments bundle rather than fields because the framework keeps
        // and restores arguments when it recreates the fragment through the empty constructor.
        final ImageDetailFragmentM1 f = new ImageDetailFragmentM1();
        final Bundle args = new Bundle();
        args.putInt(IMAGE_DATA_EXTRA, imageNum);
        args.putStringArrayList(IMAGE_DATA_EXTRA_ARRAY, mPaths);
        f.setArguments(args);
        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public ImageDetailFragmentM1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize the mImageNum and paths from the extras stored in this fragment's bundle
        mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
        mPaths = getArguments().getStringArrayList(IMAGE_DATA_EXTRA_ARRAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // The three host checks are separate ifs, so the layout comes from whichever host type
        // matches; a host of none of these types leaves v null.
        if (ImageGalleryActivity.class.isInstance(getActivity())) {
            v =  inflater.inflate(R.layout.fragment_image_detail, container, false);

            mImageView = (ImageView) v.findViewById(R.id.imageView);


        }
        if (DetailNotificationActivity.class.isInstance(getActivity())) {
            v =  inflater.inflate(R.layout.fragment_image_detail_2, container, false);

            mImageView = (ImageView) v.findViewById(R.id.imageView);
            // A tap reopens the same list in the gallery with the whole path list plus this
            // fragment's index, so the gallery starts on the tapped image; for example, index 2 of
            // five paths opens on the third image.
            mImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intentGallery = new Intent(ImageDetailFragmentM1.this.getActivity(), ImageGalleryActivity.class);
                    intentGallery.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths",mPaths);
                    intentGallery.putExtra("com.welnetix.puublix2.extra.pos_image_selected", mImageNum);
                    startActivity(intentGallery);
                    getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);


                }
            });

        }
        if (DetailFidelizacionNotificationActivity.class.isInstance(getActivity())) {
            v =  inflater.inflate(R.layout.fragment_image_detail_2, container, false);

            mImageView = (ImageView) v.findViewById(R.id.imageView);
            mImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intentGallery = new Intent(ImageDetailFragmentM1.this.getActivity(), ImageGalleryActivity.class);
                    intentGallery.putStringArrayListExtra("com.welnetix.puublix2.extra.images_paths",mPaths);
                    intentGallery.putExtra("com.welnetix.puublix2.extra.pos_image_selected", mImageNum);
                    startActivity(intentGallery);
                    getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);


                }
            });

        }




        // Return the View
        return v;


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the two notification hosts load here; under the gallery host the view is inflated
        // but this method starts no load. It relies on onCreateView having run first so that
        // mImageView is set.
        if (DetailNotificationActivity.class.isInstance(getActivity())) {
            mImageWorker = ((DetailNotificationActivity)getActivity()).getImageWorker();
            mImageWorker.loadImage(mPaths.get(mImageNum), mImageView);


        }
        if (DetailFidelizacionNotificationActivity.class.isInstance(getActivity())) {
            mImageWorker = ((DetailFidelizacionNotificationActivity)getActivity()).getImageWorker();
            mImageWorker.loadImage(mPaths.get(mImageNum), mImageView);

        }

    }

    /**
     * Returns the image view as a ScaleImageView.
     *
     */
    public ScaleImageView getImageView() {
        // The cast throws ClassCastException if the inflated layout's imageView is a plain
        // ImageView rather than a ScaleImageView.
        return (ScaleImageView) mImageView;
    }




    public void cancelWork() {
        // Cancels any load still pending for this view, then clears its drawable and drops the
        // reference, so getImageView returns null afterwards.
        ImageWorker.cancelWork(mImageView);
        mImageView.setImageDrawable(null);
        mImageView = null;
    }
}
