package com.belribex.template;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class Interpolators {
	
	public static final TimeInterpolator linear = new LinearInterpolator();

    public static final TimeInterpolator accelerate = new AccelerateInterpolator();
   
    public static final TimeInterpolator anticipate = new AnticipateInterpolator();
    
    public static final TimeInterpolator bounce = new BounceInterpolator();
    
    public static final TimeInterpolator decelerate = new DecelerateInterpolator();
    
    public static int lerpInt(int start, int end, float fraction){
        return start + Math.round(fraction * (end - start));
    }

    public static float lerpFloat(float start, float end, float fraction){
        return start + fraction * (end - start);
    }
	
}
