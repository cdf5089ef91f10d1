/*
 * Supplies one ConfigList whose entries are a fixed set of Android package names written into the
 * code, with nothing read at run time. queryListName gives the list its label by passing the
 * literal ConfigListWhite through OfaUtils.buildTag. loadItems fills the inherited items field
 * with one AppOptInfo per package name, in the order the add calls appear. Both methods override
 * ConfigList, so a call made on a ConfigList reference that points at an instance of this class
 * reaches these versions. The only state involved is the inherited items field, which loadItems
 * fills once and then leaves as it is on later calls.
 */
package com.htc.pitroad.optfgapp.config.list;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import java.util.LinkedList;

/**
 * Declares no fields of its own, so all of its data lives in the items field it inherits, and all
 * of its behaviour comes from the two overrides below.
 */
public class AppWhitelist extends ConfigList {

    /**
     * Builds the label on every call and keeps no copy, so each call returns exactly what
     * OfaUtils.buildTag gives for the fixed literal, and nothing else in this class can change it.
     */
    @Override
    protected String queryListName() {
        // The literal is the method's only input, and callers get buildTag's output rather than
        // the literal itself, so renaming the list means changing this string.
        return OfaUtils.buildTag("ConfigListWhite");
    }

    /**
     * Produces its result by assigning and filling the inherited items field instead of returning
     * a value, so callers read items after this method has run. Repeated calls do no extra work:
     * after the first call items is non-null, so every later call returns at once without adding
     * or rebuilding anything.
     */
    @Override
    protected void loadItems() {
        // This null check is the only guard. If items was already assigned before the first call,
        // even to an empty list, none of the entries below are added, and the existing contents
        // are kept in place of this built-in set.
        if(items == null) {
            // A LinkedList keeps insertion order and accepts repeats, so the finished list follows
            // the sequence of add calls exactly, including package names added more than once. The
            // list is assigned to items before any entry is added, so items is already non-null
            // while the adds run.
            items = new LinkedList<AppOptInfo>();
            // Most entries use the one-argument AppOptInfo constructor with only the package name.
            // To add a package, append another add call inside this block; it reaches only
            // instances whose items is still null when loadItems first runs.
            items.add(new AppOptInfo("net.wooga.bubbleisland2"));
            items.add(new AppOptInfo("com.gamevilusa.mlbpilive.android.google.global.normal"));
            items.add(new AppOptInfo("com.nexon.dynastywarriors"));
            // This is the only entry in the list built with the two-argument constructor, which
            // receives 720 along with the package name; every other entry uses the one-argument
            // form.
            items.add(new AppOptInfo("com.nianticlabs.pokemongo", 720));
            items.add(new AppOptInfo("com.sabzira.PianoTiles2free"));
            // First of three adds of this package name; the same name is added again further down,
            // so items ends up holding three separate objects for it.
            items.add(new AppOptInfo("com.king.candycrushjellysaga"));
            items.add(new AppOptInfo("com.firsttouchgames.story"));
            items.add(new AppOptInfo("com.noodlecake.altosadventure"));
            items.add(new AppOptInfo("com.king.candycrushsaga"));
            items.add(new AppOptInfo("me.pou.app"));
            items.add(new AppOptInfo("com.robtopx.geometrydashmeltdown"));
            items.add(new AppOptInfo("com.kiloo.subwaysurf"));
            items.add(new AppOptInfo("com.supercell.clashofclans"));
            items.add(new AppOptInfo("com.skgames.trafficrider"));
            items.add(new AppOptInfo("com.glu.kandk"));
            items.add(new AppOptInfo("com.etermax.preguntados.lite"));
            items.add(new AppOptInfo("com.robtopx.geometryjumplite"));
            items.add(new AppOptInfo("com.miniclip.eightballpool"));
            items.add(new AppOptInfo("com.umonistudio.tile"));
            items.add(new AppOptInfo("com.exampledev.solitaireGooglePlay"));
            items.add(new AppOptInfo("com.imangi.templerun2"));
            items.add(new AppOptInfo("com.king.candycrushsodasaga"));
            items.add(new AppOptInfo("com.sampleauthor.Se_Como_Jose"));
            items.add(new AppOptInfo("com.bitmango.rolltheballunrollme"));
            items.add(new AppOptInfo("com.fgol.HungrySharkEvolution"));
            items.add(new AppOptInfo("com.ea.games.r3_row"));
            items.add(new AppOptInfo("com.ea.game.pvzfree_row"));
            items.add(new AppOptInfo("com.gs.escape.mission"));
            items.add(new AppOptInfo("com.outfit7.mytalkingtomfree"));
            items.add(new AppOptInfo("com.ea.games.simsfreeplay_row"));
            // This name is added twice more further down, so after loading it appears three times
            // in the list.
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftA8HM"));
            items.add(new AppOptInfo("com.iboomobile.hanimonzes"));
            items.add(new AppOptInfo("com.NNGames.starchef_android"));
            items.add(new AppOptInfo("de.lotum.whatsinthefoto.es"));
            items.add(new AppOptInfo("com.miniclip.soccerstars"));
            items.add(new AppOptInfo("com.king.farmheroessaga"));
            items.add(new AppOptInfo("com.miniclip.agar.io"));
            items.add(new AppOptInfo("net.mobigame.zombietsunami"));
            items.add(new AppOptInfo("com.ericaapps.remote.control"));
            items.add(new AppOptInfo("com.fingersoft.hillclimb"));
            items.add(new AppOptInfo("com.outfit7.mytalkingangelafree"));
            items.add(new AppOptInfo("com.natenai.glowhockey"));
            items.add(new AppOptInfo("air.com.spilgames.TrollFaceQuestVideoMemes"));
            items.add(new AppOptInfo("com.quelaba.sopaletras"));
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftDMHM"));
            items.add(new AppOptInfo("com.ffgames.racingincar"));
            items.add(new AppOptInfo("eu.nordeus.topeleven.android"));
            items.add(new AppOptInfo("com.doubletapsoftware.basketballbattle"));
            items.add(new AppOptInfo("com.playappking.busrush"));
            items.add(new AppOptInfo("com.supercell.hayday"));
            items.add(new AppOptInfo("com.explorationbase.ExplorationLite"));
            items.add(new AppOptInfo("com.sega.sonicdash"));
            items.add(new AppOptInfo("com.epicwaronline.ms"));
            items.add(new AppOptInfo("com.generamobile.headsoccerlaliga"));
            items.add(new AppOptInfo("com.zynga.FarmVille2CountryEscape"));
            items.add(new AppOptInfo("com.king.blossomblast"));
            items.add(new AppOptInfo("air.com.complexlabs.concursodibujo"));
            items.add(new AppOptInfo("com.firsttouchgames.score"));
            items.add(new AppOptInfo("com.ketchapp.stack"));
            items.add(new AppOptInfo("com.belkatechnologies.clockmaker"));
            items.add(new AppOptInfo("fr.x_studios.x_laser_2"));
            items.add(new AppOptInfo("com.ea.game.simpsons4_row"));
            items.add(new AppOptInfo("com.imangi.templerun"));
            items.add(new AppOptInfo("air.com.peppapig.paintbox"));
            items.add(new AppOptInfo("com.FakeCall2"));
            items.add(new AppOptInfo("com.topfreegames.bikeracefreeworld"));
            items.add(new AppOptInfo("com.color.mandala"));
            items.add(new AppOptInfo("com.baviux.voicechanger"));
            items.add(new AppOptInfo("com.ea.fifaultimate_row"));
            items.add(new AppOptInfo("pl.lukok.draughts"));
            items.add(new AppOptInfo("pro.cloudteam.emojinationtest"));
            items.add(new AppOptInfo("com.gamesforfriends.trueorfalse.es"));
            items.add(new AppOptInfo("com.firsttouchgames.dlsa"));
            items.add(new AppOptInfo("com.king.petrescuesaga"));
            items.add(new AppOptInfo("com.droidhen.game.poker"));
            items.add(new AppOptInfo("com.ea.game.pvz2_row"));
            items.add(new AppOptInfo("com.nenoff.followthelinefree"));
            items.add(new AppOptInfo("com.aim.racing"));
            items.add(new AppOptInfo("com.ea.gp.minions"));
            items.add(new AppOptInfo("com.igg.castleclash_es"));
            items.add(new AppOptInfo("com.shootbubble.bubbledexlue"));
            items.add(new AppOptInfo("com.nekki.vector"));
            items.add(new AppOptInfo("com.prettysimple.criminalcaseandroid"));
            items.add(new AppOptInfo("com.halfbrick.jetpackjoyride"));
            items.add(new AppOptInfo("com.ea.game.tetris2011_row"));
            items.add(new AppOptInfo("com.rovio.angrybirds"));
            items.add(new AppOptInfo("com.outfit7.tomsbubbles"));
            items.add(new AppOptInfo("com.ubisoft.redlynx.trialsfrontier.ggp"));
            items.add(new AppOptInfo("com.longtech.lastwars.gp"));
            items.add(new AppOptInfo("com.ea.game.fifa15_row"));
            items.add(new AppOptInfo("jp.co.ofcr.cm10"));
            items.add(new AppOptInfo("com.bestcoolfungames.antsmasher"));
            items.add(new AppOptInfo("jp.co.ofcr.cm00"));
            items.add(new AppOptInfo("com.ea.game.nfs14_row"));
            items.add(new AppOptInfo("com.tabtale.girlsband"));
            items.add(new AppOptInfo("com.g6677.android.cdentist"));
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftFWHM"));
            items.add(new AppOptInfo("net.mobilecraft.realbasketball"));
            items.add(new AppOptInfo("at.ner.lepsWorld2"));
            items.add(new AppOptInfo("com.threed.bowling"));
            items.add(new AppOptInfo("com.midasplayer.apps.bubblewitchsaga2"));
            // From about here the sequence starts adding names that were already added above; this
            // one was first added near the top. Because the list keeps repeats, items ends up
            // longer than the number of distinct package names.
            items.add(new AppOptInfo("com.king.candycrushjellysaga"));
            items.add(new AppOptInfo("com.skgames.trafficrider"));
            items.add(new AppOptInfo("es.parrotgames.restaurantcity"));
            items.add(new AppOptInfo("com.fortafygames.colorswitch"));
            items.add(new AppOptInfo("com.cmplay.tiles2"));
            items.add(new AppOptInfo("com.sgn.geniesandgems.gp"));
            items.add(new AppOptInfo("com.hcg.cok.gp"));
            // Second add of a name already in the list; each call creates a new AppOptInfo, so the
            // repeat is a separate object with the same package name.
            items.add(new AppOptInfo("com.kiloo.subwaysurf"));
            items.add(new AppOptInfo("com.exampledev.solitaireGooglePlay"));
            items.add(new AppOptInfo("com.supercell.clashofclans"));
            items.add(new AppOptInfo("com.miniclip.eightballpool"));
            items.add(new AppOptInfo("com.robtopx.geometrydashmeltdown"));
            items.add(new AppOptInfo("com.epicwaronline.ms"));
            items.add(new AppOptInfo("com.imangi.templerun2"));
            items.add(new AppOptInfo("com.turner.pocketmorties"));
            items.add(new AppOptInfo("com.robtopx.geometryjumplite"));
            items.add(new AppOptInfo("com.zynga.wwf2.free"));
            items.add(new AppOptInfo("com.gamecircus.bbh"));
            items.add(new AppOptInfo("com.hotheadgames.google.free.ks2"));
            items.add(new AppOptInfo("com.ea.game.maddenmobile15_row"));
            items.add(new AppOptInfo("com.outfit7.mytalkingtomfree"));
            items.add(new AppOptInfo("com.umonistudio.tile"));
            items.add(new AppOptInfo("com.color.mandala"));
            // Second occurrence of this name; it is added a third time near the end of the block.
            items.add(new AppOptInfo("com.king.candycrushsaga"));
            items.add(new AppOptInfo("com.nordcurrent.canteenhd"));
            items.add(new AppOptInfo("com.fingersoft.hillclimb"));
            items.add(new AppOptInfo("com.ea.game.starwarscapital_row"));
            items.add(new AppOptInfo("com.machinezone.gow"));
            items.add(new AppOptInfo("com.bitmango.rolltheballunrollme"));
            items.add(new AppOptInfo("com.miniclip.agar.io"));
            items.add(new AppOptInfo("com.moonton.magicrush"));
            items.add(new AppOptInfo("com.namcobandaigames.pacmantournaments"));
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftA8HM"));
            items.add(new AppOptInfo("com.sgn.pandapop.gp"));
            items.add(new AppOptInfo("com.fgol.HungrySharkEvolution"));
            items.add(new AppOptInfo("com.imangi.templerun"));
            items.add(new AppOptInfo("com.explorationbase.ExplorationLite"));
            items.add(new AppOptInfo("com.episodeinteractive.android.catalog"));
            items.add(new AppOptInfo("com.king.blossomblast"));
            items.add(new AppOptInfo("com.yodo1.crossyroad"));
            items.add(new AppOptInfo("com.king.candycrushsodasaga"));
            items.add(new AppOptInfo("com.ea.game.pvzfree_row"));
            items.add(new AppOptInfo("com.spacegame.solitaire.basic"));
            items.add(new AppOptInfo("air.au.com.metro.DumbWaysToDie"));
            items.add(new AppOptInfo("com.bigduckgames.flow"));
            items.add(new AppOptInfo("com.rovio.angrybirds"));
            items.add(new AppOptInfo("me.pou.app"));
            items.add(new AppOptInfo("com.ffgames.racingincar"));
            items.add(new AppOptInfo("com.kabam.marvelbattle"));
            items.add(new AppOptInfo("com.glu.deerhunt16"));
            items.add(new AppOptInfo("com.prettysimple.criminalcaseandroid"));
            items.add(new AppOptInfo("com.topfreegames.bikeracefreeworld"));
            items.add(new AppOptInfo("air.com.sgn.cookiejam.gp"));
            items.add(new AppOptInfo("com.halfbrick.jetpackjoyride"));
            items.add(new AppOptInfo("fr.x_studios.x_laser_2"));
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftDMHM"));
            items.add(new AppOptInfo("eu.bandainamcoent.pacmanbounce"));
            items.add(new AppOptInfo("com.natenai.glowhockey"));
            items.add(new AppOptInfo("com.moose.shopville"));
            items.add(new AppOptInfo("com.ketchapp.twist"));
            items.add(new AppOptInfo("air.au.com.metro.DumbWaysToDie2"));
            items.add(new AppOptInfo("net.SandStormEarl.WC3"));
            items.add(new AppOptInfo("com.ea.gp.bej3"));
            items.add(new AppOptInfo("com.mediocre.smashhit"));
            // This name is added once more further down, so its two entries sit in different parts
            // of the list rather than next to each other.
            items.add(new AppOptInfo("com.sidheinteractive.sif.DR"));
            items.add(new AppOptInfo("com.rkgames.smashywanted"));
            items.add(new AppOptInfo("com.playstudios.mykonami"));
            items.add(new AppOptInfo("com.leftover.CoinDozer"));
            items.add(new AppOptInfo("com.roblox.client"));
            items.add(new AppOptInfo("com.skgames.trafficracer"));
            items.add(new AppOptInfo("com.activision.wipeout2"));
            items.add(new AppOptInfo("air.com.playtika.slotomania"));
            items.add(new AppOptInfo("com.ludia.familyfeudblitz"));
            items.add(new AppOptInfo("com.productmadness.hovmobile"));
            items.add(new AppOptInfo("com.threed.bowling"));
            items.add(new AppOptInfo("com.outfit7.tomsbubbles"));
            items.add(new AppOptInfo("com.herogames.gplay.crisisactionsa"));
            items.add(new AppOptInfo("com.aim.racing"));
            items.add(new AppOptInfo("com.pnixgames.bowlingking"));
            items.add(new AppOptInfo("com.ddi"));
            items.add(new AppOptInfo("com.supercell.boombeach"));
            items.add(new AppOptInfo("com.etermax.preguntados.lite"));
            items.add(new AppOptInfo("com.secretexit.turbodismount"));
            items.add(new AppOptInfo("com.ea.game.tetris2011_row"));
            items.add(new AppOptInfo("com.halfbrick.fruitninjafree"));
            items.add(new AppOptInfo("com.disney.thoughtbubbles_goo"));
            items.add(new AppOptInfo("com.hotheadgames.google.free.rawsniper"));
            items.add(new AppOptInfo("jp.co.hit_point.nekoatsume"));
            items.add(new AppOptInfo("com.gamecircus.prizeclaw2"));
            items.add(new AppOptInfo("com.teamlava.fantasy52"));
            items.add(new AppOptInfo("com.spilgames.mydolphinshow"));
            items.add(new AppOptInfo("com.sega.sonicboomandroid"));
            items.add(new AppOptInfo("com.rockyou.swnewworld"));
            items.add(new AppOptInfo("com.rovio.tcn.baba"));
            items.add(new AppOptInfo("com.worldi.threek.xh"));
            items.add(new AppOptInfo("com.baplay.zlzr"));
            items.add(new AppOptInfo("com.netmarble.sknightsgb"));
            // Repeats a package name that was already added in the earlier part of the list; the
            // list now holds two entries for it.
            items.add(new AppOptInfo("com.hcg.cok.gp"));
            items.add(new AppOptInfo("com.locojoyint.game.kr.zycyl.aos"));
            items.add(new AppOptInfo("com.efun.pl.tw"));
            items.add(new AppOptInfo("com.lovetiger.lvbu"));
            // Another repeat of a name already added above; with this add it appears twice in
            // items.
            items.add(new AppOptInfo("com.cmplay.tiles2"));
            items.add(new AppOptInfo("com.imagem.nzt"));
            items.add(new AppOptInfo("com.play9s.ts2"));
            items.add(new AppOptInfo("com.ezfun.p1767.dfws_gp2"));
            items.add(new AppOptInfo("com.crater.bbtan"));
            // Third add of this package name, so items now holds three entries for it, all built
            // with the one-argument constructor.
            items.add(new AppOptInfo("com.skgames.trafficrider"));
            items.add(new AppOptInfo("com.gameboss.k7k7kk.mxk"));
            items.add(new AppOptInfo("com.invictus.giveitup2"));
            items.add(new AppOptInfo("com.rs.mle3"));
            items.add(new AppOptInfo("com.empress"));
            // Third entry for this package name; the earlier two come from the first and second
            // runs through the names.
            items.add(new AppOptInfo("com.supercell.clashofclans"));
            items.add(new AppOptInfo("tw.txwy.and.mrbj"));
            items.add(new AppOptInfo("com.mxk.for58play"));
            items.add(new AppOptInfo("com.gm99.d9"));
            items.add(new AppOptInfo("com.godgame.mj.android"));
            // Third entry for this name as well, each a separate object built the same way.
            items.add(new AppOptInfo("com.umonistudio.tile"));
            items.add(new AppOptInfo("com.baplay.ft"));
            items.add(new AppOptInfo("com.efunfun.tw.skth"));
            items.add(new AppOptInfo("com.noknok.HappyDeliveryTW"));
            items.add(new AppOptInfo("com.dkgame.gplay.crisisactiontw"));
            items.add(new AppOptInfo("com.infinite.qyc"));
            items.add(new AppOptInfo("com.weplaydots.twodotsandroid"));
            // Third add of this package name; its first entry is among the earliest items in the
            // list.
            items.add(new AppOptInfo("com.king.candycrushjellysaga"));
            // Third entry for this package name, following two earlier adds of the same name.
            items.add(new AppOptInfo("com.gameloft.android.ANMP.GloftA8HM"));
            // Third entry for this package name; list order, and so the position of each copy,
            // follows these add calls.
            items.add(new AppOptInfo("com.kiloo.subwaysurf"));
            items.add(new AppOptInfo("com.madhead.tos.zh"));
            items.add(new AppOptInfo("com.jellyblast.cmcm"));
            items.add(new AppOptInfo("com.skytouch.templerun2.hk"));
            // Second add of this package name; its other entry was added in the middle part of the
            // list.
            items.add(new AppOptInfo("com.sidheinteractive.sif.DR"));
            items.add(new AppOptInfo("com.ketchapp.swing"));
            items.add(new AppOptInfo("com.pokercity.bydrqp.googleplay"));
            items.add(new AppOptInfo("com.herogame.gplay.spaceherotw"));
            items.add(new AppOptInfo("com.namstudio.shootbubblemania"));
            items.add(new AppOptInfo("com.wegames.aow.and"));
            items.add(new AppOptInfo("com.crater.popong"));
            items.add(new AppOptInfo("com.enjoygame.ttwyft"));
            items.add(new AppOptInfo("com.mobirix.sudokuGame"));
            items.add(new AppOptInfo("com.braveknight.quiz01"));
            items.add(new AppOptInfo("com.fetic.hstx"));
            items.add(new AppOptInfo("com.nnsgj.for58play"));
            // Third add of this package name; nothing in this method removes repeats, so all three
            // stay in the list.
            items.add(new AppOptInfo("com.robtopx.geometryjumplite"));
            // Third entry for this package name, following adds near the top and in the middle of
            // the list.
            items.add(new AppOptInfo("com.king.candycrushsaga"));
            items.add(new AppOptInfo("jp.co.mixi.monsterstrikeTW"));
            items.add(new AppOptInfo("tw.com.iwplay.touch"));
            items.add(new AppOptInfo("tw.com.omg.jgob.android.gamebar"));
            items.add(new AppOptInfo("com.szry.ssjj"));
            items.add(new AppOptInfo("com.jimei.xsanguo.tw"));
            items.add(new AppOptInfo("com.nbahero.googlestore"));
            // Third entry for this package name, completing its repeats in this list.
            items.add(new AppOptInfo("com.prettysimple.criminalcaseandroid"));
            items.add(new AppOptInfo("com.sinmo.ritaa.fc"));
            items.add(new AppOptInfo("com.perdan.goodc.lt"));
            items.add(new AppOptInfo("com.swords.fairylc.fc"));
            items.add(new AppOptInfo("com.du.te.tankworld"));
            items.add(new AppOptInfo("com.linecorp.LGBB2"));
            items.add(new AppOptInfo("com.softstargames.mrm"));
            items.add(new AppOptInfo("com.igs.mjstar31"));
            items.add(new AppOptInfo("com.yousee.scratchfun_xmas"));
            items.add(new AppOptInfo("com.softstargames.stardom"));
            items.add(new AppOptInfo("com.step.lvbue.lw"));
            items.add(new AppOptInfo("com.linecorp.LGGRTW"));
            items.add(new AppOptInfo("com.iclock.cmzj"));
            items.add(new AppOptInfo("com.linecorp.LGOPTW"));
            items.add(new AppOptInfo("com.pronetis.gyrosphere"));
            items.add(new AppOptInfo("com.shocktech.scratchfun_lasvegas"));
            items.add(new AppOptInfo("tw.mobage.g23000106"));
            items.add(new AppOptInfo("com.nndsg.for58play"));
            items.add(new AppOptInfo("com.superapp.dark"));
            items.add(new AppOptInfo("com.playrix.township"));
            items.add(new AppOptInfo("com.bunny_scratch.las_vegas"));
            items.add(new AppOptInfo("com.funimax.funmahjong16"));
            items.add(new AppOptInfo("com.godgame.texasholdem.android"));
            items.add(new AppOptInfo("com.godgame.bigtwo.android"));
            items.add(new AppOptInfo("com.com2us.wondertactics.normal.freefull.google.global.android.common"));
            items.add(new AppOptInfo("air.tw.com.bonuswinner.bwmj16tw"));
            items.add(new AppOptInfo("com.joycity.god"));
            items.add(new AppOptInfo("com.happyelements.canontw0218.funfun"));
            items.add(new AppOptInfo("com.kittyapp.top"));
            items.add(new AppOptInfo("com.sword.sfala.xh"));
            items.add(new AppOptInfo("com.yiciyuanzhanji.qwycyzj"));
            items.add(new AppOptInfo("com.HSGame.EXNAKE"));
            items.add(new AppOptInfo("net.chinesegamer.cowsango2"));
            items.add(new AppOptInfo("com.ysjsyzk.iplay99"));
            items.add(new AppOptInfo("com.eyougame.qiyue"));
            items.add(new AppOptInfo("com.nbbad.for58play"));
            items.add(new AppOptInfo("com.supher.go.lt"));
            items.add(new AppOptInfo("com.blasra.flo.fh"));
            // Last entry. Once this add has run, items is non-null, so the null check above is
            // false on every later call and this method never extends or rebuilds the list.
            items.add(new AppOptInfo("com.madhead.tgs2016"));
        }
    }
}
