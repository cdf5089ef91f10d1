// Stand-in for HTC common controls' BaseDragAnimation: the animations that bring a dragged
// tile's content back (fading away, sliding to its origin, or shaking). Each returns true when
// it started and reports to the listener.
package com.htc.lib1.cc.widget.reminder.drag;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

public abstract class BaseDragAnimation {

    public abstract boolean animateFadeToOrigin(View view, Animation.AnimationListener listener, Bundle param);

    public abstract boolean animateSlideToOrigin(View view, Animation.AnimationListener listener, Bundle param);

    public abstract boolean animateVibration(View view, Animation.AnimationListener listener, Bundle param);
}
