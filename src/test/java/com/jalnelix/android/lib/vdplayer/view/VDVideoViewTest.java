package com.jalnelix.android.lib.vdplayer.view;

import com.jalnelix.android.lib.vdplayer.PlayerTestBase;
import com.jalnelix.android.lib.vdplayer.view.VDVideoView.PlayStateParams;
import com.jalnelix.android.lib.vdplayer.widget.EmptyStateListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VDVideoViewTest extends PlayerTestBase {

    @Test
    public void playsFromUriSurfaceAndStart() {
        VDVideoView view = new VDVideoView(context);
        final List<String> heard = new ArrayList<>();
        view.addStateListener(new EmptyStateListener() {
            @Override
            public void beforeStateChange(PlayStateParams oldState, PlayStateParams newState) {
                heard.add("before " + newState);
            }

            @Override
            public void onStateChange(PlayStateParams oldState, PlayStateParams newState) {
                heard.add(oldState + "->" + newState);
            }
        });
        view.setDataSource(VIDEO);
        createSurface(view);
        view.start();
        assertEquals(PlayStateParams.PREPARING, view.getState());
        idle(1100);
        assertEquals(PlayStateParams.PLAYING, view.getState());
        assertTrue(lastPlayer().isReallyPlaying());
        assertEquals(1000, view.getCurrentPosition());
        assertTrue(heard.toString(), heard.contains("CAN_START->PREPARING"));
    }
}
