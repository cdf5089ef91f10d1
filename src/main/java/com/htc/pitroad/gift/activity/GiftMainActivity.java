/*
 * Each time the activity resumes, it loads the latest gift record off the main thread, behind a
 * wait dialog the user cannot dismiss. From the gift's status and progress it then picks one page
 * fragment and shows it in the gift container. switchPage either reuses the page already in the
 * container or replaces it with a new one. It then hands the page the loaded gift and copies the
 * page's title and back-navigation flag to the action bar. Back presses go to the current page
 * first, and only fall through to the activity when the page declines them.
 */
package com.htc.pitroad.gift.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.htc.lib1.cc.app.b;
import com.htc.lib1.cc.d.d;
import com.htc.lib1.cc.widget.ActionBarHelper;
import com.htc.pitroad.R;
import com.htc.pitroad.clean.appmanager.ui.AppMgrThemeColors;
import com.htc.pitroad.gift.model.Gift;
import com.htc.pitroad.gift.page.BasePageFragment;
import com.htc.pitroad.gift.page.CongratulationFragment;
import com.htc.pitroad.gift.page.EulaFragment;
import com.htc.pitroad.gift.page.RegisterEmailFragment;
import com.htc.pitroad.gift.page.ShareToSocialFragment;
import com.htc.pitroad.gift.page.VerifyCodeFragment;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.util.ActionBarUtil;

public class GiftMainActivity extends Activity {

	private TextView titleView;

	private Gift gift = null;

	/**
	 * Non-null exactly while the wait dialog is showing, so repeated showLoading calls never stack
	 * dialogs and repeated hideLoading calls never dismiss twice.
	 */
	@SuppressLint("NewApi")
	private b loadingDialog = null;
	private ActionBarHelper titleBar = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("GiftMainActivity", "onCreate");

		setContentView(R.layout.gift_main_activity);
		
		GiftUtils.removeShortcutBadge(getApplicationContext());

		ActionBarUtil.createThemeContext(this);
		d.a(AppMgrThemeColors.getInstance(getApplicationContext()));
		titleBar = ActionBarUtil.createActionBar(this, true,
				true);
		// The action bar's primary text view, which switchPage later fills with each page's title.
		titleView = (TextView) titleBar.getContainer()
				.findViewById(R.id.primary);
	}

	/**
	 * Replaced on every resume; onPause cancels the latest task, so a load still running at pause
	 * ends in onCancelled (hiding the dialog) instead of onPostExecute.
	 */
	private AsyncTask loadTask = null;

	@Override
	protected void onResume() {
		super.onResume();

		loadTask = new AsyncTask<Void, Void, Gift>() {
			@Override
			protected void onPreExecute() {
				Log.d("GiftMainActivity", "onPreExecute");
				showLoading();
			}

			@Override
			protected Gift doInBackground(Void... params) {
				Log.d("GiftMainActivity", "start to load gift event");
				Gift gift = Gift.loadLatest(getApplicationContext());
				Log.d("GiftMainActivity", "load Gift in GiftMainActivity:" + gift);
				return gift;
			}

			@Override
			protected void onCancelled() {
				hideLoading();
			}

			@Override
			protected void onPostExecute(final Gift newGift) {
				Log.d("GiftMainActivity", "onPostExecute");
				hideLoading();
				if (newGift == null) {
					Log.d("GiftMainActivity", "gift == null,finish activity!");
					finish();
				} else {

					final Activity activity = GiftMainActivity.this;
					// The load can finish after the activity has begun finishing, and changing
					// fragments then would act on a dead activity, so it stops here.
					if (activity.isFinishing() || activity.isDestroyed()) {
						Log.d("GiftMainActivity", "activity is about to finish");
						return;
					}
					gift = newGift;

					int status = gift.getStatus();
					// For example, status 104 with a verified gift is flagged and saved, then
					// falls through to the congratulation page, while 101, or 103/104 unverified,
					// stops at the expired dialog with no page; statuses other than 101 to 104 go
					// straight to page choice.
					switch (status) {
					case 101:
					case 103:
					case 104:
						gift.setInformNewGift(true).flushAsync();
						if (status == 101 || !gift.isVerified()) {
							GiftUtils.showGiftExpiredDialog(activity);
							return;
						}
						break;

					case 102:
						gift.setInformNewGift(true).flushAsync();
						break;
					}

					// Pages follow the flow order: verified, then EULA, then sharing until the
					// DONE target is recorded, then email entry if none is saved, else code entry.
					if (gift.isVerified()) {
						switchPage(CongratulationFragment.class);
					} else if (gift.isShowEula()) {
						switchPage(EulaFragment.class);
					} else if (!gift.hasSharedTo(Gift.ShareTarget.DONE)) {
						switchPage(ShareToSocialFragment.class);
					} else if (TextUtils.isEmpty(gift.getEmail())) {
						switchPage(RegisterEmailFragment.class);
					} else {
						switchPage(VerifyCodeFragment.class);
					}
				}
			}
		}.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		loadTask.cancel(true);
	}

	public <T extends BasePageFragment> void switchPage(Class<T> clazz) {
		Log.d("GiftMainActivity", "switchPage:" + clazz.getName());
		BasePageFragment fragment = null;
		FragmentManager fm = getFragmentManager();

		Fragment currentFragment = fm
				.findFragmentById(R.id.gift_container_layout);
		// Matching the exact class keeps the page shown on every resume from being replaced and
		// re-animated when the load picks it again.
		if (currentFragment != null && currentFragment.getClass().equals(clazz)) {
			Log.d("GiftMainActivity", "reuse page");
			fragment = (BasePageFragment) currentFragment;
		} else {
			fragment = (BasePageFragment) Fragment.instantiate(this,
					clazz.getName());
			if (fragment == null) {
				Log.d("GiftMainActivity", "switchPage failed");
				return;
			}

			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(android.R.animator.fade_in,
					android.R.animator.fade_out, android.R.animator.fade_in,
					android.R.animator.fade_out);
			transaction.replace(R.id.gift_container_layout, fragment);
			transaction.commit();
		}

		// The gift, title and back flag are refreshed on reused pages too, so each resume pushes
		// the newly loaded gift into the visible page.
		fragment.setGift2(gift);
		titleView.setText(getResources().getString(fragment.getTitleRes()));
		titleBar.getContainer().setBackUpEnabled(fragment.isNavigable());
	}

	@Override
	public void onBackPressed() {
		BasePageFragment currentFragment = getCurrentPage();
		// A page returning true has handled back itself; with no page or a false result the
		// default behaviour closes the activity.
		if (currentFragment == null || !currentFragment.interceptBack()) {
			super.onBackPressed();
		}
	}

	private BasePageFragment getCurrentPage() {
		FragmentManager fm = getFragmentManager();
		Fragment currentFragment = fm.findFragmentById(R.id.gift_container_layout);
		// Also yields null when the container is empty.
		if (currentFragment instanceof BasePageFragment) {
			return (BasePageFragment) currentFragment;
		}
		return null;
	}

	public static void start(Activity caller) {
		// Starting from the caller activity, not the application context, lets the launch go ahead
		// without a new-task flag.
		caller.startActivity(new Intent().setClass(caller.getApplicationContext(), GiftMainActivity.class));
	}

 
	public void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new b(this);
			loadingDialog.a(getString(R.string.please_wait_text));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
