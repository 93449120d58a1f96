package net.jallanor.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import net.jallanor.texteditor.view.HVTextEditView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Drives the app as its user and the device would, from the start that the launcher makes. */
final class AppDriver {
    private AppDriver() {
    }

    /** MainApplication, then MainActivity from the manifest's launch intent, with the given data. */
    static MainActivity start(Uri data) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (data != null) {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(data, "text/plain");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app and agrees to the terms, which leads to the editor. */
    static MainActivity startAndAgree(Uri data) {
        MainActivity activity = start(data);
        WebView terms = activity.findViewById(R.id.screen_terms_of_screen_webView);
        assertEquals("file:///android_asset/agree.html", shadowOf(terms).getLastLoadedUrl());
        View agree = activity.findViewById(R.id.screen_terms_of_screen_button_agree);
        assertTrue(agree.isShown());
        agree.performClick();
        idle();
        return activity;
    }

    /** Lets time pass on the main looper, giving the app's reading and loading threads real time too. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The editor view of the active text window. */
    static HVTextEditView editor(MainActivity activity) {
        View focus = activity.getWindow().getDecorView().findFocus();
        if (focus instanceof HVTextEditView) {
            return (HVTextEditView) focus;
        }
        HVTextEditView view = activity.findViewById(R.id.screen_text_edit_hy_text_edit_view);
        assertNotNull("the editor is shown", view);
        return view;
    }

    /** Another app sends the running app a file: the system pauses it, hands on the intent and resumes it. */
    static void send(MainActivity activity, Uri uri) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"));
        instrumentation.callActivityOnResume(activity);
        idle();
    }

    /** Commits text through the input method, as the soft keyboard does. */
    static void type(MainActivity activity, String text) {
        editor(activity).onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    /** Presses and releases a key with the given meta state (KeyEvent.META_CTRL_ON and so on), as a keyboard does. */
    static void key(MainActivity activity, int keyCode, int meta) {
        long now = SystemClock.uptimeMillis();
        Dialog dialog = dialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, meta);
            if (dialog != null) {
                dialog.dispatchKeyEvent(event);
            } else {
                activity.dispatchKeyEvent(event);
            }
        }
        idle();
    }

    static void ctrl(MainActivity activity, int keyCode) {
        key(activity, keyCode, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON);
    }

    /** The dialog on top, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the visible view with the given text or content description, in the open dialog first. */
    static void tap(MainActivity activity, String text) {
        View view = null;
        if (dialog() != null) {
            view = find(dialog().getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), text);
        }
        assertNotNull("a view shows " + text, view);
        // A list row takes the tap on the row around the text.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(text + " takes a tap", view.performClick());
        idle();
    }

    /** The last visible view (the one drawn on top) that shows the given text or content description. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = null;
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), text);
                if (child != null) {
                    found = child.isClickable() || found == null ? child : found;
                }
            }
        }
        return found;
    }
}
