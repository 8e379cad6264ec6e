/*
 * Collects an email and password, checks them locally, then posts a sign-up request on a
 * background task; on success it logs the user in and moves on to adult certification or the
 * completion screen. The launching intent may carry a product id, a serial flag and an adult flag.
 * readProductExtras stores them and finishWithResult hands them back on each exit, so the caller
 * can open that product afterwards. registerTask doubles as a busy flag: attemptRegister does
 * nothing while it is set, and the task clears it when it finishes or is canceled. Results
 * arriving with request codes 141 and 108 are passed on to the caller through finishWithResult.
 */
package com.belritra.appclub.register;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import app.store.BookstandManager;
import app.store.HttpPoster;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;

public class appClubRegister extends Activity {

    /**
     * Filled by attemptRegister; the background task sends these values, and onPostExecute uses
     * them to log in and save the guid.
     */
    private String userId;
    private String password;
    private InputMethodManager imm;

    /**
     * The product to open after registration, copied from the launching intent and echoed back in
     * the result.
     */
    private String productId;
    private boolean isSerial;
    private boolean adult;

    /**
     * Non-null only while a sign-up request is in flight.
     */
    private RegisterTask registerTask = null;

    private EditText emailField;
    private EditText confirmEmailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    CheckBox serviceCheckBox;
    CheckBox privacyCheckBox;
    private View loginForm;
    private View loginStatus;
    private TextView loginStatusMessage;

    private void finishWithResult(int user_want) {
        // Product extras are attached only when a non-empty product id arrived; otherwise the
        // result carries just the code.
        if (productId != null && productId.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("will_open_product_id", productId);
            intent.putExtra("will_open_product_is_serial", isSerial);
            intent.putExtra("will_open_product_adult", adult);
            setResult(user_want, intent);
        } else {
            setResult(user_want);
        }

        finish();
    }

    private void readProductExtras(Intent data) {
        // With a null intent the product fields keep their defaults: null, false and false.
        if (null == data)
            return;

        productId = data.getStringExtra("will_open_product_id");
        isSerial = data.getBooleanExtra("will_open_product_is_serial", false);
        adult = data.getBooleanExtra("will_open_product_adult", false);
    }

    @TargetApi(13)
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginStatus.setVisibility(View.VISIBLE);
        loginStatus.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        loginForm.setVisibility(View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void attemptRegister() {
        // Ignores repeat taps while a request is running, so only one sign-up request can be in
        // flight.
        if (registerTask != null)
            return;

        // Clears errors from the previous attempt so that only this attempt's failures are shown.
        emailField.setError(null);
        confirmEmailField.setError(null);
        passwordField.setError(null);
        confirmPasswordField.setError(null);

        userId = emailField.getText().toString();
        String confirmEmail = confirmEmailField.getText().toString();
        password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // A mismatch in either confirmation field stops validation right away
        if (!userId.equals(confirmEmail)) {
            confirmEmailField.setError(getString(R.string.error_incorrect_id));
            confirmEmailField.requestFocus();
            return;
        }
        if (!password.equals(confirmPassword)) {
            confirmPasswordField.setError(getString(R.string.error_incorrect_password));
            confirmPasswordField.requestFocus();
            return;
        }

        // Email rules stop at the first that fails: empty, then any Hangul character, then no "@".
        // Only the presence of "@" is checked, so "a@" passes.
        if (TextUtils.isEmpty(userId)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (containsHangul(userId)) {
            emailField.setError(getString(R.string.error_incorrect_korean));
            focusView = emailField;
            cancel = true;
        } else if (!userId.contains("@")) {
            emailField.setError(getString(R.string.error_invalid_id));
            focusView = emailField;
            cancel = true;
        }

        // The password must be non-empty, free of Hangul, and 6 to 30 characters long inclusive; 5
        // characters get error_invalid_password and 31 get error_invalid_password2.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }
        else if (containsHangul(password)) {
            passwordField.setError(getString(R.string.error_incorrect_korean));
            focusView = passwordField;
            cancel = true;
        }
        else if (password.length() < 6) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }
        else if (password.length() > 30) {
            passwordField.setError(getString(R.string.error_invalid_password2));
            focusView = passwordField;
            cancel = true;
        }

        // confirmPassword already equals password here, so these length checks repeat the
        // password's result on the confirmation field; the Hangul check is not repeated.
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordField;
            cancel = true;
        }
        else if (confirmPassword.length() < 6) {
            confirmPasswordField.setError(getString(R.string.error_invalid_password));
            focusView = confirmPasswordField;
            cancel = true;
        }
        else if (confirmPassword.length() > 30) {
            confirmPasswordField.setError(getString(R.string.error_invalid_password2));
            focusView = confirmPasswordField;
            cancel = true;
        }

        // focusView ends up as the last failing field in the order email, password, confirmation.
        // For example, an empty email with "abcd" in both password fields marks all three fields
        // and focuses the confirmation field.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress view replaces the form before the task starts, so the fields are hidden
            // during the request.
            loginStatusMessage.setText(R.string.login_progress_signing_in);
            showProgress(true);
            registerTask = new RegisterTask();
            registerTask.execute((Void) null);
        }
    }

    public boolean containsHangul( String src )
    {
        // Returns true at the first character in any of the three Hangul blocks; an empty string
        // returns false.
        for ( int i = 0; i < src.length(); i++ ) {
            Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of( src.charAt(i) );
            if ( Character.UnicodeBlock.HANGUL_SYLLABLES.equals( unicodeBlock )
                    ||  Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals( unicodeBlock )
                    ||  Character.UnicodeBlock.HANGUL_JAMO.equals( unicodeBlock ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode )
        {

            // For request 108, RESULT_OK goes straight back to the caller, and any other result
            // opens the completion screen with request 141.
            case 108:
                if( resultCode == RESULT_OK )
                {
                    finishWithResult(resultCode);
                } else {
                    Intent intent = new Intent(appClubRegister.this, appClubCompleteRegister.class);
                    startActivityForResult(intent, 141);
                }
                break;

            case 141:
                // Passes on the completion screen's code (999, 999999, or canceled) together with
                // the product extras.
                finishWithResult(resultCode);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Sets result 0 with the product extras and finishes before the default back handling
        // runs.
        finishWithResult(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclubregister);

        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle("회원가입");
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        imm = (InputMethodManager)(getSystemService(Context.INPUT_METHOD_SERVICE));

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView)findViewById(R.id.login_status_message);

        emailField = (EditText)findViewById(R.id.email);
        passwordField = (EditText)findViewById(R.id.password);

        // Reads the product extras before any result can be sent, so that every exit path can echo
        // them back.
        readProductExtras(getIntent());

        emailField = (EditText)findViewById(R.id.email);
        confirmEmailField = (EditText)findViewById(R.id.emailconfirm);
        passwordField = (EditText)findViewById(R.id.password);
        confirmPasswordField = (EditText)findViewById(R.id.passwordconfirm);

        serviceCheckBox = (CheckBox)findViewById(R.id.checkbox1);
        // Both agreement checkboxes only hide the keyboard; their checked state is read when the
        // register button is tapped.
        serviceCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            }
        });
        privacyCheckBox = (CheckBox)findViewById(R.id.checkbox2);
        privacyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            }
        });

        findViewById(R.id.register_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                // Both agreements are required. If neither is checked, the service message is
                // shown, because that box is tested first.
                if (serviceCheckBox.isChecked() && privacyCheckBox.isChecked()) {
                    userId = emailField.getText().toString();
                    attemptRegister();
                } else {
                    String str;
                    if (!serviceCheckBox.isChecked()) {
                        str = getString(R.string.txt_check_service);
                    } else {
                        str = getString(R.string.txt_check_privacy);
                    }
                    new AlertDialog.Builder(appClubRegister.this).setTitle(null).setMessage(str).setPositiveButton(getString(R.string.btn_ok), null).show();
                }
            }
        });

        // Both policy buttons open appClubPersonalInfo and differ only in the is_service extra.
        findViewById(R.id.btn_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(appClubRegister.this, appClubPersonalInfo.class);
                intent.putExtra("is_service", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(appClubRegister.this, appClubPersonalInfo.class);
                intent.putExtra("is_service", false);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns result 0 with the product extras, the same as back.
        if (item.getItemId() == android.R.id.home)
            finishWithResult(0);

        return super.onOptionsItemSelected(item);
    }

    // AsyncTasks

    public class RegisterTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * guid is filled from the server reply and saved after success; errorMessage stays empty
         * unless a known failure is reported.
         */
        private String guid = null;
        private String errorMessage = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            try {
                // Credentials are URL-encoded as UTF-8, so characters such as "&" or "=" in them
                // cannot split the form fields; adult is always sent as N.
                String param = "user_id=" + URLEncoder.encode(userId, "UTF-8") + "&login_pw=" + URLEncoder.encode(password, "UTF-8");
                param += "&adult=N";
                param += "&app=romanceg";
                param += "&model=android";
                param += "&device_key=" + ApplicationClass.getDeviceKey() + "&ver=" + ApplicationClass.getVersionName();
                String url = "http://rental.example/appcoin_v2/";
                url += "subscription.asp";
                // The store flag is Y when BookstandManager.isOneStore() is true, otherwise N.
                param += "&n_onestore=" + (BookstandManager.isOneStore() ? "Y" : "N");
                param += "&stamp=Y";

                // The form is sent through HttpPoster.sendEncrypted, and the reply bytes are
                // decoded as EUC-KR.
                byte[] result = HttpPoster.sendEncrypted(url, param.getBytes(), null);
                if (result.length > 0) {
                    String strResult = new String(result, "euc-kr");
                    // An OFFLINE reply, in any letter case, ends the task with the connection
                    // message before any parsing.
                    if (strResult.compareToIgnoreCase("OFFLINE") == 0) {
                        errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                        return false;
                    }
                    // Drops the first and last characters, unescapes four HTML entities and splits
                    // on "@@" into key=value pairs. For example, "Xresult=OK@@guid=g1X" yields
                    // success true and guid "g1".
                    strResult = strResult.substring(1);
                    strResult = strResult.substring(0, strResult.length() - 1);
                    strResult = strResult.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&");
                    String[] results = strResult.split("@@");
                    for (String result1 : results) {
                        String[] kv = result1.split("=");
                        // Pairs without exactly one "=" are skipped. Keys match if they contain
                        // "result" or "guid" anywhere. Values are compared case-sensitively, and a
                        // result value other than OK, DUP or ERROR leaves success false with no
                        // message.
                        if (kv.length == 2) {
                            if (kv[0].matches(".*result.*")) {
                                if (kv[1].compareTo("OK") == 0) {
                                    success = true;
                                } else if (kv[1].compareTo("DUP") == 0) {
                                    errorMessage = "이미 가입된 이메일 주소 입니다.";
                                    return false;
                                } else if (kv[1].compareTo("ERROR") == 0) {
                                    errorMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
                                    return false;
                                }
                            } else if (kv[0].matches(".*guid.*")) {
                                guid = kv[1];
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // Any exception sets the server-unavailable message. success keeps its value,
                // which is false unless an OK result was already parsed.
                errorMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the busy flag first lets the user retry after a failure.
            registerTask = null;
            showProgress(false);

            if (success) {
                // A new account starts with an emoney of 0 and stores its login and guid under the
                // entered userId.
                BookstandManager.setEmoney(appClubRegister.this, 0);

                BookstandManager.login(appClubRegister.this, userId, password);
                BookstandManager.saveBookGuid(appClubRegister.this, userId, guid);

                // Certification starts only when the pending product is adult and the user is not
                // yet certified; otherwise the completion screen opens with request 141, and
                // onActivityResult passes on its result.
                if (adult && !BookstandManager.isAdultCertified(appClubRegister.this))
                    BookstandManager.startAdultCertification(appClubRegister.this, null, false);
                else {
                    Intent intent = new Intent(appClubRegister.this, appClubCompleteRegister.class);
                    startActivityForResult(intent, 141);
                }
            } else {
                // The duplicate-email case is recognised by comparing against the exact DUP
                // message and is shown on the email field; every other failure appears as a short
                // toast.
                if (errorMessage.equals("이미 가입된 이메일 주소 입니다.")) {
                    emailField.setError(errorMessage);
                    emailField.requestFocus();
                } else {
                    Toast.makeText(appClubRegister.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A canceled task clears the busy flag and brings the form back, just as a finished
            // one does.
            registerTask = null;
            showProgress(false);
        }
    }
}
