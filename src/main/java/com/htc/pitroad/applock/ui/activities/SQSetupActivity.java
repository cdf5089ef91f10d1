/*
 * Lets the user choose how a forgotten unlock pattern can later be reset, either a birthday answer
 * or a Google account, and saves that choice before marking app lock initialized. onCreate reads
 * "sq_setup_flow" from the extras and builds a date picker and a two-row single-choice list. It
 * picks a default by SDK level: Google with the list shown on API 21 and later, birthday with the
 * list hidden below that. Done with the birthday method hashes and saves the picked date. With
 * Google it checks GET_ACCOUNTS, requests it if needed, and lets chooseAccount get an account name
 * through a system chooser on API 26 and later or through AccountManager below. Completed paths
 * call saveBackup, AppLockPrefs.setInitialized, and then launch the main activity in a cleared
 * task.
 */
package com.htc.pitroad.applock.ui.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.pitroad.R;
import com.htc.pitroad.applock.security.AesCipher;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.bi.TrackerProvider;
import com.htc.pitroad.bi.TrackerProvider.TrackerWrapper;
import com.htc.pitroad.bi.activity.ActivityNames;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.util.ActionBarUtil;

import java.util.Calendar;

public class SQSetupActivity extends Activity
        implements
        DatePickerDialog.OnDateSetListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        TrackerProvider,
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {

    /**
     * Int codes for the "sq_setup_flow" extra; the flow only selects the description text shown in
     * onCreate.
     */
    public static enum SQSetupFlow {

        INIT(0),
        RESET(1);

        private int value;

        private SQSetupFlow(int v_) {
            value = v_;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 0 or 1 falls back to INIT.
         */
        public static SQSetupFlow fromValue(final int value_) {
            SQSetupFlow flow = INIT;
            switch (value_) {
                case 0: {
                    flow = INIT;
                    break;
                }
                case 1: {
                    flow = RESET;
                    break;
                }

            }
            return flow;
        }
    }

    /**
     * Picked birthday in the same "year/month/day" format that SQActivity builds when verifying;
     * null until a date is set.
     */
    private String answer;

    /**
     * Drives what Done does; onCreate sets it from the SDK level and onItemClick changes it when a
     * list row is tapped.
     */
    private ResetMethod backupMethod;
    private HtcRimButton birthdayButton;
    private com.wdullaer.materialdatetimepicker.date.DatePickerDialog birthdayPicker;
    private DatePickerDialog datePickerDialog;
    private Calendar calendar;
    private Activity activity;
    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;
    private HtcFooterButton doneButton;
    /**
     * Read just before the permission request so onRequestPermissionsResult can compare the
     * rationale state before and after the user answers.
     */
    private boolean shouldShowRationale;
    private Bundle extras;
    private HtcListItem secureQuestionLayout;
    private SQSetupFlow setupFlow;
    private TextView description;

    public SQSetupActivity() {
        super();
        backupMethod =  ResetMethod.BIRTHDAY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        activity = this;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
        }
        // getInt returns 0 for a missing key, so an absent flow value means INIT.
        setupFlow = SQSetupFlow.fromValue(extras.getInt("sq_setup_flow"));

        ActionBarUtil.createThemeContext(this);
        ActionBarUtil.createActionBar(this, true, true);
        setContentView(R.layout.applock_sq_init_activity);
        setTitle(getResources().getString(R.string.applock_action_bar_title));



        calendar = Calendar.getInstance();
        defaultYear = calendar.get(Calendar.YEAR) - 30;
        defaultMonth = 6;
        defaultDay = 1;

        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 21) {
            datePickerDialog = new DatePickerDialog(this, this,
                    defaultYear, defaultMonth, defaultDay);
        } else {
            birthdayPicker = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, defaultYear,
                    defaultMonth, defaultDay);
        }

        secureQuestionLayout = (HtcListItem)findViewById(R.id.secure_question_layout);
        // Hidden first; the SDK branch at the end of onCreate decides whether the birthday section
        // shows.
        secureQuestionLayout.setVisibility(View.GONE);

        birthdayButton = (HtcRimButton) findViewById(R.id.btn_launch_birthday_dialog);
        birthdayButton.setText(getResources().getText(R.string.applock_btn_mm_dd_yyyy));
        birthdayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        doneButton = (HtcFooterButton) findViewById(R.id.sq_done);
        doneButton.setOnClickListener(this);

        final String googleSSO = getResources().getString(R.string.applock_backup_option_google_sso);
        final String birthday = getResources().getString(R.string.applock_backup_option_security_question);
        // Order matters: position 0 is Google and 1 is birthday, matching the cases in
        // onItemClick.
        final String[] options = {googleSSO, birthday};
        final ListView loginListView = (ListView) findViewById(R.id.login_list);
        final int layoutId = R.layout.applock_list_item_single_choice;
        loginListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Row 0 is checked so the list agrees with the GOOGLE_SSO default set below for API 21 and
        // later.
        loginListView.setItemChecked(0, true);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, layoutId, options);
        loginListView.setAdapter(adapter);
        loginListView.setVisibility(View.GONE);
        loginListView.setItemChecked(0, true);
        loginListView.setOnItemClickListener(this);

        // INIT and RESET differ only in this description text.
        if (setupFlow == SQSetupFlow.INIT) {
            description = (TextView) findViewById(R.id.sq_description);
            description.setText(getResources().getText(R.string.applock_init_forget_pw_description));
        } else {
            description = (TextView) findViewById(R.id.sq_description);
            description.setText(getResources().getText(R.string.applock_backup_pattern_reset_description));
        }

        final int sdkVersion_str = Build.VERSION.SDK_INT;
        // API 21 and later show the list with Google preselected. Below that, birthday is forced,
        // and the description and list stay hidden while the birthday section is shown.
        if (sdkVersion_str >= 21) {
            loginListView.setVisibility(View.VISIBLE);
            backupMethod = ResetMethod.GOOGLE_SSO;
            secureQuestionLayout.setVisibility(View.GONE);
        } else {
            backupMethod = ResetMethod.BIRTHDAY;
            description.setVisibility(View.GONE);
            secureQuestionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view_) {
        switch (view_.getId()) {
            case R.id.sq_done: {
                AppLockLog.logWarning("save secure question");
                if (ResetMethod.BIRTHDAY == backupMethod) {
                    if ((null != answer) && (!answer.isEmpty())) {
                        saveBackup(backupMethod, answer);
                        AppLockPrefs.setInitialized(this, true);
                        AppLockLauncher.launchMainActivityWithFlags(this, false, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else if (ResetMethod.GOOGLE_SSO == backupMethod) {
                    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
                    // Below API 23 the permission is granted at install, so the runtime result is
                    // ignored there. Request code 1000 is the one onRequestPermissionsResult
                    // checks.
                    if (Build.VERSION.SDK_INT < 23 ||
                            permission == PackageManager.PERMISSION_GRANTED) {
                        chooseAccount();
                    } else {
                        AppLockLog.logWarning("request get account permission");
                        if (Build.VERSION.SDK_INT >= 23) {
                            shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
                        }
                        requestPermissions(
                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                1000);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent_, View view_, int position_, long id_) {
        AppLockLog.logWarning("item click, position:" + position_);
        switch (position_) {
            case 0: {
                backupMethod = ResetMethod.GOOGLE_SSO;
                secureQuestionLayout.setVisibility(View.GONE);
                break;
            }
            case 1: {
                backupMethod = ResetMethod.BIRTHDAY;
                secureQuestionLayout.setVisibility(View.VISIBLE);
                break;
            }

            default: {
                AppLockLog.logError("on checked changed, unknown id.");
                break;
            }
        }
    }

    /**
     * Does nothing when the method or answer is null or the answer is empty. The birthday is
     * stored only as a SHA-256 hash, so SQActivity can only compare it. Other values, such as a
     * Google account name, are stored AES-encrypted through AesCipher. setSqType runs first, so if
     * encryption throws, the type is written but the answer is not.
     */
    private void saveBackup(ResetMethod resetMethod_, String answer_) {
        if ((null == resetMethod_) || (null == answer_) || (answer_.isEmpty())) {
            return;
        }

        AppLockPrefs.setSqType(this, resetMethod_.getValue());

        if (ResetMethod.BIRTHDAY == resetMethod_) {
            String encryptedAnswer = Hashing.sha256(answer_);
            AppLockPrefs.setSqAnswer(this, encryptedAnswer);
        } else {
            try {
                AesCipher aesCipher =
                        new AesCipher.Builder().build(this);
                String encryptAnswer = aesCipher.encrypt(answer_);
                AppLockPrefs.setSqAnswer(this, encryptAnswer);
            }
            catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode_, String[] permissions_, int[] grantResults_) {
        AppLockLog.logInfo("on request permissions result");
        super.onRequestPermissionsResult(requestCode_, permissions_, grantResults_);
        // Request code 1000 matches the request made in onClick. With empty arrays the loop does
        // not run and the flag stays true.
        if (1000 == requestCode_) {
            boolean allPermissionsGranted = true;
            for (int idx = 0, len = permissions_.length; idx < len; ++idx) {
                if (PackageManager.PERMISSION_GRANTED != grantResults_[idx]) {
                    allPermissionsGranted = false;
                    AppLockLog.logWarning("PermissionsResult not granted: " + permissions_[idx]);
                    break;
                }
            }

            boolean neverAskChecked = false;

            if (Build.VERSION.SDK_INT >= 23) {
                // A denial counts as "never ask" only when no rationale was due before the request
                // and none is due after it. Example: first request, before false, and the user
                // ticks the box, so after is false and the settings dialog shows. A plain first
                // denial leaves after true and reaches the final else.
                neverAskChecked = !shouldShowRationale && !shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
            }
            if (allPermissionsGranted) {
                chooseAccount();
            } else if (neverAskChecked) {
                // Both buttons just dismiss the dialog and leave this activity open. Settings also
                // opens the app's details page in a new task so the permission can be granted
                // there.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.applock_no_permission_dialog_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.applock_string_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                startActivity(intent);
                                AppLockLog.logInfo("finish activity " + this);
                            }
                        })
                        .setNegativeButton(getString(R.string.applock_string_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLockLog.logInfo("finish activity " + this);

                            }
                        })
                        .create().show();
            } else {
                AppLockLog.logError("on request permissions result, should not be here");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        super.onActivityResult(requestCode_, resultCode_, data_);
        AppLockLog.logInfo("on activity result, request code:" + requestCode_ + ", result code:" + resultCode_);


        // A null data intent returns before the request code is checked, so nothing is stored for
        // it.
        if (null == data_) {
            AppLockLog.logInfo("on activity result, invalid data");
            return;
        }

        // Only request 1001, the account chooser started by chooseAccount, with RESULT_OK and a
        // non-empty name reaches storeGoogleAccount.
        if (1001 == requestCode_) {
            if (resultCode_ == RESULT_OK) {
                String accountName = data_.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if ((null != accountName) && (!accountName.isEmpty())) {
                    storeGoogleAccount(accountName);
                }
            }
        }
    }

    /**
     * On API 26 and later it opens the system account chooser filtered to the "com.google" type,
     * and the result arrives in onActivityResult under code 1001. Below that it works through
     * AccountManager directly.
     */
    private void chooseAccount() {
        AppLockLog.logWarning("request login or choose account, Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        final AccountManager accountManager =
                (AccountManager) getSystemService(ACCOUNT_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            final String[] type = new String[]{"com.google"};
            startActivityForResult(
                    AccountManager.newChooseAccountIntent(
                            null, //currently-selected account
                            null,
                            type, //list of account types
                            null,
                            null,
                            null,
                            null),
                    1001);
        } else {
            // A null name means no Google account was found, which starts the add-account flow
            // with this activity as host for its sign-in screens.
            final String googleAccountName = AppLockUtils.getGoogleAccountName(this);
            if (null == googleAccountName) {
                Bundle options = new Bundle();
                options.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
                accountManager.addAccount("com.google", null, null, options,
                        this,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                AppLockLog.logWarning("Account Manager Callback");
                                // The callback ignores the future's bundle and reads the account
                                // name again, saving it only once the flow is done and an account
                                // now exists.
                                if (future.isDone()) {
                                    final String googleAccountName = AppLockUtils.getGoogleAccountName(SQSetupActivity.this);
                                    if (null != googleAccountName) {
                                        saveBackup(ResetMethod.GOOGLE_SSO, googleAccountName);
                                        AppLockPrefs.setInitialized(SQSetupActivity.this, true);
                                        AppLockLauncher.launchMainActivityWithFlags(SQSetupActivity.this,
                                                false,
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    } else {
                                        AppLockLog.logError("no account");
                                    }
                                } else {
                                    AppLockLog.logError("google login not finished");
                                }
                            }
                        },
                        null);
            }
            saveBackup(ResetMethod.GOOGLE_SSO, googleAccountName);
            AppLockPrefs.setInitialized(this, true);
            AppLockLauncher.launchMainActivityWithFlags(this, false, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    /**
     * Reached only from the chooser result, where backupMethod is GOOGLE_SSO, so the account name
     * is encrypted rather than hashed by saveBackup.
     */
    private  void storeGoogleAccount(String accountName_) {
        AppLockLog.logWarning("store google account");
        saveBackup(backupMethod, accountName_);

        AppLockPrefs.setInitialized(this, true);
        AppLockLauncher.launchMainActivityWithFlags(this, false, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    public void onDateSet(DatePicker view_, int year_, int month_, int day_) {
        setAnswerDate(year_, month_, day_);
    }

    @Override
    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view_, int year_, int month_, int day_) {
        setAnswerDate(year_, month_, day_);
    }

    /**
     * Only records and displays the date, e.g. month 6 shows as "7/1/1990"; nothing is saved until
     * Done is tapped.
     */
    private void setAnswerDate(int year_, int month_, int day_) {
        answer = year_ + "/" + (month_ + 1) + "/" + day_;
        AppLockLog.logInfo("[sq] answer set");

        if (null != birthdayButton) {
            String answerMmDdYyyy = (month_ + 1) + "/" + day_ + "/" + year_;
            birthdayButton.setText(answerMmDdYyyy);
        }
    }

    @Override
    public void onBackPressed() {
        AppLockLog.logInfo("on back pressed");
        final Intent intent = new Intent(this, LandingPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public TrackerWrapper getWrapper() {
        // Uses the same tracker name as SQActivity.
        return new TrackerWrapper(ActivityNames.SQ.name);
    }
}
