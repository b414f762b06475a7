package com.veldatro.plugins.progressbar.monstertruck;

import android.content.Context;

import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;

/**
 * Class Name: ProgressBarView_MT
 * <p/>
 * Description:
 * Progress Bar UI-view for MonsterTrucks: the same filling bar as Drones2's, drawn at the images'
 * own size.
 */
public class ProgressBarView_MT extends ProgressBarView {

    public ProgressBarView_MT(Context context, byte[]... imageBytes) {
        // The reference screen size of RGProgressBarView, 1080x720, gives scale factors of 1.
        super(context, 1080, 720, imageBytes);
    }
}
