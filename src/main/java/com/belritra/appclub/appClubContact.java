/*
 * Collects a support inquiry and posts it to the server. onCreate fills the store-account labels
 * from resources and, depending on BookstandManager.isStoreLogin(), hides the Google account
 * section and picks the matching consent text. The submit button runs submitContact, which
 * requires the agreement box and a non-empty message before starting ContactTask. The task copies
 * the inputs on the UI thread and posts them EUC-KR encoded with the device key, versions and user
 * id. It reduces the reply to "OK", "FAIL" or a message that onPostExecute shows as a toast, and
 * the screen closes only on "OK".
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import com.bms.romanceg.R;
import app.store.BookstandManager;
import app.store.HttpPoster;

public class appClubContact extends Activity {

    CheckBox agreeCheckBox;

    EditText buyBookInput;
    EditText googleCountInput;
    EditText contentInput;
    EditText addressInput;

    Button goButton;

    String deviceKey;

    private String googleId;
    String userId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appclubcontact);

        ActionBar bar = getActionBar();
        if(bar != null)
        {
            bar.setTitle(R.string.contact);
            bar.setDisplayHomeAsUpEnabled(true);

        }

        new ClubStandBookHelper(this);

        // Read once here and sent with every inquiry made from this screen.
        deviceKey = BookstandManager.getDeviceId(this);
        googleId = "";

        agreeCheckBox = (CheckBox) findViewById(R.id.check_agree);

        buyBookInput = (EditText)findViewById(R.id.edit_buybook);
        googleCountInput = (EditText)findViewById(R.id.edit_googlecount);
        contentInput = (EditText)findViewById(R.id.edit_content);
        addressInput = (EditText) findViewById(R.id.user_address);

        goButton = (Button)findViewById(R.id.btn_go_contact);
        goButton.setOnClickListener(goClickListener);

        userId = BookstandManager.getUserId(this);

        TextView storeTitleView = (TextView) findViewById(R.id.store_account_title);
        TextView storeNoteView = (TextView) findViewById(R.id.store_account_note);

        String googleAccount = getResources().getString(R.string.google_account_g);
        String noteText = getResources().getString(R.string.text1_g);

        storeTitleView.setText(googleAccount);
        storeNoteView.setText(noteText);


        // The braces after this line form a plain block; the null checks let the screen work with
        // a layout that lacks either view.
        boolean isStore = BookstandManager.isStoreLogin();
        {
            LinearLayout layGoogleInformation = (LinearLayout) findViewById(R.id.layGoogleInformation);
            if (layGoogleInformation != null)
                layGoogleInformation.setVisibility(isStore == true ? View.GONE : View.VISIBLE);


            TextView txtPersonalInformation = (TextView) findViewById(R.id.txtPersonalInformationAgreement);
            if (txtPersonalInformation != null) {
                if (isStore == true)
                    txtPersonalInformation.setText(getString(R.string.contacttext_one_store));
                else
                    txtPersonalInformation.setText(getString(R.string.contacttext_google));
            }
        }
    }

    View.OnClickListener goClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btn_go_contact:
                    submitContact();
                    break;
            }
        }
    };

    /**
     * Agreement is checked before content, so with both missing only the agreement toast shows.
     * The content check uses isEmpty, so a message of only spaces passes; the address, book and
     * account fields may be empty.
     */
    public void submitContact() {
        boolean agree = agreeCheckBox.isChecked();

        if (agree == false) {
            Toast.makeText(this, "동의에 체크해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        String content = contentInput.getText().toString();
        if(content.isEmpty())
        {
            Toast.makeText(this, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Runs on the shared thread pool, in parallel with other AsyncTasks instead of queued
        // behind them on the default serial executor.
        new ContactTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private class ContactTask extends AsyncTask<Void, Void, String>
    {
        String address = null;
        String subject = null;
        String account = null;
        String content = null;
        String version = null;

        public ContactTask(Context context)
        {
            // Without a context, version stays null and string concatenation sends the text "null"
            // as the version.
            if(context != null)
            {
                version = ApplicationClass.getVersionName();
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // The contact address is appended to the message body after two blank lines, so
                // the server receives it inside content.
                String contact = "\n\n고객 연락처 : "+address;

                // User-typed fields are URL-encoded as EUC-KR, matching the EUC-KR bytes of the
                // body; the device key, version, Google id and user id are appended as they are.
                String postBody = "subject=" + URLEncoder.encode(subject, "euc-kr") + "&account=" + URLEncoder.encode(account, "euc-kr") + "&content=" + URLEncoder.encode(content + contact, "euc-kr") + "&device_key=" + deviceKey + "&ver=" + version + "&osver=" + Build.VERSION.RELEASE + "&model=android" + "&app=romanceg"+ "&googleid="+googleId + "&user_id=" + userId;
                byte [] data = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/contact.asp", postBody.getBytes("euc-kr"), null);

                // Replies map to three outcomes: "OFFLINE" becomes a connection message, "OK"
                // returns itself, and any other or empty reply becomes "FAIL". An exception
                // returns a server-not-responding message. onPostExecute tells these apart by
                // string comparison, so any message returned here must not equal "OK" or "FAIL".
                if(data.length > 0)
                {
                    String str = new String(data, "euc-kr");
                    if(str.equalsIgnoreCase("OFFLINE"))
                        return "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                    else if(str.equalsIgnoreCase("OK"))
                        return str;
                }
                return "FAIL";
            }
            catch(Exception e)
            {
                return "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPreExecute();
            if(result.equalsIgnoreCase("OK")) {
                Toast.makeText(appClubContact.this, "문의사항이 접수되었습니다. 감사합니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                Toast toast;
                // "FAIL" gets a fixed retry text; any other result is already a message and is
                // shown as it is.
                if(result.equalsIgnoreCase("FAIL"))
                    toast = Toast.makeText(appClubContact.this, "접수에 실패하였습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT);
                else
                    toast = Toast.makeText(appClubContact.this, result, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Copied on the UI thread before doInBackground reads them, so the background thread
            // never touches the views.
            address = addressInput.getText().toString();
            subject = buyBookInput.getText().toString();
            account = googleCountInput.getText().toString();
            content = contentInput.getText().toString();
        }
    }
}
