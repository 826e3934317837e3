package net.welnetix.core.v1.commons.model;

import android.content.Context;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.customcontrols.IWallPost;

/**
 * Clase que contiene la informacion necesaria para generar un muro
 * de Facebook.
 */
public class FacebookWallPost implements IWallPost
{
	/**
	 * Title que contendra el muro.
	 * Se visualiza en el titulo del muro.
	 */
	private String mTitleInfo;
	/**
	 * Descripción que contendra el muro.
	 * Se visualiza en el cuerpo del muro.
	 */
	private String mDescriptionInfo;
	/**
	 * URL de la imagen principal del muro.
	 */
	private String mUrlMainPictureInfo;
	/**
	 * Sub-Titulo que contendra el muro.
	 * No es obligatorio, se visualiza en debajo del
	 * titulo del muro.
	 */
	private String mSubtitleInfo;
	/**
	 * Enlace relacionado al muro. 
	 * No es obligatorio.
	 */
	private String mLinkInfo;

	/**
	 * Constructor vacio.
	 */
	public FacebookWallPost()
	{ }
	
	/**
	 * Inicializa una instancia de FacebookWallPost
	 * @param titleInfo - Title que contendra el muro de Facebook.
	 * Se visualiza en el encabezado del muro.
	 * @param subtitleInfo - Sub-Title que contendra el muro de Facebook.
	 * Se visualiza debajo del Title del muro de Facebook.
	 * @param descriptionInfo - Descripción que contendra el muro de Facebook. 
	 * Se visualiza en el cuerpo del muro de Facebook.
	 * @param urlMainPictureInfo - Picture (URL indicando la ubicación 
	 * de la misma en Internet) que contendra el muro de Facebook. 
	 * Se visualiza en una miniatura a la derecha del cuerpo del muro.
	 * @param linkInfo - Link (URL indicando la ubicación de una página Web) 
	 * que contendra el muro de Facebook.
	 */
	public FacebookWallPost(    String  titleInfo, 
								String  subtitleInfo,
								String  descriptionInfo, 	
								String  urlMainPictureInfo, 
								String  linkInfo)
	{
		// Any argument may be null; none are checked here, and toString prints null fields as the
		// text "null".
		this.mTitleInfo = titleInfo;
		this.mDescriptionInfo = descriptionInfo;
		this.mSubtitleInfo = subtitleInfo;
		this.mUrlMainPictureInfo = urlMainPictureInfo;
		this.mLinkInfo = linkInfo;
	}
	
	/**
	 * Inicializa el valor del Title del muro de Facebook.
	 * El Title del muro de Facebook se visualiza en el encabezado del muro.
	 * @param titleInfo - Title del muro de Facebook.
	 */
	public void setTitleInfo(String titleInfo)
	{
		this.mTitleInfo = titleInfo;
	}

	/**
	 * Devuelve el Title del muro de Facebook.
	 * El Title del muro de Facebook se visualiza en el encabezado del muro.
	 */
	public String getTitleInfo()
	{
		return this.mTitleInfo;
	}
	
	/**
	 * Inicializa el valor de Description del muro de Facebook.
	 * El Descripción del muro de Facebook se visualiza como
	 * el texto del Status de un usuario.
	 * @param descriptionInfo - Description del muro de Facebook.
	 */
	public void setDescriptionInfo(String descriptionInfo)
	{
		this.mDescriptionInfo = descriptionInfo;
	}
	
	/**
	 * Devuelve el Description del muro de Facebook.
	 * El Description del muro de Facebook se visualiza como
	 * el texto del Status de un usuario.
	 */
	public String getDescriptionInfo()
	{
		return this.mDescriptionInfo;
	}
	
	/**
	 * Inicializa el valor de Subtitle del muro de Facebook.
	 * El Subtitle del muro de Facebook, es un subtitulo que se 
	 * visualiza debajo del Title del mismo.
	 * @param sloganInfo - Sub-Title del muro de Facebook.
	 */
	public void setSubtitleInfo(String sloganInfo)
	{
		this.mSubtitleInfo = sloganInfo;
	}
	
	/**
	 * Devuelve el Subtitle del muro de Facebook.
	 * El Subtitle del muro de Facebook, es un subtitulo que se 
	 * visualiza debajo del Title del mismo.
	 */
	public String getSubtitleInfo()
	{
		return this.mSubtitleInfo;
	}
	
	/**
	 * Inicializa el valor URL de la imagen principal del Post. 
	 * @param urlMainPictureInfo - Picture Info del muro de Facebook.
	 */
	public void setURLMainPictureInfo(String urlMainPictureInfo)
	{
		this.mUrlMainPictureInfo = urlMainPictureInfo;
	}
	
	/** 
	 * Devuelve la URL de la imagen principal del Post.
	 * @return 	URL de la imagen principal del Post.
	 */
	public String getURLMainPictureInfo()
	{
		return this.mUrlMainPictureInfo;
	}
	
	/**
	 * Inicializa el valor de Link del muro de Facebook.
	 * El Link del muro de Facebook, es un link que se 
	 * visualiza debajo del Subtitle del mismo.
	 * @param linkInfo
	 */
	public void setLinkInfo(String linkInfo)
	{
		this.mLinkInfo = linkInfo;
	}
	
	/**
	 * Devuelve el Link del muro de Facebook.
	 * El Link del muro de Facebook, es un link que se
	 * visualiza debajo del Subtitle del mismo.
	 */
	public String getLinkInfo()
	{
		return this.mLinkInfo;
	}

	@Override
	public String toString() {
		// Lists every field, so it is useful for logging; a null field shows as the text "null".
		return "FacebookWallPost [titleInfo=" + mTitleInfo
				+ ", descriptionInfo=" + mDescriptionInfo + ", subtitleInfo="
				+ mSubtitleInfo + ", urlMainPictureInfo=" + mUrlMainPictureInfo
				+ ", linkInfo=" + mLinkInfo + "]";
	}
	
	/**
	 * Crea un objeto FacebookWallPost para publicar un post tipo Advertise de la Aplicacion.
	 * @return - Objeto FacebookWallPost tipo Advertise de la Aplicacion.
	 */
	public static FacebookWallPost getAppAdvertiseFacebookEntry(Context context)
	{
		// Starts from the empty constructor, so the link is never set and getLinkInfo() returns
		// null for this post.
		FacebookWallPost    infoToPublish = new FacebookWallPost(); 
		
		// Title, subtitle and description come from string resources, so they follow the device
		// locale; context must not be null.
		infoToPublish.setTitleInfo(context.getResources().getString(R.string.title_appFacebookWall));
		infoToPublish.setSubtitleInfo(context.getResources().getString(R.string.subtitle_appFacebookWall));
		infoToPublish.setDescriptionInfo(context.getResources().getString(R.string.description_appFacebookWall));
		// The picture URL is fixed in code and is not localised like the texts above.
		infoToPublish.setURLMainPictureInfo("http://www.appmaker.example/img/advrec/id/logo.png");

		return infoToPublish;
	}
}
