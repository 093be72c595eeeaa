/*
 * Shows the community portal in a WebView with JavaScript enabled, with a progress bar visible
 * while each page loads. When the user is logged in, it first asks the user endpoint for an
 * auto-login token and then loads the portal with the api key, token and user id in the query
 * string. When the user is not logged in, the request fails or the response has no body, it loads
 * the public start page instead. onBackPressed lets a caller walk the WebView history first and
 * returns false when there is nothing left to go back to.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AutoLoginResult;
import de.zenverio.freizeitparkcheck.settings.Settings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainBoardFragment extends Fragment {

    /**
     * Null until onViewCreated finds the view, and stays null if the layout has no WebView;
     * onBackPressed checks for that.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_board, container, false);
    }

    /**
     * Returns true when it consumed the press by going back one page, and false when the caller
     * should handle the press itself.
     */
    public boolean onBackPressed() {
        if (webView == null) {
            return false;
        }

        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        // Without a WebView nothing below can run, so the progress bar, the login request and the
        // options menu refresh are all skipped.
        if (webView == null) {
            return;
        }

        ProgressBar progressBar = view.findViewById(R.id.loadProgressbar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // The client is set before any loadUrl call, so the first page also triggers the progress
        // bar callbacks.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                super.onPageFinished(view, url);
            }
        });

        // The token is requested when the user is logged in, and also when there is no context to
        // check login state with; only a known logged-out user goes straight to the public page.
        if (getContext() == null || Settings.isLoggedIn(getContext())) {

            HttpClient
                    .getHttpClient()
                    .create(UserEndpoint.class)
                    .getAutoLoginToken()
                    .enqueue(new Callback<AutoLoginResult>() {
                        @Override
                        public void onResponse(@NonNull Call<AutoLoginResult> call, @NonNull Response<AutoLoginResult> response) {
                            // Every branch makes the WebView visible before it loads a URL,
                            // whether a token arrived or not.
                            webView.setVisibility(View.VISIBLE);
                            // Without a token fall back to the public start page
                            if (response.body() == null) {
                                webView.loadUrl("https://www.parkportal.example/");
                                return;
                            }
                            // With an api key of abc, a token of xyz and a user id of 42, this
                            // loads the query ?apiKey=abc&token=xyz&userID=42. The %d conversion
                            // requires getUserID to return an integral type; otherwise
                            // String.format throws.
                            webView.loadUrl(String.format("https://www.parkportal.example/?apiKey=%s&token=%s&userID=%d",
                                    response.body().getApiKey(),
                                    response.body().getToken(),
                                    response.body().getUserID()
                            ));
                        }

                        @Override
                        public void onFailure(@NonNull Call<AutoLoginResult> call, @NonNull Throwable t) {
                            // A network failure falls back to the same public start page as a
                            // missing token.
                            webView.setVisibility(View.VISIBLE);
                            webView.loadUrl("https://www.parkportal.example/");
                        }
                    });
        } else {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("https://www.parkportal.example/");
        }

        // The options menu is rebuilt right away, while the token request may still be pending.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }
}
