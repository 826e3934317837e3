/*
 * Base for tree-menu node holders. The constructor inflates the subclass's layout without
 * attaching it to root. It then finds the node and children containers and lets the subclass bind
 * its own views.
 */
package net.welnetix.core.v2.util.menu.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.welnetix.AppAcmeholamundwaer8y6h.R;

public abstract class BaseNodeViewHolder {
    public final int tipo;

    public final LayoutInflater inflater;
    public ViewGroup mainViewGroup;
    public ViewGroup nodoViewGroup;
    public ViewGroup childrenViewGroup;

    public BaseNodeViewHolder(int tipo, LayoutInflater inflater, ViewGroup root)
    {
        this.tipo = tipo;
        this.inflater = inflater;
        // Both abstract methods run from this constructor before any subclass field initializer or
        // assignment. Overrides may rely only on the base fields set above.
        mainViewGroup = (ViewGroup) inflater.inflate(getMainViewResIdFromType(), root, false);
        nodoViewGroup = (LinearLayout)mainViewGroup.findViewById(R.id.nodoViewGroup);
        childrenViewGroup = (LinearLayout)mainViewGroup.findViewById(R.id.childrenViewGroup);

        setupHolderCustomViews();
    }

    protected abstract void setupHolderCustomViews();
    protected abstract int getMainViewResIdFromType();
}
