/*
 * Binds one gesture key to an action: a pinned app, an app link, a widget, or no action. Each
 * binding is one row in the swipe table keyed by its tag, plus two preference entries: the label
 * under the tag and the cna value under tag + "cna". Keys other than "doubletap" have two slots,
 * the primary key and an alternate key with the user tag appended. A first dialog picks the slot
 * and sets useAlternate, then showActionChooser offers the actions. Each action ends in
 * saveBinding or clearAction, or is handed to the widget handler. getSummary re-checks both slots
 * through isUnbound and caches the labels that the chooser reads.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.ListPreference;

import app.icons.AppDatabase;
import app.gl.dialog.AppPickDialog;
import app.gl.dialog.AppSettings;
import app.gl.dialog.MultiListDialog;
import app.gl.dialog.R;
import app.gl.dialog.ShortcutItem;
import app.gl.dialog.UpgradeDialog;
import app.gl.dialog.WidgetPickerDialog;
import g.app.gl.al.activity.GLsettings;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Swipe_pref extends ListPreference {
    private final Context context;

    /**
     * Set true only when the slot dialog returns item 1; onClick resets it to false. It selects
     * both the key (getActiveKey) and the cached label (getActiveValue) that the chooser uses.
     */
    private boolean useAlternate;
    private String currentValue;
    private String alternateValue;

    private final String defaultValue;
    private final String prefKey;
    private final String alternateKey;

    /**
     * The double-tap key has a single slot, so it skips the slot dialog and its summary is one
     * line.
     */
    private final boolean isDoubleTap;

    public Swipe_pref(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        this.context = mContext;
        this.defaultValue = AppSettings.INSTANCE.getDefaultTag();

        // getKey reads the key from the attributes given to super, so this must follow the super
        // call.
        this.prefKey = getKey();
        this.alternateKey = this.prefKey + AppSettings.INSTANCE.getUserTag();

        this.isDoubleTap = "doubletap".equals(this.prefKey);

        // Both cached labels start at the default so getActiveValue never returns null. getSummary()
        // refreshes them later.
        this.currentValue = this.defaultValue;
        this.alternateValue = this.defaultValue;
    }
    private final void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private void showActionChooser() {// Shows the swipe actions dialog
        String[] stringArray;
        int[] ico;

        // The alternate slot needs the ISPRO flag; without it the upgrade dialog opens instead of
        // the chooser.
        if (this.useAlternate && !AppSettings.INSTANCE.getSharedPrefs().getBoolean("ISPRO", false)) {
            new UpgradeDialog(this.context);
            return;
        }
        // An unbound slot gets the swipe_summary_none list, where only the first three icons are
        // filled. A bound slot gets swipe_summary with a fourth, clear icon.
        if (this.defaultValue.equals(getActiveValue())) {
            stringArray = this.context.getResources().getStringArray(R.array.swipe_summary_none);
            int i = 0;

            ico = new int[stringArray.length];
            ico[i++] = R.drawable.ic_adb_black_24dp;
            ico[i++] = R.drawable.gl_icon_small_transparent;
            ico[i++] = R.drawable.shortcut_24dp;
        } else {
            stringArray = this.context.getResources().getStringArray(R.array.swipe_summary);

            ico = new int[]{
                    R.drawable.ic_adb_black_24dp,
                    R.drawable.gl_icon_small_transparent,
                    R.drawable.shortcut_24dp,
                    R.drawable.ic_clear_black_24dp
            };
        }

        Context context = getContext();
        new MultiListDialog(context, new MultiListDialog.ItemListener() {
            @Override
            public void onItemSelected(MultiListDialog dialog, int which, String tag) {
                // A false result from the change listener cancels the action. Positions 0 to 3 map
                // to pinned app, app link, widget and clear. The tag is the one the dialog returns
                // after being given getActiveKey().
                if (!callChangeListener(which)) return;
                switch (which) {
                    case 0: choosePinnedApp();
                    break;
                    case 1: chooseAppLink();
                    break;
                    case 2: pickWidget(tag);
                    break;
                    case 3: clearAction(tag);
                }
            }

            @Override
            public void onClosed(MultiListDialog dialog) {
            }
        }, String.valueOf(getTitle()), false, 1, stringArray, ico, getActiveKey()).show();
    }

    // Returns true when the tag should show no action; a stale cached binding is reset
    private boolean isUnbound(String tag) {
        SharedPreferences preferences = getSharedPreferences();
        // A missing cna entry falls back to the default, so a key never written counts as unbound
        // without touching the database.
        String cna = preferences.getString(tag + "cna", defaultValue);

        Cursor retrieveBind;

        // quick check
        if (defaultValue.equals(cna)) {
            return true;
        }

        // Reached only when a cna is stored; zero rows means the preference entries no longer
        // match the table.
        retrieveBind = AppDatabase.INSTANCE.getDatabase().rawQuery("SELECT * FROM swipe WHERE type=?", new String[]{tag});
        if(retrieveBind.getCount()<=0){
            // Nothing stored for this tag, so reset the cached values
            // Resetting both entries lets the next call return early at the quick check instead of
            // querying again.
            preferences.edit().putString(tag + "cna", defaultValue)
                    .putString(tag, defaultValue).apply();
            retrieveBind.close();
            return true;
        }
        retrieveBind.close();

        // With no search results, a key that has a row counts as bound.
        if(AppSettings.INSTANCE.getSearchResults() == null ||
                AppSettings.INSTANCE.getSearchResults().isEmpty()) return false;

        List list = AppSettings.INSTANCE.getSearchResults();
        // Otherwise the key is reported unbound only if the search results contain its cna and
        // isLoaded() is false.
        return list.contains(cna) && !AppSettings.INSTANCE.isLoaded();
    }

    /**
     * This also caches alternateValue, which getActiveValue reads, so getSummary() must have run before the
     * chooser opens.
     */
    private String getAlternateValue() {
        // Runs the same unbound check as the primary slot, but against alternateKey, and stores
        // the result in the field.
        if (isUnbound(alternateKey)) {
            alternateValue = defaultValue;
        } else {
            SharedPreferences preferences = getSharedPreferences();
            alternateValue = preferences.getString(alternateKey, defaultValue);
        }
        return alternateValue;
    }

    private String getActiveValue() {
        return this.useAlternate ? alternateValue : currentValue;
    }

    private String getActiveKey() {
        return this.useAlternate ? alternateKey : prefKey;
    }

    /**
     * Deletes the row and resets both entries, so isUnbound reports this tag as unbound from then
     * on.
     */
    private void clearAction(String tag) {
        SQLiteDatabase database = AppDatabase.INSTANCE.getDatabase();
        database.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{tag});

        // Writing the default under both keys makes the quick check in isUnbound return true
        // without a query.
        SharedPreferences preferences = getSharedPreferences();
        preferences.edit().putString(tag, defaultValue).putString(tag + "cna", defaultValue).apply();
        // notifyChanged redraws the row, and the overridden getSummary recomputes the text from
        // the entries just written, since apply() updates the in-memory values at once.
        setSummary(defaultValue);
        notifyChanged();
    }
    private void pickWidget(String which) {
        new WidgetPickerDialog(this.context, new WidgetPickerDialog.OnWidgetPickedListener() {
            @Override
            public void onPicked(ShortcutItem item, String which) {
                // A null widget handler throws and lands in the catch, which shows the sorry
                // toast.
                try {
                    // Any exception here, including a null handler, ends in the sorry toast rather
                    // than a crash.
                    GLsettings.WidgetHandler widgetHandler = GLsettings.instance.getWidgetHandler();
                    widgetHandler.onWidgetPicked(item, which,
                            Swipe_pref.this);
                } catch (Exception ignored) {
                    showToast(R.string.sorry);
                }
            }
        }, which);
    }

    /**
     * Differs from chooseAppLink only in the boolean passed to AppPickDialog; both save through
     * saveBinding, using the tag the dialog reports back as the row key.
     */
    private void choosePinnedApp() {
        Context context = getContext();
        new AppPickDialog(context, new AppPickDialog.OnAppPickedListener() {
            @Override
            public void onAppPicked(AppPickDialog dialog, String label, String packageName, String action, String whichone) {
                saveBinding(label, packageName, action, whichone);
            }
        }, getActiveKey(), true).show();
    }

    private void chooseAppLink() {
        Context context = getContext();
        new AppPickDialog(context, new AppPickDialog.OnAppPickedListener() {
            @Override
            public void onAppPicked(AppPickDialog dialog, String label, String packageName, String action, String whichone) {
                saveBinding(label, packageName, action, whichone);
            }
        }, getActiveKey(), false).show();
    }

    /**
     * Delete-then-insert keeps at most one row per tag. There is no transaction, so a failure
     * after the delete leaves no row, and isUnbound then resets the preference entries on its
     * next check.
     */
    public void saveBinding(String label, String packageName, String cna, String tag) {
        // With a null tag nothing is written to the table or the preferences.
        if (tag == null) {
            showToast(R.string.try_again_please);
            return;
        }
        try {
            SQLiteDatabase database = AppDatabase.INSTANCE.getDatabase();
            database.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{tag});

            // Columns in order: tag, package name, cna.
            database.execSQL("INSERT INTO swipe VALUES(?,?,?);", new Object[]{tag, packageName, cna});

            SharedPreferences preferences = getSharedPreferences();
            // These are the two entries isUnbound and getSummary read back.
            preferences.edit().putString(tag, label).putString(tag + "cna", cna).apply();
            setSummary(label);
            notifyChanged();

        } catch (Exception e) {
            showToast(R.string.sorry);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int defaultValue) {
        return a.getString(defaultValue);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String initLabel;

        String key = getKey();
        // For an unbound key the default is shown, even if a label is persisted.
        if (isUnbound(key)) {
            initLabel = this.defaultValue;
        } else {
            initLabel = getPersistedString(this.defaultValue);
        }
        setSummary(initLabel);
    }

    @Override
    protected void onClick() {
        this.useAlternate = false;
        Intrinsics.checkNotNullExpressionValue(prefKey, "mKey");
        // Any key ending in "2" needs the ISPRO flag, whichever slot would be used.
        if (prefKey.endsWith("2") &&
                !AppSettings.INSTANCE.getSharedPrefs().getBoolean("ISPRO",
                        false)) {
            new UpgradeDialog(context);
        } else {
            showActionDialog();
        }
    }

    private void showActionDialog() {
        if (isDoubleTap) {
            this.useAlternate = false;
            showActionChooser();
        } else {
            String[] arrayList =// Prepares the swipe actions array list
                    context.getResources().getStringArray(
                            AppSettings.INSTANCE.getSharedPrefs().getBoolean("ISPRO", false) ?
                                    R.array.swipe_actions : R.array.swipe_actions_need_pro);
            Intrinsics.checkNotNullExpressionValue(arrayList,
                    "mContext.resources.getSt…y.swipe_actions_need_pro)");

            new MultiListDialog(context, new MultiListDialog.ItemListener() {
                @Override
                public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
                    useAlternate = (which == 1);
                    showActionChooser();
                }

                @Override
                public void onClosed(MultiListDialog dialog) {
                }
            }, arrayList, 0, "swipe").show();
        }
    }

    @Override
    public CharSequence getSummary() {
        String label;
        // Each call may run a database query through isUnbound, and for two-slot keys a second one
        // through getAlternateValue.
        if (isUnbound(prefKey)) {
            label = this.defaultValue;
        } else {
            label = getPersistedString(this.defaultValue);
        }
        // For example, with the primary bound to label L and the alternate unbound, this returns
        // "1. L\n2. " followed by the default tag.
        currentValue = label;
        // Non double-tap keys show both the primary and the alternate action
        return !isDoubleTap ? "1. " + currentValue + "\n2. " + getAlternateValue() : label;
    }

}
