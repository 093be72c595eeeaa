/*
 * Runs the sign-in screen. On creation it either shows the login form or, when stored credentials
 * exist, passes them to HttpClient.addBasicAuth and checks the user with the server. Two view
 * lists are faded against each other so that one group shows at a time: animateLogin holds the
 * progress bar and status text, and animateDoLogin holds the form. A login request is sent only
 * after the progress animation ends. A successful result stores the token and API key through
 * Settings, then checkUserData downloads user data, starts the geofence service, registers for
 * push and opens the setup or main screen. Failures bring the form back and report through toasts,
 * field errors or dialogs.
 */
package de.zenverio.freizeitparkcheck.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.LoginEndpoint;
import de.zenverio.freizeitparkcheck.api.UserCheckEndpoint;
import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.api.result.UserStatusResult;
import de.zenverio.freizeitparkcheck.events.AnimationCompletedListener;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.events.OnlyCompleteListener;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.settings.Credentials;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.setup.SetupActivity;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;
import de.zenverio.freizeitparkcheck.util.ViewUtil;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    TextView message;
    TextView username;
    TextView password;
    TextView register;
    TextView pwlost;
    Button login;
    Button skipLogin;
    ProgressBar progressBar;
    /**
     * Views shown while a login or user check runs; showLogin fades them in and showLoginForm
     * fades them out, always as the opposite of animateDoLogin.
     */
    List<View> animateLogin=new ArrayList<>();
    /**
     * Form views, the counterpart of animateLogin: visible when the user has to type credentials,
     * hidden while a request runs.
     */
    List<View> animateDoLogin=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for a fade on the transition into this activity; onPause and onResume repeat the
        // call for the transitions away and back.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_login);
        message = findViewById(R.id.message);
        progressBar=findViewById(R.id.progressBar);
        // Both lists must be filled before checkCredentials runs, because every show or hide step
        // animates exactly the views they contain.
        animateLogin.add(progressBar);
        animateLogin.add(message);
        username=findViewById(R.id.username);
        password=findViewById(R.id.password);
        register=findViewById(R.id.register_message);
        pwlost=findViewById(R.id.password_lost_message);
        login=findViewById(R.id.login);
        skipLogin=findViewById(R.id.skipLogin);
        animateDoLogin.add(username);
        animateDoLogin.add(password);
        animateDoLogin.add(register);
        animateDoLogin.add(pwlost);
        animateDoLogin.add(login);
        animateDoLogin.add(skipLogin);
        checkCredentials();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Checkt ob Credentials vorhanden sind
     */
    private void checkCredentials() {
        // Credentials count as missing if the object is null or the API key or token is empty, and
        // then only the form is shown. Otherwise they are handed to HttpClient.addBasicAuth before
        // checkUserData sends its request.
        Credentials credentials = Settings.getInstance().getCredentials(this);
        if(credentials==null||credentials.getAPI_KEY().isEmpty()||credentials.getTOKEN().isEmpty()) {
            showLoginForm();
        } else {
            HttpClient.addBasicAuth(credentials);
            // The user check starts only when the progress views have finished appearing, so the
            // status text is already set when a result arrives.
            showLogin(new AnimationCompletedListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    checkUserData();
                }
            });
        }
    }

    /**
     * Zeigt das LoginFormular an
     */
    private void showLoginForm() {
        AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,this);
        AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,this);
    }

    /**
     * Zeigt Gebannt an
     */
    private void showBanned() {
        // If BlurViewUtil returns no dialog, nothing happens and the stored settings stay.
        // Otherwise the settings are cleared at once, before the user confirms, and OK brings back
        // the empty form.
        Dialog dialog = BlurViewUtil.showBlurView(this, R.layout.error_layout);
        if(dialog==null) {
            return;
        }
        TextView error_message = dialog.findViewById(R.id.error_message);
        error_message.setText(R.string.error_banned);
        Button ok_button = dialog.findViewById(R.id.error_ok_button);
        Settings.getInstance().clear(this);
        if(ok_button!=null) {
            ok_button.setOnClickListener((v)->{
                showLoginForm();
                dialog.dismiss();
            });
        }

    }

    private void showEmailActivation(String responseMessage) {
        // Stops the progress bar before the dialog opens. OK reruns checkCredentials with the
        // credentials that are still stored, so a user who has activated by then gets through, and
        // one who has not sees this dialog again.
        progressBar.setVisibility(View.INVISIBLE);
        Dialog dialog = BlurViewUtil.showBlurView(this,R.layout.mail_activation_layout, R.id.ok_button,false);
        if(dialog==null)
            return;
        TextView info = dialog.findViewById(R.id.mail_activation_info);
        info.setText(responseMessage);
        dialog.findViewById(R.id.ok_button).setOnClickListener((v) -> {
            checkCredentials();
            dialog.dismiss();

        });
    }

    /**
     * Swaps the form for the progress views. The status text is set only when the show animation
     * ends, and then the caller's listener runs; both the login request and the stored-credential
     * check wait on this callback.
     */
    private void showLogin(AnimationCompletedListener listener) {
        AnimationUtil.animateObjects(animateDoLogin, AnimationType.HIDE,this);
        AnimationUtil.animateObjects(animateLogin, AnimationType.SHOW, new AnimationCompletedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                message.setText(R.string.melde_an);
                listener.onAnimationEnd(animation);
            }
        },this);
    }

    /**
     * Wenn auf den RegistrierungButton Clicked wird
     */
    public void onRegisterClick(View view) {
            // Finishes this activity when opening registration; RegisterActivity's back handler
            // starts a fresh LoginActivity to come back.
            startActivity(new Intent(this, RegisterActivity.class));
            this.finish();
    }

    /**
     * Wenn Auf PW Vergessen geklickt wird
     */
    public void onPWLostClick(View view) {
        // Replaces this activity's content with a web-view layout instead of opening a new
        // activity. The toolbar's home button is the way back, handled in onOptionsItemSelected.
        setContentView(R.layout.activity_privacy2);
        WebView webView;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.password_lost);
        webView=findViewById(R.id.webView);
        if(webView!=null) {
            webView.loadUrl("https://www.parkportal.example/cms/index.php?lost-password/");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home) {
            // Home from the password page inflates the login layout again, looks up every view,
            // adds them to both animation lists and reruns checkCredentials, the same steps as
            // onCreate. The call still falls through to the superclass.
            setContentView(R.layout.activity_login);
            message = findViewById(R.id.message);
            progressBar=findViewById(R.id.progressBar);
            animateLogin.add(progressBar);
            animateLogin.add(message);
            username=findViewById(R.id.username);
            password=findViewById(R.id.password);
            register=findViewById(R.id.register_message);
            pwlost=findViewById(R.id.password_lost_message);
            login=findViewById(R.id.login);
            skipLogin=findViewById(R.id.skipLogin);
            animateDoLogin.add(username);
            animateDoLogin.add(password);
            animateDoLogin.add(register);
            animateDoLogin.add(pwlost);
            animateDoLogin.add(login);
            animateDoLogin.add(skipLogin);
            checkCredentials();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wenn Button um Manuel einzusetzen gedrückt wird
     */
    public void onSkipLoginButtonClick(View view) {
        // RUN_SETUP defaults to 1 when never stored, so a first start without an account goes to
        // the setup; any other value opens the main screen. checkUserData makes the same choice
        // after a login.
        long result = Settings.getInstance().getSettings(this,"RUN_SETUP",1L);
        if(result==1L) {
            startActivity(new Intent(this, SetupActivity.class));
            this.finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    /**
     * Wenn der Loginbutton gedrückt wird
     */
    public void onLoginButtonClick(View view) {
        // Closes the soft keyboard with the clicked view's window token before the fields fade
        // out.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        }
        showLogin(new AnimationCompletedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Username and password are read from the views by id when the animation ends, not
                // at the moment of the click.
                HttpClient.getHttpClient().create(LoginEndpoint.class).login(new LoginMessage(ViewUtil.getContent(LoginActivity.this,R.id.username),ViewUtil.getContent(LoginActivity.this,R.id.password))).enqueue(new Callback<ApiKeyContent>() {
                    @Override
                    public void onResponse(Call<ApiKeyContent> call, Response<ApiKeyContent> response) {
                        // Retrofit leaves body() null for a non-success HTTP status, so the error
                        // body is parsed with Jackson as the same ApiKeyContent shape. A read or
                        // parse failure leaves content null.
                        ApiKeyContent content = response.body();
                        if(content==null) {
                            if(response.errorBody()!=null) {
                                try {
                                    content = new ObjectMapper().readValue(response.errorBody().string(),ApiKeyContent.class);
                                } catch (IOException ignored) {

                                }
                            }
                        }
                        // With nothing readable, the form returns without any message.
                        if(content==null) {
                            AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,LoginActivity.this);
                            AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,LoginActivity.this);
                            return;
                        }
                        if(content.isSuccess()) {
                            handleSuccess(response.body());
                        } else {
                            AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,LoginActivity.this);
                            AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,LoginActivity.this);
                            handleError(content);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiKeyContent> call, Throwable t) {
                        AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,LoginActivity.this);
                        AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,LoginActivity.this);
                        // showErrorMessage's result decides the fallback: false means the generic
                        // toast is shown instead. Its retry listener calls onLoginButtonClick with
                        // the login button, which repeats the whole animate-then-send sequence.
                        if(!SocketTimeOutView.showErrorMessage(LoginActivity.this,new OnlyCompleteListener() {
                            @Override
                            public void onComplete() {
                                onLoginButtonClick(login);
                            }
                        })) {
                            showUnknownError();
                        }
                    }
                });
            }
        });
    }

    /**
     * A null response brings back the form and shows the generic toast; no credentials are stored.
     */
    private void handleSuccess(final ApiKeyContent response) {
        if(response==null) {
            AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,LoginActivity.this);
            AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,LoginActivity.this);
            showUnknownError();
            return;
        }
        // Token and key must both be non-empty. They are saved through Settings.create, token
        // first, and then checked by checkUserData instead of opening the app directly.
        if(!response.getSecurityToken().isEmpty() && !response.getApiKey().isEmpty()) {
            Settings.getInstance().create(this,response.getSecurityToken(),response.getApiKey());
            checkUserData();
        } else {
            AnimationUtil.animateObjects(animateLogin, AnimationType.HIDE,LoginActivity.this);
            AnimationUtil.animateObjects(animateDoLogin, AnimationType.SHOW,LoginActivity.this);
            showUnknownError();
        }
    }

    /**
     * Überprüft die UserDaten
     */
    private void checkUserData() {
        // Response statuses are handled in this order: success, then no body, then email
        // activation, then banned, then anything else. No body and a failed request show the form
        // with the error; anything else clears the stored credentials and shows the form.
        HttpClient.getHttpClient().create(UserCheckEndpoint.class).checkCredentials().enqueue(new Callback<UserStatusResult>() {
            @Override
            public void onResponse(Call<UserStatusResult> call, Response<UserStatusResult> response) {
                if(response.body()!=null&&response.body().isSuccess()) {
                    DownloadSettings.getInstance().downloadUserData(new CompleteListener() {
                        @Override
                        public void onComplete() {
                            // Runs only after the user-data download completes: it starts the
                            // geofence service, fetches and registers the push token, then picks
                            // setup or main by RUN_SETUP with default 1. In each case it finishes
                            // this activity.
                            Intent i = new Intent(LoginActivity.this,GeofencesService.class);
                            startService(i);
                            FCMPushClientService.fetchTokenAndRegister();
                            long run_setup = Settings.getInstance().getSettings(LoginActivity.this,"RUN_SETUP",1L);
                            if(run_setup==1L) {
                                Intent intent = new Intent(LoginActivity.this,SetupActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            } else {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            // An error arriving after the activity began finishing is dropped.
                            // Otherwise the report goes through runOnUiThread because the dialog
                            // and toast need the UI thread.
                            if(isFinishing()) {
                                return;
                            }
                            runOnUiThread(() -> {
                                if(!SocketTimeOutView.showErrorMessage(LoginActivity.this)) {
                                    showUnknownError();
                                }
                            });
                        }
                    });
                } else if(response.body()==null) {
                    showLoginForm();
                    showUnknownError();
                } else if(response.body().isNeedEmailActivation()) {
                    showEmailActivation(response.body().getMessage());
                } else if(response.body().isBanned()) {
                    showBanned();
                } else {
                    // The stored credentials are treated as invalid: they are removed, so the next
                    // start shows the empty form again.
                    Settings.getInstance().clear(LoginActivity.this);
                    showLoginForm();
                }

            }

            @Override
            public void onFailure(Call<UserStatusResult> call, Throwable t) {
                showLoginForm();
                if(!SocketTimeOutView.showErrorMessage(LoginActivity.this)) {
                    showUnknownError();
                }
            }
        });
    }

    /**
     * Bei Fehler
     */
    private void handleError(ApiKeyContent response) {
        // Without a message only the generic toast appears, and a message without a field becomes
        // a long toast. Field "username" or "password" places the message as the error of that
        // input; any other field value shows nothing.
        if(response.getMessage()==null||response.getMessage().isEmpty()) {
            showUnknownError();
            return;
        }
        if(response.getField()==null||response.getField().isEmpty()) {
            Toast.makeText(this,response.getMessage(),Toast.LENGTH_LONG).show();
            return;
        }
        switch (response.getField()) {
            case "username":
                ViewUtil.setError(this,R.id.username,response.getMessage());
                break;
            case "password":
                ViewUtil.setError(this,R.id.password,response.getMessage());
                break;
        }
    }

    /**
     * Zeigt einen Generellen Fehler an
     */
    private void showUnknownError() {
        // Shared fallback for every path that has no message from the server.
        Toast.makeText(this,R.string.unknown_error,Toast.LENGTH_LONG).show();
    }
}
