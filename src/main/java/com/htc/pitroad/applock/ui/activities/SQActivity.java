/*
 * Verifies a birthday answer before the user may set a new unlock pattern, or hands off to Google
 * sign-in when the reset method is Google SSO. onCreate reads the "sq_flow" extra into an SQFlow
 * and decides whether the flow is a verify flow. It then either redirects and finishes at once, or
 * builds the layout and a date picker. Each picked date goes to setAnswerDate, which formats it,
 * checks it against the stored hash through verifyAnswer, and on a match launches the pattern
 * screen for the current flow and finishes. A wrong answer only shows a toast, so the user can
 * pick again.
 */
package com.htc.pitroad.applock.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.ui.login.GoogleLoginActivity;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.TrackerProvider.TrackerWrapper;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.util.ActionBarUtil;

import java.util.Calendar;

public class SQActivity extends Activity
        implements
        DatePickerDialog.OnDateSetListener,
        TrackerProvider,
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {

    /**
     * Maps each flow to the int carried in the "sq_flow" intent extra; getValue and fromValue
     * convert in each direction.
     */
    public static enum SQFlow {

        ERROR(-1),
        UNKNOWN(0),
        VERIFY_BY_FLOATING_WINDOW(1),
        RESET(2),
        VERIFY_BY_ACTIVITY(3),
        VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER(4);

        private int value;

        private SQFlow(int v_) {
            value = v_;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any int without a case, such as 0 or 7, stays UNKNOWN, which onCreate then treats as a
         * reset rather than a verify flow.
         */
        public static SQFlow fromValue(final int value_) {
            SQFlow flow = UNKNOWN;
            switch (value_) {
                case 1: {
                    flow = VERIFY_BY_FLOATING_WINDOW;
                    break;
                }
                case 2: {
                    flow = RESET;
                    break;
                }
                case 3: {
                    flow = VERIFY_BY_ACTIVITY;
                    break;
                }
                case 4: {
                    flow = VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER;
                    break;
                }
                case -1: {
                    flow = ERROR;
                    break;
                }
            }
            return flow;
        }
    }

    private Activity activity;
    /**
     * True for every flow except the three verify flows; with no intent at all it keeps the
     * constructor's false.
     */
    private boolean isReset;
    /**
     * Chooses which stored answer verifyAnswer reads; onCreate ends by setting it to BIRTHDAY, the
     * only method with a stored answer here.
     */
    private ResetMethod backupMethod;
    /**
     * Picked date as "year/month/day" with a 1-based month, e.g. "1990/7/1"; null until a date is
     * set.
     */
    private String answer;
    /**
     * Only one of the two pickers is built, chosen by SDK level in onCreate; the other stays null.
     */
    private DatePickerDialog datePickerDialog;
    private com.wdullaer.materialdatetimepicker.date.DatePickerDialog birthdayPicker;
    private Calendar calendar;
    /**
     * Together with defaultMonth 6, a zero-based Calendar month, and defaultDay 1, the picker
     * opens on July 1 thirty years before the current year.
     */
    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;
    private HtcRimButton birthdayButton;
    private SQFlow flow;

    public SQActivity() {
        super();
        backupMethod = ResetMethod.BIRTHDAY;
        isReset = false;
        flow = SQFlow.UNKNOWN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);

        activity = this;

        final Intent intent = getIntent();
        if (null != intent) {
            // A missing extra reads as 0, which fromValue turns into UNKNOWN and so into the reset
            // case below.
            flow = SQFlow.fromValue(intent.getIntExtra("sq_flow", 0));
            if ((SQFlow.VERIFY_BY_ACTIVITY == flow)
                    || (SQFlow.VERIFY_BY_FLOATING_WINDOW == flow)
                    || (SQFlow.VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER == flow)) {
                isReset = false;
            } else {
                isReset = true;
            }
        }

        if (!isReset) {
            // This local hides the field of the same name; it is used only for the Google SSO
            // check, and the field is set on its own at the end of onCreate.
            final ResetMethod backupMethod = AppLockUtils.getAppLockController(this);
            // With Google SSO there is no birthday to ask, so the matching login source is
            // launched and finish plus return stop onCreate before any layout is set.
            if (backupMethod == ResetMethod.GOOGLE_SSO) {
                if (flow == SQFlow.VERIFY_BY_ACTIVITY) {
                    AppLockLauncher.launchGoogleLogin(this, GoogleLoginActivity.LoginSource.FROM_PATTERN_ACTIVITY);
                } else if ((flow == SQFlow.VERIFY_BY_FLOATING_WINDOW) ||
                        (flow == SQFlow.VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER)) {
                    AppLockLauncher.launchGoogleLogin(this, GoogleLoginActivity.LoginSource.FROM_FLOATING_WINDOW);
                } else {
                    AppLockLog.logError("SQ activity, non-excepted type");
                }
                finish();
                return;
            }
        }

        ActionBarUtil.createThemeContext(this);

        setContentView(R.layout.applock_sq_activity);
        // Verify flows get the reset-pattern title; reset, error and unknown flows get the general
        // title.
        if ((SQFlow.VERIFY_BY_ACTIVITY == flow)
                || (SQFlow.VERIFY_BY_FLOATING_WINDOW == flow)
                || (SQFlow.VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER == flow)) {

            setTitle(getResources().getString(R.string.applock_menu_title_reset_pattern));
        } else {
            setTitle(getResources().getString(R.string.applock_action_bar_title));
        }

        ActionBarUtil.createActionBar(this, true, true);

        calendar = Calendar.getInstance();
        defaultYear = calendar.get(Calendar.YEAR) - 30;
        defaultMonth = 6;
        defaultDay = 1;

        // API 21 and later use the platform DatePickerDialog; older levels use the library dialog
        // shown as a fragment, which is why the class implements both OnDateSetListener
        // interfaces.
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 21) {
            datePickerDialog = new DatePickerDialog(this, this,
                    defaultYear, defaultMonth, defaultDay);
        } else {
            birthdayPicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this,
                    defaultYear, defaultMonth, defaultDay);
        }

        birthdayButton = (HtcRimButton) findViewById(R.id.btn_launch_birthday_dialog);
        birthdayButton.setText(getResources().getText(R.string.applock_btn_mm_dd_yyyy));
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the SDK level the same way as onCreate, so it always shows
                // whichever dialog was built; the null checks cover the one that was not.
                final int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion >= 21) {
                    if (null != datePickerDialog) {
                        datePickerDialog.show();
                    }
                } else {
                    if (null != birthdayPicker) {
                        birthdayPicker.show(getFragmentManager(), "Datepickerdialog");
                    }
                }
            }
        });

        backupMethod = ResetMethod.BIRTHDAY;
    }

    /**
     * Returns true only when a date has been picked, the method is BIRTHDAY, a stored answer
     * exists, and Hashing.matches accepts the pair; any other method leaves storedAnswer null and
     * fails.
     */
    private boolean verifyAnswer() {

        if((null == answer) || (answer.isEmpty())) {
            AppLockLog.logError("verify sq, invalid answer");
            return false;
        }

        String storedAnswer = null;

        switch (backupMethod) {
            case BIRTHDAY: {
                storedAnswer = AppLockPrefs.getSqAnswer(this);
                break;
            }
            default: {
                break;
            }
        }

        boolean rtn = false;

        if ((null != storedAnswer) && (Hashing.matches(answer, storedAnswer))) {
            rtn = true;
        }

        return rtn;
    }

    /**
     * Both picker callbacks funnel into setAnswerDate, so the two SDK paths behave the same after
     * a pick.
     */
    @Override
    public void onDateSet(DatePicker view_, int year_, int month_, int day_) {
        setAnswerDate(year_, month_, day_);
    }

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view_, int year_, int month_, int day_) {
        setAnswerDate(year_, month_, day_);
    }

    private void setAnswerDate(int year_, int month_, int day_) {
        // Pickers give a zero-based month: year 1990, month 6, day 1 becomes "1990/7/1". No zero
        // padding is added, and SQSetupActivity hashes the same format at setup, so changing
        // either side stops stored answers from matching.
        answer = year_ + "/" + (month_ + 1) + "/" + day_;
        AppLockLog.logInfo("[sq] answer set");

        if (null != birthdayButton) {
            String answerMmDdYyyy = (month_ + 1) + "/" + day_ + "/" + year_;
            birthdayButton.setText(answerMmDdYyyy);
        }

        // Verification runs on every pick. On success the activity-based flow goes to pattern
        // setup with redirect, while the floating-window and security-center flows start pattern
        // setup in a new task. Other flows launch nothing but still toast and finish.
        if (verifyAnswer()) {
            AppLockLog.logInfo("verify secure question");
            if (flow == SQFlow.VERIFY_BY_ACTIVITY) {
                AppLockLauncher.launchPattern(this, PatternActivity.FlowType.SETUP_AND_REDIRECT);
            } else if ((flow == SQFlow.VERIFY_BY_FLOATING_WINDOW) ||
                    (flow == SQFlow.VERIFY_BY_ACTIVITY_FOR_SECURITY_CENTER)) {
                AppLockLauncher.launchPatternForApp(this, PatternActivity.FlowType.SETUP_AND_FINISH, null, Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            Toast.makeText(this,
                    getResources().getString(R.string.applock_toast_verify_sq_succeeded),
                    Toast.LENGTH_SHORT).show();

            finish();
        } else {
            // On a wrong answer the activity stays open with the picked date on the button, ready
            // for another pick.
            Toast.makeText(this,
                    getResources().getString(R.string.applock_toast_sq_answer_incorrect),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public TrackerWrapper getWrapper() {
        // Reports under the same tracker name as SQSetupActivity.
        return new TrackerWrapper(ActivityNames.SQ.name);
    }
}
