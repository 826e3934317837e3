/*
 * Holder for category rows in the tree menu. It picks one of four row layouts by the configured
 * tipoInterfaz and binds views as the base constructor requires. Every layout supplies
 * datosCategoria and nombreCategoria. The other views are looked up only for the interface types
 * whose layouts contain them: 1 has the separator, margin and icon; 2 has the top margin; 3 has
 * the separator and margin; 4 has the icon. Fields not looked up for the current type stay null.
 */
package net.welnetix.core.v2.util.menu.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.util.Util;
import net.welnetix.core.v2.util.menu.base.BaseNodeViewHolder;

/**
 * We need in all times to display a set of information when the menu is shown, and for this reason we are
 * going to use a class named ViewHolder in order to have items easily accessible from any method related
 * to the view.
 *
 */
public class CategoryNodeViewHolder extends BaseNodeViewHolder {
    public ViewGroup datosCategoria;
    public TextView nombreCategoria;
    public TextView categoriaFontIcon;
    public View separadorHijos;
    public View margenCategoria;
    public View margenSuperiorCategoria;

    /**
     * tipo is stored by the base as-is. AudioCategoryNodeViewHolder passes 0 here through its own
     * constructor.
     */
    public CategoryNodeViewHolder(int tipo, LayoutInflater inflater, ViewGroup root)
    {
        super(tipo, inflater, root);
    }

    @Override
    protected int getMainViewResIdFromType()
    {
        // For a tipoInterfaz outside 1 to 4 this stays 0 and is handed to inflate as the layout
        // id.
        int resId = 0;
        if(Util.getCfg(inflater.getContext()).tipoInterfaz == 1)
            resId = R.layout.category_list_item_m1;
        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 2)
            resId = R.layout.category_list_item_m2;

        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 3)
            resId = R.layout.category_list_item_m3;

        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 4)
            resId = R.layout.category_list_item_m4;

        return resId;
    }

    /**
     * Called from the base constructor right after mainViewGroup is inflated. Because of that, it
     * must not depend on fields assigned in subclass constructors.
     */
    @Override
    protected void setupHolderCustomViews()
    {
        // CategoryNodeOnClickListener compares the clicked view against this field. A row whose
        // layout lacks datosCategoria never triggers an action.
        datosCategoria = (ViewGroup)mainViewGroup.findViewById(R.id.datosCategoria);
        nombreCategoria = (TextView)mainViewGroup.findViewById(R.id.nombreCategoria);

        // Each lookup reads the configuration again, so the value must not change between
        // getMainViewResIdFromType and this method, or the ids may not exist in the inflated
        // layout.
        if(Util.getCfg(inflater.getContext()).tipoInterfaz == 1) {
            separadorHijos = mainViewGroup.findViewById(R.id.separadorHijos);
            margenCategoria = mainViewGroup.findViewById(R.id.margenCategoria);
            categoriaFontIcon = (TextView) mainViewGroup.findViewById(R.id.categoriaFontIcon);
        }
        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 2){
            margenSuperiorCategoria = mainViewGroup.findViewById(R.id.margenSuperiorCategoria);
        }
        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 3) {
            separadorHijos = mainViewGroup.findViewById(R.id.separadorHijos);
            margenCategoria = mainViewGroup.findViewById(R.id.margenCategoria);
        } else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 4){
            categoriaFontIcon = (TextView) mainViewGroup.findViewById(R.id.categoriaFontIcon);
        }
    }
}
