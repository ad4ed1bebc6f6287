package com.renvavo.niceibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.renvavo.niceibo.task.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Much of this screen's behavior is in native methods.
 */
public class aaaaaaaaaaLogin extends Activity implements MyAsyncTask.OnTaskCompleted {

    public Button loginbtn;
    public CheckBox mCheck;
    public EditText editText1, editText2,editText3;
    public TextView mNoticontent, mNotitital, mMAcMY;
    public RelativeLayout mLoading;
    public List<ItemModel> itemList;
    public String nextactivity;
    public int itamcout;
    public SharedPreferences sharedPreferences;
    public FrameLayout user_holder,pass_hoder,code_holder;

    public native void add(String respotext, final String name);

    public native void installID();

    native void perant();

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    public native void run();

    public native void Taskrun();

    public native void Taskruncode();

    public native void Grab();

    public native void restartApp(Context context, String mes);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DaltvTurboMode.handleVpnResult(this, requestCode, resultCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DaltvTurboMode.appStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DaltvTurboMode.appStopped(this);
    }

    /**
     * On ACTION_DOWN only. Green or blue, or digits 1 and 2, select turbo mode 1 or 2. The digits
     * are ignored while an EditText has focus, so they can still be typed. Yellow, DPAD down with
     * nothing focused, or down from the login button moves focus to btn_turbo_v2. Down otherwise
     * steps from username to password to login.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focus = getCurrentFocus();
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
                View spinner = findViewById(com.slc.daltvibo.beta.R.id.btn_turbo_v2);
                if (spinner != null) {
                    spinner.requestFocus();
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

    @Override
    public native void onTaskCompleted(String respotext, String Url1, String keyy, String mes);

    /**
     * Writes the same three PREF flags that addusingcode writes again after saving. The response
     * is used both for the name lookup and as the server address.
     */
    public void playlistname(String response){
        getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("daltv_auto_open_after_add", true).putBoolean("daltv_suppress_not_working_once", true).putBoolean("daltv_allow_one_playlist_after_add", true).commit();
        addusingcode(resolveDaltvPlaylistName(response),editText1.getText().toString(), editText2.getText().toString(), response);//dns
    }
    public void playlistnamecode(String response,String userr, String pass){
        getSharedPreferences("PREF", MODE_PRIVATE).edit().putBoolean("daltv_auto_open_after_add", true).putBoolean("daltv_suppress_not_working_once", true).putBoolean("daltv_allow_one_playlist_after_add", true).commit();
        // The arguments shift position: response becomes the username, userr the password and pass
        // the server address. The name is looked up with that same server value.
        addusingcode(resolveDaltvPlaylistName(pass),response, userr, pass);//dns
    }
    /**
     * Returns the name of the first item whose URL contains dns or is contained in it. An empty
     * URL is skipped because it would match every dns. Names holding "://" or ".", or equal to the
     * URL, are skipped. Otherwise a timestamp-based name is used.
     */
    private String resolveDaltvPlaylistName(String dns) {
        if (itemList != null) {
            for (ItemModel item : itemList) {
                String url = item.getUrl();
                if (url != null && dns != null && url.length() > 0 && (dns.contains(url) || url.contains(dns))) {
                    String name = item.getName();
                    if (name != null) {
                        name = name.trim();
                        if (name.length() > 0 && !name.contains("://") && !name.contains(".") && !name.equalsIgnoreCase(url)) return name;
                    }
                }
            }
        }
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

    /**
     * Replaces the whole stored playlist with one new entry. The position is reset to 0 to match
     * the single entry.
     */
    public void addusingcode(String s,final String username,final String password,final String respotext) {
        try {
            String normalizedDns = normalizeDaltvDns(respotext);

            PreferenceHelper preferenceHelper = new PreferenceHelper(this);
            preferenceHelper.setSharedPreferenceUsername(username);
            preferenceHelper.setSharedPreferencePassword(password);
            preferenceHelper.setSharedPreferenceServerUrl(normalizedDns);
            preferenceHelper.setSharedPreferenceIsPlaylistChanged(true);
            preferenceHelper.setSharedPreferencePlaylistPosition(0);

            AppInfoModel appInfoModel = preferenceHelper.getSharedPreferenceAppInfo();
            if (appInfoModel == null) appInfoModel = new AppInfoModel();

            List<AppInfoModel.UrlModel> result = appInfoModel.getResult();
            if (result == null) result = new ArrayList<>();
            else result.clear();

            AppInfoModel.UrlModel urlModel = new AppInfoModel.UrlModel();
            urlModel.setId(Long.toString(System.currentTimeMillis()));

            String name = s;
            // Names holding "://", "." or "/" are replaced by a lookup on the normalized address,
            // which always carries a scheme.
            if (name == null || name.trim().length() <= 0 || name.contains("://") || name.contains(".") || name.contains("/")) {
                name = resolveDaltvPlaylistName(normalizedDns);
            } else {
                name = name.trim();
            }
            // Appends the trimmed username, e.g. "Name (user1)".
            if (username != null && username.trim().length() > 0) name += " (" + username.trim() + ")";

            urlModel.setName(name);
            urlModel.setUrl(GetSharedInfo.getPlaylistUrl(normalizedDns, username, password));
            result.add(urlModel);
            appInfoModel.setResult(result);
            // Marked before saving, so the guard's manual-edit flag is already set when the save
            // below runs.
            DaltvPlaylistGuard.markManualPlaylistEdit(aaaaaaaaaaLogin.this);
            preferenceHelper.setSharedPreferenceAppInfo(appInfoModel);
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
    protected native void onResume();
}
