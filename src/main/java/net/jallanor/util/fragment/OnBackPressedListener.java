package net.jallanor.util.fragment;

/**
 * Back key for the shown fragment: true = consumed, false = the activity handles it.
 */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
