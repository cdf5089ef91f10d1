/*
 * Static helpers for the gift screens: a network check, alert dialogs built with the library
 * builder h.a_2, two custom dialogs sharing one layout, launcher-badge and notification helpers,
 * and small null-tolerant utilities. showComingDialog and showWinnersDialog each follow the same
 * sequence. They set a flag on the Gift and flush it asynchronously, then create and show a
 * Dialog. After showing, they attach a global-layout listener that first clamps the dialog width
 * and then calls squashView to fit the content height. Last, they clear the launcher badge through
 * removeShortcutBadge. In the winners dialog, the Go button leads to showWinnersNotification,
 * while the time icon in the coming dialog relies on closeQuietly.
 */
package com.htc.pitroad.gift.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.lib1.cc.widget.h;
import com.htc.pitroad.R;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.gift.activity.GiftMainActivity;
import com.htc.pitroad.gift.model.Gift;

import java.io.Closeable;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds only static members and one nested no-op TextWatcher, so callers use it without creating
 * an instance.
 */
public class GiftUtils {
    public static boolean isNetworkConnected(Context context) {
        boolean isNetworkConnected = false;
        try {
            // "connectivity" is the connectivity service name. getActiveNetworkInfo returns null
            // when there is no default network, and any exception here leaves the result false.
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // A network that is still connecting counts as connected.
            isNetworkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
        }
        return isNetworkConnected;
    }

    /**
     * The positive button opens the system Settings screen. The negative button finishes the
     * calling activity, so cancelling this dialog also closes the screen behind it.
     */
    public static void showNoNetworkDialog(final Activity activity) {
        h.a_2 builder = new h.a_2(activity);
        builder.a(false);
        builder.a(R.string.unable_to_connect_text);
        builder.b(R.string.no_network_connectivity);
        builder.a(R.string.common_setting_str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent("android.settings.SETTINGS"));
            }
        });
        builder.b(R.string.va_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.b();
    }

    /**
     * Returns a fixed path string; nothing in this class loads the file.
     */
    public static final String getSocialPromoteAdPath() {
        return "assets/social_promote_ad.png";
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles a VIEW intent
     * for this URI.
     */
    public static void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void showGiftWebErrorDialog(final Activity activity) {
        h.a_2 builder = new h.a_2(activity);
        builder.a(false);
        builder.a(R.string.gift_web_error_dlg_title);
        builder.b(R.string.gift_web_error_dlg_msg);
        builder.a(R.string.landing_page_talkback_dialog_confirm, new DialogInterface.OnClickListener() {
            // Only closes the dialog; unlike the expired dialog, the activity stays open.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.b();
    }

    public static void showGiftExpiredDialog(final Activity activity) {
        h.a_2 builder = new h.a_2(activity);
        builder.a(false);
        builder.a(R.string.gift_expired_dlg_title);
        builder.b(R.string.gift_expired_dlg_msg);
        builder.a(R.string.landing_page_talkback_dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Confirming an expired gift finishes the calling activity and then dismisses the
                // dialog.
                activity.finish();
                dialog.dismiss();
            }
        });
        builder.b();
    }

    public static void showInvalidCodeDialog(final Activity activity) {
        h.a_2 builder = new h.a_2(activity);
        builder.a(false);
        builder.a(R.string.gift_invalid_code_dlg_title);
        builder.b(R.string.gift_invalid_code_dlg_msg);
        builder.a(R.string.landing_page_talkback_dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.b();
    }

    public static void showComingDialog(final Activity activity, final Gift gift) {
        // The flag is set and flushed before the dialog is built, so it is recorded even if the
        // user never taps anything in the dialog.
        gift.setInformNewGift(true).flushAsync();
        final Dialog dialog = new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                Typeface typeface;
                super.onCreate(savedInstanceState);
                requestWindowFeature(1);
                setContentView(R.layout.gift_coming_dialog);

                TextView timeTextView = (TextView) findViewById(R.id.time_display);
                // The parse pattern expects an RFC 822 zone offset such as "+0000". For example,
                // start "2016-04-01 08:00:00+0000" and end "2016-04-30 08:00:00+0000" display as
                // "2016/04/01-2016/04/30" on a UTC device. On a device nine hours behind UTC, the
                // start shows 2016/03/31.
                SimpleDateFormat calendarDateTimeStandardGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                SimpleDateFormat calendarMonthDayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                calendarMonthDayFormat.setTimeZone(TimeZone.getDefault());
                try {
                    Date dateStartAt = calendarDateTimeStandardGMT.parse(gift.getActivateText());
                    Date dateEndAt = calendarDateTimeStandardGMT.parse(gift.getWaitingText());
                    timeTextView.setText(String.format(calendarMonthDayFormat.format(dateStartAt) + "-" + calendarMonthDayFormat.format(dateEndAt)));
                } catch (Exception e) {
                }
                ImageView timeDisplayIcon = (ImageView) findViewById(R.id.time_display_icon);
                InputStream inputStream = null;
                try {
                    // If opening or decoding fails, the icon is hidden instead. The finally block
                    // closes the stream in both cases, and closeQuietly accepts the null left when
                    // opening itself failed.
                    inputStream = activity.getResources().openRawResource(R.raw.ic_access_time_white_18dp);
                    timeDisplayIcon.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                } catch (Exception e2) {
                    timeDisplayIcon.setVisibility(View.GONE);
                } finally {
                    closeQuietly(inputStream);
                }

                // Only this dialog sets the time area visible; the winners dialog inflates the
                // same layout and never touches it.
                findViewById(R.id.time_display_area).setVisibility(View.VISIBLE);

                findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v5) {
                        GiftMainActivity.start(activity);
                        dismiss();
                    }
                });

                findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v5) {
                        dismiss();
                    }
                });

                TextView title = (TextView) findViewById(R.id.title);
                try {
                    // Uses the medium sans-serif face on API 21 and later and plain sans-serif
                    // before that. If creation fails, the title keeps its layout typeface.
                    if (Build.VERSION.SDK_INT >= 21) {
                        typeface = Typeface.create("sans-serif-medium", 0);
                    } else {
                        typeface = Typeface.create("sans-serif", 0);
                    }
                } catch (Exception e3) {
                    typeface = null;
                }
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
            }
        };

        // The back key cancels the dialog, which dismisses it. Touches outside are disabled on the
        // next line, so the buttons and back are the only ways out.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // Dialog.show runs onCreate on first show, so the findViewById calls below only find the
        // inflated views because they come after it.
        dialog.show();
        final View decorView = dialog.getWindow().getDecorView();
        final View view = dialog.findViewById(android.R.id.content);
        final View root = dialog.findViewById(R.id.root);
        // Runs on every layout pass. While the root is wider than the window's content area, it
        // clamps the root to that width and stays registered so the next pass re-measures. Once
        // the width fits, it computes the overflow as content height minus scroll viewport height
        // and squashes margins by that amount. For example, 620 minus 560 gives 60. It then
        // removes itself, so the squash happens once.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Log.d("GiftDlg", "onGlobalLayout");
                int maxWidth = view.getWidth();
                int contentWidth = root.getWidth();
                if (contentWidth > maxWidth) {
                    Log.d("GiftDlg", "contentWidth > maxWidth");
                    ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                    layoutParams.width = maxWidth;
                    root.setLayoutParams(layoutParams);
                } else {
                    View scrollView = decorView.findViewById(R.id.scrollView);
                    View scrollViewContent = decorView.findViewById(R.id.scrollview_content);
                    int delta = scrollViewContent.getHeight() - scrollView.getHeight();
                    Log.d("GiftDlg", "delta:" + delta);
                    if (delta > 0) {
                        GiftUtils.squashView("GiftDlg", (RelativeLayout) scrollViewContent, delta);
                    }
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        // Seeing the dialog clears the launcher badge set by showShortcutBadge.
        removeShortcutBadge(activity.getApplicationContext());
    }

    public static void showWinnersDialog(final Activity activity, final Gift gift) {
        // Marks the result as announced to the user before the dialog exists, as the coming dialog
        // does for the new-gift flag.
        gift.setInformGiftResult(true).flushAsync();
        final Dialog dialog = new Dialog(activity) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                requestWindowFeature(1);
                // Reuses the coming dialog's layout. Only the message text and the positive button
                // label differ, and the time area is left untouched.
                setContentView(R.layout.gift_coming_dialog);

                TextView message = (TextView) findViewById(R.id.message);
                // The message view is null-checked here, unlike the title and buttons below, which
                // are used directly.
                if (message != null) {
                    message.setText(R.string.winners_have_been_announced);
                }

                final TextView positive = (TextView) findViewById(R.id.btnContinue);
                positive.setText(R.string.go);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v5) {
                        // Go does not open the result page itself. It posts a notification whose
                        // tap opens the gift's result URI.
                        showWinnersNotification(activity, gift.getResultUri());
                        dismiss();
                    }
                });

                findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v5) {
                        dismiss();
                    }
                });

                TextView title = (TextView) findViewById(R.id.title);
                Typeface typeface = null;
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        typeface = Typeface.create("sans-serif-medium", 0);
                    } else {
                        typeface = Typeface.create("sans-serif", 0);
                    }
                } catch (Exception e) {
                }
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
            }
        };

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final View decorView = dialog.getWindow().getDecorView();
        final View view = dialog.findViewById(android.R.id.content);
        final View root = dialog.findViewById(R.id.root);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Log.d("GiftDlg", "onGlobalLayout");
                int maxWidth = view.getWidth();
                int contentWidth = root.getWidth();
                if (contentWidth > maxWidth) {
                    Log.d("GiftDlg", "contentWidth > maxWidth");
                    ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                    layoutParams.width = maxWidth;
                    root.setLayoutParams(layoutParams);
                } else {
                    View scrollView = decorView.findViewById(R.id.scrollView);
                    View scrollViewContent = decorView.findViewById(R.id.scrollview_content);
                    int delta = scrollViewContent.getHeight() - scrollView.getHeight();
                    Log.d("GiftDlg", "delta:" + delta);
                    if (delta > 0) {
                        GiftUtils.squashView("GiftDlg", (RelativeLayout) scrollViewContent, delta);
                    }
                    decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        removeShortcutBadge(activity.getApplicationContext());
    }

    public static void showCheckMailToast(Context context) {
        Toast.makeText(context, R.string.toast_check_ur_mail, Toast.LENGTH_SHORT).show();
    }

    /**
     * ShortcutBadger sets the launcher icon count to 1; removeShortcutBadge below sets it back to
     * 0.
     */
    public static void showShortcutBadge(Context context) {
        Log.d("[Gift]", "showShortcutBadger");
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, 1);
    }

    public static void removeShortcutBadge(Context context) {
        Log.d("[Gift]", "removeShortcutBadger");
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, 0);
    }

    public static void showWinnersNotification(Context context, Uri uri) {
        Resources res = context.getResources();
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        // Uses the same flag value as the share notification, with a VIEW intent on the given URI
        // as the tap action.
        intent.setFlags(335544320);

        // Posts under id 1007, while the share notification uses 1006. The title goes through
        // getResourceString, which is the same as res.getString.
        NotificationUtil.showNotification(context, intent, 1007, getResourceString(res, R.string.htc10_lucky_draw), res.getString(R.string.checkout_the_winners_on_our_website), R.drawable.stat_notify_boost);
    }

    public static void showShareBoostNotification(Context context) {
        Resources res = context.getResources();
        // The tap opens the gift main activity directly instead of a URI.
        Intent intent = new Intent(context, GiftMainActivity.class);
        intent.setFlags(335544320);

        NotificationUtil.showNotification(context, intent, 1006, getResourceString(res, R.string.htc10_lucky_draw), res.getString(R.string.share_boost_to_win), R.drawable.stat_notify_boost);
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal. Otherwise a's equals decides, so a non-null a with a null b is
        // passed to a.equals(null), which normally returns false.
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    /**
     * Null is ignored and any close failure is swallowed, so it can sit in a finally block without
     * masking an earlier exception.
     */
    public static void closeQuietly(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getSystemProperty(String strParses, String defValue) {
        String value = defValue;
        try {
            // Reads a hidden platform property by reflection through SystemProperties.get(key,
            // default). If the class or method is missing, the invoke fails, or either argument is
            // null, the stack trace is printed and defValue is returned.
            Class<?> c = Class.forName("android.os.SystemProperties");
            value = (String) c.getMethod("get", new Class[]{String.class, String.class}).invoke(c, new Object[]{new String(strParses), new String(defValue)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int safeSize(List<?> list) {
        // Treats a null list as empty.
        return list == null ? 0 : list.size();
    }

    public static String getResourceString(Resources res, int resId) {
        return res.getString(resId);
    }

    // Shrinks the non-zero top and bottom margins of the children until the given space is used up.
    public static void squashView(String tag, RelativeLayout panel, int delta) {
        if (tag != null) {
            Log.d(tag, "squashView space:" + delta);
        }
        if (delta > 0) {
            int count = 0;
            // The first pass counts every non-zero margin, so each child adds 0, 1 or 2.
            int n = panel.getChildCount();
            for (int i = 0; i < n; i++) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panel.getChildAt(i).getLayoutParams();
                if (layoutParams.bottomMargin != 0) {
                    count++;
                }
                if (layoutParams.topMargin != 0) {
                    count++;
                }
            }
            if (tag != null) {
                Log.d(tag, "count:" + count);
            }
            // A count of zero means no margin is left to shrink. That ends the recursion even if
            // some of delta remains unabsorbed.
            if (count != 0) {
                // Rounds up so the equal shares cover delta. Take delta 10 with child A bottom 8
                // and child B top 4: count is 2 and each share is 5. A's bottom drops by 5 to 3,
                // leaving 5. B's top drops by only 4, its whole margin, leaving 1.
                int squashSize = (int) Math.ceil(((double) delta) / count);
                if (tag != null) {
                    Log.d(tag, "squashSize:" + squashSize);
                }
                for (int i2 = 0; i2 < n; i2++) {
                    View view = panel.getChildAt(i2);
                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // The delta guard stops shrinking partway through a pass once the space is
                    // used up, so later children keep their margins.
                    if (layoutParams2.bottomMargin != 0 && delta > 0) {
                        int reductSpace = Math.min(Math.min(layoutParams2.bottomMargin, squashSize), delta);
                        if (tag != null) {
                            Log.d(tag, "reduct bottomMargin by:" + reductSpace);
                        }
                        layoutParams2.bottomMargin -= reductSpace;
                        delta -= reductSpace;
                    }
                    if (layoutParams2.topMargin != 0 && delta > 0) {
                        int reductSpace2 = Math.min(Math.min(layoutParams2.topMargin, squashSize), delta);
                        if (tag != null) {
                            Log.d(tag, "reduct topMargin by:" + reductSpace2);
                        }
                        layoutParams2.topMargin -= reductSpace2;
                        delta -= reductSpace2;
                    }
                    // The params are set back on every child, changed or not, so the new margins
                    // take effect in the next layout.
                    view.setLayoutParams(layoutParams2);
                }
                // Repeats with whatever delta remains, because margins smaller than the share
                // absorbed less than planned. Continuing the example, the next pass finds one
                // margin (A's bottom of 3) and a share of 1. It cuts that to 2, delta reaches 0,
                // and the following call returns.
                squashView(tag, panel, delta);
            }
        }
    }

    /**
     * Every callback is empty, so a subclass can override just the one it needs.
     */
    public static class EmptyTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
