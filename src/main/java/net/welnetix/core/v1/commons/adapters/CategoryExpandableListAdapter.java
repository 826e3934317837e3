/*
 * Backs an expandable menu list whose groups are Parent entries with a name, an icon and child
 * strings, and whose children are plain text rows. Each time a group row is bound, getGroupView
 * reloads the colors and title from the Util configuration into fields. It also reloads the nine
 * stored category names and the registration email from default shared preferences. It then builds
 * the row's pressed and focused background and attaches a click listener. The listener picks a
 * screen by comparing the row's visible text with menu strings and those stored names, and most
 * branches launch through startActivityWithTransition, which also plays a transition and vibrates.
 */
package net.welnetix.core.v1.commons.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.model.Parent;
import net.welnetix.core.v1.commons.ui.InfoActivity;
import net.welnetix.core.v1.commons.ui.RegisterSinglePush;
import net.welnetix.core.v1.commons.util.Utils;
import net.welnetix.core.v2.ui.NotificationsListActivity;
import net.welnetix.core.v2.util.Util;

/**
 * The Parent list passed to the constructor is stored as given, so groups and children always read
 * its current contents.
 */
public class CategoryExpandableListAdapter extends BaseExpandableListAdapter {
	private Activity mActivity;
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<Parent> mParent;
	private Handler mHandler = new Handler();
	/**
	 * Default shared preferences of mContext, the source of the category names under cat1 to cat9
	 * and of the email under emailRegistro.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Refreshed on every group bind and read by the unregister branch to build the mail body.
	 */
	private String userMail="";  
	private String titulo = "";
	/**
	 * Hex color strings from the configuration, refreshed on each group bind. mColor1 is used for
	 * focused-and-pressed and clicked rows, mColor2 for focused or pressed alone, and mColor3 for
	 * the text.
	 */
	private String mColor1 = "";
	private String mColor2 = "";
	private String mColor3 = "";
	/**
	 * Stored category names for ids 1 to 9, empty when a key is absent. They are reloaded on every
	 * group bind and compared with the tapped row's text at click time, so they hold whatever the
	 * latest bind of any group read.
	 */
	private String cat1 = "",  cat2 = "", cat3 = "", cat4 = "", cat5 = "", cat6 = "", cat7 = "", cat8 = "",  cat9 = "";  
	
	
	/**
	 * pContext inflates rows, reads preferences and starts activities, while pActivity is used for
	 * the transition override, finishing and string lookups.
	 */
	public CategoryExpandableListAdapter(Context pContext, Activity pActivity, ArrayList<Parent> pParent) {
		this.mActivity = pActivity;
		this.mContext = pContext;
		this.mParent = pParent;
		inflater = LayoutInflater.from(pContext);
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public int getGroupCount() {
		return mParent.size();
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException for a position outside the list, and the same
	 * holds for every position lookup here.
	 */
	public int getChildrenCount(int groupPosition) {
		return mParent.get(groupPosition).getArrayChildren().size();
	}

	public Object getGroup(int groupPosition) {
		return mParent.get(groupPosition).getName();
	}

	@SuppressWarnings("unchecked")
	public Object getChild(int groupPosition, int childPosition) {
		return mParent.get(groupPosition).getArrayChildren().get(childPosition);
	}

	/**
	 * Ids are the positions themselves, and hasStableIds reports true, so an id keeps naming the
	 * same item only while groups are not inserted, removed or reordered.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The child id is the child position alone, so children at the same position in different
	 * groups share an id.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled row is offered; a recycled row is rebound in
		// full, including a new click listener that replaces the old one.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.category_list_item, parent,false);
		}
		
		LinearLayout content=(LinearLayout)convertView.findViewById(R.id.inner_content_category);
		
		
		// Each color must be a string Color.parseColor accepts, such as #RRGGBB, or this bind
		// throws IllegalArgumentException.
		mColor1 = Util.getCfg(mContext).mainColorHEX;
		mColor2 = Util.getCfg(mContext).hoverColorHEX;
		mColor3 = Util.getCfg(mContext).foregroundHEX;
		
		// Reloading on every bind picks up renamed categories without recreating the adapter; keys
		// cat1 to cat9 map to category ids 1 to 9 in the click listener.
		cat1 = mPreferences.getString("cat1", "");
		cat2 = mPreferences.getString("cat2", "");
		cat3 = mPreferences.getString("cat3", "");
		cat4 = mPreferences.getString("cat4", "");
		cat5 = mPreferences.getString("cat5", "");
		cat6 = mPreferences.getString("cat6", "");
		cat7 = mPreferences.getString("cat7", "");
		cat8 = mPreferences.getString("cat8", "");
		cat9 = mPreferences.getString("cat9", "");
		
		
		userMail = mPreferences.getString("emailRegistro", "");
		
		titulo = Util.getCfg(mContext).title;
		// StateListDrawable uses the first added state set that the view's state matches, so the
		// combined focused-and-pressed entry must come first. For example, a row that is both
		// focused and pressed gets mColor1, but with that entry added last it would get mColor2.
		// No entry covers the idle state, so an idle row gets no background from this drawable.
		StateListDrawable colorStateList = new StateListDrawable();
		colorStateList.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(mColor1)));
		colorStateList.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.parseColor(mColor2)));
		colorStateList.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(mColor2)));
		
		content.setBackgroundDrawable(colorStateList);
		
		final TextView mName = (TextView) convertView.findViewById(R.id.txtCategoryName);
		
		final ImageView mImage = (ImageView) convertView.findViewById(R.id.ic_item_menu);
		
		mName.setText(mParent.get(groupPosition).getName());
		
		// Font color taken from the configuration
		mName.setTextColor(Color.parseColor(mColor3));
		
     	// getImage is used directly as a drawable resource id.
     	mImage.setBackgroundResource(mParent.get(groupPosition).getImage());
					
		// A new listener is set on every bind, and mName is the row's own TextView, so each
		// comparison uses the text of the row that was tapped.
		convertView.setOnClickListener(new View.OnClickListener() {                   
         
          @Override
          public void onClick(View v) {
                  Intent intent = new Intent();
                  
                  
                  // Branches are tried in order and the first equal string wins: the
                  // unread-notifications label, then cat1 to cat9, then the contact, register and
                  // unregister labels. If two stored names are equal, the lower-numbered category
                  // wins, and a row with empty text matches the first unset category key. Text
                  // that matches nothing does nothing.
                  if (mName.getText().toString().equals(mContext.getString(R.string.menu_unread_notifications))) {
          	        	                 
                      intent.setClass(mContext, NotificationsListActivity.class);
                      // An unrestricted NotificationFilter goes here, unlike the category
                      // branches, which add a selection.
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", new NotificationFilter());   
                      intent.putExtra("Categoria", "Notificaciones");
                      // With CLEAR_TOP, if the list activity is already in the task, the
                      // activities above it are cleared instead of a second copy being stacked on
                      // top.
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivityWithTransition(intent);
                  }else if (mName.getText().toString().equals(cat1)) {
                  	
                      // Worked case: when the tapped row reads the same as the stored cat1, the
                      // list is filtered with selection id_category = ? and argument 1, and cat1
                      // is sent as Categoria. The branches for cat2 to cat9 repeat this with
                      // arguments 2 to 9.
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "1" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat1);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
                      // The tapped row is painted solid mColor1 before leaving, and that color
                      // stays until the row is rebound, because the next bind sets the state-list
                      // background again.
                      v.setBackgroundColor(Color.parseColor(mColor1));                     
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat2)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "2" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat2);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
                      v.setBackgroundColor(Color.parseColor(mColor1));                 
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat3)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "3" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat3);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);       
                      v.setBackgroundColor(Color.parseColor(mColor1));           
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat4)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "4" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat4);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         
                      v.setBackgroundColor(Color.parseColor(mColor1));         
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat5)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "5" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat5);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     
                      v.setBackgroundColor(Color.parseColor(mColor1));             
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat6)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "6" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat6);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         
                      v.setBackgroundColor(Color.parseColor(mColor1));         
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat7)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "7" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat7);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         
                      v.setBackgroundColor(Color.parseColor(mColor1));         
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat8)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "8" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat8);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
                      v.setBackgroundColor(Color.parseColor(mColor1)); 
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(cat9)) {
                  	
                      NotificationFilter filter = new NotificationFilter();
                      filter.setSelection("id_category = ?"); 
                      filter.setSelectionArgs(new String[] { "9" });
                                            
                      intent.setClass(mContext, NotificationsListActivity.class);
                      intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);                   
                      intent.putExtra("Categoria", cat9);
                      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);         
                      v.setBackgroundColor(Color.parseColor(mColor1));         
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(mContext.getString(R.string.menu_contact))) {                    
                                        
                      // Contact opens InfoActivity without the CLEAR_TOP flag and without a filter
                      // extra.
                      intent.setClass(mContext, InfoActivity.class);     
                      intent.putExtra("Categoria", "Contacto");
                      v.setBackgroundColor(Color.parseColor(mColor1));
                      startActivityWithTransition(intent);
                      
                  }else if (mName.getText().toString().equals(mContext.getString(R.string.menu_register))) {                    
                	  
                      intent.setClass(mContext, RegisterSinglePush.class);     
                      v.setBackgroundColor(Color.parseColor(mColor1));
                      startActivityWithTransition(intent);      
                      // The current activity is finished after registration starts, so back does
                      // not return to this menu's screen.
                      mActivity.finish();
                  }else if (mName.getText().toString().equals(mContext.getString(R.string.menu_unregister))) {                    
                	  
                     
                      // Unregister only prepares a mail to a recipient fixed in code. It skips
                      // startActivityWithTransition, so there is no transition override, no
                      // vibration and no row recolor.
                      String mURIValue = "lopd@mail.example";
                      // The body joins the localized request prefix, the email stored under
                      // emailRegistro (empty if none), the localized application label and the
                      // configured title, with no separators added here.
                      final String mEmailBody = mActivity.getString(R.string.solicitud_de_baja_de_usuario_) + userMail+ mActivity.getString(R.string.aplicacion) + titulo;
                      Utils.requestSendMail(mContext, mURIValue, mEmailBody, null); 
                      
                  }
                  
          }
    });
		return convertView;
	}

	/**
	 * Child rows show the child string as it is; unlike groups, they get no click listener or
	 * colors, and isChildSelectable reports every child selectable.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if(convertView==null){
			convertView=inflater.inflate(R.layout.simple_list_item, parent,false);
		}
		String mChildren=mParent.get(groupPosition).getArrayChildren().get(childPosition);
		TextView textView=(TextView)convertView.findViewById(R.id.sectorTitle);
		textView.setText(mChildren);

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	
	/**
	 * Starts the activity through mContext, then overrides the animation on mActivity.
	 * overridePendingTransition applies to the transition just requested, so it has to follow
	 * startActivity directly. Ends with a vibration from Utils.vibrate.
	 */
	private void startActivityWithTransition(Intent intent)
    {
                
        mContext.startActivity(intent);
                
        mActivity.overridePendingTransition(R.anim.activity_open_enter,
                        R.anim.activity_close_exit);                     
        
        Utils.vibrate(mContext);
    }

}
