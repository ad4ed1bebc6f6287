/*
 * Robolectric tests of the login activity aaaaaaaaaaLogin and the playlist screen it opens, run
 * against a PanelServer on port 18090 with a fixed device id in the PREF preferences. Each test
 * builds a fresh activity after AsyncTasks are forced onto the calling thread. Because of that, a
 * click followed by one main-looper idle is enough to see toasts, saved playlists and started
 * activities. The logIn and logInWithCode helpers fill either the username and password fields or,
 * after ticking mCheck, the code field, and then click btn_login. Results are read back through
 * PreferenceHelper, the backup file and the shadow activity's started intents.
 */
package com.renvavo.niceibo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.milerix.ultra.R;
import com.milerix.ultra.activities.ChangePlaylistActivity;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.AppInfoModel;
import com.milerix.ultra.utils.DaltvPlaylistGuard;
import com.milerix.ultra.utils.DaltvRemoteEditText;
import com.milerix.ultra.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private PanelServer panel;
    private SharedPreferences prefs;
    private aaaaaaaaaaLogin login;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the activity is built, so its start-up requests find the server. It is
        // stopped in tearDown.
        panel = PanelServer.start(18090, PanelServer.DATA);
        // The panel lists its playlists for this device.
        prefs = app.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the id is in place when the activity reads it during
        // setup().
        prefs.edit().putString("daltv_device_id", "00:1A:79:00:00:01").commit();
        // Panel requests run inline, so their results are posted before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup().get();
        // Runs the results that the start-up requests posted, such as the notice title checked in
        // the first test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    private void logIn(String username, String password) {
        login.editUsername.setText(username);
        login.editPassword.setText(password);
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logInWithCode(String code) {
        login.mCheck.setChecked(true);
        login.editCode.setText(code);
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null from getSharedPreferenceAppInfo would throw here. An empty or longer list fails the
     * size assert, so callers get exactly the one playlist a login saved.
     */
    private AppInfoModel.UrlModel savedPlaylist() {
        List<AppInfoModel.UrlModel> result = new PreferenceHelper(login).getSharedPreferenceAppInfo().getResult();
        assertEquals(1, result.size());
        return result.get(0);
    }

    @Test
    public void screenShowsFieldsDeviceIdAndNotice() {
        assertTrue(login.findViewById(R.id.ed_username) instanceof DaltvRemoteEditText);
        assertTrue(login.findViewById(R.id.ed_password) instanceof DaltvRemoteEditText);
        assertEquals("ID do aparelho: 00:1A:79:00:00:01", login.mDeviceId.getText().toString());
        assertEquals("Aviso do painel", login.mNoticeTitle.getText().toString());
        assertEquals(2, login.itemCount);
        // The code holder stays GONE until mCheck is ticked. Ticking it swaps the modes: the code
        // holder shows, and both the username and password holders are hidden.
        assertEquals(View.GONE, login.code_holder.getVisibility());
        login.mCheck.setChecked(true);
        assertEquals(View.VISIBLE, login.code_holder.getVisibility());
        assertEquals(View.GONE, login.user_holder.getVisibility());
        assertEquals(View.GONE, login.pass_holder.getVisibility());
    }

    @Test
    public void newDeviceGetsAnIdOnce() {
        // Removing the key makes installID generate an id: 00:1A:79 followed by three uppercase
        // hex pairs. The second call checks that an existing id is left as it is.
        prefs.edit().remove("daltv_device_id").commit();
        login.installID();
        String id = prefs.getString("daltv_device_id", "");
        assertTrue(id.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        login.installID();
        assertEquals(id, prefs.getString("daltv_device_id", ""));
    }

    @Test
    public void userAndPasswordLoginSavesNamedPlaylistAndOpensPlaylists() {
        logIn("cliente1", "senha1");
        assertEquals("Lista salva.", ShadowToast.getTextOfLatestToast());
        AppInfoModel.UrlModel saved = savedPlaylist();
        assertEquals("Lista Principal (cliente1)", saved.getName());
        assertEquals("http://127.0.0.1:18091/get.php?username=cliente1&password=senha1&type=m3u_plus&output=ts", saved.getUrl());
        // The same playlist is also written to a backup file. The fallback test below relies on
        // that file.
        assertEquals(saved.getUrl(), DaltvPlaylistGuard.readSavedAppInfoFromFile().getResult().get(0).getUrl());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePlaylistActivity.class.getName(), next.getComponent().getClassName());
        // The login screen finishes itself after starting the playlist screen.
        assertTrue(login.isFinishing());

        // The new screen lists the saved playlist from the preferences.
        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class, next).setup().get();
        // The list's items are the playlist names as plain strings.
        assertEquals("Lista Principal (cliente1)", listOf(screen).getItemAtPosition(0));
    }

    @Test
    public void emptyFieldOrWrongLoginGivesToastAndSavesNothing() {
        // The empty password and the wrong password are tried in turn. The later asserts check the
        // state after both attempts: loading view hidden, nothing saved, no activity started.
        logIn("cliente1", "");
        assertEquals("Informe usuário e senha.", ShadowToast.getTextOfLatestToast());
        logIn("cliente1", "errada");
        assertEquals("Usuário ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.mLoading.getVisibility());
        // getSharedPreferenceAppInfo gives null while nothing has been saved.
        assertNull(new PreferenceHelper(login).getSharedPreferenceAppInfo());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void codeLoginSavesTheCodesAccount() {
        // Code 482913 logs in as the second account, so both the name and the URL (port 18092)
        // differ from the username-and-password case.
        logInWithCode("482913");
        AppInfoModel.UrlModel saved = savedPlaylist();
        assertEquals("Lista Reserva (cliente2)", saved.getName());
        assertEquals("http://127.0.0.1:18092/get.php?username=cliente2&password=senha2&type=m3u_plus&output=ts", saved.getUrl());
        assertEquals(ChangePlaylistActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrUnknownCodeGivesToast() {
        logInWithCode("");
        assertEquals("Informe o código.", ShadowToast.getTextOfLatestToast());
        // 000000 is a code the panel does not accept, unlike the empty code, which is refused with
        // a different toast.
        logInWithCode("000000");
        assertEquals("Código inválido.", ShadowToast.getTextOfLatestToast());
        assertNull(new PreferenceHelper(login).getSharedPreferenceAppInfo());
    }

    @Test
    public void playlistScreenFallsBackToBackupFileAndStoresTap() {
        // Writes playlists A and B only to the backup file. Clearing PREF afterwards also removes
        // the device id and any saved app info, so the screen can find the playlists only in the
        // file.
        List<AppInfoModel.UrlModel> result = new ArrayList<>();
        for (String name : new String[] {"A", "B"}) {
            AppInfoModel.UrlModel urlModel = new AppInfoModel.UrlModel();
            urlModel.setName(name);
            urlModel.setUrl("http://127.0.0.1:18091/" + name);
            result.add(urlModel);
        }
        AppInfoModel model = new AppInfoModel();
        model.setResult(result);
        Utils.saveToFile(model);
        prefs.edit().clear().commit();

        ChangePlaylistActivity screen = Robolectric.buildActivity(ChangePlaylistActivity.class).setup().get();
        ListView list = listOf(screen);
        assertEquals(2, list.getCount());
        assertEquals("B", list.getItemAtPosition(1));
        // Position 1 taps B. The screen stores that position as the current playlist, which the
        // preferences then report.
        list.performItemClick(null, 1, 1);
        assertEquals(1, new PreferenceHelper(screen).getSharedPreferencePlaylistPosition());
    }

    private static ListView listOf(ChangePlaylistActivity screen) {
        // The cast assumes the first child of android.R.id.content is the ListView; any other
        // first child throws ClassCastException.
        return (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void press(int keyCode) {
        // Robolectric's activity keeps its own current focus; a device reads the window's.
        shadowOf(login).setCurrentFocus(login.getWindow().getDecorView().findFocus());
        // Sends a full press, down and then up, the way a remote delivers a key.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void remoteKeysMoveFocusAndOpenKeyboard() {
        // DPAD_DOWN walks from username to password, then to the login button, then to
        // btn_turbo_v2. DPAD_UP goes back one step.
        login.editUsername.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(login.editPassword.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(login.editUsername.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(login.loginbtn.hasFocus());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(login.findViewById(com.slc.daltvibo.beta.R.id.btn_turbo_v2).hasFocus());

        login.editUsername.requestFocus();
        // PROG_YELLOW jumps straight from the username field to btn_turbo_v2, without the steps
        // DPAD_DOWN needs.
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertTrue(login.findViewById(R.id.btn_turbo_v2).hasFocus());

        login.editPassword.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // idleFor advances the paused looper's clock by 100 ms, so a keyboard request posted with
        // a short delay also runs. The next asserts require the keyboard to show and the screen to
        // stay open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertFalse(login.isFinishing());
    }
}
