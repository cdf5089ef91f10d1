package com.htc.pitroad.gift.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.htc.pitroad.gift.model.GiftDbHelper.GiftColumns;
import com.htc.pitroad.gift.util.GiftUtils;
import com.htc.pitroad.gift.util.SimpleCrypto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * Represent for a Gift.
 *
 * <li>Each {@link com.htc.pitroad.gift.model.Gift.ShareTarget} have one flag.
 * <code>
 *     int shared = 0;
 *     shared = shared | ShareTarget.FACEBOOK.getFlag(); // mark as share to facebook.
 *     if (0 != (shared & ShareTarget.FACEBOOK.getFlag())) {
 *         // the Gift have ever share to facebook.
 *     }
 * </code>
 * <li>The Gift should only be stored in one instance. And the instance should be synchronized in
 * all places of the app, for example, Gift Settings page, Share Dialog
 * </li>
 * <li>The Gift should be store in sqlite database and synchronized with the database when see usage
 * above.
 * </li>
 * @see com.htc.pitroad.gift.model.Gift#loadLatest(android.content.Context)
 */
public class Gift {

    /** Avoid calling #getApplicationContext multiple times.*/
    private final Context context;

    /** Id in SQLite Database. */
    private long id = 0;

    /** The title of the Gift. */
    private String title;

    /** The Gift State. */
    private int status = 102;

    /** The email address which gift registered for. */
    private String email;

    /** The Gift code user claimed successful. */
    private String code;

    /** If user has read through License Eula. */
    private boolean showEula = true;

    /** If current user redeem gift successfully, so verified with her gift code. */
    private boolean verified = false;

    /** Whether the user should be informed about a new gift. */
    private boolean informNewGift = false;

    /**
     * Represent for which app shared to after Gift user account created and verified.
     * Bitwise OR this value with every instance {@link com.htc.pitroad.gift.model.Gift.ShareTarget#getFlag()}
     * , so use it as binary bits.
     * <ul>
     *     <li>Set a share action status true by {@code sharedApp = sharedApp | ShareTarget.FACEBOOK.getFlag()}.</li>
     *     <li>Check if Gift was shared to a specific ShareTarget by {@code (sharedApp & ShareTarget.FACEBOOK.getFlag()) != 0}</li>
     * </ul>
     * @see com.htc.pitroad.gift.model.Gift.ShareTarget#getFlag()
     * @see #getSharedApps()
     * @see #hasSharedApps()
     * @see #hasSharedTo(com.htc.pitroad.gift.model.Gift.ShareTarget)
     */
    private int sharedApps = 0;

    /** Whether the user should be notified when the gift result comes back. */
    private boolean informGiftResult = false;

    /**
     * Text from the metadata field activate.
     */
    private String activateText = null;
    /**
     * Text from the metadata field waiting.
     */
    private String waitingText = null;
    /**
     * Text from the metadata field publish.
     */
    private String publishText = null;

    /**
     * Store for Gift response field official_page.
     */
    private String officialPage;

    private Metadata metadata = null;

    /** Holds for changes waiting for flush during app's life cycle. */
    private final ContentValues pendingValues = new ContentValues();

    /** Placeholder initialization vector for e-mail encryption. */
    private static final byte[] cipherSalt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private static SecretKey secretKey = null;

    private Gift(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Flush changes asynchronously to SQLite database, it is user's responsibility to keep {@link com.htc.pitroad.gift.model.Gift} in memory fresh.
     * <code>
     *     gift.setStatus(100).setEmail("123").setCode("456").flush(); // No need to reload before next update.
     * </code>
     * @see #flush()
     */
    public void flushAsync() {
        if (pendingValues.size() == 0) {
            return; // no change to flush
        }
        final ContentValues values = new ContentValues(pendingValues);
        pendingValues.clear();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                saveChanges(values);
                return null;
            }

        }.execute();
    }

    /**
     * Flush changes synchronously to SQLite database, it is user's responsibility to keep {@link com.htc.pitroad.gift.model.Gift} in memory fresh.
     * <code>
     *     gift.setStatus(100).setEmail("123").setCode("456").flush(); // No need to reload before next update.
     * </code>
     * @see #flushAsync()
     */
    public void flush() {
        saveChanges(pendingValues);
    }

    private void saveChanges(ContentValues values) {
        if (values.size() == 0) {
            return; // no change to flush
        }

        ContentValues toWrite = new ContentValues(values);
        String email = values.getAsString(GiftDbHelper.COLUMNS[GiftColumns.email]);
        if (!TextUtils.isEmpty(email)) {
            try {
                email = SimpleCrypto.encrypt(cipherSalt, loadSecretKey(context), email);
                toWrite.put(GiftDbHelper.COLUMNS[GiftColumns.email], email);
            } catch (Exception e) {
                Log.d("[Gift]", "encrypt failed!", e);
            }
        }

        Log.d("[Gift]", "flush gift changes!");
        GiftDbHelper giftDbHelper = GiftDbHelper.getInstance(context);
        SQLiteDatabase db = null;
        long result;
        try {
            db = giftDbHelper.getWritableDatabase();
            if (0 == this.id) {
                Log.d("[Gift]", "insert new gift to database");
                result = db.insert(GiftDbHelper.TABLE_SERVER, null, toWrite);
                if (result > 0) {
                    values.clear(); // changes flushed.
                    this.id = result;
                    Log.d("[Gift]", "insert success,result = " + result);
                } else {
                    Log.d("[Gift]", "caution !!! insert failed");
                }
            } else {
                result = db.update(GiftDbHelper.TABLE_SERVER, toWrite, "_id=?",
                        new String[]{String.valueOf(id)});
                Log.d("[Gift]", "update gift database , result = " + result);
                if (0 != result) {
                    // changes flushed.
                    values.clear();
                }
            }
        } catch (Exception e) {
            Log.d("[Gift]", "failed to flush", e);
        } finally {
            GiftUtils.closeQuietly(db);
        }
    }

    /**
     * Gift status.
     *
     * @return status stored in {@link #status}.
     */
    public int getStatus() {
        return status;
    }

    public Gift setStatus(int status) {
        if (!GiftUtils.objectsEqual(status, this.status)) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.status], status);
            this.status = status;
        }

        return this;
    }

    public boolean isInformNewGift() {
        return informNewGift;
    }

    public Gift setInformNewGift(boolean informNewGift) {
        if (informNewGift != this.informNewGift) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.informNewGift], informNewGift);
            this.informNewGift = informNewGift;
        }
        return this;
    }

    public int getSharedApps() {
        return sharedApps;
    }

    public Gift setSharedApps(int sharedApps) {
        if (sharedApps != this.sharedApps) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.sharedApps], sharedApps);
            this.sharedApps = sharedApps;
        }
        return this;
    }

    public boolean isInformGiftResult() {
        return informGiftResult;
    }

    public Gift setInformGiftResult(boolean informGiftResult) {
        if (informGiftResult != this.informGiftResult) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.informGiftResult], informGiftResult);
            this.informGiftResult = informGiftResult;
        }
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Gift setEmail(String email) {
        if (!GiftUtils.objectsEqual(email, this.email)) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.email], email);
            this.email = email;
        }
        return this;
    }

    public Gift setCode(String code) {
        if (! GiftUtils.objectsEqual(code, this.code)) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.code], code);
            this.code = code;
        }
        return this;
    }

    public boolean isVerified() {
        return verified;
    }

    public Gift setVerified(boolean verified) {
        if (verified != this.verified) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.verified], verified);
            this.verified = verified;
        }
        return this;
    }

    public boolean isShowEula() {
        return showEula;
    }

    public Gift setShowEula(boolean showEula) {
        if (showEula != this.showEula) {
            pendingValues.put(GiftDbHelper.COLUMNS[GiftColumns.showEula], showEula);
            this.showEula = showEula;
        }
        return this;
    }

    /**
     * See if Gift has shared to any.
     *
     * @return True if the Gift has ever shared to any target, false never share ever.
     */
    public boolean hasSharedApps() {
        return sharedApps != 0;
    }

    /**
     * See if Gift has shared to a specified ShareTarget {@code target}.
     *
     * @param target the target to check for. Sharing to Facebook, Twitter, Google Plus, or done marker
     * @return True if Gift has shared to the {@code target}, false otherwise.
     */
    public boolean hasSharedTo(ShareTarget target) {
        return target != null && 0 != (sharedApps & target.getFlag());
    }

    public String getActivateText() {
        return activateText;
    }

    public String getWaitingText() {
        return waitingText;
    }

    public String getPublishText() {
        return publishText;
    }

    public Uri getOfficialUri(){
        return buildOfficialUri(false);
    }

    public Uri getResultUri(){
        return buildResultUri(false);
    }

    public Uri buildOfficialUri(boolean appendLanguage) {
        return Uri.parse(metadata.official_link+(appendLanguage?resolveLanguage(context.getResources().getConfiguration().locale):""));
    }

    public Uri buildResultUri(boolean appendLanguage) {
        return Uri.parse(metadata.result_link+(appendLanguage?resolveLanguage(context.getResources().getConfiguration().locale):""));
    }

    public Uri getSharedImageUri(){
        return Uri.parse(metadata.shared_img_link);
    }

    @Override
    public String toString() {
        return "Gift{" +
                "title='" + title + '\'' +
                ", status=" + status +
                ", email='" + (email != null ? email.hashCode() : "null") + '\'' +
                ", code='" + code + '\'' +
                ", showEula=" + showEula +
                ", verified=" + verified +
                ", informNewGift=" + informNewGift +
                ", sharedApp=" + sharedApps +
                ", informGiftResult=" + informGiftResult +
                ", official_page='" + officialPage + '\'' +
                ", metadata=" + metadata +
                '}';
    }

    /**
     * Saves the gift information into the database.
     *
     * @param context the context to access database
     * @param title the title of gift, {@link #title}
     * @param responseUrl the official page url, {@link #officialPage}
     * @param status the status of gift
     * @param metadata the metadata stored as JSON, without its statusCode
     * @return the row id of the new gift, 0 if saving failed
     */
    public static long insertGift(Context context, String title, String responseUrl, int status, Metadata metadata) {
        GiftDbHelper helper = GiftDbHelper.getInstance(context);
        SQLiteDatabase db = null;
        long id;
        try {
            db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (!TextUtils.isEmpty(title)) {
                values.put(GiftDbHelper.COLUMNS[GiftColumns.title],title);
            }
            values.put(GiftDbHelper.COLUMNS[GiftColumns.status],status);
            if (!TextUtils.isEmpty(responseUrl)) {
                values.put(GiftDbHelper.COLUMNS[GiftColumns.officialPage],responseUrl);
            }

            GsonBuilder builder = new GsonBuilder();
            builder.setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }

                @Override
                public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                    String name = fieldAttributes.getName();
                    return "statusCode".equalsIgnoreCase(name);
                }
            });
            Gson gson = builder.create();
            String json = gson.toJson(metadata);
            if(!TextUtils.isEmpty(json)) {
                values.put(GiftDbHelper.COLUMNS[GiftColumns.meta],json);
            }

            id = db.insert(GiftDbHelper.TABLE_SERVER, null, values);
            if (id < 0L) {
                id = 0L;
            }
            Log.d("[Gift]", (0L == id?"insert failed!":("insert new gift success ,id:" + id)));
        } catch (Exception e) {
            Log.d("[Gift]", "failed to flush", e);
            id = 0L;
        } finally {
            GiftUtils.closeQuietly(db);
        }
        return id;
    }

    public static Gift loadLatest(Context context) {
        return loadByTitle(context, null);
    }

    public static Gift loadByTitle(Context context, String title) {
        GiftDbHelper helper = GiftDbHelper.getInstance(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            Gift gift = new Gift(context);
            db = helper.getReadableDatabase();
            cursor = db.query(GiftDbHelper.TABLE_SERVER, GiftDbHelper.COLUMNS,
                    title == null ? null : GiftDbHelper.COLUMNS[GiftColumns.title] + " = ?",
                    title == null ? null : new String[] { title },
                    null,
                    null,
                    GiftDbHelper.COLUMNS[GiftColumns.id] + " DESC",
                    "1"
            );
            if (cursor != null && cursor.moveToNext()) {
                gift.id = cursor.getLong(GiftColumns.id);

                gift.title = cursor.getString(GiftColumns.title);
                gift.status = cursor.getInt(GiftColumns.status);
                gift.email = cursor.getString(GiftColumns.email);
                gift.code = cursor.getString(GiftColumns.code);
                gift.showEula = (cursor.getInt(GiftColumns.showEula) != 0);
                gift.verified = (cursor.getInt(GiftColumns.verified) != 0);
                gift.sharedApps = cursor.getInt(GiftColumns.sharedApps);
                gift.informNewGift = (cursor.getInt(GiftColumns.informNewGift) != 0);
                gift.informGiftResult = (cursor.getInt(GiftColumns.informGiftResult) != 0);
                gift.officialPage = (cursor.getString(GiftColumns.officialPage));

                String metaString = cursor.getString(GiftColumns.meta);
                if(!TextUtils.isEmpty(metaString)){
                    Metadata metadata = new Gson().fromJson(metaString, Metadata.class);
                    if (metadata != null) {
                        gift.activateText=metadata.activate;
                        gift.waitingText=metadata.waiting;
                        gift.publishText=metadata.publish;
                        gift.metadata=metadata;
                    }
                }

                if (!TextUtils.isEmpty(gift.email)) {
                    try {
                        gift.email = SimpleCrypto.decrypt(cipherSalt, loadSecretKey(context), gift.email);
                    } catch (Exception e) {
                        Log.d("[Gift]", "decrypt failed!", e);
                    }
                }

                return gift;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.d("[Gift]", "failed to load Gift from database", e);
            return null;
        } finally {
            GiftUtils.closeQuietly(db);
            GiftUtils.closeQuietly(cursor);
        }
    }

    /**
     * Get Uri to access value of Gift through the stream provider.
     *
     * @return  Uri from which the caller could read gift values.
     */
    public static Uri getStreamProviderUri() {
        final String authority = "com.htc.pitroad.gift.streamprovider";
        return Uri.parse("content://" + authority).buildUpon()
                .appendPath(StreamProvider.getUriPrefix(authority))
                .appendPath(GiftUtils.getSocialPromoteAdPath())
                .build();
    }

    private static synchronized SecretKey loadSecretKey(Context context) {
        if (secretKey == null) {
            secretKey = StreamProvider.loadKey(context, "gift_pii_key");
        }
        return secretKey;
    }

    /**
     * Resolves the language folder name for the current locale, falling back to the language
     * alone and then to "en" if the combination is not supported.
     *
     * @param current the current language setting.
     * @return language folder name. This need to be appended to base url, to get the real url.
     * @see com.htc.pitroad.gift.model.Gift#buildOfficialUri(boolean)
     * @see com.htc.pitroad.gift.model.Gift#buildResultUri(boolean)
     */
    public static String resolveLanguage(Locale current) {
        String language = current.getLanguage().toLowerCase(Locale.ENGLISH);
        String language_country = (language + "_" + current.getCountry().toLowerCase(Locale.ENGLISH)).toLowerCase();
        if (supportedLanguages.contains(language_country)) {
            return language_country;
        } else if (supportedLanguages.contains(language)) {
            return language;
        } else {
            return "en";
        }
    }

    private static Set<String> supportedLanguages = new HashSet<String>();

    static {
        supportedLanguages.add("ar"); // Arabic
        supportedLanguages.add("bg"); // Bulgarian
        supportedLanguages.add("ca"); // Catalan
        supportedLanguages.add("cs"); // Czech
        supportedLanguages.add("da"); // Danish
        supportedLanguages.add("de"); // German
        supportedLanguages.add("el"); // Greek
        supportedLanguages.add("es"); // Spanish
        supportedLanguages.add("et"); // Estonian
        supportedLanguages.add("fa"); // Farsi
        supportedLanguages.add("fi"); // Finnish
        supportedLanguages.add("fr"); // French
        supportedLanguages.add("hi"); // Hindi
        supportedLanguages.add("hr"); // Croatian
        supportedLanguages.add("hu"); // Magyar
        supportedLanguages.add("hy"); // Armenian
        supportedLanguages.add("it"); // Italian
        supportedLanguages.add("ja"); // Japanese
        supportedLanguages.add("kk"); // Kazakh
        supportedLanguages.add("ko"); // Korean
        supportedLanguages.add("lt"); // Lithuanian
        supportedLanguages.add("lv"); // Latvian
        supportedLanguages.add("ms"); // Malay languages
        supportedLanguages.add("my"); // Burmese
        supportedLanguages.add("nl"); // Dutch
        supportedLanguages.add("nb"); // Norwegian Bokmål
        supportedLanguages.add("pl"); // Polish
        supportedLanguages.add("pt"); // Portuguese
        supportedLanguages.add("ro"); // Romanian
        supportedLanguages.add("ru"); // Russian
        supportedLanguages.add("sk"); // Slovak
        supportedLanguages.add("sl"); // Slovene
        supportedLanguages.add("sr"); // Serbian
        supportedLanguages.add("sv"); // Swedish
        supportedLanguages.add("th"); // Thai
        supportedLanguages.add("tr"); // Turkish
        supportedLanguages.add("uk"); // Ukrainian
        supportedLanguages.add("vi"); // Vietnamese
        supportedLanguages.add("id"); // Indonesian
        supportedLanguages.add("my"); // Burmese
        supportedLanguages.add("he"); // Hebrew
        supportedLanguages.add("zh_hk"); // Chinese variation Hong Kong
        supportedLanguages.add("zh_cn"); // Chinese variation China
        supportedLanguages.add("zh_tw"); // Chinese variation Taiwan
        supportedLanguages.add("es_us"); // Spanish variation US(North America)
        supportedLanguages.add("pt_pt"); // Portuguese variation Portugal
    }



    public enum ShareTarget {
        FACEBOOK("com.facebook.katana", 1),
        TWITTER("com.twitter.android", 1 << 1),
        GOOGLE_PLUS("com.google.android.apps.plus", 1 << 2),
        DONE("gift", 1 << 31);

        private String packageName;
        private int flag;
        private static Map<String, ShareTarget> BY_PACKAGE = new HashMap<String, ShareTarget>();
        static {
            for (ShareTarget target: ShareTarget.values()) {
                BY_PACKAGE.put(target.getPackageName(), target);
            }
        }
        private ShareTarget(String packageName, int flag) {
            this.packageName = packageName;
            this.flag = flag;
        }
        public String getPackageName() {
            return packageName;
        }
        public int getFlag() {
            return flag;
        }

        public static ShareTarget fromPackageName(String packageName) {
            return BY_PACKAGE.get(packageName);
        }
    }

}
