package net.jallanor.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Google account service (Google Play services), which Robolectric lacks: the Google accounts on the
 * device (in its AccountManager), the account picker and the consent screen that the app starts, and
 * GoogleAuthUtil.getToken, which gives a token for a device account once its user has consented and otherwise asks
 * for consent. Installed with @Config(shadows = DeviceGoogleAccountService.class); the launcher and the tests share it.
 */
@Implements(className = "com.google.android.gms.auth.GoogleAuthUtil", isInAndroidSdk = false)
public class DeviceGoogleAccountService {
    private static final String TYPE = "com.google";
    private static final String CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";
    private static final String CONSENT = "com.google.android.gms.auth.CONSENT";
    private static final Set<String> sConsented = ConcurrentHashMap.newKeySet();

    /** Puts a Google account on the device, whose user has not consented to anything yet. */
    public static void addAccount(String name) {
        sConsented.remove(name);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, TYPE));
    }

    /** The account's user consents, as on the consent screen: its tokens are given from now on. */
    public static void consent(String name) {
        sConsented.add(name);
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType(TYPE)).contains(new Account(accountName, TYPE))) {
            throw new GoogleAuthException("BadUsername");
        }
        if (!sConsented.contains(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        }
        return "token-" + accountName + "-" + scope;
    }

    /**
     * Answers the account picker the activity has started: with the device account of that name, or cancelled when
     * the name is null. Returns false when no picker is waiting.
     */
    public static boolean answerPicker(Activity activity, String name) {
        ShadowActivity.IntentForResult picker = next(activity, CHOOSE_ACCOUNT);
        if (picker == null) {
            return false;
        }
        if (name != null && !Arrays.asList(AccountManager.get(activity).getAccountsByType(TYPE)).contains(new Account(name, TYPE))) {
            throw new IllegalArgumentException("no Google account " + name + " on the device");
        }
        shadowOf(activity).receiveResult(picker.intent, name == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                name == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, TYPE));
        return true;
    }

    /** Answers the consent screen the activity has started: the user consents or refuses. False when none is waiting. */
    public static boolean answerConsent(Activity activity, boolean consent) {
        ShadowActivity.IntentForResult screen = next(activity, CONSENT);
        if (screen == null) {
            return false;
        }
        if (consent) {
            consent(screen.intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
        shadowOf(activity).receiveResult(screen.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /** The activity started for a result with that action, taken from those the activity has started. */
    private static ShadowActivity.IntentForResult next(Activity activity, String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started != null && action.equals(started.intent.getAction()) ? shadowOf(activity).getNextStartedActivityForResult() : null;
    }
}
