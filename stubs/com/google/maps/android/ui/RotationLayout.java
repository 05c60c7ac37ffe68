// Stand-in for android-maps-utils' RotationLayout (it builds on Play services maps, which needs the Google
// Play services app to draw): a plain FrameLayout.
package com.google.maps.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RotationLayout extends FrameLayout {
    public RotationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
