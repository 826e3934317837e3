/*
 * Shows NotificationLocation items as rows with an address line and a city, country line. Rows are
 * inflated from the layout id passed to the constructor, which must contain rootNode, txtAddress
 * and txtRegion. The found text views are cached in a LocationItemHolder kept as the row's tag, so
 * recycled rows skip both the lookups and the font setup.
 */
package net.welnetix.core.v1.commons.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationLocation;
import net.welnetix.core.v2.util.FontUtils;

public class LocationsAdapter extends ArrayAdapter<NotificationLocation> {

    private Context mContext;
    private int     mLayourResourceId;
    
    private List<NotificationLocation> mLocations;

    public LocationsAdapter(Context pContext, int pLayoutResourceId, List<NotificationLocation> pFenceItems) {

        super(pContext, pLayoutResourceId, pFenceItems);

        this.mContext = pContext;
        this.mLayourResourceId = pLayoutResourceId;
        this.mLocations = pFenceItems;
    }

    @Override
    public View getView(int pPosition, View pConvertView, final ViewGroup pParent) {

        LocationItemHolder holder = null;
        View row = pConvertView;

        if (row != null) {

            // A recycled row is taken to carry a holder, which holds because only this method
            // creates rows, and it tags each one it creates.
            holder = (LocationItemHolder) row.getTag();
        }
        else {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

            row = inflater.inflate(mLayourResourceId, pParent, false);

            ViewGroup mLayoutRootNode = (ViewGroup) row.findViewById(R.id.rootNode);

            holder = new LocationItemHolder();
            holder.txtAddress = (TextView) row.findViewById(R.id.txtAddress);
            holder.txtRegion = (TextView) row.findViewById(R.id.txtRegion);
            row.setTag(holder);
            
            // The font is applied once per inflated row, and recycled rows keep it.
            FontUtils.setTypeFace(mContext, mLayoutRootNode, FontUtils.Font.ANOMOLY_REGULAR, true, false);
        }

        NotificationLocation mLocation = mLocations.get(pPosition);

        holder.txtAddress.setText(mLocation.getAddress());

        StringBuilder region = new StringBuilder();
        // For example, city Lyon and country France give Lyon, France; a null part appears as the
        // text null.
        region.append(mLocation.getCity()).append(", ").append(mLocation.getCountry());

        holder.txtRegion.setText(region);
        
        return row;
    }

    /**
     * Holder for each row of the ListView.
     */
    class LocationItemHolder extends Object {

        TextView txtAddress;
        TextView txtRegion;
    }

}
