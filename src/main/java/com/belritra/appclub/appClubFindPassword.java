/*
 * Requests a password reset for an email address in two server calls. The button stores the email
 * text and starts ValidateEmailTask, which checks that the address is registered. Only on success
 * does its onPostExecute start FindPasswordTask, which requests the reset and, on success, shows a
 * dialog whose confirm button closes the screen. Both tasks decode the EUC-KR reply, drop its
 * first and last character, unescape entities and read "@@"-separated name=value entries. A
 * failure is shown as a toast with the task's own message, except an unregistered address, which
 * is set as an error on the email field.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import com.bms.romanceg.R;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.HttpPoster;

public class appClubFindPassword extends Activity {
    private EditText emailInput;

    /**
     * Set on the UI thread in requestPasswordReset and read by both tasks in the background; it is
     * neither trimmed nor checked locally before being sent.
     */
    private String userEmail;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclubfindpassword);

        ActionBar bar = getActionBar();
        if(bar != null)
        {
            bar.setTitle("비밀번호 찾기");
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        emailInput = (EditText)findViewById(R.id.email);

        View goButton = findViewById(R.id.btn_find_password);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPasswordReset();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void requestPasswordReset() {
        userEmail = emailInput.getText().toString();

        // The single null argument is never read by doInBackground.
        new ValidateEmailTask().execute((String)null);
    }

    /**
     * Every result first goes to the store handler, and the screen finishes when it returns true.
     * Otherwise the serial handler decides: true finishes. On false, only result code 99999 is
     * passed to the caller before finishing, and any other code keeps the screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(BookstandManager.handleStoreResult(resultCode, data, this) == true) {
            AppUtils.logDebug("Test", "Move Stand");
        }
        else if(BookstandManager.handleSerialResult(resultCode, data, this) == false)
        {
            if(resultCode == 99999)
            {
                setResult(99999, new Intent());
            }
            else
                return;
        }
        finish();
    }

    public class ValidateEmailTask extends AsyncTask<String, Void, Boolean> {
        private String message = "";

        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // The email is URL-encoded as UTF-8; this validation request adds stamp=Y, which
                // the reset request in FindPasswordTask leaves out.
                String argument = "user_id=" + URLEncoder.encode(userEmail, "UTF-8") + "&app=romanceg&model=android&ver=" + getResources().getString(R.string.Version);
                String postBody = argument + "&stamp=Y";

                byte [] data = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/validateid.asp", postBody.getBytes(), null);

                // An empty reply skips parsing and returns false with message still empty.
                if(data.length > 0)
                {
                    String str = new String(data, "euc-kr");

                    if(str.compareToIgnoreCase("OFFLINE") == 0)
                    {
                        message = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                        return false;
                    }

                    // strip the enclosing characters and unescape HTML entities
                    str = str.substring(1);
                    str = str.substring(0, str.length() - 1);

                    str = str.replace("&#39;", "'");
                    str = str.replace("&#40;","(");
                    str = str.replace("&#41;", ")");
                    str = str.replace("&amp;","&");
                    // Unlike the parser in FindPasswordTask, this one also turns "&nbsp;" into a
                    // space.
                    str = str.replace("&nbsp;"," ");

                    String values[] = str.split("@@");
                    for(String v : values)
                    {
                        String p[] = v.split("=");
                        if(p.length != 2)
                            continue;
                        String name = p[0];

                        // Only the result entry is used here and msg entries are ignored. "OK"
                        // returns true, "NO" sets the unregistered-address message and returns
                        // false, and any other value keeps scanning. Example: "result=NO" leads
                        // onPostExecute to mark the email field.
                        if(name.matches(".*result.*"))
                        {
                            String result = p[1];

                            if(result.compareTo("OK") == 0)
                                return true;
                            else if(result.compareTo("NO") == 0)
                            {
                                message = "등록되지 않은 이메일 주소입니다.";
                                return false;
                            }
                        }
                    }

                    // A reply with no OK or NO result ends here with message unchanged.
                    return false;
                }
            }
            catch(Exception e)
            {
                AppUtils.logDebug("appClubFindPassword", "validate email failed: " + e);
                message = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPreExecute();
            if(result)
            {
                // The reset request is chained only after a successful check and reuses the same
                // userEmail.
                new FindPasswordTask().execute((Void)null);
            }
            else
            {
                // Comparing against the exact text set for the "NO" result is how this case is
                // told apart from connection failures.
                if(message.equals("등록되지 않은 이메일 주소입니다."))
                {
                    emailInput.setError(message);
                    emailInput.requestFocus();
                }
                else
                {
                    Toast.makeText(appClubFindPassword.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public class FindPasswordTask extends AsyncTask<Void,Void,Boolean>
    {
        private String message = "";

        @Override
        protected Boolean doInBackground(Void... params) {

            try
            {
                String argument = "user_id=" + URLEncoder.encode(userEmail, "UTF-8") + "&app=romanceg&model=android&ver=" + getResources().getString(R.string.Version);
                byte [] data = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/findpassword.asp", argument.getBytes(), null);

                if(data.length > 0)
                {
                    String str = new String(data, "euc-kr");

                    if(str.compareToIgnoreCase("OFFLINE") == 0)
                    {
                        message = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                        return false;
                    }

                    str = str.substring(1);
                    str = str.substring(0, str.length() - 1);

                    str = str.replace("&#39;", "'");
                    str = str.replace("&#40;","(");
                    str = str.replace("&#41;", ")");
                    str = str.replace("&amp;","&");

                    // Same parsing as in the validation task, except that a msg entry's value is
                    // kept as the message; the first result=OK returns true at once. Example:
                    // "result=FAIL@@msg=Try later" ends with message "Try later" and returns
                    // false.
                    String values[] = str.split("@@");
                    for(String v : values)
                    {
                        String p[] = v.split("=");
                        if(p.length != 2)
                            continue;
                        String name = p[0];

                        if(name.matches(".*result.*"))
                        {
                            if(p[1].compareTo("OK") == 0)
                                return true;
                        }
                        else if(name.matches(".*msg.*"))
                        {
                            message = p[1];
                        }
                    }
                }
            }
            catch(Exception e)
            {
                AppUtils.logDebug("appClubFindPassword", "find password failed: " + e);
                // Any exception, including a reply too short to strip, gives the connection
                // message.
                message = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result) {

                // The button labelled with btn_ok sits in the negative slot and is the one that
                // finishes the screen. The second button has no listener and only dismisses the
                // dialog, leaving the screen open.
                new AlertDialog.Builder(appClubFindPassword.this).setMessage(getString(R.string.txt_find_password)).setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setPositiveButton("취소", null).show();
            } else {
                Toast.makeText(appClubFindPassword.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
