/*
 * This page lets the user type the code mailed to the saved email address. Continue sends that
 * code with the gift name and email to the gift server. Resend asks the server to mail a fresh
 * code. Both requests run on the thread pool behind the activity's wait dialog, and their results
 * on the main thread save state, move to another page or show a dialog. A 60-second resend
 * countdown is driven by message 100, which re-runs refreshIfReady each second; onPause removes
 * pending ticks and onResume restarts the count from the static lastResendTime.
 */
package com.htc.pitroad.gift.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.htc.cs.pconn.GenerateCodeRequestMsg;
import com.htc.cs.pconn.GenerateCodeResponseMsg;
import com.htc.cs.pconn.VerifyCodeRequestMsg;
import com.htc.cs.pconn.VerifyCodeResponseMsg;
import com.htc.pitroad.R;
import com.htc.pitroad.gift.GiftConfig;
import com.htc.pitroad.gift.GiftServerAdapter;
import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.util.GiftUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class VerifyCodeFragment extends BasePageFragment {

	private EditText codeEditText;
	private Button continueButton;
	private Button resendButton;

	/**
	 * PageHandler holds the page weakly, so a queued tick does not keep a discarded page alive;
	 * once the page is collected the tick does nothing.
	 */
	private Handler handler = new PageHandler(this);

	/**
	 * Elapsed-realtime milliseconds of the last successful resend, static so the countdown
	 * outlives any single page instance. At 0, ready is negative once the device has been up over
	 * a minute, so the button starts enabled.
	 */
	static long lastResendTime = 0L;

	// Counts down the 60 second wait before the mail may be sent again
	private void refreshIfReady() {
		// Example: a resend 15.4 s ago truncates to 15 s, giving ready 45, so the label ends in
		// "(45)", the button stays disabled and another tick is posted; at 60 s or more the button
		// is re-enabled.
		int ready = 60
				- (int) TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - lastResendTime);
		if (ready > 0) {
			resendButton
					.setText(getResources().getString(R.string.resend_mail)
							+ String.format("(%1$s)", ready));
			resendButton.setEnabled(false);
			Message msg = Message.obtain(handler, 100);
			handler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(1));
		} else {
			resendButton.setText(R.string.resend_mail);
			resendButton.setEnabled(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshIfReady();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopResendTimer();
	}

	private void stopResendTimer() {
		handler.removeMessages(100);
	}

	private static class PageHandler extends Handler {
		private WeakReference<VerifyCodeFragment> ownerRef = null;

		PageHandler(VerifyCodeFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 100: {
				VerifyCodeFragment fragment = null;
				if (ownerRef != null) {
					fragment = ownerRef.get();
				}
				if (fragment != null) {
					fragment.refreshIfReady();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	public VerifyCodeFragment() {
	}

	@Override
	public int getTitleRes() {
		return R.string.gift_verify_code_page_title;
	}

	@Override
	protected View createContentView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle saveInstanceState) {
		View rootView = inflater.inflate(R.layout.gift_verify_code_page,
				container, false);
		continueButton = (Button) rootView.findViewById(R.id.btnContinue);
		codeEditText = (EditText) rootView.findViewById(R.id.register_code);
		resendButton = (Button) rootView.findViewById(R.id.btn_resend);

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GiftUtils.isNetworkConnected(getActivity())) {
					GiftUtils.showNoNetworkDialog(getActivity());
				} else {
					final String email = gift.getEmail();
					final String code = codeEditText.getText().toString();

					new AsyncTask<Void, Void, VerifyCodeResponseMsg>() {
						// The activity is taken when the click happens, so the callbacks still
						// reach it if the page is detached before the reply.
						final GiftMainActivity activity = (GiftMainActivity) getActivity();

						@Override
						protected void onPreExecute() {
							activity.showLoading();
						}

						@Override
						protected VerifyCodeResponseMsg doInBackground(
								Void... params) {

							final VerifyCodeRequestMsg msg = new VerifyCodeRequestMsg(
									GiftConfig.giftName, email,
									code);

							return GiftServerAdapter.verifyCode(activity, msg);
						}

						@Override
						protected void onPostExecute(VerifyCodeResponseMsg response) {
							handleVerifyResult(response);
						}

						protected void handleVerifyResult(VerifyCodeResponseMsg response) {
							Log.d("VerifyCodeFragment", "verify code response:" + response);
							activity.hideLoading();

							// A null reply or any status other than 200 counts as a failed
							// request. verifyResult 0 accepts the code: it saves it, marks the
							// gift verified, clears the email and moves on. Result 1 reports a
							// wrong code. Results 10 and 11 save status 101, so the next load in
							// GiftMainActivity goes straight to the expired dialog. Any other
							// result is ignored.
							if (response != null && 200 == response.statusCode) {
								switch (response.verifyResult) {
								case 0:
									gift.setCode(
											codeEditText.getText().toString())
											.setVerified(true).setEmail("").flushAsync();
									// hide the keyboard
									if (codeEditText != null) {
										if (codeEditText.isFocused()){
									        InputMethodManager imm = (InputMethodManager)codeEditText.getContext().
									          getSystemService(Context.INPUT_METHOD_SERVICE);
									        
									        imm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);
										}
									}
									navigateTo(CongratulationFragment.class);
									break;

								case 1:
									GiftUtils.showInvalidCodeDialog(activity);
									break;

								case 10:
								case 11:
									gift.setStatus(101).flushAsync();
									GiftUtils.showGiftExpiredDialog(activity);
									break;

								default:
									break;
								}
							} else {
								GiftUtils.showGiftWebErrorDialog(activity);
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		codeEditText.addTextChangedListener(new GiftUtils.EmptyTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateContinueEnabled();
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final GiftMainActivity activity = (GiftMainActivity) getActivity();

				new AsyncTask<Void, Void, GenerateCodeResponseMsg>() {
					@Override
					protected void onPreExecute() {
						activity.showLoading();
					}

					@Override
					protected GenerateCodeResponseMsg doInBackground(Void... args) {
						return GiftServerAdapter.generateCode(activity,
								new GenerateCodeRequestMsg(GiftConfig.giftName,
										gift.getEmail(), true));
					}

					@Override
					protected void onPostExecute(GenerateCodeResponseMsg result) {
						handleGenerateResult(result);
					}

					protected void handleGenerateResult(GenerateCodeResponseMsg response) {
						Log.d("VerifyCodeFragment", "resend email response:" + response);
						activity.hideLoading();

						if (response != null
								&& 200 == response.statusCode) {
							// Results 0 and 1 are both treated as mail sent: a toast, then the
							// countdown restarts from now. Results 10 and 11 only show the expired
							// dialog and leave the saved status unchanged.
							switch (response.generateResult) {
							case 0:
							case 1:
								GiftUtils.showCheckMailToast(activity);

								lastResendTime = SystemClock.elapsedRealtime();
								// A page recreated meanwhile, as on rotation, takes the countdown
								// up in its own onResume.
								if (isAdded()) {
									refreshIfReady();
								}
								break;

							case 10:
							case 11:
								GiftUtils.showGiftExpiredDialog(activity);
								break;

							default:
								break;
							}
						} else {
							GiftUtils.showGiftWebErrorDialog(activity);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		return rootView;
	}

	@Override
	public boolean interceptBack() {
		// Back always returns to the email page and reports it handled, so the activity stays
		// open.
		navigateTo(RegisterEmailFragment.class);
		return true;
	}

	@Override
	protected void bindGift() {
		updateContinueEnabled();
	}

	private void updateContinueEnabled() {
		// Continue is enabled only once a gift is bound and the code field has text. It is
		// re-checked on every text change and whenever a gift is bound.
		continueButton.setEnabled(gift != null
				&& !TextUtils.isEmpty(codeEditText.getText()));
	}
}
