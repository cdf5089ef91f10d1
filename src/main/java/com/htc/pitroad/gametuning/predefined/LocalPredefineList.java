/*
 * Holds hard-coded package-name lists for the game-tuning code: blacklists of system apps, one per
 * change-resolution API version, a game blacklist, and a map of per-package resolution overrides.
 * A static initializer fills all three collections once, when the class is loaded, so every getter
 * sees the same data without any setup call. getVersionBlacklist asks ResolutionUtils for the API
 * version and uses it as an index into the versioned lists. It falls back to the first list when
 * the lookup throws or the index is out of range. The other two getters expose the game list as an
 * array and the override map directly.
 */
package com.htc.pitroad.gametuning.predefined;

import android.util.Log;

import com.htc.pitroad.gametuning.util.ResolutionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * All state is static and there are no instance members, so the class is used only through its
 * static methods. The collections are mutable and unsynchronized, and nothing in this class
 * changes them after the static block.
 */
public class LocalPredefineList {
	// Blacklists indexed by the change-resolution API version.
	private static List<List<String>> blacklistsByVersion = new ArrayList<List<String>>();
	/**
	 * Game package names in insertion order. Because this is a list and not a set, it keeps the
	 * names the static block adds more than once, and getGameBlacklist returns them that way.
	 */
	private static List<String> gameBlacklist = new LinkedList<String>();
	/**
	 * Maps a package name to the resolution it is lowered to. Only one entry is ever put here, so
	 * any other package has no override.
	 */
	private static Map<String, ResolutionUtils.DowngradeResolution> resolutionOverrides = new HashMap<String, ResolutionUtils.DowngradeResolution>();

	static {
		// Becomes index 0 of blacklistsByVersion, so it is returned for API version 0 and also for
		// every fallback case in getVersionBlacklist.
		List<String> version1 = new LinkedList<String>();
		version1.add("com.htc.contacts");
		version1.add("com.emoji.keyboard.touchpal");

		// System
		version1.add("com.htc.launcher");
		// Stored exactly as written, including the trailing dot. This class does no matching of
		// its own; it only hands the string out with the rest of the list.
		version1.add("com.htc.");
		version1.add("com.google.android.calendar");
		version1.add("com.android.chrome");
		version1.add("com.google.android.gm");
		version1.add("com.google.android.talk");
		version1.add("com.htc.android.mail");
		version1.add("com.htc.sense.mms");
		version1.add("com.android.settings");
		version1.add("com.htc.android.htcsetupwizard");
		version1.add("com.htc.soundrecorder");
		version1.add("com.htc.pitroad");  //PIT Road APK 

		version1.add("com.htc.zero");
		version1.add("jp.naver.line.android");

		// The order of adding sets the index. This list must be added first so that version 0 and
		// the fallback both reach it.
		blacklistsByVersion.add(version1);

		// A shorter list for API version 1. It keeps the contacts, keyboard, launcher, settings
		// and own-package entries of the first list and drops all the others.
		List<String> version2 = new LinkedList<String>();
		version2.add("com.htc.contacts");
		version2.add("com.emoji.keyboard.touchpal");

		// System
		version2.add("com.htc.launcher");
		version2.add("com.android.settings");
		version2.add("com.htc.pitroad");
		// Index 1. An API version of 2 or more has no list at its index and falls back to index 0.
		blacklistsByVersion.add(version2);

		// gameBlacklist
		// add pokemon go to 720p
		String pokemon = "com.nianticlabs.pokemongo";
		// The same package goes into both the game list and the override map, so it is blacklisted
		// and also carries a 720 downgrade target.
		gameBlacklist.add(pokemon);
		resolutionOverrides.put(pokemon, ResolutionUtils.DowngradeResolution.DOWNGRADE_RESOLUTION_720);
		// From here on, entries go only into the game list, with no resolution override.
		gameBlacklist.add("com.facebook.katana");
		gameBlacklist.add("com.google.android.apps.maps");
		gameBlacklist.add("com.sabzira.PianoTiles2free");
		gameBlacklist.add("com.king.candycrushjellysaga");
		gameBlacklist.add("com.firsttouchgames.story");
		gameBlacklist.add("com.noodlecake.altosadventure");
		gameBlacklist.add("com.king.candycrushsaga");
		gameBlacklist.add("me.pou.app");
		gameBlacklist.add("com.robtopx.geometrydashmeltdown");
		gameBlacklist.add("com.kiloo.subwaysurf");
		gameBlacklist.add("com.supercell.clashofclans");
		gameBlacklist.add("com.skgames.trafficrider");
		gameBlacklist.add("com.glu.kandk");
		gameBlacklist.add("com.etermax.preguntados.lite");
		gameBlacklist.add("com.robtopx.geometryjumplite");
		gameBlacklist.add("com.miniclip.eightballpool");
		gameBlacklist.add("com.umonistudio.tile");
		gameBlacklist.add("com.solitairestudio.solitaireGooglePlay");
		gameBlacklist.add("com.imangi.templerun2");
		gameBlacklist.add("com.king.candycrushsodasaga");
		gameBlacklist.add("com.quizstudio.Se_Como_Jose");
		gameBlacklist.add("com.bitmango.rolltheballunrollme");
		gameBlacklist.add("com.fgol.HungrySharkEvolution");

		// A further run of entries. Several names below repeat ones already added, and each repeat
		// adds another element rather than replacing the first.
		gameBlacklist.add("com.ea.games.r3_row");
		gameBlacklist.add("com.ea.game.pvzfree_row");
		gameBlacklist.add("com.gs.escape.mission");
		gameBlacklist.add("com.outfit7.mytalkingtomfree");
		gameBlacklist.add("com.ea.games.simsfreeplay_row");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftA8HM");
		gameBlacklist.add("com.iboomobile.hanimonzes");
		gameBlacklist.add("com.NNGames.starchef_android");
		gameBlacklist.add("de.lotum.whatsinthefoto.es");
		gameBlacklist.add("com.miniclip.soccerstars");
		gameBlacklist.add("com.king.farmheroessaga");
		gameBlacklist.add("com.miniclip.agar.io");
		gameBlacklist.add("net.mobigame.zombietsunami");
		gameBlacklist.add("com.ericaapps.remote.control");
		gameBlacklist.add("com.fingersoft.hillclimb");
		gameBlacklist.add("com.outfit7.mytalkingangelafree");
		gameBlacklist.add("com.glowstudio.glowhockey");
		gameBlacklist.add("air.com.spilgames.TrollFaceQuestVideoMemes");
		gameBlacklist.add("com.quelaba.sopaletras");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftDMHM");
		gameBlacklist.add("com.ffgames.racingincar");
		gameBlacklist.add("eu.nordeus.topeleven.android");
		gameBlacklist.add("com.doubletapsoftware.basketballbattle");
		gameBlacklist.add("com.playappking.busrush");
		gameBlacklist.add("com.supercell.hayday");
		gameBlacklist.add("com.explorationbase.ExplorationLite");
		gameBlacklist.add("com.sega.sonicdash");
		gameBlacklist.add("com.epicwaronline.ms");
		gameBlacklist.add("com.generamobile.headsoccerlaliga");
		gameBlacklist.add("com.zynga.FarmVille2CountryEscape");
		gameBlacklist.add("com.king.blossomblast");
		gameBlacklist.add("air.com.complexlabs.concursodibujo");
		gameBlacklist.add("com.firsttouchgames.score");
		gameBlacklist.add("com.ketchapp.stack");
		gameBlacklist.add("com.belkatechnologies.clockmaker");
		gameBlacklist.add("fr.x_studios.x_laser_2");
		gameBlacklist.add("com.ea.game.simpsons4_row");
		gameBlacklist.add("com.imangi.templerun");
		gameBlacklist.add("air.com.peppapig.paintbox");
		gameBlacklist.add("com.FakeCall2");
		gameBlacklist.add("com.topfreegames.bikeracefreeworld");
		gameBlacklist.add("com.color.mandala");
		gameBlacklist.add("com.baviux.voicechanger");
		gameBlacklist.add("com.ea.fifaultimate_row");
		gameBlacklist.add("pl.lukok.draughts");
		gameBlacklist.add("pro.cloudteam.emojinationtest");
		gameBlacklist.add("com.gamesforfriends.trueorfalse.es");
		gameBlacklist.add("com.firsttouchgames.dlsa");
		gameBlacklist.add("com.king.petrescuesaga");
		gameBlacklist.add("com.droidhen.game.poker");
		gameBlacklist.add("com.ea.game.pvz2_row");
		gameBlacklist.add("com.nenoff.followthelinefree");
		gameBlacklist.add("com.aim.racing");
		gameBlacklist.add("com.ea.gp.minions");
		gameBlacklist.add("com.igg.castleclash_es");
		gameBlacklist.add("com.shootbubble.bubbledexlue");
		gameBlacklist.add("com.nekki.vector");
		gameBlacklist.add("com.prettysimple.criminalcaseandroid");
		gameBlacklist.add("com.halfbrick.jetpackjoyride");
		gameBlacklist.add("com.ea.game.tetris2011_row");
		gameBlacklist.add("com.rovio.angrybirds");
		gameBlacklist.add("com.outfit7.tomsbubbles");
		gameBlacklist.add("com.ubisoft.redlynx.trialsfrontier.ggp");
		gameBlacklist.add("com.longtech.lastwars.gp");
		gameBlacklist.add("com.ea.game.fifa15_row");
		gameBlacklist.add("jp.co.ofcr.cm10");
		gameBlacklist.add("com.bestcoolfungames.antsmasher");
		gameBlacklist.add("jp.co.ofcr.cm00");
		gameBlacklist.add("com.ea.game.nfs14_row");
		gameBlacklist.add("com.tabtale.girlsband");
		gameBlacklist.add("com.g6677.android.cdentist");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftFWHM");
		gameBlacklist.add("net.mobilecraft.realbasketball");
		gameBlacklist.add("at.ner.lepsWorld2");
		gameBlacklist.add("com.threed.bowling");
		gameBlacklist.add("com.midasplayer.apps.bubblewitchsaga2");
		// This name was already added above and is added again further down, so it appears three
		// times in the list and in every array that getGameBlacklist returns.
		gameBlacklist.add("com.king.candycrushjellysaga");
		gameBlacklist.add("com.skgames.trafficrider");
		gameBlacklist.add("es.parrotgames.restaurantcity");
		gameBlacklist.add("com.fortafygames.colorswitch");
		gameBlacklist.add("com.cmplay.tiles2");
		gameBlacklist.add("com.sgn.geniesandgems.gp");
		gameBlacklist.add("com.hcg.cok.gp");
		gameBlacklist.add("com.kiloo.subwaysurf");
		gameBlacklist.add("com.solitairestudio.solitaireGooglePlay");
		gameBlacklist.add("com.supercell.clashofclans");
		gameBlacklist.add("com.miniclip.eightballpool");
		gameBlacklist.add("com.robtopx.geometrydashmeltdown");

		// Another run that mixes new names with repeats of earlier ones, added in the same
		// unfiltered way.
		gameBlacklist.add("com.epicwaronline.ms");
		gameBlacklist.add("com.imangi.templerun2");
		gameBlacklist.add("com.turner.pocketmorties");
		gameBlacklist.add("com.robtopx.geometryjumplite");
		gameBlacklist.add("com.zynga.wwf2.free");
		gameBlacklist.add("com.gamecircus.bbh");
		gameBlacklist.add("com.hotheadgames.google.free.ks2");
		gameBlacklist.add("com.ea.game.maddenmobile15_row");
		gameBlacklist.add("com.outfit7.mytalkingtomfree");
		gameBlacklist.add("com.umonistudio.tile");
		gameBlacklist.add("com.color.mandala");
		gameBlacklist.add("com.king.candycrushsaga");
		gameBlacklist.add("com.nordcurrent.canteenhd");
		gameBlacklist.add("com.fingersoft.hillclimb");
		gameBlacklist.add("com.ea.game.starwarscapital_row");
		gameBlacklist.add("com.machinezone.gow");  // Game of War - Fire Age
		gameBlacklist.add("com.bitmango.rolltheballunrollme");
		gameBlacklist.add("com.miniclip.agar.io");
		gameBlacklist.add("com.moonton.magicrush");
		gameBlacklist.add("com.namcobandaigames.pacmantournaments");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftA8HM");
		gameBlacklist.add("com.sgn.pandapop.gp");
		gameBlacklist.add("com.fgol.HungrySharkEvolution");  // Hungry Shark Evolution
		gameBlacklist.add("com.imangi.templerun");
		gameBlacklist.add("com.explorationbase.ExplorationLite");
		gameBlacklist.add("com.episodeinteractive.android.catalog");
		gameBlacklist.add("com.king.blossomblast");
		gameBlacklist.add("com.yodo1.crossyroad");
		gameBlacklist.add("com.king.candycrushsodasaga");
		gameBlacklist.add("com.ea.game.pvzfree_row");
		gameBlacklist.add("com.spacegame.solitaire.basic");
		gameBlacklist.add("air.au.com.metro.DumbWaysToDie");
		gameBlacklist.add("com.bigduckgames.flow");
		gameBlacklist.add("com.rovio.angrybirds");
		gameBlacklist.add("me.pou.app");
		gameBlacklist.add("com.ffgames.racingincar");
		gameBlacklist.add("com.kabam.marvelbattle");
		gameBlacklist.add("com.glu.deerhunt16");
		gameBlacklist.add("com.prettysimple.criminalcaseandroid");
		gameBlacklist.add("com.topfreegames.bikeracefreeworld");
		gameBlacklist.add("air.com.sgn.cookiejam.gp");
		gameBlacklist.add("com.halfbrick.jetpackjoyride");
		gameBlacklist.add("fr.x_studios.x_laser_2");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftDMHM");
		gameBlacklist.add("eu.bandainamcoent.pacmanbounce");
		gameBlacklist.add("com.glowstudio.glowhockey");
		gameBlacklist.add("com.moose.shopville");
		gameBlacklist.add("com.ketchapp.twist");
		gameBlacklist.add("air.au.com.metro.DumbWaysToDie2");
		gameBlacklist.add("net.SandStormEarl.WC3");
		gameBlacklist.add("com.ea.gp.bej3");
		gameBlacklist.add("com.mediocre.smashhit");
		gameBlacklist.add("com.sidheinteractive.sif.DR");
		gameBlacklist.add("com.rkgames.smashywanted");  // SmashyWanted
		gameBlacklist.add("com.playstudios.mykonami");
		gameBlacklist.add("com.leftover.CoinDozer");
		gameBlacklist.add("com.roblox.client");
		gameBlacklist.add("com.skgames.trafficracer");
		gameBlacklist.add("com.activision.wipeout2");
		gameBlacklist.add("air.com.playtika.slotomania");
		gameBlacklist.add("com.ludia.familyfeudblitz");
		gameBlacklist.add("com.productmadness.hovmobile");
		gameBlacklist.add("com.threed.bowling");
		gameBlacklist.add("com.outfit7.tomsbubbles");
		gameBlacklist.add("com.herogames.gplay.crisisactionsa");
		gameBlacklist.add("com.aim.racing");
		gameBlacklist.add("com.pnixgames.bowlingking");
		gameBlacklist.add("com.ddi");
		gameBlacklist.add("com.supercell.boombeach");  // Boom Beach 
		gameBlacklist.add("com.etermax.preguntados.lite");
		gameBlacklist.add("com.secretexit.turbodismount");
		gameBlacklist.add("com.ea.game.tetris2011_row");
		gameBlacklist.add("com.halfbrick.fruitninjafree");  // Fruit Ninja
		gameBlacklist.add("com.disney.thoughtbubbles_goo");
		gameBlacklist.add("com.hotheadgames.google.free.rawsniper");
		gameBlacklist.add("jp.co.hit_point.nekoatsume");
		gameBlacklist.add("com.gamecircus.prizeclaw2");
		gameBlacklist.add("com.teamlava.fantasy52");
		gameBlacklist.add("com.spilgames.mydolphinshow");
		gameBlacklist.add("com.sega.sonicboomandroid");
		gameBlacklist.add("com.rockyou.swnewworld");
		gameBlacklist.add("com.rovio.tcn.baba");

		// A last run of entries; as before, repeated names are kept.
		gameBlacklist.add("com.worldi.threek.xh");
		gameBlacklist.add("com.baplay.zlzr");
		gameBlacklist.add("com.netmarble.sknightsgb");
		gameBlacklist.add("com.hcg.cok.gp");
		gameBlacklist.add("com.locojoyint.game.kr.zycyl.aos");
		gameBlacklist.add("com.efun.pl.tw");
		gameBlacklist.add("com.lovetiger.lvbu");
		gameBlacklist.add("com.cmplay.tiles2");
		gameBlacklist.add("com.imagem.nzt");
		gameBlacklist.add("com.play9s.ts2");
		gameBlacklist.add("com.ezfun.p1767.dfws_gp2");
		gameBlacklist.add("com.crater.bbtan");
		gameBlacklist.add("com.skgames.trafficrider");
		gameBlacklist.add("com.gameboss.k7k7kk.mxk");
		gameBlacklist.add("com.invictus.giveitup2");
		gameBlacklist.add("com.rs.mle3");
		gameBlacklist.add("com.empress");
		gameBlacklist.add("com.supercell.clashofclans");
		gameBlacklist.add("tw.txwy.and.mrbj");
		gameBlacklist.add("com.mxk.for58play");
		gameBlacklist.add("com.gm99.d9");
		gameBlacklist.add("com.godgame.mj.android");
		gameBlacklist.add("com.umonistudio.tile");
		gameBlacklist.add("com.baplay.ft");
		gameBlacklist.add("com.efunfun.tw.skth");
		gameBlacklist.add("com.noknok.HappyDeliveryTW");
		gameBlacklist.add("com.dkgame.gplay.crisisactiontw");
		gameBlacklist.add("com.infinite.qyc");
		gameBlacklist.add("com.weplaydots.twodotsandroid");
		gameBlacklist.add("com.king.candycrushjellysaga");
		gameBlacklist.add("com.gameloft.android.ANMP.GloftA8HM");
		gameBlacklist.add("com.kiloo.subwaysurf");
		gameBlacklist.add("com.madhead.tos.zh");
		gameBlacklist.add("com.jellyblast.cmcm");
		gameBlacklist.add("com.skytouch.templerun2.hk");
		gameBlacklist.add("com.sidheinteractive.sif.DR");
		gameBlacklist.add("com.ketchapp.swing");
		gameBlacklist.add("com.pokercity.bydrqp.googleplay");
		gameBlacklist.add("com.herogame.gplay.spaceherotw");
		gameBlacklist.add("com.namstudio.shootbubblemania");
		gameBlacklist.add("com.wegames.aow.and");
		gameBlacklist.add("com.crater.popong");
		gameBlacklist.add("com.enjoygame.ttwyft");
		gameBlacklist.add("com.mobirix.sudokuGame");
		gameBlacklist.add("com.braveknight.quiz01");
		gameBlacklist.add("com.fetic.hstx");
		gameBlacklist.add("com.nnsgj.for58play");
		gameBlacklist.add("com.robtopx.geometryjumplite");
		gameBlacklist.add("com.king.candycrushsaga");
		gameBlacklist.add("jp.co.mixi.monsterstrikeTW");
		gameBlacklist.add("tw.com.iwplay.touch");
		gameBlacklist.add("tw.com.omg.jgob.android.gamebar");
		gameBlacklist.add("com.szry.ssjj");
		gameBlacklist.add("com.jimei.xsanguo.tw");
		gameBlacklist.add("com.nbahero.googlestore");
		gameBlacklist.add("com.prettysimple.criminalcaseandroid");
		gameBlacklist.add("com.sinmo.ritaa.fc");
		gameBlacklist.add("com.perdan.goodc.lt");
		gameBlacklist.add("com.swords.fairylc.fc");
		gameBlacklist.add("com.du.te.tankworld");
		gameBlacklist.add("com.linecorp.LGBB2");
		gameBlacklist.add("com.softstargames.mrm");
		gameBlacklist.add("com.igs.mjstar31");
		gameBlacklist.add("com.yousee.scratchfun_xmas");
		gameBlacklist.add("com.softstargames.stardom");
		gameBlacklist.add("com.step.lvbue.lw");
		gameBlacklist.add("com.linecorp.LGGRTW");
		gameBlacklist.add("com.iclock.cmzj");
		gameBlacklist.add("com.linecorp.LGOPTW");
		gameBlacklist.add("com.pronetis.gyrosphere");
		gameBlacklist.add("com.shocktech.scratchfun_lasvegas");
		gameBlacklist.add("tw.mobage.g23000106");
		gameBlacklist.add("com.nndsg.for58play");
		gameBlacklist.add("com.superapp.dark");
		gameBlacklist.add("com.playrix.township");
		gameBlacklist.add("com.bunny_scratch.las_vegas");
		gameBlacklist.add("com.funimax.funmahjong16");
		gameBlacklist.add("com.godgame.texasholdem.android");
		gameBlacklist.add("com.godgame.bigtwo.android");
		gameBlacklist.add("com.com2us.wondertactics.normal.freefull.google.global.android.common");
		gameBlacklist.add("air.tw.com.bonuswinner.bwmj16tw");
		gameBlacklist.add("com.joycity.god");
		gameBlacklist.add("com.happyelements.canontw0218.funfun");
		gameBlacklist.add("com.kittyapp.top");
		gameBlacklist.add("com.sword.sfala.xh");
		gameBlacklist.add("com.yiciyuanzhanji.qwycyzj");
		gameBlacklist.add("com.HSGame.EXNAKE");
		gameBlacklist.add("net.chinesegamer.cowsango2");
		gameBlacklist.add("com.ysjsyzk.iplay99");
		gameBlacklist.add("com.eyougame.qiyue");
		gameBlacklist.add("com.nbbad.for58play");
		gameBlacklist.add("com.supher.go.lt");
		gameBlacklist.add("com.blasra.flo.fh");
		// Final entry. After this the static block ends and the three collections hold their
		// complete contents.
		gameBlacklist.add("com.madhead.tgs2016");
	}

	/**
	 * Returns a fresh array holding the system-app blacklist for the device's change-resolution
	 * API version. The version is used directly as a list index: 0 gives the first list and 1
	 * gives the second. Any other value, such as 2 or -1, logs a warning and returns the first
	 * list instead. If getting the version throws, version is forced to 0, so the first list is
	 * returned without the out-of-range warning.
	 */
	public static String[] getVersionBlacklist() {
		// Defaults to 0, so a failing lookup lands on the first list.
		int version = 0;
		try {
			version = ResolutionUtils.getChangeResolutionAPIversion();
			Log.d("GT LocalPredefineList", "[getBlacklist] getChangeResolutionAPIversion " + version);
		} catch (Exception e) {
			Log.w("GT LocalPredefineList", "[getBlacklist] getChangeResolutionAPIversion failed. " + version);
			// Forces 0 even when the exception came from the logging call after version had
			// already been set.
			version = 0;
		}

		// Stays null only when blacklistsByVersion is null or empty. That cannot happen once the
		// static block has added its two lists, because nothing in this class removes them.
		String[] blacklist = null;
		if (blacklistsByVersion != null && blacklistsByVersion.size() > 0) {
			// All three checks guard get(version). A negative index, or one at or past size(),
			// would throw IndexOutOfBoundsException, and a null element would fail on toArray.
			if (version >= 0 && version < blacklistsByVersion.size() && blacklistsByVersion.get(version) != null) {
				List<String> list = blacklistsByVersion.get(version);
				// toArray into an array of the list's size copies the entries, so callers can
				// change the result without touching the stored list.
				blacklist = list.toArray(new String[list.size()]);
			} else {
				// The logged value is the unusable version, for example 2, which has no list at
				// its index.
				Log.w("GT LocalPredefineList", "[getBlacklist] getBlacklist failed. " + version);
				// The size() > 0 check above guarantees that index 0 exists here.
				List<String> list = blacklistsByVersion.get(0);
				if (list != null) {
					blacklist = list.toArray(new String[list.size()]);
				}
			}
		}
		return blacklist;
	}

	/**
	 * Returns the game list as a new array, duplicates included, or null when the list is empty.
	 * With the entries the static block adds, the list is non-empty, so each call returns a new
	 * array.
	 */
	public static String[] getGameBlacklist() {
		String[] blacklist = null;

		if (gameBlacklist != null && gameBlacklist.size() > 0) {
			blacklist = gameBlacklist.toArray(new String[gameBlacklist.size()]);
		}
		return blacklist;
	}

	/**
	 * Returns the stored map itself, not a copy. A caller that puts or removes entries changes
	 * what every later caller sees, and the plain HashMap has no locking.
	 */
	public static Map<String, ResolutionUtils.DowngradeResolution> getResolutionOverrides() {
		return resolutionOverrides;
	}
}
