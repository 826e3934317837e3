/*
 * Binds a list of Encuesta objects to rows of list_item_encuesta. getView reuses a recycled row
 * only when its tag is an EncuestaHolder, otherwise it inflates one, tints its icon with the main
 * color and sets the font chosen by the interface type. Each bind sets title, description and
 * validity text and attaches a click listener. Tapping a row opens EncuestasActivity with the
 * survey id and the category, udid and device values given to the constructor.
 */
package net.welnetix.core.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.model.Encuesta;
import net.welnetix.core.v2.ui.EncuestasActivity;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.Util;

public class EncuestasAdapter extends ArrayAdapter<Encuesta>{

	private final Activity mContext;
	private final List<Encuesta> mEncuestas ;
	boolean editModeActivated;
	private String udid;
	private String userDevice;
	public boolean isScrolling;
	private int catId;
	private Handler mHandler = new Handler();


	/**
	 * catId, udid and userDevice are the same for every row and are only passed on in the intent a
	 * tapped row starts.
	 */
	public EncuestasAdapter(Activity context, List<Encuesta> encuestas, int catId, String udid,
                            String userDevice) {

		super(context, R.layout.list_item_encuesta,R.id.title, encuestas);

		mContext = context;
		mEncuestas = encuestas;
		this.catId = catId;
		this.udid = udid;
		this.userDevice = userDevice;
		

	}

	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Encuesta encuesta = getItem(position);

		View view;
		
		// Any other kind of recycled view is ignored and a fresh row is inflated in its place.
		if (convertView != null && convertView.getTag()instanceof EncuestaHolder) 
		{
			view = convertView;
		}else 
		{
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			//revisar el XML del layout en funcion de congiguracion
			
			view = inflater.inflate(R.layout.list_item_encuesta, parent, false);
			EncuestaHolder viewHolder = new EncuestaHolder();
			final ViewGroup mLayoutRootNode = (ViewGroup) view.findViewById(R.id.rootNode);
			
			viewHolder.layoutContainer = (RelativeLayout) view.findViewById(R.id.layoutContainer);
			viewHolder.title = (TextView) view.findViewById(R.id.title);
			viewHolder.description = (TextView) view.findViewById(R.id.description);
			viewHolder.expirationdate = (TextView) view.findViewById(R.id.expirationdate);

			viewHolder.imageAux = (ImageView) view.findViewById(R.id.imgAux);
			// The tint is applied once per inflated row, so a change to the main color reaches
			// only rows built afterwards.
			viewHolder.imageAux.setColorFilter(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
			

			view.setTag(viewHolder);

			// Interface type 3 uses the light font; values other than 1 to 4 leave the layout's
			// own font.
			switch (Util.getCfg(mContext).tipoInterfaz){
			case 1:								
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				break;
			case 2:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				break;
			case 3:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_LIGHT,true, false);
				break;
			case 4:
				FontUtils.setTypeFace(mContext,mLayoutRootNode,FontUtils.Font.ROBOTO_REGULAR,true, false);
				break;
			}
		}
		final EncuestaHolder holder = (EncuestaHolder) view.getTag();

		holder.title.setText(encuesta.getmTitle());
		holder.description.setText(encuesta.getmDescription());
		// Builds the validity line as the "valido" string, the formatted start, the "hasta" string
		// and the formatted end, with no separators added between them.
		holder.expirationdate.setText(mContext.getResources().getString(R.string.valido)+Utils.formatTimeString4(encuesta.getmStart())+mContext.getResources().getString(R.string.hasta)+Utils.formatTimeString4(encuesta.getmEnd()));


		// A new listener is set on every bind, so a recycled row opens the survey it now shows
		// rather than the one it showed before.
		holder.layoutContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent ();
				intent.setClass(mContext, EncuestasActivity.class);
				intent.putExtra("idSurvey", encuesta.getmIdSurvey());
				// The category id travels under this full key, while the other extras use short
				// keys.
				intent.putExtra("com.welnetix.puublix2.extra.category_id", catId);
				intent.putExtra("udid", udid);
				intent.putExtra("id_device", userDevice);			
				Util.startActivityWithTransition(mContext,intent);
			}

		});

		return view;
	}

	
	class EncuestaHolder {
		TextView title, description, expirationdate;
		RelativeLayout layoutContainer;
 
		ImageView imageAux;
		
	}



}
