/*
 * Builds a screen that shows the HTML about text in a WebView created in code and placed in a
 * container from the layout. It also tells the caller whether that view is scrolled to the top, so
 * a back action can scroll up first.
 */
package io.garravio.bitradio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Fragment to display the about-us text in a WebView.
 */
public class AboutUsFragment extends TopFragment {

    WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // The WebView is kept in a field so that isOnTop can read its scroll offset later.
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        LinearLayout webViewContainer = view.findViewById(R.id.insert_web_view);
        webViewContainer.addView(webView);
        webView.loadData(getString(R.string.aboutUsText), "text/html; charset=utf-8", "utf-8");
        super.onCreate(savedInstanceState);
        return view;

    }

    @Override
    public boolean isOnTop() {
        // Any nonzero offset means the view is not at the top. It is scrolled back and false is
        // returned, so a second call finds offset 0 and returns true.
        if (this.webView.getScrollY() != 0) {
            Log.d("myTag4", "ScrollY: " + this.webView.getScrollY());
            this.webView.scrollTo(0,0); //Scroll to top
            return false;
        }
        return true;
    }

}
