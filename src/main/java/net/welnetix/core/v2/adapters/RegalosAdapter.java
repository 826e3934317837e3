/*
 * Binds a list of redeemable gifts (Regalo) into rows with an image, name, description, point cost
 * and a redeem button, and runs the redemption request. The constructor builds one image fetcher
 * sized from the screen and reads the device id and API key from default shared preferences;
 * getView uses the device id to decide whether to show the button, and BuyProduct sends both
 * values to the server. A redeem tap asks for confirmation, checks the network, then starts
 * BuyProduct, which posts in the background and reports the outcome on the UI thread. The success
 * path casts the context to FidelizacionActivity to refresh the list, so the adapter is meant to
 * be hosted by one.
 */
package net.welnetix.core.v2.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.ui.ImageGalleryActivity;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v2.model.Regalo;
import net.welnetix.core.v2.model.Usuario;
import net.welnetix.core.v2.ui.BuyedDialog;
import net.welnetix.core.v2.ui.FidelizacionActivity;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Array adapter whose getView builds its own rows, and whose inner BuyProduct task uses the
 * adapter's context, preferences values and shared progress dialog.
 */
public class RegalosAdapter extends ArrayAdapter<Regalo> {

	private final Activity mContext;
	private final Usuario mUser;
	private FragmentManager fragmentManager;
	private final List<Regalo> mRegalos;
	/**
	 * Set from outside, typically while the list scrolls; while true, getView starts no image
	 * loads for rows that have an image.
	 */
	public boolean isScrolling;
	private ImageResizer mImageWorker;
	private ImageFetcher mImageFetcher;
	/**
	 * Decoded on first use by their getters and then reused for every later row.
	 */
	private Bitmap mDefaultCoverBitmap;
	private Bitmap mIconNewBitmap;
	private Bitmap mIconFramesBitmap;
	private Handler mHandler = new Handler();
    private SharedPreferences mPreferences;
    /**
     * Shared by every BuyProduct task: created and shown in onPreExecute, then dismissed in
     * onPostExecute.
     */
    private ProgressDialog progress;
    boolean editModeActivated;
    /**
     * Both default to an empty string when the preference is missing, and are filled in the
     * constructor. An empty device id hides every redeem button.
     */
    private String idUserDevice = "";
    private String x_api_key = "";

    //cache para el thumbs de las imagenes
	private HashMap<String, SoftReference<String>> thumbTextCache = new HashMap<String, SoftReference<String>>();

	/**
	 * The list passed to super is the same object stored in mRegalos, so getItem(position) and the
	 * click handler's mRegalos.get(position) read the same entries.
	 */
	public RegalosAdapter(Activity context, List<Regalo> regalos, Usuario usuario , FragmentManager fm) {
		super(context, R.layout.list_item_m4_fidelizacion, R.id.title, regalos);
		this.mContext = context;
		this.mRegalos = regalos;
        this.mUser = usuario;
        fragmentManager = fm;

        //calculamos la dimension de la pantalla mayor
		DisplayMetrics displayMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Half of the larger screen side is the target image size. For example, 1920x1080 gives
        // 1920/2 = 960.
        int longest = (height > width ? height : width)/2 ;
        
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, "welnetixCache");
		// The memory cache gets a quarter of the app's memory; the disk cache is named
		// "welnetixCache", the same name VideosAdapter uses.
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to
													// 25% of app memory
		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		mImageFetcher = new ImageFetcher(mContext, longest);
		mImageFetcher.setImageFadeIn(false);
		mImageFetcher.addImageCache(fragmentManager, cacheParams);
		// getView loads images through this alias of the fetcher, so they share the cache
		// configured above.
		mImageWorker = mImageFetcher;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        //recuperamos preferencias
        idUserDevice = mPreferences.getString("id_device","");
        x_api_key = mPreferences.getString("X-API-KEY","");

	}



	/**
	 * Delegates to ArrayAdapter, so filtering works exactly as in the base class.
	 */
	@Override
	public Filter getFilter() {
		return super.getFilter();
		
	}

	/**
	 * Delegates to ArrayAdapter, so every row has the same view type.
	 */
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}



	/**
	 * Reuses a recycled row only if its tag is a RegaloHolder, and otherwise inflates one. It then
	 * fills every field on each call, because a recycled row still shows the previous gift's data.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
        Regalo regalo = getItem(position);

        /*
		 * ViewHolder pattern. Caches view fields into the holder class as tag into the rootView, so that
		 * we don't need to call findViewById over and over on subsequent list scrolling. When convertView is not null, we can reuse
		 * it directly, there is no need to re-inflate it. We only inflate a new View when the convertView supplied by
		 * ListView is null.
		 */
		if (rowView == null || !(rowView.getTag() instanceof RegaloHolder)) {
			// no hay vista reciclada, tenemos que crear una nueva
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_item_m4_fidelizacion, parent, false);
			
			// Creamos un objeto holder con un objeto layout y sus views asignadas al holder
			RegaloHolder viewHolder = new RegaloHolder();
			// Kept only for the font pass below. The holder does not keep it, because fonts are
			// set once per inflated row.
			ViewGroup mLayoutRootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);
			viewHolder.layoutContainer = (LinearLayout) rowView.findViewById(R.id.layoutContainer);
			viewHolder.title = (TextView) rowView.findViewById(R.id.titleProduct);
			viewHolder.description = (TextView) rowView.findViewById(R.id.descriptionProduct);
			viewHolder.points = (TextView) rowView.findViewById(R.id.textPoints);
			viewHolder.coverImage = (ImageView) rowView.findViewById(R.id.imageProduct);
			viewHolder.btnCanjear = (Button) rowView.findViewById(R.id.btnCanjear);

			rowView.setTag(viewHolder);


            //Set Typeface
            switch (Util.getCfg(mContext).tipoInterfaz) {
                case 1:
                    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                    break;
                case 2:
                    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                    break;
                case 3:
                    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_LIGHT, true, false);
                    break;
                case 4:
                    FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ROBOTO_REGULAR, true, false);
                    break;
            }
		}
		// Hacemos el binding entre la vista y el holder pattern (para enlazar data con las row views)
		RegaloHolder holder = (RegaloHolder) rowView.getTag();
		
		//set imagen cover
        // Trigger the download of a thumbnail image for this entry
        if (regalo.getmImage() != null) {
            // While scrolling, no load is started, so a recycled row keeps whatever image it was
            // showing until a later bind.
            if (!isScrolling) {
                holder.coverImage.setVisibility(View.VISIBLE);
                mImageWorker.loadImage(regalo.getmImage(), holder.coverImage);
            }
        }else {
            // A gift without an image gets the app logo, which is decoded once and cached in
            // mDefaultCoverBitmap.
            holder.coverImage.setVisibility(View.VISIBLE);
            holder.coverImage.setImageBitmap(getDefaultCoverBitmap());
        }
		
		//set nombre Item
		holder.title.setText(regalo.getmName());
		holder.description.setText(regalo.getmDescription());
		
		//seteamos los puntos necesarios
		holder.points.setText(regalo.getmPoints() + mContext.getResources().getString(R.string._puntos));
        // Color.parseColor throws IllegalArgumentException if the configured hex value cannot be
        // parsed.
        holder.points.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));

        // Creamos un drawable states para press y normal, un drawable con bordes redondeados para el fondo del boton
        GradientDrawable gdNormal = Util.createRoundedStrokeGradientDrawable(mContext,Util.getCfg(mContext).mainColorHEX,Util.getCfg(mContext).foregroundHEX);
        GradientDrawable gdPress = Util.createRoundedStrokeGradientDrawable(mContext,Util.getCfg(mContext).hoverColorHEX,Util.getCfg(mContext).foregroundHEX);

        //creamos el drawable state
        StateListDrawable slDrawable = Util.createM4ButtonStateListDrawable(gdNormal, gdPress);

        holder.btnCanjear.setBackgroundDrawable(slDrawable);
        holder.btnCanjear.setTextColor(Color.parseColor(Util.getCfg(mContext).foregroundHEX));

        // Stock is parsed as an int, so a non-numeric value throws NumberFormatException. The
        // button appears only when stock is not zero and a device id is stored; a stock of "3"
        // shows it, "0" hides it.
        if(Integer.parseInt(regalo.getmStock()) != 0 && !idUserDevice.equals("")) //quitamos el boton si no hay stock
            holder.btnCanjear.setVisibility(View.VISIBLE);
        else
            holder.btnCanjear.setVisibility(View.GONE);

        // listener para el boton
        holder.btnCanjear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Stock is checked again when the button is clicked, reading the list entry at the
                // position captured at bind time.
                if(Integer.parseInt(mRegalos.get(position).getmStock()) != 0){ //comprobamos si tiene stock

                    new AlertDialog.Builder(mContext)
                            .setTitle(mContext.getResources().getString(R.string.canjear_puntos))
                            .setMessage(mContext.getResources().getString(R.string.canjear_puntos_question))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Without a network connection no task starts and only a toast
                                    // is shown.
                                    if(Utils.networkAvailable(mContext)){
                                        try{
                                            BuyProduct task = new BuyProduct();
                                            // This makes onPreExecute create and show the progress
                                            // dialog.
                                            task.setShowProgressDialog(true);
                                            task.setIdItemExchange(mRegalos.get(position).getmId());
                                            // The endpoint becomes uri[0] in doInBackground, and
                                            // the gift id set above goes into the form body.
                                            task.execute("https://shop.example/api/points/purchaseitem/format/json");
                                            // The dialog is dismissed here only if starting the
                                            // task threw nothing.
                                            dialog.dismiss();
                                        }catch(Exception e){
                                        }
                                    } else
                                        Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_ejecutar_la_accion, Toast.LENGTH_SHORT).show();

                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.ic_launcher_app)
                            .show();



                }
                else
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.canjear_puntos_no_stock), Toast.LENGTH_SHORT).show();

            }
        });




        //listener de cover image
        holder.coverImage.setOnClickListener(new View.OnClickListener() {

            // Opens the gallery with a single full-size image built from this row's gift.
            @Override
            public void onClick(View v) {
                // sin imagen propia solo se muestra la portada por defecto
                if (regalo.getmImage() == null) return;

                //aca armamos la lista de fotos
                ArrayList<String> imagenesParaVista = new ArrayList<String>();

                // Removing "_thumb" from the image URL gives the full-size image path; for
                // example, "a/gift_thumb.jpg" becomes "a/gift.jpg".
                imagenesParaVista.add(regalo.getmImage().replace("_thumb",""));


                Intent intentGallery = new Intent(mContext, ImageGalleryActivity.class);

                intentGallery.putStringArrayListExtra(
                        "com.welnetix.puublix2.extra.images_paths", imagenesParaVista);

                // Index 0 selects the only image in the one-element list.
                intentGallery.putExtra("com.welnetix.puublix2.extra.pos_image_selected", Integer.parseInt("0"));
                mContext.startActivity(intentGallery);
                // Called right after startActivity so the custom open and close animations replace
                // the default ones.
                mContext.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
            }
        });
		
		return rowView;
	}

	// From here on Helper / Utility Methods

	private Bitmap getIconNewBitmap() {
		// Both icon getters decode the same drawable, but each keeps its own bitmap.
		if (mIconNewBitmap == null) {
			mIconNewBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconNewBitmap;
	}

	private Bitmap getIconOverlappingFramesBitmap() {
		if (mIconFramesBitmap == null) {
			mIconFramesBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow);
		}
		return mIconFramesBitmap;
	}

	/**
	 * Lazily decodes the app logo on the first row without an image and returns the same bitmap
	 * after that.
	 */
	private Bitmap getDefaultCoverBitmap() {
		if (mDefaultCoverBitmap == null) {
			mDefaultCoverBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_app);
		}
		return mDefaultCoverBitmap;
	}

	
	// ViewHolder pattern (para recycling - reciclar vistas y no tener que crear views en cada row, para liberar memoria)
	class RegaloHolder {
		LinearLayout layoutContainer;
		TextView title;
		TextView description;
		TextView points;
		ImageView coverImage;
        Button btnCanjear;
    }

    /**
     * Posts a redemption request off the UI thread and records the outcome in opcionDevuelta,
     * which onPostExecute reads on the UI thread to pick the message.
     */
    public class BuyProduct extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private String idItemExchange = "";
        /**
         * 0 means a failure or an unhandled status, 1 means HTTP 200, and 2 means HTTP 401.
         */
        int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public String getIdItemExchange() {
            return idItemExchange;
        }

        public void setIdItemExchange(String idItemExchange){
            this.idItemExchange = idItemExchange;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showProgressDialog){
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.canjeando_producto));
                progress.setMessage(mContext.getResources().getString(R.string.procesando_));
                // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
                // dismisses it.
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... uri) {
            // A new client is created for each request.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            // The API key read from preferences in the constructor goes in a header, not in the
            // form body.
            httppost.addHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String result = "";
            try {

                // Two form fields, the device id and the gift id, are URL-encoded as UTF-8.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                nameValuePairs.add(new BasicNameValuePair("idItemToExchange", getIdItemExchange()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

                response = httpclient.execute(httppost);
                // The body is read before the status is checked. onPostExecute chooses its message
                // from the status code, not from this text.
                result = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                // Only 200 and 401 are mapped. Any other status, such as 500, leaves
                // opcionDevuelta at 0.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    opcionDevuelta = 2; //puntos insuficientes para el canje
                }

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }
            // On a network or protocol error, an empty string is returned and opcionDevuelta stays
            // 0, so onPostExecute shows the connection error message.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            switch (opcionDevuelta){

                case 1:

                    Intent intentShared = new Intent(mContext, BuyedDialog.class);
                    mContext.startActivity(intentShared);
                    Toast.makeText(mContext, R.string.buyed_product, Toast.LENGTH_SHORT).show();
                    ((FidelizacionActivity)mContext).refreshData(); //refrescamos el adapter
                    break;
                case 2:
                    Toast.makeText(mContext, R.string.no_enough_points, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(mContext, R.string.ha_ocurrido_un_error_intentando_conectar_con_el_servicio, Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }




}
