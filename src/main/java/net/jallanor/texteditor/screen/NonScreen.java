/*
 * Inflates the non_screen layout as this screen's view and reports an analytics screen name when
 * the view is created.
 */
package net.jallanor.texteditor.screen;

import android.view.LayoutInflater;
import android.view.View;

import net.jallanor.texteditor.R;
import net.jallanor.util.screen.GameScreen;

/**
 * NonScreen <br>
 */
public class NonScreen extends GameScreen {
    private View mRootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // The layout is inflated with no parent; the view is kept in mRootLayout and returned.
        mRootLayout = inflater.inflate(R.layout.non_screen, null);

        sendAnalyticsScreen("Non画面");
        return mRootLayout;
    }
}
