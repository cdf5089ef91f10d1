package com.htc.pitroad.gametuning;

import static com.htc.pitroad.gametuning.GamesTestSupport.awaitAppMiner;
import static com.htc.pitroad.gametuning.GamesTestSupport.chooseMenuItem;
import static com.htc.pitroad.gametuning.GamesTestSupport.install;
import static com.htc.pitroad.gametuning.GamesTestSupport.rate;
import static com.htc.pitroad.gametuning.GamesTestSupport.rows;
import static com.htc.pitroad.gametuning.GamesTestSupport.tapRow;
import static com.htc.pitroad.landingpage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.gametuning.ui.AddGameActivity;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.servers.Servers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameBoostTest {

    @Test
    public void providerTellsOtherAppsWhetherGameBoostWorksHere() {
        Context context = RuntimeEnvironment.getApplication();
        Uri valid = Uri.parse("content://" + context.getString(R.string.gametuning_proiver_authority)
                + "/is_game_tuning_valid");
        try (Cursor cursor = context.getContentResolver().query(valid, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The maker's phone forces an app's resolution.
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("is_game_tuning_valid")));
        }
        try {
            context.getContentResolver().query(Uri.withAppendedPath(valid, "more"), null, null, null, null);
            fail("an unknown path is refused");
        } catch (IllegalArgumentException expected) {
            // the provider matches only its one path
        }
    }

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
        awaitAppMiner();
        // What the server sync stores for each app: its category, boosted count and device count.
        rate("org.example.zulu", 750, 1000);
        rate("org.example.black", 499, 1000);
        rate("org.example.middle", 600, 1000);
        rate("org.example.few", 499, 499);

        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                new Intent(landing, GameTuningActivity.class)).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);
        waitFor(() -> rows(list).equals(Arrays.asList("Zulu", "Few", "Middle")));
        AppItem[] items = games.getAppInfos();
        assertTrue(items[0].isVisible());
        assertFalse(items[1].isVisible());
        assertFalse(items[2].isVisible());
        screen.pause().stop().destroy();
    }

    @Test
    public void gameListFromItsNotificationAddsAndRemovesGames() throws Exception {
        install("com.supercell.clashofclans", "Clash");
        install("org.example.race", "Race");
        install("org.example.racepro", "Race Pro");
        install("com.android.chrome", "Chrome");
        Activity landing = AppHost.landingPage();
        awaitAppMiner();

        // The game notification's content intent; the predefined game Clash is listed.
        Intent fromNotification = new Intent(landing, GameTuningActivity.class)
                .putExtra("game_tuning_launch", "game notification");
        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                fromNotification).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);
        waitFor(() -> rows(list).equals(Collections.singletonList("Clash")));

        // Add games: the other installed apps; one that can't be boosted is greyed and can't be picked.
        chooseMenuItem(games, R.string.game_list_menu_add);
        Intent addIntent = shadowOf(games).getNextStartedActivityForResult().intent;
        final AddGameActivity add = (AddGameActivity) AppHost.show(addIntent);
        final ListView installed = (ListView) add.findViewById(R.id.game_list);
        final String unavailable = add.getString(R.string.gametuning_unavailable_optimization);
        waitFor(() -> rows(installed).equals(Arrays.asList("Chrome " + unavailable, "Race", "Race Pro")));
        tapRow(installed, 0);
        TextView addButton = (TextView) add.findViewById(R.id.add_game_button);
        assertEquals("Add (0)", addButton.getText().toString());
        add.getSearchEditText().setText("race");
        waitFor(() -> rows(installed).equals(Arrays.asList("Race", "Race Pro")));
        // A second tap takes a pick back.
        tapRow(installed, 1);
        tapRow(installed, 1);
        tapRow(installed, 0);
        assertEquals("Add (1)", addButton.getText().toString());
        addButton.performClick();
        assertTrue(add.isFinishing());
        shadowOf(games).receiveResult(addIntent, Activity.RESULT_OK, null);
        waitFor(() -> rows(list).equals(Arrays.asList("Clash", "Race")));
        waitFor(() -> games.getSharedPreferences("preference_store_list", 0).contains("org.example.race"));

        // Remove games: the added game goes.
        removeGames(games, Arrays.asList("Clash", "Race"), 1);
        waitFor(() -> rows(list).equals(Collections.singletonList("Clash")));
        waitFor(() -> !games.getSharedPreferences("preference_store_list", 0).contains("org.example.race"));

        // A listed game that the user removes stays out of the list the next time it opens.
        chooseMenuItem(games, R.string.game_list_menu_remove);
        waitFor(() -> games.findViewById(R.id.sellist) != null
                && rows((ListView) games.findViewById(R.id.sellist)).size() == 1);
        tapRow((ListView) games.findViewById(R.id.sellist), 0);
        games.findViewById(R.id.remove).performClick();
        waitFor(() -> rows(list).isEmpty());
        screen.pause().stop().destroy();
        final GameTuningActivity again = Robolectric.buildActivity(GameTuningActivity.class, fromNotification)
                .setup().get();
        waitFor(() -> AppHost.texts(again.getWindow().getDecorView()).contains(
                again.getString(R.string.game_list_empty)));
        assertEquals(0, again.getAppInfos().length);
    }

    /** Opens the add screen, waits for the apps it offers, picks the given rows and adds them. */
    private static void addGames(GameTuningActivity games, List<String> offered, int... picks) throws Exception {
        chooseMenuItem(games, R.string.game_list_menu_add);
        Intent addIntent = shadowOf(games).getNextStartedActivityForResult().intent;
        final AddGameActivity add = (AddGameActivity) AppHost.show(addIntent);
        final ListView installed = (ListView) add.findViewById(R.id.game_list);
        waitFor(() -> rows(installed).equals(offered));
        for (int pick : picks) {
            tapRow(installed, pick);
        }
        add.findViewById(R.id.add_game_button).performClick();
        shadowOf(games).receiveResult(addIntent, Activity.RESULT_OK, null);
    }

    @Test
    public void gamesWhoseNamesStartAlikeAreAddedAndRemovedOnTheirOwn() throws Exception {
        install("org.example.race", "Race");
        install("org.example.racepro", "Race Pro");
        Activity landing = AppHost.landingPage();
        awaitAppMiner();
        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                new Intent(landing, GameTuningActivity.class)).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);

        addGames(games, Arrays.asList("Race", "Race Pro"), 0);
        waitFor(() -> rows(list).equals(Collections.singletonList("Race")));
        addGames(games, Collections.singletonList("Race Pro"), 0);
        waitFor(() -> rows(list).equals(Arrays.asList("Race", "Race Pro")));

        removeGames(games, Arrays.asList("Race", "Race Pro"), 0);
        waitFor(() -> rows(list).equals(Collections.singletonList("Race Pro")));
        screen.pause().stop().destroy();
    }

    /** Opens the remove screen, waits for the games it lists, picks the given rows and removes them. */
    private static void removeGames(GameTuningActivity games, List<String> listed, int... picks) throws Exception {
        chooseMenuItem(games, R.string.game_list_menu_remove);
        waitFor(() -> games.findViewById(R.id.sellist) != null);
        final ListView selection = (ListView) games.findViewById(R.id.sellist);
        waitFor(() -> rows(selection).equals(listed));
        for (int pick : picks) {
            tapRow(selection, pick);
        }
        games.findViewById(R.id.remove).performClick();
    }

    @Test
    public void syncServerGamesWhoseNamesStartAlikeAreRemovedAndAddedBackOnTheirOwn() throws Exception {
        // the sync server marks both games, boosted on 80% of 1000 devices (names of their own:
        // the app miner's database outlives each test's app in this JVM)
        Servers.serve("app.org.example.drift", "Games,51200,102400,2,800,40,1000,0.0000015,0.000004",
                "app.org.example.driftpro", "Games,51200,102400,2,800,40,1000,0.0000015,0.000004");
        install("org.example.drift", "Drift");
        install("org.example.driftpro", "Drift Pro");
        Screens.unbindLikeAndroid();
        Activity landing = AppHost.landingPageWithUsageData();
        awaitAppMiner();
        ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class,
                new Intent(landing, GameTuningActivity.class)).setup();
        final GameTuningActivity games = screen.get();
        final ListView list = (ListView) games.findViewById(R.id.game_list);
        waitFor(() -> rows(list).equals(Arrays.asList("Drift", "Drift Pro")));

        removeGames(games, Arrays.asList("Drift", "Drift Pro"), 0, 1);
        waitFor(() -> rows(list).isEmpty());
        addGames(games, Arrays.asList("Drift", "Drift Pro"), 0);
        waitFor(() -> rows(list).equals(Collections.singletonList("Drift")));
        addGames(games, Collections.singletonList("Drift Pro"), 0);
        waitFor(() -> rows(list).equals(Arrays.asList("Drift", "Drift Pro")));
        removeGames(games, Arrays.asList("Drift", "Drift Pro"), 1);
        waitFor(() -> rows(list).equals(Collections.singletonList("Drift")));
        screen.pause().stop().destroy();

        // Reopened, the list keeps Drift alone, and Drift Pro can be added back.
        screen = Robolectric.buildActivity(GameTuningActivity.class, new Intent(landing, GameTuningActivity.class)).setup();
        final GameTuningActivity reopened = screen.get();
        final ListView again = (ListView) reopened.findViewById(R.id.game_list);
        waitFor(() -> rows(again).equals(Collections.singletonList("Drift")));
        addGames(reopened, Collections.singletonList("Drift Pro"), 0);
        waitFor(() -> rows(again).equals(Arrays.asList("Drift", "Drift Pro")));
        screen.pause().stop().destroy();
        Servers.serve();
    }
}
