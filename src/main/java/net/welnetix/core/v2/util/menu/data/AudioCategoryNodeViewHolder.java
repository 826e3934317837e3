/*
 * Category holder that passes type 0 to the base and picks an audio-category layout by the
 * configured tipoInterfaz (1 to 4). It inherits view binding from CategoryNodeViewHolder.
 */
package net.welnetix.core.v2.util.menu.data;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.welnetix.AppAcmeholamundwaer8y6h.R;
import net.welnetix.core.v2.model.Categoria;
import net.welnetix.core.v2.util.Util;
import net.welnetix.core.v2.util.menu.base.Tree;

public class AudioCategoryNodeViewHolder extends CategoryNodeViewHolder {
    private Tree.Node<Categoria> node;

    public AudioCategoryNodeViewHolder(Tree.Node<Categoria> node, LayoutInflater inflater, ViewGroup root)
    {
        // node is assigned only after super returns, so it is still null while the layout choice
        // and view binding run.
        super(0, inflater, root);
        this.node = node;
    }

    @Override
    protected int getMainViewResIdFromType()
    {
        // Values of tipoInterfaz other than 1 to 4 leave 0, which is passed to inflate unchanged.
        int resId = 0;
        if(Util.getCfg(inflater.getContext()).tipoInterfaz == 1)
            resId = R.layout.audio_category_list_item_m1;
        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 2)
            resId = R.layout.audio_category_list_item_m2;

        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 3)
            resId = R.layout.audio_category_list_item_m3;

        else if(Util.getCfg(inflater.getContext()).tipoInterfaz == 4)
            resId = R.layout.audio_category_list_item_m4;

        return resId;
    }
}
