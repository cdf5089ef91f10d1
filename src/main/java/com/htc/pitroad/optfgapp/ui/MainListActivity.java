/*
 * Shows a list of apps with a per-app optimization switch, built off the main thread. onCreate
 * sets up the views and the landing-page transition, then starts loader 1, whose MainListLoader
 * produces the list. onLoadFinished hands the list to bindApps, which keeps it in apps, hides the
 * progress bar, attaches a MainListAdapter and plays a row entry animation. A tap flips the row's
 * switch, applies the change through AutoOptEngine and records it in AppOptStore. When started
 * with the notification extra, it broadcasts a notification-removed intent to ReceiverOFA and
 * sends Back to LandingPageActivity instead of the previous screen.
 */
package com.htc.pitroad.optfgapp.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.lib1.cc.widget.HtcListView;
import com.htc.pitroad.R;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.optfgapp.whitelist.lookup.ResolutionLookup;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.ActionBarUtil;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.widget.amazingbackground.AmazingBackground;
import com.htc.pitroad.widget.amazingbackground.LandingPageTransition;
import com.htc.pitroad.widget.amazingui.interpolator.ExpoOutInterpolator;
import com.htc.pitroad.widget.amazingui.staff.IndexedLayoutAnimationController;

import java.util.List;

public class MainListActivity extends Activity implements LoaderManager.LoaderCallbacks<List<AppOptInfo>>, AdapterView.OnItemClickListener,TrackerProvider {
    private final String TAG = OfaUtils.buildTag("MainListActivity");
    private LogUtil logger;
    private final int loaderId = 1;
    private HtcListView listView;
    private AutoOptEngine manager;
    private ProgressBar progressBar;
    private List<AppOptInfo> apps;
    private LinearLayout container;
    private AmazingBackground amazingBackground;
    /**
     * Intent extra key; a true boolean under it marks a launch from the notification.
     */
    static public String fromNotificationKey = "ofa_from_notification";
    /**
     * Set only in onCreate and read by onBackPressed to choose between going to the landing page
     * and the normal back behaviour.
     */
    private boolean fromNotification = false;
    private com.htc.lib1.cc.widget.ActionBarHelper dialog;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = ActionBarUtil.createActionBar(this, true, true);
        setContentView(R.layout.opt_foreground_main_list_activity);
        listView=(HtcListView)findViewById(R.id.mainListView);
        progressBar=(ProgressBar)findViewById(R.id.progressButton);
        container=(LinearLayout)findViewById(R.id.opt_foreground_activity_container);
        amazingBackground = (AmazingBackground) findViewById(R.id.opt_foreground_activity_amazing_background);
        LandingPageTransition.animateFromLandingPage(this, amazingBackground, container, null);
        manager=AutoOptEngine.getInstance();
        // initLoader calls onCreateLoader, which shows the progress bar, only when no loader with
        // this id exists yet; otherwise the existing loader is reused.
        getLoaderManager().initLoader(loaderId, null, this);

        if (getIntent()!=null){
            // A missing extra counts as false, so a plain launch keeps the normal back behaviour.
            boolean from = getIntent().getBooleanExtra(fromNotificationKey, false);
            if (from){
                logger.logDebug(TAG,"[onCreate] From Notification = "+from);
                fromNotification = true;

                // setClass makes the broadcast explicit, so it is delivered only to ReceiverOFA.
                Intent broadcastIntent=new Intent("com.htc.intent.action.NOTIFICATION_REMOVED");
                broadcastIntent.setClass(this,ReceiverOFA.class);
                sendBroadcast(broadcastIntent);

            }
        }
    }

    protected void onResume(){
        super.onResume();
    }

    protected void onStart(){
        super.onStart();
    }

    protected void onPause(){
        super.onPause();
    }

    protected void onNewIntent(Intent intent){        super.onNewIntent(intent);    }

    protected void onStop(){
        super.onStop();
    }

    protected void onDestroy(){
        super.onDestroy();
    }

    public void onBackPressed() {
        if(fromNotification){
            logger.logDebug(TAG,"[onBackPressed] From notification. Launch LandingPage.");
            // CLEAR_TOP removes activities above an existing LandingPageActivity in the task, and
            // finish() closes this screen so Back cannot return here.
            final Intent intent=new Intent(MainListActivity.this,LandingPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MainListActivity.this.startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    private void startListAnimation(HtcListView listView){
        // Each row slides up from 1000 px below its place while fading in, both over 700 ms;
        // AnimationSet(false) lets each child keep its own interpolator, so only the slide uses
        // the expo-out curve.
        Animation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 1000f, 0.0f);
        translateAnimation.setInterpolator(new ExpoOutInterpolator());
        translateAnimation.setDuration(700);
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        IndexedLayoutAnimationController controller = new IndexedLayoutAnimationController(animationSet);
        // With LayoutAnimationController semantics the delay is a fraction of the animation
        // duration, so each row starts 0.1 × 700 = 70 ms after the one before it.
        controller.setDelay(0.1f);
        listView.setLayoutAnimation(controller);
        listView.startLayoutAnimation();
    }

    @Override
    public Loader<List<AppOptInfo>> onCreateLoader(int loaderId, Bundle args) {
        // The progress bar stays visible until bindApps hides it when the data arrives.
        progressBar.setVisibility(View.VISIBLE);
        logger.logDebug(TAG,"[onCreateLoader]");
        return new MainListLoader(this,manager);
    }



    @Override
    public void onLoadFinished(Loader<List<AppOptInfo>> loader,List<AppOptInfo> data) {
        logger.logDebug(TAG,"[onLoadFinished]");
        bindApps(loader,data);
    }

    /**
     * The list is kept in apps because onItemClick looks rows up by position; data is null when
     * the loader was canceled, and the adapter then reports zero rows.
     */
    public void bindApps(Loader<List<AppOptInfo>> loader,List<AppOptInfo> data) {
        apps=data;
        progressBar.setVisibility(View.GONE);
        listView.setAdapter(new MainListAdapter(this, data));
        listView.setOnItemClickListener(this);

        startListAnimation(listView);
    }

    @Override
    public void onLoaderReset(Loader<List<AppOptInfo>> loader) {
        // Nothing is released here; apps and the adapter still refer to the last delivered list.
        logger.logDebug(TAG,"[onLoadReset]");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

        // The holder was stored as the row's tag by MainListAdapter.getView.
        MainListAdapter.ViewHolder holder = (MainListAdapter.ViewHolder) view.getTag();
        boolean enable=false;
        if (apps==null||apps.get(position)==null){
            LogUtil.logWarning(TAG,"[onItemClick] failed. List or item null");
            return;
        }
        AppOptInfo app = apps.get(position);
        // Selected apps are the grayed-out rows; taps on them are ignored and their switch is
        // never changed here.
        if (app.getSelected()){
            logger.logDebug(TAG,"[onItemClick] pkgName = "+app.getPkgName());
            logger.logDebug(TAG,"[onItemClick] Ignore. gray out is true");
            return;
        }
        // The switch is flipped and its new state becomes the wanted setting, e.g. a checked row
        // becomes unchecked and enable is false.
        if (holder.toggle.isChecked()) {
            enable=false;
            holder.toggle.setChecked(false);
        } else {
            enable=true;
            holder.toggle.setChecked(true);
        }
        app.setEnabled(enable);
        // The package's resolution is looked up again before the engine applies the change.
        app.setResolution(ResolutionLookup.getCustomizedResolution(getApplicationContext(), app.getPkgName()));

        try {
            logger.logDebug(TAG,"[onItemClick] pkgName = "+app.getPkgName());
            logger.logDebug(TAG,"[onItemClick] enabled = "+app.getEnabled());
            // Applies the change, then records it as the user's choice; if optimizeApp throws,
            // setSwitchedByUser is skipped, while the switch and the app's enabled flag keep the
            // new value.
            AutoOptEngine.optimizeApp(this, enable, app);
            AppOptStore.setSwitchedByUser(getApplicationContext(),app.getPkgName(), enable);
        } catch (Exception e) {
            LogUtil.logWarning(TAG,"[onItemClick] failed. Enable = "+enable);
        }
    }

    @Override
    public TrackerWrapper getWrapper() {

        // Reports this screen to tracking under the Ofa activity name.
        return new TrackerProvider.TrackerWrapper(ActivityNames.Ofa.name);
    }
}
