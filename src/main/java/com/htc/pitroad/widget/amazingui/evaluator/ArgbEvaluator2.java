/*
 * Interpolates two colors packed as ARGB ints for property animators. Each 8-bit channel is
 * unpacked from both ends, moved linearly by the fraction and packed back.
 */
package com.htc.pitroad.widget.amazingui.evaluator;

import android.animation.TypeEvaluator;

public class ArgbEvaluator2
  implements TypeEvaluator
{
  public Object evaluate(float fraction, Object startValue, Object endValue)
  {
    int startA = (((Integer) startValue).intValue() >> 24) & 0xFF;
    int startR = (((Integer) startValue).intValue() >> 16) & 0xFF;
    int startG = (((Integer) startValue).intValue() >> 8) & 0xFF;
    int startB = ((Integer) startValue).intValue() & 0xFF;

    int endA = (((Integer) endValue).intValue() >> 24) & 0xFF;
    int endR = (((Integer) endValue).intValue() >> 16) & 0xFF;
    int endG = (((Integer) endValue).intValue() >> 8) & 0xFF;
    int endB = ((Integer) endValue).intValue() & 0xFF;

    // Each channel truncates toward zero: at fraction 0.5, red going from 0x00 to 0xFF gives 0 +
    // (int)127.5 = 127. The fraction is expected to lie in 0..1, since outside that range a
    // channel can leave 0..255.
    return  ((startA + (int)(fraction * (endA - startA))) << 24) | 
        ((startR + (int)(fraction * (endR - startR))) << 16) |
        ((startG + (int)(fraction * (endG - startG))) << 8) |
        startB + (int)(fraction * (endB - startB));
  }
}
