/*
 * Runs the manual phone boost screen: an intro animation, a memory scan that fills a list of
 * running apps, then a boost that kills the checked apps and animates into the result screen.
 * After onCreate plays the intro, its final animator calls startScan, and MemoryScanTask reports
 * back through the BoostCallback methods, which edit processItems on the UI thread. onScanComplete
 * makes the list checkable. After that, onItemChecked keeps freedMemory in step with the user's
 * choices, and onBoostClicked passes that total through startBoost and runBoostAnimation to
 * ResultActivity. The isLeaving flag and cancelAnimators stop delayed callbacks from launching the
 * result screen once the activity is closing.
 */
package com.htc.pitroad.boost.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.htc.pitroad.R;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.boost.adapter.BoostCheckListener;
import com.htc.pitroad.boost.adapter.BoostListAdapter;
import com.htc.pitroad.boost.appdetail.AppItemClickListener;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.AlertDialogHelper;
import com.htc.pitroad.boost.process.BoostAppUtil;
import com.htc.pitroad.boost.process.BoostCallback;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.process.RamSizeUtil;
import com.htc.pitroad.boost.task.MemoryScanTask;
import com.htc.pitroad.clean.CleanUtils;
import com.htc.pitroad.result.ads.AdHelper;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.circlebutton.CircleButton;
import com.htc.pitroad.widget.parallaxlistview.CustomRelativeWrapper;
import com.htc.pitroad.widget.parallaxlistview.ParallaxListView;
import com.htc.pitroad.widget.scanningpanel.RadarPanel;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PhoneBoostScanningActivity extends BoostBaseActivity implements BoostCheckListener, BoostCallback {
  /**
   * The adapter is built over this same list, so every change here must be followed by
   * notifyDataSetChanged on the UI thread.
   */
  private List<RunningAppInfo> processItems = new ArrayList<RunningAppInfo>();
  private BoostListAdapter listAdapter = null;
  private ParallaxListView listView = null;
  private RadarPanel radarPanel = null;
  private CircleButton boostButton = null;
  private CircleButton stopButton = null;
  private String titleText = null;
  /**
   * Unit label last shown on the radar; updateScanProgress compares against it to notice a unit
   * change and restart its count.
   */
  private String suffixText = null;
  private ImageView backgroundImage = null;
  private CustomRelativeWrapper listWrapper = null;

  /**
   * Running byte total of the checked items, set from the scan result and then adjusted by checks,
   * whitelist removals and removed items.
   */
  private long freedMemory = 0L;
  /**
   * Next whole number updateScanProgress will show; it carries over between calls so the count
   * resumes rather than restarting.
   */
  private float displayedValue = 0.0f;
  private MemoryScanTask scanTask = null;
  /**
   * Makes onBoostClicked one-shot, so repeated taps cannot kill apps or log the event twice.
   */
  private boolean boostClicked = false;
  /**
   * Read by delayed runnables and animator end listeners; when true they skip starting the boost
   * animation or ResultActivity.
   */
  private boolean isLeaving = false;
  private boolean stopPressed = false;

  /**
   * Held in fields so cancelAnimators can stop them; the intro and boost sequences reuse the
   * scale, alpha and delay fields.
   */
  private ValueAnimator countAnimator = null;
  private ValueAnimator heightAnimator = null;
  private ValueAnimator scaleAnimator = null;
  private ValueAnimator alphaAnimator = null;
  private ValueAnimator resultDelayAnimator = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Zero resources turn off the window transition, so the intro animation is the only visible
    // entry effect.
    overridePendingTransition(0, 0);
    setContentView(R.layout.activity_phone_boost_scanning);

    ActionBarUtil.createActionBar(this, true, true);

    titleText = getString(R.string.phone_boost_activity_scanning);
    boostButton = (CircleButton) findViewById(R.id.BtnBoost);
    stopButton = (CircleButton) findViewById(R.id.BtnStop);

    listAdapter = new BoostListAdapter(this, processItems);
    listAdapter.setListener(this);
    // The list stays read-only and disabled until onScanComplete, so no choices can be made on a
    // partial scan.
    listAdapter.setCheckable(false);
    listView = (ParallaxListView) findViewById(R.id.scanning_listview);
    listView.setOnItemClickListener(new AppItemClickListener(this));
    listView.setAdapter(listAdapter);
    listView.setEnabled(false);
    listWrapper = (CustomRelativeWrapper) findViewById(R.id.progressLayout);

    radarPanel = (RadarPanel) findViewById(R.id.manualBoostPanel);
    // Normalizing zero bytes gives the starting figure and unit; the unit is stored as suffixText
    // so the first progress update can detect a change.
    ProcessWeight currentRamSize = RamSizeUtil.normalizeRamSize(this, 0L);
    this.suffixText = currentRamSize.name;
    radarPanel.setMainText(RamSizeUtil.formatSizeValue(currentRamSize.score));
    radarPanel.setSuffixText(currentRamSize.name);
    radarPanel.setBottomText(titleText);
    backgroundImage = (ImageView) findViewById(R.id.manualBoostScannBG);

    listView.setParallaxView(listWrapper);

    AdHelper.getInstance().initAd(getApplicationContext(), AdHelper.AdPlacement.Boost);
    // The intro's one-second delay animator ends by calling startScan, so scanning begins only
    // after the radar has scaled in.
    startIntroAnimation();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On return from the whitelist screen, the list is either filtered in place or fully rescanned
    // with the stop button shown. The flag is cleared only on the rescan path.
    if (whiteListReturned)
    {
      if (BoostAppUtil.isHspRequired(this)) {
        refreshProcessList();
      }
      else {
        stopButton.setVisibility(View.VISIBLE);
        boostButton.setVisibility(View.INVISIBLE);
        startScan();
        whiteListReturned = false;
      }
    }
  }

  @Override
  protected void onDestroy() {
    LogUtil.logDebug("PhoneBoostScanningActivity", "onDestroy");
    AlertDialogHelper.dismissDialog();

    // Cancel the scan before the view goes away so it stops delivering callbacks to a destroyed
    // activity.
    if (scanTask != null) {
      scanTask.cancel(true);
      scanTask = null;
    }
    // Set before cancelAnimators because cancel() also calls onAnimationEnd on listeners, and the
    // result-delay listener checks this flag before starting ResultActivity.
    isLeaving = true;
    cancelAnimators();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean flag = super.onCreateOptionsMenu(menu);
    // The menu stays hidden until onScanComplete shows it.
    setMenuVisible(false);
    return flag;
  }

  @Override
  public void onItemChecked(long memory) {
    // memory is signed: a positive value checks an item and a negative one unchecks it. The clamp
    // keeps the total at zero or above, e.g. 100 plus -150 gives -50, which is stored as 0.
    freedMemory = freedMemory + memory;
    if (freedMemory < 0L)
      freedMemory = 0L;
  }

  public void onStopClicked(View view) {
    LogUtil.logDebug("PhoneBoostScanningActivity", "User click top in manual boost");
    // Logs one accumulated stop-scan event with a value flag of 1 before closing the screen.
    BiBuilders.PrdAccumEventBuilder event = ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
      .setPrdCategory(EventCatalog.BoostEvents.BOOST)
      .setAction(EventCatalog.BoostEvents.STOP_SCAN))
      .setValueFlag("add_value_flag", Long.valueOf(1L));
    BiLogger.getInstance(this).saveAccumEvent(event);

    AdHelper.getInstance().clearAd();
    stopPressed = true;
    finish();
  }

  public void onBoostClicked(View view) {
    // Locks the list at once so the selection cannot change while apps are being killed and the
    // animation runs.
    listView.setEnabled(false);

    if (!boostClicked) {
      boostClicked = true;
      // Only enabled (checked) entries are killed, by their label.
      for (RunningAppInfo item : processItems) {
        if (item.enabled)
          BoostAppUtil.killBackgroundApp(this, item.label);
      }

      BoostPrefs.putLong(getApplication(), "boost_last_clean_time", System.currentTimeMillis());
      BoostPrefs.setTmpKilledApps(getApplication(), "");
      BiBuilders.PrdAccumEventBuilder event = ((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
        .setPrdCategory(EventCatalog.BoostEvents.BOOST)
        .setAction(EventCatalog.BoostEvents.CLEAN))
        .setValueFlag("add_value_flag", Long.valueOf(1L));
      BiLogger.getInstance(this).saveAccumEvent(event);

      LogUtil.logDebug("PhoneBoostScanningActivity", "User click boost in manual boost: free ram(Byte) " + freedMemory);
      // The freedMemory total at this moment is what ResultActivity later receives as the
      // released-memory extra.
      startBoost(freedMemory);
    }
  }

  private void startScan() {
    // Cancels any earlier task so that only one scan feeds the list at a time.
    if (scanTask != null) {
      scanTask.cancel(true);
      scanTask = null;
    }
    radarPanel.startRotation();
    // The activity is passed as the callback, so results arrive through addProcessItem,
    // removeProcessItem, updateScanProgress and onScanComplete.
    scanTask = new MemoryScanTask(this);
    scanTask.execute(new Void[0]);
  }

  /**
   * The whitelist is reloaded, then whitelisted entries are removed from the scanned list and
   * their bytes from the freed-memory figure. The adapter and radar are updated only if at least
   * one entry went.
   */
  private void refreshProcessList() {
    LogUtil.logDebug("PhoneBoostScanningActivity", "updateProcessList");
    BoostAppUtil.refreshWhitelist(this);
    Iterator<RunningAppInfo> it = this.processItems.iterator();
    boolean flag = false;
    while (it.hasNext()) {
      boolean enabled;
      RunningAppInfo info = (RunningAppInfo) it.next();
      enabled = BoostAppUtil.isWhitelisted(info.label);
      if (!enabled)
        continue;

      // Only a checked entry counts toward freedMemory, so only checked entries reduce it; the
      // subtraction uses the entry's lastActiveTime field.
      if (freedMemory > 0L && info.enabled)
        freedMemory = freedMemory - info.lastActiveTime;
      it.remove();
      flag = true;
      LogUtil.logDebug("PhoneBoostScanningActivity", "Remove item pkg=["+ info.label+"]");
    }

    if (flag) {
      listAdapter.notifyDataSetChanged();
      ProcessWeight ramSize = RamSizeUtil.normalizeRamSize(this, freedMemory);
      radarPanel.setMainText(RamSizeUtil.formatSizeValue(ramSize.score));
      radarPanel.setSuffixText(ramSize.name);
    }
  }

  /**
   * The boost animation only runs with the list at its very top, since the height animation grows
   * the wrapper from its current size.
   */
  private void startBoost(final long 釋出的記憶體) {
    listView.setEnabled(false);

    // Already at the top means the first row is visible and starts at offset 0, or the list has no
    // child views.
    if (listView.getFirstVisiblePosition() == 0
        && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0)) {
      runBoostAnimation(釋出的記憶體);
    } else {
      listView.smoothScrollToPosition(0);
      // Otherwise it scrolls up and waits for the scroll to settle with row 0 first. Then it
      // resets the parallax wrapper and waits 150 ms before animating, unless the screen is
      // closing.
      listView.setParallaxScrollListener(new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int state) {
          switch (state) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
              if (view.getFirstVisiblePosition() == 0) {
                listWrapper.setTop(0);
                listWrapper.setClipY(0);
                new Handler().postDelayed(new Runnable() {
                  public void run() {
                    if (!isLeaving) {
                      runBoostAnimation(釋出的記憶體);
                    }
                  }
                }, 150);
              }
              break;

            default:
              break;
          }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          // do nothing
        }
      });
    }
  }

  private void runBoostAnimation(final long before_released) {
    // Cleared here so a back press or onDestroy during the animation can still set it and stop the
    // launch of ResultActivity.
    isLeaving = false;
    final String strScore = radarPanel.getMainText();
    float score = 0.0f;

    // The radar text is parsed in the default locale, so grouping separators work, e.g. "1,234.5"
    // in a US locale gives 1234.5, which rounds to 1235. If parsing fails, score stays 0 and the
    // count starts at 0.
    if (strScore != null && !strScore.isEmpty()) {
      try {
        Locale current = Locale.getDefault();
        NumberFormat format = NumberFormat.getInstance(current);
        score = format.parse(strScore).floatValue();
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    // Counts the shown figure down to 0 over 1200 ms; the rest of the exit sequence starts only
    // when this count ends.
    countAnimator = ValueAnimator.ofInt(Math.round(score), 0);
    countAnimator.setDuration(1200);
    countAnimator.start();
    countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animator) {
        int value = (Integer) animator.getAnimatedValue();
        radarPanel.setMainText(String.format("%d", new Object[]{Integer.valueOf(value)}));
      }
    });
    countAnimator.addListener(new Animator.AnimatorListener() {
      public void onAnimationStart(Animator animator) {
      }

      public void onAnimationEnd(Animator animator) {
        // Slides the boost button down by its own height plus 14 dp, moving it off its resting
        // place.
        boostButton.animate()
          .translationY(boostButton.getHeight() + CleanUtils.dpToPx(getResources(), 14.0f))
          .setDuration(300)
          .start();
        final int startHeight = listWrapper.getHeight();
        // Grows the header wrapper from its current height to the list's full height. The list is
        // moved down by the same amount so its rows stay in place.
        heightAnimator = ValueAnimator.ofInt(startHeight, listView.getHeight());
        heightAnimator.setDuration(300);
        heightAnimator.start();
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          public void onAnimationUpdate(ValueAnimator animator) {
            int height = (Integer) animator.getAnimatedValue();
            ViewGroup.LayoutParams params = listWrapper.getLayoutParams();
            params.height = height;
            listWrapper.setLayoutParams(params);
            listView.setTranslationY((float) (height - startHeight));
          }
        });
        // Over 530 ms the radar and background shrink to 0.0278 of their size while the radar
        // fades out and the background fades in.
        scaleAnimator = ValueAnimator.ofFloat(1.0f, 0.0278f);
        scaleAnimator.setDuration(530);
        scaleAnimator.setInterpolator(new ExpoOutInterpolator());
        scaleAnimator.start();
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          public void onAnimationUpdate(ValueAnimator animator) {
            float scale = (Float) animator.getAnimatedValue();
            radarPanel.setScaleX(scale);
            radarPanel.setScaleY(scale);
            backgroundImage.setScaleX(scale);
            backgroundImage.setScaleY(scale);
          }
        });
        alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alphaAnimator.setDuration(530);
        alphaAnimator.start();
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          public void onAnimationUpdate(ValueAnimator animator) {
            float alpha = (Float) animator.getAnimatedValue();
            radarPanel.setAlpha(1.0f - alpha);
            backgroundImage.setAlpha(alpha);
          }
        });

        // Acts as a 420 ms timer, so ResultActivity opens while the scale and fade are still
        // running.
        resultDelayAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        resultDelayAnimator.setDuration(420);
        resultDelayAnimator.start();
        resultDelayAnimator.addListener(new Animator.AnimatorListener() {
          public void onAnimationStart(Animator animator) {
          }

          public void onAnimationEnd(Animator animation) {
            if (!isLeaving) {
              Intent intent = new Intent(PhoneBoostScanningActivity.this, ResultActivity.class);
              intent.putExtra("extra_from", "from_phone_boost");
              intent.putExtra("extra_title", getTitle());
              // Passes the byte total captured at boost time, not the current freedMemory.
              intent.putExtra("extra_released_memory", before_released);
              overridePendingTransition(0, 0);
              startActivity(intent);
              finish();
            }
          }

          public void onAnimationCancel(Animator animator) {
          }

          public void onAnimationRepeat(Animator animator) {
          }
        });
      }

      public void onAnimationCancel(Animator animator) {
      }

      public void onAnimationRepeat(Animator animator) {
      }
    });
  }

  public void clearProcessList() {
    // Scan callbacks may come from a worker thread; posting to the UI thread keeps the list and
    // adapter only ever changed there.
    runOnUiThread(new Runnable() {
      public void run() {
        processItems.clear();
        listAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void addProcessItem(final RunningAppInfo item) {
    runOnUiThread(new Runnable() {
      public void run() {
        processItems.add(item);
        listAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void removeProcessItem(final RunningAppInfo item) {
    runOnUiThread(new Runnable() {
      public void run() {
        // A removed entry that was checked no longer counts, so its lastActiveTime value is taken
        // off freedMemory when the total is positive.
        if (freedMemory > 0L && item.enabled)
          freedMemory = freedMemory - item.lastActiveTime;

        processItems.remove(item);
        listAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void updateScanProgress( final Float progress , final String string) {
    runOnUiThread(new Runnable() {
      public void run() {
        radarPanel.setSuffixText(string);
        // A new unit label means the figure's scale changed, so the count restarts from 0.
        if (!suffixText.contentEquals(string)) {
          displayedValue = 0.0f;
          suffixText = string;
        }
        // Steps through each whole number up to progress, e.g. from 0 with progress 3.5 it sets 0,
        // 1, 2, 3 and leaves displayedValue at 4 for the next call.
        while ( displayedValue <= progress) {
          radarPanel.setMainText(decimalFormat.format(displayedValue));
          displayedValue = displayedValue + 1;
        }
      }
    });
  }

  public void onScanComplete( Long freeMem) {
    // Swaps the stop button for the boost button now that there is a result to act on.
    boostButton.createChangeAnimator(stopButton).start();
    listAdapter.setCheckable(true);
    listView.setEnabled(true);
    // Replaces any running total with the scan's figure; later checks and unchecks adjust this
    // value.
    freedMemory = freeMem;

    ProcessWeight ramSize = RamSizeUtil.normalizeRamSize(this, freedMemory);
    radarPanel.setMainText(RamSizeUtil.formatSizeValue(ramSize.score));
    radarPanel.setSuffixText(ramSize.name);
    radarPanel.setBottomText(getString(R.string.phone_boost_activity_items_list_raw_mem_notice));
    radarPanel.fadeOutRotation();
    // Sorts by RunningAppInfo.compareRank only once the full list has arrived.
    listAdapter.sort(new Comparator<RunningAppInfo>() {
      public int compare(RunningAppInfo lhs, RunningAppInfo rhs) {
        return lhs.compareRank(rhs);
      }
    });
    setMenuVisible(true);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is consumed here with the same close steps as onBackPressed; all other keys go
    // to the default handling.
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      LogUtil.logDebug("PhoneBoostScanningActivity", "onBackKeyDown");
      AdHelper.getInstance().clearAd();
      // Stops any pending boost runnable or result-delay listener from opening ResultActivity
      // after the screen is closed.
      isLeaving = true;
      finish();
    }
    else {

      return super.onKeyDown(keyCode, event);
    }

    return true;
  }

  @Override
  public void onBackPressed() {
    LogUtil.logDebug("PhoneBoostScanningActivity", "onBackPressed");
    AdHelper.getInstance().clearAd();
    isLeaving = true;
    finish();
  }

  @Override
  public TrackerWrapper getWrapper() {
    // Tags this screen for tracking with a fixed name from ActivityNames.
    return new TrackerWrapper(ActivityNames.ActivityName.name);
  }

  private void startIntroAnimation() {
    // Over one second the radar and background grow from a quarter size to full with an expo-out
    // curve, while the background fades out.
    radarPanel.slideTextOut();
    scaleAnimator = ValueAnimator.ofFloat(0.25f, 1.0f);
    scaleAnimator.setDuration(1000);
    scaleAnimator.setInterpolator(new ExpoOutInterpolator());
    scaleAnimator.start();
    scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animator) {
        float scale = (Float) animator.getAnimatedValue();
        radarPanel.setScaleX(scale);
        radarPanel.setScaleY(scale);
        backgroundImage.setScaleX(scale);
        backgroundImage.setScaleY(scale);
      }
    });
    alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    alphaAnimator.setDuration(1000);
    alphaAnimator.start();
    alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator animator) {
        float alpha = (Float) animator.getAnimatedValue();
        backgroundImage.setAlpha(1.0f - alpha);
      }
    });

    // Acts as a one-second timer; its end starts the scan. cancel() also calls this end callback.
    resultDelayAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
    resultDelayAnimator.setDuration(1000);
    resultDelayAnimator.start();
    resultDelayAnimator.addListener(new Animator.AnimatorListener() {
      public void onAnimationStart(Animator animator) {
      }

      public void onAnimationEnd(Animator animator) {
        startScan();
      }

      public void onAnimationCancel(Animator animator) {
      }

      public void onAnimationRepeat(Animator animator) {
      }
    });
  }

  /**
   * Each animator is cancelled and stripped of its listeners, then nulled, so no update touches
   * views after destruction and a second call does nothing.
   */
  private void cancelAnimators() {
    if (countAnimator != null) {
      countAnimator.cancel();
      countAnimator.removeAllUpdateListeners();
      countAnimator.removeAllListeners();
      countAnimator = null;
    }
    if (heightAnimator != null) {
      heightAnimator.cancel();
      heightAnimator.removeAllUpdateListeners();
      heightAnimator.removeAllListeners();
      heightAnimator = null;
    }
    if (resultDelayAnimator != null) {
      resultDelayAnimator.cancel();
      resultDelayAnimator.removeAllUpdateListeners();
      resultDelayAnimator.removeAllListeners();
      resultDelayAnimator = null;
    }
    if (scaleAnimator != null) {
      scaleAnimator.cancel();
      scaleAnimator.removeAllUpdateListeners();
      scaleAnimator.removeAllListeners();
      scaleAnimator = null;
    }
    if (alphaAnimator != null) {
      alphaAnimator.cancel();
      alphaAnimator.removeAllUpdateListeners();
      alphaAnimator.removeAllListeners();
      alphaAnimator = null;
    }
  }
}
