/*
 * Keeps a stored zoom level and applies it to every activity's view tree. install hooks the
 * application's lifecycle callbacks. Each created, started or resumed activity then gets a delayed
 * applyNow. applyNow walks the decor view, resizes TextView text from a remembered base size, sets
 * WebView text zoom, and attaches a per-decor observer that repeats the walk after later layout or
 * draw passes. The level lives in shared preferences and is written through setLevel from the
 * chooser; on resume a first-run chooser is offered until the seen flag is set. The static
 * chooserOpen flag blocks a second dialog and pauses observer-driven reapplies.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milerix.ultra.R;

/**
 * Zoom de acessibilidade aplicado a todas as Activities: escala o texto dos
 * TextViews e o zoom de texto dos WebViews conforme o nível escolhido.
 */
public final class DaltvAccessibilityZoom {

    /**
     * Name of the shared preferences file holding both keys below.
     */
    private static final String PREF = "PREF";
    /**
     * Stored index into LABELS; getLevel turns a missing or out-of-range value into 0.
     */
    private static final String KEY_LEVEL = "daltv_accessibility_zoom_level_v6";
    /**
     * Set once the user picks a level or declines the first-run chooser; while it is false, each
     * resume may offer the chooser again.
     */
    private static final String KEY_SEEN  = "daltv_accessibility_zoom_seen_v5";

    // Tag usada para guardar o tamanho base original do texto em cada TextView
    private static final int TAG_BASE_TEXT_SIZE   = R.id.daltv_zoom_base_text_size;
    /**
     * The watcher tag marks a decor view that already has observers attached. The web tag holds
     * the last percent pushed into a WebView so the same value is not injected twice.
     */
    private static final int TAG_LAYOUT_WATCHER   = R.id.daltv_zoom_layout_watcher;
    private static final int TAG_WEB_ZOOM         = R.id.daltv_zoom_web_zoom;

    /**
     * Process-wide flags: installed makes install run once, and chooserOpen blocks a second dialog
     * and pauses queued reapplies.
     */
    private static boolean installed;
    private static boolean chooserOpen;

    /**
     * The index of each label is the stored level, and LABELS.length bounds the valid range; the
     * order must match the tables in getScale and getZoomPercent.
     */
    private static final CharSequence[] LABELS = new CharSequence[] {
        "Padrão (100%)",
        "Grande (112%)",
        "Maior (125%)",
        "Extra grande (135%)",
        "Ultra (145%)",
        "Muito grande (155%)",
        "Amplo (165%)",
        "Super amplo (175%)",
        "Gigante (185%)",
        "Máximo (200%)"
    };

    private DaltvAccessibilityZoom() { }

    /**
     * A null application, or any call after the first, does nothing. Only resume passes true, so
     * the first-run chooser is considered on resume and never on create or start.
     */
    public static void install(Application application) {
        if (application == null || installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b)  { scheduleApply(a, false); }
            @Override public void onActivityStarted(Activity a)            { scheduleApply(a, false); }
            @Override public void onActivityResumed(Activity a)            { scheduleApply(a, true);  }
            @Override public void onActivityPaused(Activity a)             { }
            @Override public void onActivityStopped(Activity a)            { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a)          { }
        });
    }

    /**
     * Runs at once on the caller's thread, with no scheduling delay and no first-run check.
     */
    public static void apply(Activity activity) {
        applyNow(activity);
    }

    /**
     * Opens the chooser as a plain settings dialog, so closing it does not mark the first run as
     * seen.
     */
    public static void showChooser(Activity activity) {
        showChooser(activity, false);
    }

    // -------------------------------------------------------------------------
    // Estado
    // -------------------------------------------------------------------------

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Any out-of-range stored value reads as the default, e.g. a stored 12 gives level 0.
     */
    private static int getLevel(Context context) {
        int l = prefs(context).getInt(KEY_LEVEL, 0);
        return l < 0 || l >= LABELS.length ? 0 : l;
    }

    /**
     * Maps the level to a text multiplier; for example, level 3 gives 1.35 and level 0 or any
     * unmatched value gives 1.0.
     */
    private static float getScale(Context context) {
        int l = getLevel(context);
        if (l == 1) return 1.12f;
        if (l == 2) return 1.25f;
        if (l == 3) return 1.35f;
        if (l == 4) return 1.45f;
        if (l == 5) return 1.55f;
        if (l == 6) return 1.65f;
        if (l == 7) return 1.75f;
        if (l == 8) return 1.85f;
        if (l == 9) return 2.0f;
        return 1.0f;
    }

    /**
     * Same table as getScale, written as a WebView text zoom percentage; for example, level 9
     * gives 200.
     */
    private static int getZoomPercent(Context context) {
        int l = getLevel(context);
        if (l == 1) return 112;
        if (l == 2) return 125;
        if (l == 3) return 135;
        if (l == 4) return 145;
        if (l == 5) return 155;
        if (l == 6) return 165;
        if (l == 7) return 175;
        if (l == 8) return 185;
        if (l == 9) return 200;
        return 100;
    }

    // -------------------------------------------------------------------------
    // Aplicação
    // -------------------------------------------------------------------------

    private static void scheduleApply(final Activity activity, final boolean allowFirstRunDialog) {
        if (!isAlive(activity)) return;
        // A main-looper handler makes the work run on the UI thread. Resume, the only path that
        // may open the dialog, waits 350 ms; create and start wait 80 ms.
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // Checked again because the activity may have begun finishing during the delay.
                if (!isAlive(activity)) return;
                applyNow(activity);
                if (allowFirstRunDialog) maybeShowFirstRun(activity);
            }
        }, allowFirstRunDialog ? 350L : 80L);
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Every step sits inside a catch-all, so a failure leaves the tree partly zoomed instead of
     * throwing into lifecycle or listener code.
     */
    private static void applyNow(Activity activity) {
        if (!isAlive(activity)) return;
        try {
            Window w = activity.getWindow();
            if (w == null) return;
            View decor = w.getDecorView();
            if (decor == null) return;

            float scale = getScale(activity);
            int percent = getZoomPercent(activity);

            // First clears any view-level scale or translation on the decor, so zoom comes only
            // from text sizes. Then it turns off overscroll across the tree, attaches the watcher
            // once and resizes the text.
            resetTransform(decor);
            enforceSafeBounds(decor);
            installLayoutWatcher(activity, decor);
            applyZoom(decor, scale, percent);

        } catch (Throwable ignore) { }
    }

    /**
     * Sets pivot, scale and translation back to identity so the decor draws unscaled at its own
     * origin.
     */
    private static void resetTransform(View v) {
        try {
            v.setPivotX(0f); v.setPivotY(0f);
            v.setScaleX(1f); v.setScaleY(1f);
            v.setTranslationX(0f); v.setTranslationY(0f);
        } catch (Throwable ignore) { }
    }

    /**
     * Observer que reaplica o zoom quando o layout muda ou antes de desenhar,
     * para alcançar views adicionadas depois. Instalado uma vez por decor view.
     */
    private static void installLayoutWatcher(final Activity activity, View decor) {
        try {
            // A non-null tag means observers are already on this decor, so repeated applyNow calls
            // do not add more listeners.
            if (decor.getTag(TAG_LAYOUT_WATCHER) != null) return;

            final Handler h = new Handler(Looper.getMainLooper());
            // A one-element array works as a mutable flag shared by both listeners. While a
            // reapply is queued, further layout or pre-draw events are dropped, so a burst of
            // events leads to one walk.
            final boolean[] pending = new boolean[]{false};

            ViewTreeObserver vto = decor.getViewTreeObserver();
            if (vto == null) return;

            ViewTreeObserver.OnGlobalLayoutListener listener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Layout changes wait 140 ms and pre-draw waits 60 ms. Whichever fires
                        // first sets pending, and the other is ignored until that walk runs.
                        requestReapply(activity, h, pending, 140L);
                    }
                };

            ViewTreeObserver.OnPreDrawListener preDraw =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        requestReapply(activity, h, pending, 60L);
                        return true; // não cancela o draw
                    }
                };

            // The tag holds the pre-draw listener object, which also serves as the non-null marker
            // checked above.
            decor.setTag(TAG_LAYOUT_WATCHER, preDraw);
            vto.addOnGlobalLayoutListener(listener);
            vto.addOnPreDrawListener(preDraw);
        } catch (Throwable ignore) { }
    }

    private static void requestReapply(final Activity activity, Handler h,
            final boolean[] pending, long delayMs) {
        // Skipped while the chooser is open, while a walk is already queued, or once the activity
        // is finishing.
        if (chooserOpen || pending[0] || !isAlive(activity)) return;
        if (getLevel(activity) == 0) return; // não precisa reaplicar se sem zoom
        pending[0] = true;
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // pending is cleared before applyNow, so a layout caused by that walk's own size
                // changes can queue one more walk. In that walk the 0.5 px tolerance leaves the
                // sizes unchanged.
                pending[0] = false;
                applyNow(activity);
            }
        }, delayMs);
    }

    // -------------------------------------------------------------------------
    // Aplicação recursiva
    // -------------------------------------------------------------------------

    private static void applyZoom(View view, float scale, int webPercent) {
        // Depth-first walk over the whole tree. The type checks are separate ifs because a WebView
        // is also a ViewGroup, so it gets both the web zoom and the recursion.
        if (view == null) return;
        try {
            if (view instanceof WebView) {
                applyWebZoom((WebView) view, scale, webPercent);
            }

            if (view instanceof TextView) {
                TextView tv = (TextView) view;

                // Guarda o tamanho base original na primeira pass.
                // Isso evita acumulação: toda chamada parte do tamanho base,
                // nunca do tamanho já zoomado.
                Object stored = tv.getTag(TAG_BASE_TEXT_SIZE);
                // The first size recorded stays the base for the life of the view, so every walk
                // scales from it.
                float baseSize;
                if (stored instanceof Float) {
                    baseSize = (Float) stored;
                } else {
                    baseSize = tv.getTextSize();
                }

                // Text with zero size is left untouched and gets no stored base.
                if (baseSize > 0f) {
                    // Guarda o tamanho base
                    tv.setTag(TAG_BASE_TEXT_SIZE, baseSize);

                    // Example: a 40 px base at scale 1.35 in a parent that is not tight falls in
                    // the 32 to 42 px band. That gives min(1.35, 1.25) = 1.25, so the target is 50
                    // px; 8 px is the floor. Going back to level 0 gives scale 1.0 and restores
                    // the base size.
                    float es = effectiveTextScale(tv, baseSize, scale);
                    float target = Math.max(8f, baseSize * es);

                    // Só chama setTextSize se o valor mudou
                    if (Math.abs(tv.getTextSize() - target) > 0.5f) {
                        // Pixel units match getTextSize, which reports pixels. The tolerance check
                        // above stops repeated walks from re-setting an unchanged size and causing
                        // another layout.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, target);
                    }
                }
            }

            if (view instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) view;
                int count = g.getChildCount();
                for (int i = 0; i < count; i++) {
                    applyZoom(g.getChildAt(i), scale, webPercent);
                }
            }
        } catch (Throwable ignore) { }
    }

    private static void applyWebZoom(final WebView webView, float scale, int percent) {
        try {
            // Guard: não reinjeta se o percentual não mudou
            Object tag = webView.getTag(TAG_WEB_ZOOM);
            // Returns when this WebView already carries the same percent, so settings and script
            // run only the first time or after a level change. If reading the tag fails, the code
            // falls through and applies anyway.
            if (tag instanceof Integer && ((Integer) tag) == percent) return;
            webView.setTag(TAG_WEB_ZOOM, percent);
        } catch (Throwable ignore) { }

        // setTextZoom
        try {
            WebSettings ws = webView.getSettings();
            if (ws != null) {
                // Text zoom comes from the percent table. Wide viewport with overview mode makes
                // the page lay out at its declared viewport width and fit the screen.
                ws.setTextZoom(percent);
                ws.setUseWideViewPort(true);
                ws.setLoadWithOverviewMode(true);
            }
        } catch (Throwable ignore) { }

        // JS: ajuste de viewport para zoom de texto + UI
        try {
            // The script sets the text-size-adjust properties to the percent and exposes the scale
            // as a CSS custom property on the root. It adds one style element with a fixed id,
            // reused on later runs, that limits page and media width and hides horizontal
            // overflow. Its own try swallows page errors.
            String js = "(function(){try{"
                + "var p='" + percent + "%';"
                + "var s='" + scale + "';"
                + "document.documentElement.style.webkitTextSizeAdjust=p;"
                + "document.documentElement.style.textSizeAdjust=p;"
                + "document.documentElement.style.setProperty('--daltv-ui-zoom',s);"
                + "var st=document.getElementById('daltv-ui-zoom-style');"
                + "if(!st){st=document.createElement('style');st.id='daltv-ui-zoom-style';document.head.appendChild(st);}"
                + "st.textContent='html,body{max-width:100vw!important;overflow-x:hidden!important;}"
                + "*,*:before,*:after{box-sizing:border-box!important;}"
                + "img,video,canvas,iframe{max-width:100%!important;}';"
                + "}catch(e){}})();";
            webView.evaluateJavascript(js, null);
        } catch (Throwable ignore) { }
    }

    // -------------------------------------------------------------------------
    // effectiveTextScale
    // -------------------------------------------------------------------------

    /**
     * Decide quanto da escala requerida o TextView específico deve receber.
     *
     * Textos em pais com altura fixa apertada e textos grandes crescem menos
     * que textos pequenos.
     */
    private static float effectiveTextScale(final TextView view, float baseSize, float scale) {
        // Levels at or below 1 pass straight through; only growth is capped.
        if (scale <= 1f) return scale;

        // Verifica se o pai tem altura suficiente para aguentar crescimento
        try {
            ViewParent p = view.getParent();
            if (p instanceof View) {
                ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
                // Only a fixed positive parent height counts; MATCH_PARENT and WRAP_CONTENT are
                // negative constants and skip this check.
                if (lp != null && lp.height > 0) {
                    float heightPx = lp.height;
                    // Example: a 30 px base in a parent 90 px high is tight, since 90 < 102. Scale
                    // 1.45 is capped at 1.26, giving 37.8 px.
                    if (heightPx < baseSize * 3.4f) {
                        // Pai apertado vertical — cap conservador baseado na escala
                        if (scale >= 1.45f) return 1.26f;
                        if (scale >= 1.35f) return 1.22f;
                        if (scale >= 1.25f) return 1.18f;
                        if (scale >= 1.12f) return 1.10f;
                        return scale;
                    }
                }
            }
        } catch (Throwable ignore) { }

        // Textos grandes (baseSize em px)
        if (baseSize >= 64f) return Math.min(scale, 1.12f);
        if (baseSize >= 42f) return Math.min(scale, 1.18f);
        if (baseSize >= 32f) return Math.min(scale, 1.25f);

        return scale; // corpo de texto normal: zoom completo
    }

    // -------------------------------------------------------------------------
    // Clamp de bordas
    // -------------------------------------------------------------------------

    private static void enforceSafeBounds(View view) {
        // Turns off overscroll on each view and recurses through groups.
        if (view == null) return;
        try { view.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable ignore) { }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) view;
        int count = g.getChildCount();
        for (int i = 0; i < count; i++) {
            enforceSafeBounds(g.getChildAt(i));
        }
    }

    // -------------------------------------------------------------------------
    // Diálogo de seleção
    // -------------------------------------------------------------------------

    private static void maybeShowFirstRun(Activity activity) {
        // Offers the chooser until it is marked seen, but not while the dialog is open or in the
        // activity excluded by isTransientActivity.
        if (chooserOpen || isTransientActivity(activity)) return;
        // The stored seen flag is read only after the in-memory guards pass.
        if (prefs(activity).getBoolean(KEY_SEEN, false)) return;
        showChooser(activity, true);
    }

    private static boolean isTransientActivity(Activity activity) {
        // Matches the exact class name, so a subclass has a different name and is not excluded.
        try { return "com.milerix.ultra.MainActivity".equals(activity.getClass().getName()); }
        catch (Throwable ignore) { return false; }
    }

    /**
     * chooserOpen is set before the dialog is built. The dismiss listener clears it, and so does
     * the catch if building or showing throws.
     */
    private static void showChooser(final Activity activity, boolean firstRun) {
        if (!isAlive(activity) || chooserOpen) return;
        // Read once, so the preselected item and the scroll position in onShow both use the level
        // at open time.
        final int currentLevel = getLevel(activity);
        chooserOpen = true;

        try {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Ajuste de zoom")
                .setSingleChoiceItems(LABELS, currentLevel, new DialogInterface.OnClickListener() {
                    // Picking any item, including the current one, saves it through setLevel,
                    // which also marks the chooser seen.
                    @Override public void onClick(DialogInterface d, int which) {
                        setLevel(activity, which);
                        d.dismiss();
                    }
                })
                .setNegativeButton(firstRun ? "Agora não" : "Fechar", new DialogInterface.OnClickListener() {
                    // Only the first-run variant marks seen on this button. Dismissing with back
                    // or an outside touch marks nothing, so the chooser comes back on a later
                    // resume.
                    @Override public void onClick(DialogInterface d, int which) {
                        if (firstRun) markSeen(activity);
                        d.dismiss();
                    }
                })
                .create();

            // Runs on every way the dialog closes, so the flag is always released.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) { chooserOpen = false; }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface d) {
                    try {
                        // Scrolls the list to the current level and focuses it, so key navigation
                        // starts on the selected item.
                        ListView lv = dialog.getListView();
                        if (lv != null) {
                            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                            lv.setSelection(currentLevel);
                            lv.requestFocus();
                        }
                        // Same identity reset as resetTransform, applied to the dialog's own
                        // window.
                        Window w = dialog.getWindow();
                        if (w != null) {
                            View decor = w.getDecorView();
                            decor.setPivotX(0f); decor.setPivotY(0f);
                            decor.setScaleX(1f); decor.setScaleY(1f);
                            decor.setTranslationX(0f); decor.setTranslationY(0f);
                        }
                    } catch (Throwable ignore) { }
                }
            });

            dialog.show();
        } catch (Throwable t) {
            chooserOpen = false;
            // A failed first-run dialog is marked seen, so it is not retried on every resume.
            if (firstRun) markSeen(activity);
        }
    }

    // -------------------------------------------------------------------------
    // Persistência
    // -------------------------------------------------------------------------

    private static void setLevel(Activity activity, int level) {
        // An invalid index is saved as the default level.
        if (level < 0 || level >= LABELS.length) level = 0;
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next applyNow already reads the new level.
        prefs(activity).edit()
            .putInt(KEY_LEVEL, level)
            .putBoolean(KEY_SEEN, true)
            .apply();
        applyNow(activity);
        try { Toast.makeText(activity, "Zoom aplicado: " + LABELS[level], Toast.LENGTH_SHORT).show(); }
        catch (Throwable ignore) { }
    }

    /**
     * Sets only the seen flag and leaves the level unchanged.
     */
    private static void markSeen(Context context) {
        prefs(context).edit().putBoolean(KEY_SEEN, true).apply();
    }
}
