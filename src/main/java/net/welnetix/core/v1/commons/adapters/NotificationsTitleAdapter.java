package net.welnetix.core.v1.commons.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.welnetix.core.v1.commons.model.Notification;

/**
 * Title suggestions for the notifications search box. Filtering is ArrayAdapter's, on
 * Notification.toString() (the lower-cased title); each row shows the title as written.
 * The layout's root is the TextView of the row.
 */
public class NotificationsTitleAdapter extends ArrayAdapter<Notification> {

	public NotificationsTitleAdapter(Context context, int layoutResourceId, List<Notification> notifications) {
		super(context, layoutResourceId, notifications);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getTitle());
		return row;
	}
}
