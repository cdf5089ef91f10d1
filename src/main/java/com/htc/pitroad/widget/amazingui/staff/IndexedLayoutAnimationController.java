/*
 * A layout animation controller whose per-child start order can be computed by a pluggable
 * transformer instead of the framework's fixed orders.
 */
package com.htc.pitroad.widget.amazingui.staff;

import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

public class IndexedLayoutAnimationController extends LayoutAnimationController
{
  private IndexTransformer transformer;

  public IndexedLayoutAnimationController(Animation animation)
  {
    super(animation);
  }

  public void setIndexTransformer(IndexTransformer transformer)
  {
    this.transformer = transformer;
  }

  protected int getTransformedIndex(LayoutAnimationController.AnimationParameters params)
  {
    // Order 3 is not a framework order; it is resolved by the transformer.
    if ((this.transformer != null) && (getOrder() == 3)) {
      return this.transformer.transform(this, params.count, params.index);
    }
    // Without a transformer, or for the framework orders, the base class maps the index.
    return super.getTransformedIndex(params);
  }

  public abstract interface IndexTransformer
  {
    /**
     * Returns the index used to compute this child's start delay, given the child count and the
     * child's position in the layout.
     */
    public abstract int transform(IndexedLayoutAnimationController controller, int count, int index);
  }
}
