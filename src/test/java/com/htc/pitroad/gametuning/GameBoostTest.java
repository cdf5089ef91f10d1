package com.htc.pitroad.gametuning;

import static com.htc.pitroad.gametuning.GamesTestSupport.await;
import static com.htc.pitroad.gametuning.GamesTestSupport.install;
import static com.htc.pitroad.gametuning.GamesTestSupport.rate;
import static com.htc.pitroad.gametuning.GamesTestSupport.rows;
import static com.htc.pitroad.gametuning.GamesTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.AddGameActivity;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameBoostTest {

    /**
     * The game list from the app miner is rated by its counts: at least 500 devices, and boosted on
     * 75% or more of them is a white game, switched on and listed first; under 50% is a black game
     * and left out; other games are listed off.
     */
    @Test
    public void minerGamesAreRatedByTheirCounts() throws Exception {
        install("org.example.zulu", "Zulu");
        install("org.example.black", "Black");
        install("org.example.middle", "Middle");
        install("org.example.few", "Few");
        Activity landing = AppHost.landingPage();
        await(() -> com.htc.pitroad.landingpage.helper.AppInfoServiceHelper.getInstance().getSearchAppsStatus()
                == AppInfoService.FirstLaunchStatus.FINISH);
        // What the server sync stores for each app: its category, boosted count and device count.
        rate("org.example.zulu", 750, 1000);
        rate("org.example.black", 499, 1000);
        rate("org.example.middle", 600, 1000);
        rate("org.example.few", 499, 499);

        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                new Intent(landing, GameTuningActivity.class)).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);
        await(() -> rows(list).equals(Arrays.asList("Zulu", "Few", "Middle")));
        AppItem[] items = games.getAppInfos();
        assertTrue(items[0].isVisible());
        assertFalse(items[1].isVisible());
        assertFalse(items[2].isVisible());
        screen.pause().stop().destroy();
    }

    @Test
    public void gameListFromItsNotificationAddsAndRemovesGames() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        install("com.supercell.clashofclans", "Clash");
        install("org.example.notes", "Notes");
        Activity landing = AppHost.landingPage();
        await(() -> com.htc.pitroad.landingpage.helper.AppInfoServiceHelper.getInstance().getSearchAppsStatus()
                == AppInfoService.FirstLaunchStatus.FINISH);

        // The game notification's content intent.
        Intent fromNotification = new Intent(landing, GameTuningActivity.class)
                .putExtra("game_tuning_launch", "game notification");
        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                fromNotification).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);
        await(() -> rows(list).equals(Collections.singletonList("Clash")));

        shadowOf(games).clickMenuItem(1);
        Intent addIntent = shadowOf(games).getNextStartedActivityForResult().intent;
        final Activity add = AppHost.show(addIntent);
        assertEquals(AddGameActivity.class, add.getClass());
        final ListView installed = (ListView) add.findViewById(R.id.game_list);
        await(() -> rows(installed).equals(Collections.singletonList("Notes")));
        tapRow(installed, 0);
        add.findViewById(R.id.add_game_button).performClick();
        assertTrue(add.isFinishing());
        shadowOf(games).receiveResult(addIntent, Activity.RESULT_OK, null);
        await(() -> rows(list).equals(Arrays.asList("Clash", "Notes")));
        await(() -> games.getSharedPreferences("preference_store_list", 0).contains("org.example.notes"));

        shadowOf(games).clickMenuItem(2);
        await(() -> games.findViewById(R.id.sellist) != null);
        final ListView selection = (ListView) games.findViewById(R.id.sellist);
        await(() -> rows(selection).equals(Arrays.asList("Clash", "Notes")));
        tapRow(selection, 1);
        games.findViewById(R.id.remove).performClick();
        await(() -> rows(list).equals(Collections.singletonList("Clash")));
        await(() -> !games.getSharedPreferences("preference_store_list", 0).contains("org.example.notes"));

        // A listed game that the user removes stays out of the list the next time it opens.
        shadowOf(games).clickMenuItem(2);
        await(() -> games.findViewById(R.id.sellist) != null
                && rows((ListView) games.findViewById(R.id.sellist)).size() == 1);
        tapRow((ListView) games.findViewById(R.id.sellist), 0);
        games.findViewById(R.id.remove).performClick();
        await(() -> rows(list).isEmpty());
        screen.pause().stop().destroy();
        final GameTuningActivity again = Robolectric.buildActivity(GameTuningActivity.class, fromNotification)
                .setup().get();
        await(() -> AppHost.texts(again.getWindow().getDecorView()).contains(
                again.getString(R.string.game_list_empty)));
        assertEquals(0, again.getAppInfos().length);
    }
}
