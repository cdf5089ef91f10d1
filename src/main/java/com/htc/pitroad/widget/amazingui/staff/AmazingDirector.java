/*
 * A custom view that steps a list of transition actors through an enter and an exit AnimatorSet.
 * Subclasses supply the actors and both sets, and this view listens on each set. Its callbacks
 * move the director status from Init to Action on start and to Cut on end, and redraw each time.
 * onDraw gives every actor the canvas and the current scene status, so actors render either the
 * enter or the exit scene. Playing one scene first cancels the other if it is running and resets
 * the actors for the new scene. release tears down the actors and both animators.
 */
package com.htc.pitroad.widget.amazingui.staff;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.htc.pitroad.widget.amazingui.actor.BaseTransitionAnimator;

import java.util.ArrayList;
import java.util.List;

public class AmazingDirector extends View
  implements Animator.AnimatorListener
{
  /**
   * Passed to every actor's draw call. Only the play, reset and cut methods change it.
   */
  private SceneStatus sceneStatus = SceneStatus.Enter;
  private DirectorStatus directorStatus = DirectorStatus.Init;
  /**
   * Within this class it is only set to 0 when an animator starts and to 1 when one ends.
   */
  private float directorFraction = 0.0F;
  protected Context context = null;
  /**
   * Null only after release. addActors recreates the list, and the other loops skip a null list.
   */
  private List<BaseTransitionAnimator> actors = null;
  private Animator.AnimatorListener enterAnimatorListener = null;
  private Animator.AnimatorListener exitAnimatorListener = null;
  private AnimatorSet enterAnimator = null;
  private AnimatorSet exitAnimator = null;
  /**
   * True only while cancel() runs on the enter set, so listeners called during that cancel can
   * tell a deliberate reset from a normal end through isEnterCancelling.
   */
  private boolean enterCancelling = false;
  private boolean exitCancelling = false;

  public AmazingDirector(Context context) {
    this(context, null);
  }

  public AmazingDirector(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AmazingDirector(Context context, AttributeSet attrs, int defstyle) {
    super(context, attrs, defstyle);
    this.context = context;
    this.actors = new ArrayList();
  }

  /**
   * Appends in argument order and keeps duplicates, so an actor passed twice is drawn and reset
   * twice.
   */
  protected void addActors(BaseTransitionAnimator... actorArray) {
    if (this.actors == null) {
      this.actors = new ArrayList();
    }

    if (actorArray != null)
      for (BaseTransitionAnimator actor : actorArray)
        this.actors.add(actor);
  }

  protected void clearActors()
  {
    if (this.actors != null)
    {
      this.actors.clear();
    }

  }

  public boolean isEnterCancelling()
  {
    return this.enterCancelling;
  }

  /**
   * Stops a running enter set and returns every actor to its pre-enter state, so enter can be
   * played again from the start.
   */
  public void resetToEnter()
  {
    if ((this.enterAnimator != null) && (this.enterAnimator.isRunning())) {
      this.enterCancelling = true;

      this.enterAnimator.cancel();
    }

    if (this.actors != null) {
      for (BaseTransitionAnimator actor : this.actors) {
        actor.resetEnterState();
      }
    }

    // These run after the cancel because cancel() calls onAnimationEnd, which writes Cut. Setting
    // Init here overwrites it.
    this.enterCancelling = false;
    setSceneStatus(SceneStatus.Enter);
    setDirectorStatus(DirectorStatus.Init);
    invalidate();
  }

  /**
   * Mirror of resetToEnter for the exit set and the actors' exit state.
   */
  public void resetToExit() {
    if ((this.exitAnimator != null) && (this.exitAnimator.isRunning())) {
      this.exitCancelling = true;

      this.exitAnimator.cancel();
    }

    if (this.actors != null) {
      for (BaseTransitionAnimator actor : this.actors) {
        actor.resetExitState();
      }
    }

    this.exitCancelling = false;
    setSceneStatus(SceneStatus.Exit);
    setDirectorStatus(DirectorStatus.Init);
    invalidate();
  }

  protected void onDraw(Canvas canvas)
  {
    if (this.actors != null)
      for (BaseTransitionAnimator actor : this.actors)
        actor.draw(canvas, this.sceneStatus);
  }

  private void setSceneStatus(SceneStatus status)
  {
    this.sceneStatus = status;
  }

  public SceneStatus getSceneStatus() {
    return this.sceneStatus;
  }

  private void setDirectorStatus(DirectorStatus status) {
    this.directorStatus = status;
  }

  public DirectorStatus getDirectorStatus() {
    return this.directorStatus;
  }

  public float getDirectorFraction() {
    return this.directorFraction;
  }

  protected void setDirectorFraction(float fraction) {
    this.directorFraction = fraction;
  }

  /**
   * The previous set is cancelled and stripped of listeners first, so its callbacks stop reaching
   * this view. The new set must be non-null and gets only this view as listener. The external
   * enter listener is attached later by setEnterAnimatorListener or playEnter.
   */
  protected void setEnterAnimator(AnimatorSet animatorset) {
    cancelEnterAnimator();

    this.enterAnimator = animatorset;
    this.enterAnimator.addListener(this);
  }

  protected void setExitAnimator(AnimatorSet animatorset) {
  	cancelExitAnimator();
    this.exitAnimator = animatorset;
    this.exitAnimator.addListener(this);
  }

  /**
   * A null listener is ignored rather than clearing the stored one. If a set already exists, its
   * listeners are rebuilt as this view followed by the new listener, which drops any listener
   * added elsewhere.
   */
  public void setEnterAnimatorListener(Animator.AnimatorListener listener) {
    if (listener != null) {
      this.enterAnimatorListener = listener;

      if (this.enterAnimator != null) {
        this.enterAnimator.removeAllListeners();
        this.enterAnimator.addListener(this);
        this.enterAnimator.addListener(this.enterAnimatorListener);
      }
    }
  }

  public void setExitAnimatorListener(Animator.AnimatorListener listener) {
    if (listener != null) {
      this.exitAnimatorListener = listener;

      if (this.exitAnimator != null) {
        this.exitAnimator.removeAllListeners();
        this.exitAnimator.addListener(this);
        this.exitAnimator.addListener(this.exitAnimatorListener);
      }
    }
  }

  public void playEnter() {
    if (this.enterAnimator != null) {
      // A running exit is cancelled and left with only this view as listener, and the actors are
      // then reset to the start of enter.
      if ((this.exitAnimator != null) && (this.exitAnimator.isRunning())) {
        this.exitCancelling = true;

        this.exitAnimator.cancel();
        this.exitAnimator.removeAllListeners();
        this.exitAnimator.addListener(this);

        resetToEnter();
      }

      setSceneStatus(SceneStatus.Enter);
      setDirectorStatus(DirectorStatus.Init);

      // Listeners are rebuilt with the external one ahead of this view, so it is called before
      // this view switches the status to Action or Cut.
      if (this.enterAnimatorListener != null) {
        this.enterAnimator.removeAllListeners();
        this.enterAnimator.addListener(this.enterAnimatorListener);
        this.enterAnimator.addListener(this);
      }

      this.enterAnimator.start();
    }
  }
  	
  /**
   * Jumps straight to the finished enter scene without animating. Cut is set explicitly because
   * onAnimationEnd only sets it when a running set was cancelled. With no set or no actors, the
   * view is still redrawn.
   */
  public void cutToEnter() {
	    if ((this.enterAnimator != null) && (this.actors != null)) {
	      if (this.enterAnimator.isRunning()) {
	        this.enterAnimator.cancel();
	      }

	      setSceneStatus(SceneStatus.Enter);
	      setDirectorStatus(DirectorStatus.Cut);
	      for (BaseTransitionAnimator actor : this.actors) {
	        actor.setEnterEnded();
	      }

	    }
	    invalidate();
	}

  public void playExit() {
    if (this.exitAnimator != null) {
      // Same as playEnter with the roles swapped. Here enterCancelling is cleared right after the
      // cancel, before resetToExit runs.
      if ((this.enterAnimator != null) && (this.enterAnimator.isRunning())) {
        this.enterCancelling = true;

        this.enterAnimator.cancel();
        this.enterAnimator.removeAllListeners();
        this.enterAnimator.addListener(this);
        this.enterCancelling = false;

        resetToExit();
      }

      setSceneStatus(SceneStatus.Exit);
      setDirectorStatus(DirectorStatus.Init);

      if (this.exitAnimatorListener != null) {
        this.exitAnimator.removeAllListeners();
        this.exitAnimator.addListener(this.exitAnimatorListener);
        this.exitAnimator.addListener(this);
      }

      this.exitAnimator.start();
    }
  }

  /**
   * Unlike resetToEnter, this detaches all listeners and drops the set, so playEnter does nothing
   * until setEnterAnimator is called again.
   */
  protected void cancelEnterAnimator()
  {
    if (this.enterAnimator != null)
    {
      this.enterCancelling = true;

      this.enterAnimator.cancel();
      this.enterAnimator.removeAllListeners();
      this.enterAnimator = null;
      this.enterCancelling = false;
    }

  }

  protected void cancelExitAnimator()
  {
    if (this.exitAnimator != null)
    {
      this.exitCancelling = true;

      this.exitAnimator.cancel();
      this.exitAnimator.removeAllListeners();
      this.exitAnimator = null;
      this.exitCancelling = false;
    }
  }

  /**
   * Actors are released before the list is dropped, so later onDraw calls draw nothing. The
   * animators are cancelled last.
   */
  public void release() {
    if (this.actors != null) {
      for (BaseTransitionAnimator actor : this.actors) {
        actor.release();
      }

      this.actors.clear();
      this.actors = null;
    }

    this.context = null;
    
    cancelEnterAnimator();
    cancelExitAnimator();
  }

  /**
   * Both sets share this listener, so the status reflects whichever set started or ended most
   * recently.
   */
  public void onAnimationStart(Animator animation)
  {
    setDirectorStatus(DirectorStatus.Action);
    setDirectorFraction(0.0F);
    invalidate();
  }

  public void onAnimationEnd(Animator animation) {
    setDirectorStatus(DirectorStatus.Cut);
    setDirectorFraction(1.0F);
    invalidate();
  }

  /**
   * Only redraws. The framework follows a cancel with onAnimationEnd, which records Cut.
   */
  public void onAnimationCancel(Animator animation) {
    invalidate();
  }

  public void onAnimationRepeat(Animator animation)
  {
  }

  /**
   * Init before a set starts or after a reset, Action while one runs, Cut once it has ended or
   * been cut to its end.
   */
  public static enum DirectorStatus
  {
    Init, Action, Cut;
  }

  public static enum SceneStatus
  {
    Enter, Exit;
  }
}
