package net.jallanor.texteditor.startup;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.startup.BaseAgree;
import net.jallanor.util.startup.PersonalizedManager;
import net.jallanor.util.startup.StartUpScreen;

/**
 * Start-up screen: the terms of service (agree.html), while not yet agreed, then the runtime
 * permissions. All agreed goes to setupOK, a refusal to setupNG.
 */
public class CustomStartUpScreen extends StartUpScreen {
    private View mRootLayout;
    private LinearLayout mButtonLayout;
    private boolean mStarted = false;

    /**
     * Terms step: shows the agree/decline buttons under the terms page.
     */
    private class TermsOfServiceAgree extends BaseAgree {
        TermsOfServiceAgree() {
            super(CustomStartUpScreen.this.getActivity(), CustomStartUpScreen.this, getAgreeResultInterface());
        }

        @Override
        public void show() {
            mButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Object params) {
        super.onCreate(params);
        if (!new PersonalizedManager(getActivity()).isTermsOfServiceAgree()) {
            getAgreeResultInterface().addAgree(new TermsOfServiceAgree());
        } else {
            addPermissionAgree();
        }
    }

    /**
     * Added when it is next, so it holds the activity of that moment (a rotation makes a new one).
     */
    private void addPermissionAgree() {
        getAgreeResultInterface().addAgree(new CustomPermissionAgree(getActivity(), this, getAgreeResultInterface()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        super.onCreateView(inflater);
        mRootLayout = inflater.inflate(R.layout.screen_terms_of_screen, null);
        mRootLayout.setBackgroundColor(Color.argb(new PreferenceDataUtil(getActivity()).getAlpha(), 0xff, 0xff, 0xff));

        WebView webView = (WebView) mRootLayout.findViewById(R.id.screen_terms_of_screen_webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(0x00000000);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/agree.html");

        // The buttons appear only while the terms step is the current one.
        mButtonLayout = (LinearLayout) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_layout);
        mButtonLayout.setVisibility(View.GONE);
        Button agreeButton = (Button) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mButtonLayout.setVisibility(View.GONE);
                new PersonalizedManager(getActivity()).setTermsOfServiceAgree(true);
                addPermissionAgree();
                getAgreeResultInterface().ok();
            }
        });
        Button noButton = (Button) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAgreeResultInterface().ng();
            }
        });
        return mRootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first step starts once the screen is on the stack, because setupOK replaces the top
        // screen.
        if (!mStarted) {
            mStarted = true;
            getAgreeResultInterface().ok();
        }
    }

    @Override
    protected void onAllAgreed() {
        getActivity().setupOK();
    }

    @Override
    protected void onAgreeRejected() {
        getActivity().setupNG();
    }
}
