package com.htc.pitroad.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.result.activity.ResultActivity;
import com.htc.pitroad.util.CommonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** The power screens, opened the ways the app opens them on a device without the power tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PowerScreensTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    private static final Uri SET_PREFERENCE =
            Uri.parse("content://com.htc.pitroad.settings.SettingsProvider.authority/set_preference");

    private static PowerOptStatus chatStatus() {
        return AppInfoServiceHelper.getInstance().getPowerOptStatus(Collections.singletonList("com.example.chat")).get(0);
    }

    private static boolean unreadRecommendation(Context context) {
        return CommonUtil.readSettingProvider(context, "UNREAD_COUNT_FLAG", false);
    }

    private static void flagRecommendation(final Context context) {
        ContentValues unread = new ContentValues();
        unread.put("UNREAD_COUNT_FLAG", true);
        context.getContentResolver().update(SET_PREFERENCE, unread, null, null);
        PowerTestSupport.await("a recommendation flagged", () -> unreadRecommendation(context));
    }

    @Test
    public void aiCardOpensTheRecommendationWhoseOptimizeLeadsToTheResultAndBackToTheOptimizer() throws Exception {
        PowerTestSupport.freshProcess();
        final Context context = RuntimeEnvironment.getApplication();
        PowerTestSupport.keepBatteryHistory(context, 80);
        PowerTestSupport.install("com.example.chat", "Chat");
        // Chat draws 0.001 mAh per ms in the background, and ran there half an hour a day
        int uid = context.getPackageManager().getApplicationInfo("com.example.chat", 0).uid;
        PowerTestSupport.keepBackgroundPower("com.example.chat", uid, 0.001);
        AppHost.landingPage();
        PowerTestSupport.awaitAppDatabase();

        Bundle answer = context.getContentResolver().call(Uri.parse("content://com.htc.pitroad.ai.provider"),
                "pl_method_execution", "{\"boost_name\":\"boost_power_optimization_plan\"}", null);
        assertTrue(answer.getBoolean("pl_bundle_key_boolean_success"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Activity recommendation = AppHost.show(open);
        assertEquals(RecommendationActivity.class, recommendation.getClass());

        PowerTestSupport.await("the battery history on screen", () ->
                recommendation.findViewById(R.id.recommend_listview).getVisibility() == View.VISIBLE);
        List<String> offered = AppHost.texts(recommendation.findViewById(R.id.recommend_listview));
        assertTrue(offered.toString(), offered.contains(context.getString(R.string.background_optimizer)));
        assertTrue(offered.toString(), offered.contains("Chat"));

        flagRecommendation(context);
        recommendation.findViewById(R.id.BtnOptimize).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        PowerTestSupport.await("the result page", () -> shadowOf(recommendation).peekNextStartedActivity() != null);
        Intent result = shadowOf(recommendation).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("from_recommendation", result.getStringExtra("extra_from"));
        // (0.001 mAh/ms x 1,800,000 ms a day / 1000 mAh) x 1,800,000 ms a day = 54 minutes
        assertEquals(54, result.getIntExtra("extra_power_extended", -1));
        assertTrue(chatStatus().isSuggested());
        assertEquals(2, chatStatus().getState());

        Activity resultPage = AppHost.show(result);
        // optimizing read the recommendation; a newer one is flagged as the saving task flags it
        PowerTestSupport.await("the recommendation read", () -> !unreadRecommendation(context));
        flagRecommendation(context);

        resultPage.onBackPressed();
        Intent back = shadowOf(resultPage).getNextStartedActivity();
        assertEquals(PowerOptimizerActivity.class.getName(), back.getComponent().getClassName());
        final Activity optimizer = AppHost.show(back);
        PowerTestSupport.await("the app list", () -> AppHost.texts(optimizer.getWindow().getDecorView()).contains("Chat"));
        List<String> texts = AppHost.texts(optimizer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(optimizer.getString(R.string.power_optimizer_type_applied)));
        assertTrue(texts.toString(), texts.contains(optimizer.getString(R.string.power_optimizer_applied_status_one,
                optimizer.getString(R.string.power_optimizer_oba_uppercase))));

        // Chat: no longer stopped in the background
        PowerTestSupport.tapChild((ExpandableListView) optimizer.findViewById(R.id.power_optimizer_listview), "Chat");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.oba_spinner)).getSelectedItemPosition());
        ((CheckBox) dialog.findViewById(R.id.checkbox_oba)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PowerTestSupport.await("background stop dropped for Chat", () -> !chatStatus().isSuggested());
        texts = AppHost.texts(optimizer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(optimizer.getString(R.string.power_optimizer_type_unapplied)));
        assertFalse(texts.toString(), texts.contains(optimizer.getString(R.string.power_optimizer_type_applied)));

        // the flagged recommendation is offered by its button
        final View offer = optimizer.findViewById(R.id.power_optimizer_activity_btn_recommendation);
        PowerTestSupport.await("the recommendation button", () -> offer.getVisibility() == View.VISIBLE);
        offer.findViewById(R.id.widget_circlebutton_img_bg).performClick();
        PowerTestSupport.await("the recommendation", () -> shadowOf(optimizer).peekNextStartedActivity() != null);
        assertEquals(RecommendationActivity.class.getName(),
                shadowOf(optimizer).getNextStartedActivity().getComponent().getClassName());
    }
}
