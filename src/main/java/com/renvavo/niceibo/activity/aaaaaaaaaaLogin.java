/*
 * On creation the screen makes sure a device id is in PREF, then fires two panel requests: one
 * fills itemList with the device's playlists, the other shows a notice. Login goes through
 * MyAsyncTask, answered in onTaskCompleted, or, with the code box checked, through CodeAsyncTask.
 * Both paths end in addusingcode, which stores one playlist entry and then moves on. The playlist
 * name is looked up in itemList, so it depends on the playlist request having finished first;
 * otherwise a timestamped name is used. Key handling maps color keys and, outside text fields, the
 * digits 1 and 2 to turbo modes, and routes D-pad down through the form.
 */
package com.renvavo.niceibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.utils.DaltvAccessibilityZoom;
import com.milerix.ultra.utils.DaltvPlaylistGuard;
import com.milerix.ultra.utils.DaltvTurboMode;
import com.milerix.ultra.utils.Utils;
import com.renvavo.niceibo.task.ItemModel;
import com.renvavo.niceibo.task.CodeAsyncTask;
import com.renvavo.niceibo.task.GrabAsyncTask;
import com.renvavo.niceibo.task.MyAsyncTask;
import com.renvavo.niceibo.task.parentalTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Login screen: user and password, or a code, checked by the panel; the account's playlist is then
 * saved and the change-playlist screen opens.
 */
public class aaaaaaaaaaLogin extends Activity implements MyAsyncTask.OnTaskCompleted {

    public Button loginbtn;
    public CheckBox mCheck;
    public EditText editUsername, editPassword,editCode;
    public TextView mNoticeContent, mNoticeTitle, mDeviceId;
    public RelativeLayout mLoading;
    /**
     * Grows only through add; Grab never clears it, and each onCreate starts a fresh list.
     */
    public List<ItemModel> itemList;
    public String nextactivity;
    public int itemCount;
    public SharedPreferences sharedPreferences;
    public FrameLayout user_holder,pass_holder,code_holder;

    /** Adds one playlist that the panel lists for this device. */
    public void add(String url, final String name) {
        itemList.add(new ItemModel(name, url));
        itemCount++;
    }

    /** The device id is made once and kept in PREF; the panel knows the device by it. */
    public void installID() {
        String id = sharedPreferences.getString("daltv_device_id", "");
        if (id.length() == 0) {
            Random random = new Random();
            // A fixed prefix plus three random bytes as two-digit uppercase hex; bytes 10, 255 and
            // 3 give a suffix of ":0A:FF:03".
            id = String.format("00:1A:79:%02X:%02X:%02X", random.nextInt(256), random.nextInt(256), random.nextInt(256));
            // panelUrl reads the id back from PREF, which is why onCreate calls installID before
            // run() fires any request.
            sharedPreferences.edit().putString("daltv_device_id", id).commit();
        }
        mDeviceId.setText("ID do aparelho: " + id);
    }

    private String panelUrl(String path) {
        // The path must end in "?" or "&" because "mac=" is appended directly; "/api/notice?"
        // becomes the panel URL plus "/api/notice?mac=" and the id, with its colons
        // percent-encoded by Uri.encode.
        return getString(R.string.panel_url) + path + "mac=" + Uri.encode(sharedPreferences.getString("daltv_device_id", ""));
    }

    /** Shows the panel's notice for this device. */
    void showNotice() {
        new parentalTask(this, new parentalTask.OnFinishListener() {
            @Override
            public void onFinish(JSONObject result) {
                // optString gives an empty string for a missing key, so a partial answer blanks
                // that text.
                mNoticeTitle.setText(result.optString("title"));
                mNoticeContent.setText(result.optString("content"));
            }
        }).execute(panelUrl("/api/notice?"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sharedPreferences = getSharedPreferences("PREF", MODE_PRIVATE);
        itemList = new ArrayList<>();
        editUsername = findViewById(R.id.ed_username);
        editPassword = findViewById(R.id.ed_password);
        editCode = findViewById(R.id.ed_code);
        user_holder = findViewById(R.id.user_holder);
        pass_holder = findViewById(R.id.pass_holder);
        code_holder = findViewById(R.id.code_holder);
        mCheck = findViewById(R.id.cb_code);
        loginbtn = findViewById(R.id.btn_login);
        mDeviceId = findViewById(R.id.tv_device_id);
        mNoticeTitle = findViewById(R.id.tv_notice_title);
        mNoticeContent = findViewById(R.id.tv_notice_content);
        mLoading = findViewById(R.id.loading);
        // The listener runs only on changes, so the first visibility of the three holders comes
        // from the layout.
        mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user_holder.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                pass_holder.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                code_holder.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        installID();
        run();
    }

    /** The screen's start-up requests. */
    public void run() {
        Grab();
        showNotice();
    }

    public void Taskrun() {
        if (mCheck.isChecked()) {
            Taskruncode();
            return;
        }
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        // Inputs are trimmed before the check, so fields holding only spaces are refused.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "Informe usuário e senha.", Toast.LENGTH_SHORT).show();
            return;
        }
        mLoading.setVisibility(View.VISIBLE);
        // The query ends in "&" so panelUrl can append the mac parameter.
        new MyAsyncTask(panelUrl("/api/login?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&"), this).execute();
    }

    /** The panel's answer for a code gives the account's username, password and DNS. */
    public void Taskruncode() {
        String code = editCode.getText().toString().trim();
        if (code.length() == 0) {
            Toast.makeText(this, "Informe o código.", Toast.LENGTH_SHORT).show();
            return;
        }
        mLoading.setVisibility(View.VISIBLE);
        new CodeAsyncTask(panelUrl("/api/code?code=" + Uri.encode(code) + "&"), new CodeAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                mLoading.setVisibility(View.GONE);
                try {
                    JSONObject account = new JSONObject(result);
                    // getString throws for any missing key, so an answer without username,
                    // password or dns, or one that is not JSON, shows the invalid-code message.
                    playlistnamecode(account.getString("username"), account.getString("password"), account.getString("dns"));
                } catch (JSONException e) {
                    Toast.makeText(aaaaaaaaaaLogin.this, "Código inválido.", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /** Fills itemList with the panel's playlists for this device. */
    public void Grab() {
        new GrabAsyncTask(panelUrl("/api/playlists?"), new GrabAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    // If parsing fails partway, the items added before the failure stay in
                    // itemList.
                    JSONArray playlists = new JSONArray(result);
                    for (int i = 0; i < playlists.length(); i++) {
                        JSONObject playlist = playlists.getJSONObject(i);
                        add(playlist.getString("url"), playlist.getString("name"));
                    }
                } catch (JSONException ignored) {
                }
            }
        }).execute();
    }

    public void restartApp(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(context, aaaaaaaaaaLogin.class);
        // NEW_TASK with CLEAR_TASK starts a new task holding a fresh login screen, and this one
        // finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VPN permission results are forwarded to the turbo mode code.
        DaltvTurboMode.handleVpnResult(this, requestCode, resultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The turbo mode code is told when this screen starts and stops.
        DaltvTurboMode.appStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DaltvTurboMode.appStopped(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focus = getCurrentFocus();
            // The digit shortcuts apply only when focus is not in an EditText, so 1 and 2 can
            // still be typed into the fields; the color keys always apply.
            boolean typingInEditText = focus instanceof EditText;

            if (keyCode == KeyEvent.KEYCODE_PROG_GREEN || (keyCode == KeyEvent.KEYCODE_1 && !typingInEditText)) {
                DaltvTurboMode.select(this, 1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_PROG_BLUE || (keyCode == KeyEvent.KEYCODE_2 && !typingInEditText)) {
                DaltvTurboMode.select(this, 2);
                return true;
            }
            boolean focusTurbo = keyCode == KeyEvent.KEYCODE_PROG_YELLOW;
            // Down walks username, password, login button, then the turbo button; with no focus it
            // goes straight to turbo, and yellow always jumps there.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (focus == null) {
                    focusTurbo = true;
                } else {
                    int focusId = focus.getId();
                    if (focusId == R.id.ed_username) {
                        View password = findViewById(R.id.ed_password);
                        if (password != null) {
                            password.requestFocus();
                            return true;
                        }
                    } else if (focusId == R.id.ed_password) {
                        View login = findViewById(R.id.btn_login);
                        if (login != null) {
                            login.requestFocus();
                            return true;
                        }
                    } else if (focusId == R.id.btn_login) {
                        focusTurbo = true;
                    }
                }
            }
            if (focusTurbo) {
                // Leva o foco para o botão Turbo V2.
                View turboV2 = findViewById(com.slc.daltvibo.beta.R.id.btn_turbo_v2);
                // If the turbo button is missing, the key falls through to the default dispatch.
                if (turboV2 != null) {
                    turboV2.requestFocus();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void onTurboV1Click(View view) {
        DaltvTurboMode.select(this, 1);
    }

    public void onTurboV2Click(View view) {
        DaltvTurboMode.select(this, 2);
    }

    public void onZoomClick(View view) {
        // Abre o seletor de zoom de acessibilidade.
        DaltvAccessibilityZoom.showChooser(this);
    }

    public void onLoginClick(View view) {
        Taskrun();
    }

    /** Without the account's DNS the login was refused or the panel is down. */
    @Override
    public void onTaskCompleted(String result, String dns, String keyy, String mes) {
        mLoading.setVisibility(View.GONE);
        // A null or blank DNS is the only sign of failure checked here; the other values are not
        // read.
        if (dns == null || dns.trim().length() == 0) {
            Toast.makeText(this, "Usuário ou senha inválidos.", Toast.LENGTH_SHORT).show();
            return;
        }
        playlistname(dns);
    }

    /**
     * Writes the same three PREF flags that addusingcode writes again after saving. The DNS is
     * used both for the name lookup and as the server address.
     */
    public void playlistname(String dns){
        getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("daltv_auto_open_after_add", true).putBoolean("daltv_suppress_not_working_once", true).putBoolean("daltv_allow_one_playlist_after_add", true).commit();
        addusingcode(resolveDaltvPlaylistName(dns),editUsername.getText().toString(), editPassword.getText().toString(), dns);
    }
    public void playlistnamecode(String username,String password, String dns){
        getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("daltv_auto_open_after_add", true).putBoolean("daltv_suppress_not_working_once", true).putBoolean("daltv_allow_one_playlist_after_add", true).commit();
        // The credentials from the code answer are used as given, with no trimming.
        addusingcode(resolveDaltvPlaylistName(dns),username, password, dns);
    }
    private String resolveDaltvPlaylistName(String dns) {
        if (itemList != null) {
            for (ItemModel item : itemList) {
                String url = item.getUrl();
                if (url != null && dns != null && url.length() > 0 && (dns.contains(url) || url.contains(dns))) {
                    String name = item.getName();
                    if (name != null) {
                        name = name.trim();
                        // Names that look like a URL or host, meaning they contain "://" or a dot
                        // or equal the URL, are skipped so a list is not named after its address.
                        if (name.length() > 0 && !name.contains("://") && !name.contains(".") && !name.equalsIgnoreCase(url)) return name;
                    }
                }
            }
        }
        // With no match, or when the playlist request has not returned yet, the name is "DALTV "
        // plus the current milliseconds.
        return "DALTV " + System.currentTimeMillis();
    }

    private String normalizeDaltvDns(String dns) {
        if (dns == null) return "http://";
        dns = dns.trim();
        if (dns.length() <= 0) return "http://";
        if (!dns.startsWith("http://") && !dns.startsWith("https://")) dns = "http://" + dns;
        if (dns.endsWith("/")) dns = dns.substring(0, dns.length() - 1);
        return dns;
    }

    public void addusingcode(String name,final String username,final String password,final String dns) {
        try {
            String normalizedDns = normalizeDaltvDns(dns);

            PreferenceHelper preferenceHelper = new PreferenceHelper(this);
            preferenceHelper.setSharedPreferenceUsername(username);
            preferenceHelper.setSharedPreferencePassword(password);
            // The normalized form, not the raw DNS, is stored as the server URL and used to build
            // the playlist URL.
            preferenceHelper.setSharedPreferenceServerUrl(normalizedDns);
            preferenceHelper.setSharedPreferenceIsPlaylistChanged(true);
            preferenceHelper.setSharedPreferencePlaylistPosition(0);

            AppInfoModel appInfoModel = preferenceHelper.getSharedPreferenceAppInfo();
            if (appInfoModel == null) appInfoModel = new AppInfoModel();

            List<AppInfoModel.UrlModel> result = appInfoModel.getResult();
            // The stored list object is reused but cleared, so the saved model ends up with
            // exactly this one entry.
            if (result == null) result = new ArrayList<>();
            else result.clear();

            AppInfoModel.UrlModel urlModel = new AppInfoModel.UrlModel();
            urlModel.setId(Long.toString(System.currentTimeMillis()));

            // A name that looks like an address is looked up again against the normalized DNS,
            // whose scheme can change what it matches.
            if (name == null || name.trim().length() <= 0 || name.contains("://") || name.contains(".") || name.contains("/")) {
                name = resolveDaltvPlaylistName(normalizedDns);
            } else {
                name = name.trim();
            }
            // The trimmed username is appended, so "Gold" with user "abc" is stored as "Gold
            // (abc)".
            if (username != null && username.trim().length() > 0) name += " (" + username.trim() + ")";

            urlModel.setName(name);
            urlModel.setUrl(GetSharedInfo.getPlaylistUrl(normalizedDns, username, password));
            result.add(urlModel);
            appInfoModel.setResult(result);
            // The flag is set before the save, so a save that goes through toPersistentAppInfoJson
            // keeps this new list instead of restoring the old one.
            DaltvPlaylistGuard.markManualPlaylistEdit(aaaaaaaaaaLogin.this);
            preferenceHelper.setSharedPreferenceAppInfo(appInfoModel);
            // A second copy is written to a file alongside the one in preferences.
            Utils.saveToFile(appInfoModel);

            getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("daltv_auto_open_after_add", true).putBoolean("daltv_suppress_not_working_once", true).putBoolean("daltv_allow_one_playlist_after_add", true).commit();

            Toast.makeText(aaaaaaaaaaLogin.this, "Lista salva.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(aaaaaaaaaaLogin.this, ChangePlaylistActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this,"Lista indisponível.",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
