/*
 * Reads and writes three boolean flags in the app's default SharedPreferences: the GDPR
 * personalization choice, and whether the privacy policy and the terms of service were agreed.
 * Each getter and setter fetches the preferences again from the stored context. Setters use apply,
 * which updates the in-memory values at once and writes to disk in the background.
 */
package net.jallanor.util.startup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PersonalizedManager {

    //-----------------------------------------------------------
    // process GDPR
    //-----------------------------------------------------------
    public static final String GDPR_KEY = "gdpr_key";
    public static final String AGREE_PRIVACY_POLICY_KEY = "agree_privacy_policy_key";
    public static final String AGREE_TERMS_OF_SERVICE_KEY = "agree_terms_of_service_key";

    private Context mContext;
    private SharedPreferences mPrefs;

    public PersonalizedManager(Context context) {

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isPersonalized() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true when the flag was never written, so personalization counts as on until
        // setPersonalized(false) is called.
        boolean rv = prefs.getBoolean(GDPR_KEY, true);
        return rv;
    }

    public boolean isPrivacyPolicyAgree() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false, so the policy counts as agreed only after
        // setPrivacyPolicyAgree(true).
        boolean rv = prefs.getBoolean(AGREE_PRIVACY_POLICY_KEY, false);
        return rv;
    }

    public boolean isTermsOfServiceAgree() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Also defaults to false until setTermsOfServiceAgree(true) stores the flag.
        boolean rv = prefs.getBoolean(AGREE_TERMS_OF_SERVICE_KEY, false);
        return rv;
    }

    public void setPersonalized(boolean enabled) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(GDPR_KEY, enabled);
        e.apply();
    }

    public void setPrivacyPolicyAgree(boolean enabled) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(AGREE_PRIVACY_POLICY_KEY, enabled);
        e.apply();
    }

    public void setTermsOfServiceAgree(boolean enabled) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(AGREE_TERMS_OF_SERVICE_KEY, enabled);
        e.apply();
    }

}
