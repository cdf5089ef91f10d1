/*
 * Holds one fixed screen name per nested class, each as a public static final
 * TypedValues.StringValue field called name. Every constant is built through the private
 * FixedActivityName subclass, which only stores the given text in the inherited value field.
 */
package com.htc.pitroad.bi.activity;

import com.htc.pitroad.bi.events.TypedValues;

public class ActivityNames {
	public static class PowerOptimizer {
		public static final TypedValues.StringValue name = new FixedActivityName("PowerOptimizerActivity");
	}

	public static class Recommendation {
		public static final TypedValues.StringValue name = new FixedActivityName("RecommendationActivity");
	}

	public static class Ofa {
		public static final TypedValues.StringValue name = new FixedActivityName("OFAActivity");
	}

	public static class AutoStart {
		public static final TypedValues.StringValue name = new FixedActivityName("AutoStartActivity");
	}

	public static class AppInfoTips {
		public static final TypedValues.StringValue name = new FixedActivityName("AppInfoTipsActivity");
	}

	/**
	 * The stored text here has no Activity suffix, unlike most entries.
	 */
	public static class LockWindow {
		public static final TypedValues.StringValue name = new FixedActivityName("LockWindow");
	}

	public static class Pattern {
		public static final TypedValues.StringValue name = new FixedActivityName("PatternActivity");
	}

	public static class SQ {
		public static final TypedValues.StringValue name = new FixedActivityName("SQActivity");
	}

	public static class AppLockMain {
		public static final TypedValues.StringValue name = new FixedActivityName("AppLockMainActivity");
	}

	public static class ResultPage {
		public static final TypedValues.StringValue name = new FixedActivityName("ResultPageActivity");
	}

	/**
	 * The class name ends in 2, but the stored text is LandingPageSettings.
	 */
	public static class LandingPageSettings2 {
		public static final TypedValues.StringValue name = new FixedActivityName("LandingPageSettings");
	}

	public static class LandingPage {
		public static final TypedValues.StringValue name = new FixedActivityName("LandingPageActivity");
	}

	public static class GameTuning {
		public static final TypedValues.StringValue name = new FixedActivityName("GameTuningActivity");
	}

	public static class WhiteListManage {
		public static final TypedValues.StringValue name = new FixedActivityName("WhiteListManageActivity");
	}

	public static class SmartBoostSetting {
		public static final TypedValues.StringValue name = new FixedActivityName("SmartBoostSettingActivity");
	}

	/**
	 * The class name does not match its text: it carries PhoneBoostScanningActivity.
	 */
	public static class ActivityName {
		public static final TypedValues.StringValue name = new FixedActivityName("PhoneBoostScanningActivity");
	}

	public static class AppMgrList {
		public static final TypedValues.StringValue name = new FixedActivityName("AppMgrListActivity");
	}

	public static class JunkFilesList {
		public static final TypedValues.StringValue name = new FixedActivityName("JunkFilesListActivity");
	}

	/**
	 * Private, so name constants can only be created inside this class; the constructor writes the
	 * text straight into the inherited value field with no null or format check.
	 */
	private static class FixedActivityName extends TypedValues.StringValue {
		public FixedActivityName(String name) {
			this.value = name;
		}
	}
}
