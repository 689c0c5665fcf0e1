/*
 * Looks up the children of the activity_tp layout once, when inflate builds the binding, and keeps
 * them in final fields for callers.
 */
package com.zenreria.zdzq.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.frcucwhpvi.bqyqelxjyy.ogilhwkjq.R;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

/** The binding that view binding generates for res/layout/activity_tp.xml. */
public final class ActivityTpBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final QMUITopBarLayout topBar;
    public final ImageView cover;
    public final LinearLayout controlBar;
    public final ImageView play;
    public final TextView mute;

    private ActivityTpBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null for an id absent from the layout, and nothing here checks, so
        // such a field would stay null.
        topBar = rootView.findViewById(R.id.topBar);
        cover = rootView.findViewById(R.id.cover);
        controlBar = rootView.findViewById(R.id.controlBar);
        play = rootView.findViewById(R.id.play);
        mute = rootView.findViewById(R.id.mute);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityTpBinding inflate(LayoutInflater inflater) {
        // Inflates without a parent; the cast throws ClassCastException if the layout's root is
        // not a LinearLayout.
        return new ActivityTpBinding((LinearLayout) inflater.inflate(R.layout.activity_tp, null, false));
    }
}
