/*
 * Runs the sign-up form. It collects username, email, password and gender into a RegisterMessage,
 * fades the form out in favour of a loading indicator, and sends the request once that fade ends.
 * The response, or the error body parsed with Jackson, either stores the returned token and API
 * key and shows the activation dialog, whose OK opens a new LoginActivity, or puts the server's
 * field error on the matching input. All view changes go through animate, which hides one view
 * group and then shows the other.
 */
package de.zenverio.freizeitparkcheck.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.RegisterEndpoint;
import de.zenverio.freizeitparkcheck.api.message.RegisterMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.events.AnimationCompletedListener;
import de.zenverio.freizeitparkcheck.settings.Settings;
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

public class RegisterActivity extends AppCompatActivity {

    TextView registerInfoMessage;
    EditText username;
    EditText password;
    EditText email;
    Button register;
    RadioGroup gender;
    TextView loadingInfo;
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_register);
        registerInfoMessage=findViewById(R.id.privacy);
        username=findViewById(R.id.username);
        password=findViewById(R.id.password);
        email=findViewById(R.id.email);
        gender=findViewById(R.id.radioGroup);
        register=findViewById(R.id.registration);
        loadingInfo=findViewById(R.id.register_message);
        progressBar=findViewById(R.id.register_progressBar);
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

    @Override
    public void onBackPressed() {
        // Back always starts a new LoginActivity and finishes this one, because LoginActivity
        // finished itself when it opened registration.
        startActivity(new Intent(this, LoginActivity.class));
        this.finish();
    }

    /**
     * Events für Datenschutz und AGB
     */
    public void privacyOnClick(View view) {
            // Privacy and terms open on top without finishing this activity, so back from them
            // returns to the filled form.
            startActivity(new Intent(this, Privacy2Activity.class));
    }
    public void termsOnClick(View view) {
            startActivity(new Intent(this, Terms2Activity.class));
    }

    private void showLoading(Animation.AnimationListener listener) {
        animate(true,listener);
    }

    private void disableLoading() {
        animate(false,null);
    }

    /**
     * The first list follows disable: true hides the info text, inputs, gender group and button,
     * and false hides the loading text and bar. The second list follows listener instead: with
     * one, the loading views are shown, and without one, the form is shown. The two callers pass
     * (true, listener) and (false, null), so each call swaps one group for the other.
     */
    private void animate(boolean disable,Animation.AnimationListener listener) {
        List<View> animationList = new ArrayList<>();
        if(disable) {
            animationList.add(registerInfoMessage);
            animationList.add(username);
            animationList.add(email);
            animationList.add(gender);
            animationList.add(register);
            animationList.add(password);
        } else {
            animationList.add(loadingInfo);
            animationList.add(progressBar);
        }
        AnimationUtil.animateObjects(animationList, AnimationType.HIDE, new AnimationCompletedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                List<View> animationList2 = new ArrayList<>();
                if(listener!=null) {
                    // The listener runs before the loading views start to appear, so the request
                    // goes out while they fade in.
                    listener.onAnimationEnd(animation);
                    animationList2.add(loadingInfo);
                    animationList2.add(progressBar);
                } else {
                    animationList2.add(registerInfoMessage);
                    animationList2.add(username);
                    animationList2.add(email);
                    animationList2.add(gender);
                    animationList2.add(register);
                    animationList2.add(password);
                }
                AnimationUtil.animateObjects(animationList2,AnimationType.SHOW,null,RegisterActivity.this);
            }
        },this);
    }

    /**
     * Wenn ein Fehler beim registrieren passiert
     * @param response Response
     */
    private void handleError(ApiKeyContent response) {
        // Same rules as the login screen, plus "email" and "gender". A field value not listed here
        // shows nothing.
        if(response.getMessage()==null||response.getMessage().isEmpty()) {
            showUnknownError();
            return;
        }
        if(response.getField()==null||response.getField().isEmpty()) {
            Toast.makeText(this,response.getMessage(),Toast.LENGTH_LONG).show();
        } else {
            switch (response.getField()) {
                case "username":
                    ViewUtil.setError(this,R.id.username,response.getMessage());
                    break;
                case "email":
                    ViewUtil.setError(this,R.id.email,response.getMessage());
                    break;
                case "password":
                    ViewUtil.setError(this,R.id.password,response.getMessage());
                    break;
                case "gender":
                    // setError needs a TextView, so the error goes on the first gender button.
                    ViewUtil.setError(this,R.id.gender_female,response.getMessage());
                    break;
            }
        }
    }

    /**
     * Bei UnknownError
     */
    private void showUnknownError() {
        Toast.makeText(this,R.string.unknown_error,Toast.LENGTH_LONG).show();
    }

    /**
     * Bei OK
     */
    private void handleSuccess(ApiKeyContent response) {
        // The response, its key and its token must all be present and non-empty; otherwise nothing
        // is stored. If no dialog can be shown, the credentials are still saved and the user stays
        // on the form.
        if(response==null||response.getApiKey()==null||response.getApiKey().isEmpty()||response.getSecurityToken()==null||response.getSecurityToken().isEmpty()) {
            showUnknownError();
            return;
        }
        Settings.getInstance().create(this,response.getSecurityToken(),response.getApiKey());
        Dialog dialog = BlurViewUtil.showBlurView(this,R.layout.mail_activation_layout,R.id.ok_button,false);
        if(dialog==null)
            return;
        TextView info=dialog.findViewById(R.id.mail_activation_info);
        if(info!=null) {
            info.setText(response.getMessage());
        }
        Button ok = dialog.findViewById(R.id.ok_button);
        if(ok!=null) {
            ok.setOnClickListener((v)-> {
                    // This activity is finished, so back from the new LoginActivity does not
                    // return to the sent form.
                    startActivity(new Intent(this, LoginActivity.class));
                    dialog.dismiss();
                    finish();
            });

        }
    }

    /**
     * Wenn Button geklickt wird
     */
    public void onRegisterClick(View view) {
        // The message is built from the current views before the loading animation, so later edits
        // are not sent.
        RegisterMessage registerMessage=new RegisterMessage();
        registerMessage.setUsername(ViewUtil.getContent(this,R.id.username));
        registerMessage.setEmail(ViewUtil.getContent(this,R.id.email));
        registerMessage.setPassword(ViewUtil.getContent(this,R.id.password));
        // Only a checked gender_female gives 2. Any other button, or no selection
        // (getCheckedRadioButtonId returns -1), gives 1. Without the group, gender is left unset.
        RadioGroup group =findViewById(R.id.radioGroup);
        if(group!=null) {
            int checkedId = group.getCheckedRadioButtonId();
            if(checkedId==R.id.gender_female) {
                registerMessage.setGender(2);
            } else {
                registerMessage.setGender(1);
            }
        }
        showLoading(new AnimationCompletedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                HttpClient.getHttpClient().create(RegisterEndpoint.class).register(registerMessage).enqueue(new Callback<ApiKeyContent>() {
                    @Override
                    public void onResponse(Call<ApiKeyContent> call, Response<ApiKeyContent> response) {
                        // The form is brought back before any outcome is handled, so toasts and
                        // field errors appear with the inputs visible again.
                        disableLoading();
                        ApiKeyContent content = response.body();
                        if(content==null) {
                            if(response.errorBody()!=null) {
                                try {
                                    content = new ObjectMapper().readValue(response.errorBody().string(),ApiKeyContent.class);
                                } catch (IOException ignored) {

                                }
                            }
                        }
                        // A body that cannot be read returns with the form restored and the generic
                        // message.
                        if(content==null) {
                            showUnknownError();
                            return;
                        }
                        if(content.isSuccess()) {
                            handleSuccess(content);
                        } else {
                            handleError(content);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiKeyContent> call, Throwable t) {
                        disableLoading();
                        // When showErrorMessage returns false, the generic toast is shown. Unlike
                        // the login screen, no retry is offered; the user presses the button
                        // again.
                        if(!SocketTimeOutView.showErrorMessage(RegisterActivity.this)) {
                            showUnknownError();
                        }
                    }
                });
            }
        });

    }
}
