/*
 * Builds an ImageView that shows the app icon drawable scaled to fit its bounds with aspect ratio
 * kept, and gives it an accessibility label.
 */
package com.callatia.remoteagent;

import android.app.Activity;
import android.widget.ImageView;

final class MobileBrandIcon {
    private MobileBrandIcon() {
    }

    static ImageView create(Activity activity) {
        ImageView view = new ImageView(activity);
        view.setImageResource(R.drawable.callatia_app_icon);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("CallaTia");
        return view;
    }
}
