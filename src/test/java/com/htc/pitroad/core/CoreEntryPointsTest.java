package com.htc.pitroad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.htc.cs.pconn.ConnectionManager;
import com.htc.pitroad.ai.AiManager;
import com.htc.pitroad.ai.senders.BaseSender;
import com.htc.pitroad.ai.senders.AiClientSender;
import com.htc.cs.pconn.GiftStatusResponseMsg;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.versioncheck.VersionUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The core parts other apps and other areas reach: the AI provider, badges, version check, pconn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoreEntryPointsTest {

    private static final Uri AI_PROVIDER = Uri.parse("content://com.htc.pitroad.ai.provider");
    private static final String DM_CONFIG = "com.htc.lib1.dm.config";

    @After
    public void dropDmConfig() {
        System.clearProperty(DM_CONFIG);
    }

    private static Bundle aiCall(String method, String json) {
        return CoreHost.app().getContentResolver().call(AI_PROVIDER, method, json, null);
    }

    @Test
    public void aiClientExecutingTheSmartBoostCardTurnsSmartBoostOn() throws Exception {
        Bundle answer = aiCall("pl_method_execution", "{\"event_name\":\"app_bs_es_45cd7_01\"}");

        assertTrue(answer.getBoolean("pl_bundle_key_boolean_success"));
        assertTrue(CoreHost.await(() -> PrefsHelper.getBoolean2(CoreHost.app(),
                CoreHost.app().getString(R.string.pre_smartboost_key), false)));
        ShadowLooper.idleMainLooper();
        assertEquals(CoreHost.app().getString(R.string.ai_smart_boost_is_enabled),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aiClientExecutingTheLowStorageCardOpensTheJunkFiles() {
        Bundle answer = aiCall("pl_method_execution", "{\"boost_name\":\"boost_low_storage\","
                + "\"event_name\":\"app_bs_ls_07f58_01\"}");

        assertTrue(answer.getBoolean("pl_bundle_key_boolean_success"));
        Intent started = shadowOf(CoreHost.app()).getNextStartedActivity();
        assertEquals(JunkFilesListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_ai_client", false));
    }

    @Test
    public void aiClientFeedbackIsCountedAndUnknownCardsAreRefused() throws Exception {
        Bundle answer = aiCall("pl_method_feedback", "{\"event_name\":\"app_bs_ra_018ed_01\",\"feedback\":\"dislike\"}");
        assertTrue(answer.getBoolean("pl_bundle_key_boolean_success"));
        Uri accum = Uri.parse("content://" + CoreHost.app().getString(R.string.bi_provider_authority)
                + "/bi_periodical_accum_event_list");
        assertTrue(CoreHost.await(() -> {
            try (Cursor cursor = CoreHost.app().getContentResolver().query(accum, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    if ("Notify_AiClient_DisLike".equals(cursor.getString(cursor.getColumnIndex("action")))) {
                        return true;
                    }
                }
            }
            return false;
        }));

        assertFalse(aiCall("pl_method_execution", "{\"event_name\":\"app_bs_unknown\"}")
                .getBoolean("pl_bundle_key_boolean_success"));
        assertFalse(aiCall("pl_method_execution", "not json").getBoolean("pl_bundle_key_boolean_success"));
    }

    @Test
    public void cardsReachTheAiClientWhileItAgrees() throws Exception {
        Robolectric.setupContentProvider(FakeAiClientProvider.class, "com.htc.aiclient.provider.presentation");
        FakeAiClientProvider.notices.clear();
        FakeAiClientProvider.agreed = true;
        final List<Object[]> results = Collections.synchronizedList(new ArrayList<Object[]>());
        BaseSender.SendCallback callback = (result, noticeId, e) -> results.add(new Object[] {result, noticeId, e});

        AiManager.getInstance(CoreHost.app()).sendLowStorage("2", 5000L, callback);
        assertTrue(CoreHost.await(() -> results.size() == 1));
        assertEquals(true, results.get(0)[0]);
        assertEquals(1L, results.get(0)[1]);
        assertEquals("{\"event_name\":\"app_bs_ls_07f58_01\",\"data_optional\":[{\"free_storage_level\":\"2\"}]}",
                FakeAiClientProvider.notices.get(0));

        // A client that does not agree gets nothing, and the caller learns why.
        FakeAiClientProvider.agreed = false;
        AiManager.getInstance(CoreHost.app()).sendRarelyApps("30", 5000L, callback);
        assertTrue(CoreHost.await(() -> results.size() == 2));
        assertEquals(false, results.get(1)[0]);
        assertTrue(results.get(1)[2] instanceof AiClientSender.NotAgreedException);
        assertEquals(1, FakeAiClientProvider.notices.size());
    }

    @Test
    public void badgeCountsAddUpForTheLauncherAndThroughTheProvider() {
        BadgeHelper.setBadgeCount(CoreHost.app(), BadgeType.JUNK, 3);
        BadgeHelper.setBadgeCount(CoreHost.app(), BadgeType.APPLOCK, 2);

        assertEquals(5, BadgeHelper.getTotalBadgeCount(CoreHost.app()));
        assertEquals(3, BadgeHelper.getBadgeCount(CoreHost.app(), BadgeType.JUNK));
        // Other processes read the same values through the provider.
        String base = "content://com.htc.pitroad.badger.PROVIDER_AUTHORITY/";
        try (Cursor total = CoreHost.app().getContentResolver().query(Uri.parse(base + "get_badge_count"), null, null, null, null)) {
            total.moveToFirst();
            assertEquals(5, total.getInt(0));
        }
        assertEquals(1, CoreHost.app().getContentResolver().update(
                Uri.parse(base + "set_int_value/power_badge_count/4"), new android.content.ContentValues(), null, null));
        try (Cursor power = CoreHost.app().getContentResolver().query(Uri.parse(base + "get_int_value/power_badge_count/0"), null, null, null, null)) {
            power.moveToFirst();
            assertEquals(4, power.getInt(0));
        }
        assertEquals(9, BadgeHelper.getTotalBadgeCount(CoreHost.app()));
    }

    @Test
    public void landingPageOffersTheUpdateTheConfigServerNames() throws Exception {
        File config = new File(CoreHost.app().getCacheDir(), "dm.properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("strLastVersion=1.0.1\n");
        }
        System.setProperty(DM_CONFIG, config.getPath());
        // The check runs once per process.
        Field checked = VersionUtil.class.getDeclaredField("updateChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);

        AppHost.landingPage();

        assertTrue(CoreHost.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(CoreHost.app().getString(R.string.dm_app_update_available), message.getText().toString());
    }

    @Test
    public void connectionManagerPostsTheFormAndReadsTheGzippedAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String[] request = new String[2];
        server.createContext("/", exchange -> {
            request[0] = exchange.getRequestURI().getPath();
            request[1] = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            byte[] body = gzip("{\"ac\":\"abc\",\"as\":102}");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ConnectionManager manager = new ConnectionManager(
                    "http://127.0.0.1:" + server.getAddress().getPort(), 2000, false, false);
            GiftStatusResponseMsg answer = manager.queryGiftStatus(CoreHost.app());

            assertEquals(200, answer.statusCode);
            assertEquals("abc", answer.giftStatusResponse.actionCode);
            assertEquals(102, answer.giftStatusResponse.actionStatus);
            assertEquals("/gift/status/get", request[0]);
            assertTrue(request[1], request[1].contains("api=queryGiftStatus"));
        } finally {
            server.stop(0);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] gzip(String text) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
