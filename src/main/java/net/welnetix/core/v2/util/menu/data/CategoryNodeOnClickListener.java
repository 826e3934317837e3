/*
 * Handles clicks for one menu node. onClick reacts only to the holder's datosCategoria view. It
 * first asks for the parental-control password when the category requires it, then hands off to
 * performClick. performClick dispatches on the category's type string: it expands or swaps in
 * child nodes, starts an activity with type-specific extras, opens a video URL with the system
 * viewer, or triggers the audio player. Several branches cast act to MainActivity, so the listener
 * assumes it is hosted there. Unrecognised types do nothing.
 */
package net.welnetix.core.v2.util.menu.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v1.commons.model.NotificationFilter;
import net.welnetix.core.v1.commons.ui.WebActivity;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.ui.CalendarioActivity;
import net.welnetix.core.v2.ui.CalidadActivity;
import net.welnetix.core.v2.ui.FidelizacionActivity;
import net.welnetix.core.v2.ui.ListEncuestasActivity;
import net.welnetix.core.v2.ui.MainActivity;
import net.welnetix.core.v2.ui.MapsActivity;
import net.welnetix.core.v2.ui.NotificationsListActivity;
import net.welnetix.core.v2.ui.PasswordDialog;
import net.welnetix.core.v2.ui.PlayerFragment;
import net.welnetix.core.v2.ui.RSSActivity;
import net.welnetix.core.v2.ui.VideosActivity;
import net.welnetix.core.v2.util.Util;
import net.welnetix.core.v2.util.menu.base.Tree;

/**
 * ClickListener designed for listen to any click event on any node within the category menu, in this class
 * all functionality and behaviors for a given click are defined.
 *
 */
public class CategoryNodeOnClickListener implements View.OnClickListener {
    /**
     * The tree node whose Categoria drives the action. The "none" branch also uses it to reach the
     * node's children.
     */
    private final Tree.Node<Categoria> node;
    private CategoryNodeViewHolder viewHolder;
    private Activity act;

    public CategoryNodeOnClickListener(Activity act, Tree.Node<Categoria> node, CategoryNodeViewHolder viewHolder)
    {
        this.act = act;
        this.node = node;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        Categoria data = node.getData();

        // Reference comparison. Clicks on any other view the listener is attached to are ignored.
        if (v == viewHolder.datosCategoria) {
            // Ver si el nodo esta protegido por passwords de control parental
            if(node.getData().isPasswordProtected()){
                PasswordDialog.OnPasswordAcceptedListener pal = new PasswordDialog.OnPasswordAcceptedListener() {
                    @Override
                    public void onPasswordAccepted(Categoria category) {
                        // Runs only after the dialog accepts the password, receiving the Categoria
                        // that was handed to createDialog.
                        performClick(category);
                    }
                };
                Dialog dialog = PasswordDialog.createDialog((MainActivity) act, pal, data);
                // The window background is made transparent so that only the inflated dialog
                // content is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            }
            else performClick(data);
        }
    }

    /**
     * Treated as a util function, it is here to verify if the node is nor password protected, once it has
     * been test for passwords this function is called, containing the behaviors linked to a click on the node.
     * @param data
     */
    private void performClick(Categoria data) {
        // An exact, case-sensitive string match. Each type maps to exactly one branch.
        if(data.type.equals("none")){
            // With main-menu style 4 the activity replaces the shown categories with this node's
            // children instead of expanding them in place.
            if(Util.getCfg(act).tipoMenuPrincipal == 4)
                ((MainActivity)act).replaceCategoriesM4ChildrenOfNode(node);
            else{
                // Toggles inline expansion. VISIBLE becomes GONE, and any other state (GONE or
                // INVISIBLE) becomes VISIBLE.
                if(viewHolder.childrenViewGroup.getVisibility() == View.VISIBLE)
                    viewHolder.childrenViewGroup.setVisibility(View.GONE);
                else
                    viewHolder.childrenViewGroup.setVisibility(View.VISIBLE);
            }
        }else if(data.type.equals("push")){
            NotificationFilter filter = new NotificationFilter();
            filter.setSelection("id_category = ?");
            // extraData must hold an Integer under "idCategory", or the cast throws. It is bound
            // as the string argument of the "id_category = ?" selection. It is separate from
            // data.id, which is sent as its own extra.
            filter.setSelectionArgs(new String[]{((Integer)data.extraData.get("idCategory")).toString()});
            Intent intent = new Intent();
            intent.setClass(act, NotificationsListActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.notification_filter", filter);
            intent.putExtra("Categoria", data.title);
            intent.putExtra("com.welnetix.puublix2.extra.category_id", data.id);
            // If NotificationsListActivity is already in the task, the activities above it are
            // cleared rather than another copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Util.startActivityWithTransition(act, intent);
        } else if(data.type.equals("static")) {
            Intent intent = new Intent();
            intent.setClass(act, WebActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_titulo", data.title);
            // Static categories pass their HTML or text content under the static-data key. The
            // "web" branch below passes a URL under a different key to the same WebActivity.
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_static_data", ((String)data.extraData.get("staticDescription")));
            Util.startActivityWithTransition(act, intent);
        } else if(data.type.equals("web")){
            Intent intent = new Intent();
            intent.setClass(act, WebActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_titulo", data.title);
            intent.putExtra("com.welnetix.puublix2.extra.web_activity_url", (String)data.extraData.get("url"));
            Util.startActivityWithTransition(act, intent);
        } else if(data.type.equals("youtube")) {
            Intent intent = new Intent();
            // Every API level uses VideosActivity, which stands for the old variant too.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                intent.setClass(act, VideosActivity.class);
            else
                intent.setClass(act, VideosActivity.class);
            // The only extra is the user string taken from extraData.
            intent.putExtra("com.welnetix.puublix2.extra.youtube_activity_user", (String)data.extraData.get("user"));
            Util.startActivityWithTransition(act, intent);
        } else if (data.type.equals("video")){
            try {
                // Any exception thrown while parsing the URL or starting the view intent ends in
                // the error_player toast.
                Uri stream = Uri.parse((String)data.extraData.get("url"));
                Intent videointent=new Intent(Intent.ACTION_VIEW, stream);
                Util.startActivityWithTransition(act, videointent);
            }catch (Exception e) {
                Toast.makeText(act, act.getResources().getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            }
        } else if(data.type.equals("rss")){
            Intent intent = new Intent();
            intent.setClass(act, RSSActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.rss_activity_titulo", data.title);
            intent.putExtra("com.welnetix.puublix2.extra.rss_activity_url", (String)data.extraData.get("url"));

            Util.startActivityWithTransition(act, intent);
        } else if(data.type.equals("quality")){
            // Quality, map and loyalty share one gate. The intent is built either way but is
            // started only when checkApiKey returns true; otherwise a must_register toast is
            // shown.
            boolean api_key_exist = ((MainActivity)act).checkApiKey();
            Intent intent = new Intent();
            intent.setClass(act, CalidadActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.category_id", data.id);
            if(api_key_exist)
                Util.startActivityWithTransition(act, intent);
            else
                Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        } else if(data.type.equals("map")){
            boolean api_key_exist = ((MainActivity)act).checkApiKey();
            Intent intent = new Intent();
            intent.setClass(act, MapsActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.map_activity_titulo", data.title);
            // The map id comes from extraData as a String. A value of another type makes the cast
            // throw.
            intent.putExtra("com.welnetix.puublix2.extra.map_activity_map_id", (String)data.extraData.get("mapId"));
            if(api_key_exist)
                Util.startActivityWithTransition(act, intent);
            else
                Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        } else if(data.type.equals("audio")){
            // The player fragment must be present in MainActivity under fragment_player. Clicking
            // its button reuses the fragment's own play and pause handling instead of starting a
            // new screen.
            PlayerFragment playerFragment = ((PlayerFragment)((MainActivity)act).getSupportFragmentManager().findFragmentById(R.id.fragment_player));
            playerFragment.mPlayerButton.performClick();
        } else if(data.type.equals("loyalty")){
            boolean api_key_exist = ((MainActivity)act).checkApiKey();
            Intent intent = new Intent();
            intent.setClass(act, FidelizacionActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.category_id", data.id);
            if(api_key_exist)
                Util.startActivityWithTransition(act, intent);
            else
                Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        } else if(data.type.equals("calendar")){
            // Calendar and survey pass only the category id and have no API-key check.
            Intent intent = new Intent();
            intent.setClass(act, CalendarioActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.category_id", data.id);
            Util.startActivityWithTransition(act, intent);
        }else if(data.type.equals("survey")){
            Intent intent = new Intent();
            intent.setClass(act, ListEncuestasActivity.class);
            intent.putExtra("com.welnetix.puublix2.extra.category_id", data.id);
            Util.startActivityWithTransition(act, intent);
        }
    }

}
