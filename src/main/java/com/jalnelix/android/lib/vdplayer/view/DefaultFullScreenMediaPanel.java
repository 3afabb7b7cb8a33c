/*
 * Full-screen variant of the default panel that inflates its own layout and adds a toolbar. The
 * toolbar is bound through the superclass's findViews and setupViews hooks during construction,
 * fades with the other controls, and its navigation button closes the hosting Activity.
 */
package com.jalnelix.android.lib.vdplayer.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.jalnelix.android.lib.vdplayer.R;

public class DefaultFullScreenMediaPanel extends DefaultMediaPanel {

    /**
     * It has no initializer, so the value that findViews assigns inside the superclass constructor
     * is kept afterwards.
     */
    Toolbar toolbar;

    public DefaultFullScreenMediaPanel(Context context) {
        super(context, R.layout.vd_play_layout_default_full_media_panel);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    void findViews() {
        super.findViews();
        toolbar = findViewById(R.id.vd_play_tbr);
    }

    @Override
    void onDisplayAnimatorUpdate(float value) {
        super.onDisplayAnimatorUpdate(value);
        toolbar.setAlpha(value);
    }

    @Override
    void setupViews() {
        super.setupViews();
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the panel lives in a non-Activity context, the navigation button does
                // nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }
}
