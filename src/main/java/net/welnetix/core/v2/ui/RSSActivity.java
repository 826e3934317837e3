/*
 * Downloads an RSS feed named by an intent extra, parses its item elements with DOM into RssItem
 * objects and shows them in a list whose rows open each item's link in WebActivity. onCreate reads
 * the extras and binds the views, then, when a network is available, starts RequestTaskToListView.
 * That task shows a progress dialog, runs rssParser on a worker thread to fill mListNoticias, and
 * then, back on the UI thread, binds RssAdapter to that list or reveals txtNoData. Tapping
 * txtNoData retries the same path, and tapping the head bar or pressing back closes the screen
 * with a vibration.
 */
package net.welnetix.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.imageutilities.ImageCache;
import net.welnetix.core.v1.commons.imageutilities.ImageFetcher;
import net.welnetix.core.v1.commons.imageutilities.ImageResizer;
import net.welnetix.core.v1.commons.imageutilities.ImageWorker;
import net.welnetix.core.v1.commons.ui.WebActivity;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.saxrssreader.RssItem;
import net.welnetix.core.v2.util.FontUtils;
import net.welnetix.core.v2.util.TransformDate;
import net.welnetix.core.v2.util.Util;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSSActivity extends Activity implements View.OnClickListener {

	/**
	 * Feed address and screen title, both read from intent extras in onCreate; titulo is also the
	 * title of the progress dialog and of the opened WebActivity.
	 */
	private String uriFeed = "";
	private String titulo = "";

	private ViewGroup mLayoutRootNode;
	private TextView mTitleTextView;
	private RelativeLayout mHeadBar;
	private View mHeadBarView;
	
	private ListView rssListView;
	
	// Handle the no data case
	private TextView txtNoData;
	
	/**
	 * Created anew in each onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog progress;
	
	private Context mContext = this;

	/**
	 * Written by rssParser on the background thread and read by onPostExecute, the adapter and the
	 * click listener on the UI thread; AsyncTask runs onPostExecute after doInBackground, so the
	 * reads follow the writes. Items are only appended, never cleared.
	 */
	private ArrayList<RssItem> mListNoticias = new ArrayList<RssItem>();
	/**
	 * Image URLs that extractMedia found in the item being parsed; replaced for each item and used
	 * only as a fallback thumbnail.
	 */
	private ArrayList<String> mImagenesParaRSS = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Util.getRssActivityLayoutResId(this));
		uriFeed = getIntent().getStringExtra(
				"com.welnetix.puublix2.extra.rss_activity_url");
		titulo = getIntent().getStringExtra(
				"com.welnetix.puublix2.extra.rss_activity_titulo");

		// Must run before the network check below, which uses txtNoData.
		setupWidgets();

		if (Utils.networkAvailable(mContext)) {
			try {
				txtNoData.setVisibility(View.GONE);
				new RequestTaskToListView().execute();
			} catch (Exception e) {

			}
		} else {
			Toast.makeText(mContext,
					R.string.no_dispone_de_una_conexion_activa_de_internet,
					Toast.LENGTH_SHORT).show();
			txtNoData.setVisibility(View.VISIBLE);	
			
		}
		
		// Picks the font by the configured interface type: 3 uses Roboto Light, 1, 2 and 4 use
		// Roboto Regular, and any other value leaves the layout's fonts unchanged.
		switch (Util.getCfg(mContext).tipoInterfaz) {
		case 1:
			FontUtils.setTypeFace(mContext, mLayoutRootNode,
					FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 2:
			FontUtils.setTypeFace(mContext, mLayoutRootNode,
					FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		case 3:
			// Font light de roboto
			FontUtils.setTypeFace(mContext, mLayoutRootNode,
					FontUtils.Font.ROBOTO_LIGHT, true, false);
			break;
		case 4:
			FontUtils.setTypeFace(mContext, mLayoutRootNode,
					FontUtils.Font.ROBOTO_REGULAR, true, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the task's worker thread. Only an HTTP 200 response is parsed; any other code leaves
	 * mListNoticias as it was. Checked network and parser exceptions are printed and swallowed, so
	 * a failure only yields fewer or no items and the caller sees no error.
	 */
	private void rssParser() {
		// Parsear el RSS con DOM
		HttpURLConnection huc = null;
		InputStream is = null;
		try {
			URL url = new URL(uriFeed);
			huc = (HttpURLConnection) url.openConnection();
			if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {

				DocumentBuilderFactory dbf = DocumentBuilderFactory // factoría
																	// para crear
																	// el
																	// DocumentBuilder
						.newInstance();
				dbf.setIgnoringElementContentWhitespace(true); // indicamos que
																// ignore
																// whitespaces
				DocumentBuilder db = dbf.newDocumentBuilder(); // Creamos el
																// DocumentBuilder
																// desde el
																// DocumentBuilderFactory

				InputStream feedStream = url.openStream();
				// The body is read once into a string for the encoding check below; a stream from
				// a second connection is the parse source when that check fails.
				String rssStr = Util.getStringFromInputS(feedStream, 1024);
				rssStr = rssStr.trim();

				URL feedURL = new URL(uriFeed);
				is = feedURL.openConnection().getInputStream();

				InputSource source = new InputSource(is);
				Document doc;

				// When the text contains UTF or utf anywhere, for example in an encoding="UTF-8"
				// declaration, the trimmed string's bytes in the platform default charset are
				// parsed; otherwise the raw byte stream goes to the parser, which detects the
				// encoding itself.
				if (rssStr.contains("UTF")||rssStr.contains("utf")){
					doc = db.parse(new ByteArrayInputStream(rssStr.getBytes()));
				}else{
					doc = db.parse(source);
				}
	
				doc.getDocumentElement().normalize(); // buena práctica
															// normalizar el DOM

				// Empezamos el parseo del XML
				NodeList itemLst = doc.getElementsByTagName("item");
			
								
				for (int i = 0; i < itemLst.getLength(); i++) {
					Node item = itemLst.item(i);
					if (item.getNodeType() == Node.ELEMENT_NODE) { // comprobamos
																	// que sea
																	// realmente
																	// un
																	// Element
																	// Node
						Element ielem = (Element) item;
						// cogemos el título y la descripción
						NodeList title = ielem.getElementsByTagName("title");
						// Prefixed names such as content:encoded and media:content are matched as
						// literal tag names, since DocumentBuilderFactory is not namespace-aware
						// by default.
						NodeList date = ielem.getElementsByTagName("pubDate");
						NodeList description = ielem
								.getElementsByTagName("description");
						NodeList content_encoded = ielem
								.getElementsByTagName("content:encoded");

						NodeList link = ielem.getElementsByTagName("link");
						
						// Media Content Node
						NodeList media_content = ielem.getElementsByTagName("media:content");
						
						// Scans the whole item text, including any entity-escaped HTML inside
						// description, for img tags.
						mImagenesParaRSS= extractMedia(ielem.getTextContent());					

						String urlMediaContent = null;
						String urlFinalMediaContent = "";
						
						// Se obtienen los elementos con la imagen
						for(int j=0; j < media_content.getLength() && urlMediaContent==null; j++){
							Element uniqueMediaContent = (Element) media_content.item(j);
							urlMediaContent = uniqueMediaContent.getAttribute("url");
							if (urlMediaContent.endsWith(".jpg") || urlMediaContent.endsWith(".jpeg") || urlMediaContent.endsWith(".png")){
								urlFinalMediaContent = urlMediaContent;
							}
						}
						
						// Reached only when the item has no media:content; reads a url attribute
						// from the first content:encoded element, with the same extension test.
						for(int j=0; j < content_encoded.getLength() && urlMediaContent==null; j++){
							Element uniqueMediaContent = (Element) content_encoded.item(j);
							urlMediaContent = uniqueMediaContent.getAttribute("url");
							if (urlMediaContent.endsWith(".jpg") || urlMediaContent.endsWith(".jpeg") || urlMediaContent.endsWith(".png")){
								urlFinalMediaContent = urlMediaContent;
							}
						}
						
						RssItem itemRss = new RssItem();
						// Each field is the first child text node of the first matching tag; a
						// missing or empty tag throws NullPointerException, which leaves that
						// field unset.
						try {
							itemRss.setTitle(title.item(0).getChildNodes()
									.item(0).getNodeValue());
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						try {
							itemRss.setPubDate(date.item(0).getChildNodes()
									.item(0).getNodeValue());
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						try {
							itemRss.setDescription(description.item(0)
									.getChildNodes().item(0).getNodeValue());
						} catch (NullPointerException e) {
							// Without a description, the text of the first media:content element
							// is used instead.
							try {
								itemRss.setDescription(media_content.item(0)
										.getChildNodes().item(0).getNodeValue());
							} catch (NullPointerException e1) {
								e.printStackTrace();
							}
						}

						try {
							itemRss.setLink(link.item(0).getChildNodes()
									.item(0).getNodeValue());
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						// Thumbnail precedence: a jpg, jpeg or png media URL, then the first img
						// URL found in the item text, else an empty string, which the adapter
						// treats as no image.
						if (!urlFinalMediaContent.equals("")) {
							itemRss.setContent(urlFinalMediaContent);
						} else {
							if (mImagenesParaRSS.size() != 0) {
								itemRss.setContent(mImagenesParaRSS.get(0));
							} else {
								itemRss.setContent("");
							}
						}

						mListNoticias.add(itemRss);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// The first connection and the last stream are released whether or not the feed was
			// read; getStringFromInputS already closes feedStream.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (huc != null)
				huc.disconnect();
		}
	}

	/**
	 * Two-stage match: the outer pattern captures the quoted value of each src attribute after an
	 * img, and the inner one pulls from that value every http or https run, stopping at
	 * parentheses or quotes, that ends in jpg, jpeg, gif or png. Example: a src value ending
	 * photo.png?w=300 yields the part up to photo.png, and a relative src yields nothing. Results
	 * keep text order.
	 */
	public ArrayList<String> extractMedia(String text) {

		ArrayList<String> mArrayImages = new ArrayList<String>();

		String patternInside = "https?:[^\\)\'\']+(?:jpg|jpeg|gif|png)";

		String pattern = "img.*?src=(\"|')(.*?)(\"|')";

		Pattern r = Pattern.compile(pattern);
		// Now create matcher object.
		Matcher m = r.matcher(text);

		while (m.find()) {

			String urlString = m.group(2);
			Pattern rInternal = Pattern.compile(patternInside);
			Matcher mInternal = rInternal.matcher(urlString);

			while (mInternal.find()) {

				String urlStringFinal = mInternal.group();
				mArrayImages.add(urlStringFinal);
			}
		}
		return mArrayImages;
	}

	/**
	 * Returns the text between the quotes after url= in each match; a match also needs one
	 * character and an image extension right after the closing quote, so the extension is not part
	 * of the returned value.
	 */
	public ArrayList<String> extractMediaContent(String text) {

		ArrayList<String> mArrayImages = new ArrayList<String>();

		String pattern = "media:content.*?url=(\"|')(.*?)(\"|').(?:jpg|bmp|jpeg|gif|png)";

		Pattern r = Pattern.compile(pattern);
		// Now create matcher object.
		Matcher m = r.matcher(text);

		while (m.find()) {
			String urlString = m.group(2);
			mArrayImages.add(urlString);
		}
		return mArrayImages;
	}

	/**
	 * Title and head bar colours come from Util.getCfg as hex strings; Color.parseColor throws
	 * IllegalArgumentException on a malformed one. Both the logo and the no-data text send taps to
	 * onClick.
	 */
	private void setupWidgets() {
		this.mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		
		this.mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		this.mTitleTextView.setText(titulo);
		this.mTitleTextView.setTextColor(Color.parseColor(Util.getCfg(this).foregroundHEX));

		this.mHeadBarView = findViewById(R.id.logoEmpresa);
		this.mHeadBarView.setOnClickListener(this);
		this.mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		this.mHeadBar.setBackgroundColor(Color.parseColor(Util.getCfg(this).mainColorHEX));	
		
		this.rssListView = (ListView) findViewById(R.id.rssList);
		
		this.txtNoData = (TextView) findViewById(R.id.txtNoData);
		this.txtNoData.setOnClickListener(this);
	}

	/**
	 * The parameters and result string are not used; doInBackground always returns null. A new
	 * instance is created for each load because an AsyncTask can execute only once.
	 */
	public class RequestTaskToListView extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progress = new ProgressDialog(
					mContext);
			progress.setIcon(mContext.getResources().getDrawable(
					R.drawable.ic_launcher_app));
			progress.setTitle(titulo);
			progress.setCancelable(false);
			progress.setMessage(mContext
					.getResources().getString(R.string.procesando));
			progress.show();
		}

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			try {
				// rssParser handles its checked exceptions itself; this catch takes what escapes
				// it, such as runtime exceptions, and posts the error text to the UI thread
				// because views may not be changed from this thread.
				rssParser();
			} catch (Exception e) {
				Log.e("RSS PARSER", "Error parseando RSS", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						txtNoData.setText("Error");
					}
				});
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    
			// An empty list covers both a feed without items and a failed download; the shown
			// txtNoData then acts as a retry button.
			if (mListNoticias.size() > 0) {
				txtNoData.setVisibility(View.GONE);
				final RssAdapter adapter = new RssAdapter(RSSActivity.this,
						mListNoticias);

				rssListView.setAdapter(adapter);

				rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes mListNoticias directly, since the adapter shows that
						// same list in order.
						RssItem rssItem = mListNoticias.get(position);

						Intent intent = new Intent();
						intent.setClass(RSSActivity.this,
								WebActivity.class);
						intent.putExtra(
								"com.welnetix.puublix2.extra.web_activity_titulo",
								titulo);
						intent.putExtra(
								"com.welnetix.puublix2.extra.web_activity_url",
								rssItem.getLink());
						Util.startActivityWithTransition(RSSActivity.this, intent);
					}
				});
			} else {
				txtNoData.setVisibility(View.VISIBLE);	
			}
			
			progress.dismiss();

		}
	}

	/**
	 * Renders the first row as a header without a description when it has a thumbnail, and every
	 * other row with the regular layout; images load asynchronously through an ImageFetcher backed
	 * by a named shared cache.
	 */
	static class RssAdapter extends ArrayAdapter<RssItem> {
		private ImageResizer mImageWorker;
		private LayoutInflater mInflater;

		final ArrayList<RssItem> values;

		private Context mContext;
		
		public RssAdapter(Context context, ArrayList<RssItem> values) {
			super(context, R.layout.rss_list_item, values);
			this.mContext = context;
			this.values = values;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Fetched images are sized against the longest screen side.
			mImageWorker = new ImageFetcher(context,
					Utils.getLongestScreenDimension(context));
			mImageWorker.setAdapter(imageWorkerUrlsAdapter);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(context,
					"welnetixCache"));
			mImageWorker.setImageFadeIn(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RssItem rssItem = getItem(position);

			// Example: position 0 with an empty content string uses the regular layout, so that
			// list has no header row.
			final boolean isHeader = position == 0
					&& !TextUtils.isEmpty(rssItem.getContent());

			final View rowView;
			RsstListItemViewHolder holder;

			// Every branch below inflates a new row view; a recycled convertView only lends its
			// holder object when its header flag matches this row's.
			if (convertView == null) {
				holder = new RsstListItemViewHolder();

				if (isHeader) {
					rowView = mInflater.inflate(R.layout.rss_list_header_item,
							parent, false);
					holder.rssListItemDescription = null;
				} else {
					rowView = mInflater.inflate(R.layout.rss_list_item, parent,
							false);
					holder.rssListItemDescription = (TextView) rowView
							.findViewById(R.id.rss_list_item_description);
				}
				holder.isHeader = isHeader;
				holder.rssListItemImage = (ImageView) rowView
						.findViewById(R.id.rss_list_item_image);
				holder.rssListItemTitle = (TextView) rowView
						.findViewById(R.id.rss_list_item_title);

				holder.rssListItemTimestamp = (TextView) rowView
						.findViewById(R.id.rss_list_item_timestamp);
				
				if (isHeader) {
					// Header timestamps take the configured main colour, other rows a fixed grey.
					holder.rssListItemTimestamp.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
				} else {
					holder.rssListItemTimestamp.setTextColor(Color.parseColor("#BEBEBE"));
				}

				rowView.setTag(holder);
			} else {
				holder = (RsstListItemViewHolder) convertView.getTag();
				if ((holder.isHeader && !isHeader)
						|| (!holder.isHeader && isHeader)) {

					holder = new RsstListItemViewHolder();

					if (isHeader) {
						rowView = mInflater.inflate(
								R.layout.rss_list_header_item, parent, false);
						holder.rssListItemDescription = null;
					} else {
						rowView = mInflater.inflate(R.layout.rss_list_item,
								parent, false);
						holder.rssListItemDescription = (TextView) rowView
								.findViewById(R.id.rss_list_item_description);
					}
					holder.isHeader = isHeader;
					holder.rssListItemImage = (ImageView) rowView
							.findViewById(R.id.rss_list_item_image);
					holder.rssListItemTitle = (TextView) rowView
							.findViewById(R.id.rss_list_item_title);

					holder.rssListItemTimestamp = (TextView) rowView
							.findViewById(R.id.rss_list_item_timestamp);

					if (isHeader) {
						holder.rssListItemTimestamp.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
					} else {
						holder.rssListItemTimestamp.setTextColor(Color.parseColor("#BEBEBE"));
					}
					
					rowView.setTag(holder);
				} else {
					if (isHeader) {
						rowView = mInflater.inflate(
								R.layout.rss_list_header_item, parent, false);
						holder.rssListItemDescription = null;
					} else {
						rowView = mInflater.inflate(R.layout.rss_list_item,
								parent, false);
						holder.rssListItemDescription = (TextView) rowView
								.findViewById(R.id.rss_list_item_description);
					}
					holder.isHeader = isHeader;
					holder.rssListItemImage = (ImageView) rowView
							.findViewById(R.id.rss_list_item_image);
					holder.rssListItemTitle = (TextView) rowView
							.findViewById(R.id.rss_list_item_title);

					holder.rssListItemTimestamp = (TextView) rowView
							.findViewById(R.id.rss_list_item_timestamp);

					if (isHeader) {
						holder.rssListItemTimestamp.setTextColor(Color.parseColor(Util.getCfg(mContext).mainColorHEX));
					} else {
						holder.rssListItemTimestamp.setTextColor(Color.parseColor("#BEBEBE"));
					}

					rowView.setTag(holder);
				}
			}

			// An empty or null content hides the image view so the row collapses around the text.
			if (!TextUtils.isEmpty(rssItem.getContent())) {
				holder.rssListItemImage.setVisibility(View.VISIBLE);
				mImageWorker.loadImage(rssItem.getContent(),
						holder.rssListItemImage);
			} else {
				holder.rssListItemImage.setVisibility(View.GONE);
			}
			try {
				// Decoding twice unescapes entity-encoded markup and then renders it:
				// &lt;b&gt;Hi&lt;/b&gt; first becomes the text <b>Hi</b>, then bold Hi. A null
				// title throws and leaves the text empty.
				holder.rssListItemTitle.setText(Html.fromHtml(Html.fromHtml(rssItem.getTitle()).toString()));
			} catch (Exception e) {
				holder.rssListItemTitle.setText("");
			}
				
			// Header rows have no description view, so this step must be skipped for them.
			if (!isHeader) {
				try {
					holder.rssListItemDescription.setText(Html.fromHtml(Html.fromHtml(rssItem.getDescription()).toString()));
				} catch (Exception e) {
					holder.rssListItemDescription.setText("");
				}
			}
			
			Date pubDate = rssItem.getPubDate();
			if (pubDate != null) {
				// Shown as a difference from now, computed by TransformDate from epoch
				// milliseconds.
				long date = pubDate.getTime();
				holder.rssListItemTimestamp.setText(TransformDate
						.getDateDifference(date));
			} else {
				holder.rssListItemTimestamp.setText("");
			}

			return rowView;
		}

		/**
		 * Records which layout the views came from so getView can tell whether a recycled row fits
		 * the current position.
		 */
		private static class RsstListItemViewHolder {
			boolean isHeader;
			ImageView rssListItemImage;
			TextView rssListItemTitle;
			TextView rssListItemDescription;
			TextView rssListItemTimestamp;
		}

		/**
		 * Gives the image worker index-based access to thumbnail URIs for the same values list. As
		 * an instance field initializer it is assigned before the constructor body runs, so
		 * setAdapter receives a non-null object.
		 */
		private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
			@Override
			public Object getItem(int index) {
				return Utils.getUriForImageThumb(values.get(index)
						.getContent());
			}

			@Override
			public int getSize() {
				return values.size();
			}
		};
	}

	@Override
	public void onClick(View v) {
		// The head bar closes the screen; the no-data text repeats onCreate's network check and
		// load.
		if (v == mHeadBarView) {
			this.closeActivity();
		}else if(v == txtNoData){
			if (Utils.networkAvailable(mContext)) {
				try {
					txtNoData.setVisibility(View.GONE);
					new RequestTaskToListView().execute();
				} catch (Exception e) {

				}
			} else {
				Toast.makeText(mContext,
						R.string.no_dispone_de_una_conexion_activa_de_internet,
						Toast.LENGTH_SHORT).show();
				txtNoData.setVisibility(View.VISIBLE);	
				
			}			
		}
	}

	@Override
	public void onBackPressed() {
		this.closeActivity();

	}

	/**
	 * Shared by the back key and the head bar: finishes, vibrates, then sets the closing
	 * animation, which applies because it follows finish.
	 */
	private void closeActivity() {
		this.finish();
		Utils.vibrate(getApplicationContext());
		overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_open_exit);
	}
}
