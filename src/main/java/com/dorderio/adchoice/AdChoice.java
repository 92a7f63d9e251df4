/*
 * Builds a translucent white badge view with two child rows: an icon row shown at first, and a
 * hidden detail row holding text and an icon. Tapping the icon row swaps the rows and schedules
 * resetRunnable to collapse them after eight seconds. Tapping the detail row cancels that reset,
 * collapses at once, shows InfoDialog and notifies the Listener. Sizes, margins and the bitmap
 * come from the AdChoiceIcon held in styler, and every displayed or logged string is rebuilt at
 * run time from byte tables by decode and decodeString. InfoDialog shows either styler's opt-out
 * HTML or a page whose address decodeString builds, and hands each link tapped there to an
 * external activity.
 */
package com.dorderio.adchoice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Both rows send clicks to this class's onClick, which tells them apart by comparing the view
 * against the stored layout references.
 */
final class AdChoice extends LinearLayout implements View.OnClickListener {
    /**
     * Host callback; onClicked fires after a detail-row tap has opened the dialog.
     */
    interface Listener {
        void onStateChanged(boolean expanded);

        void onClicked();
    }

    /**
     * Must be an Activity for detail-row taps to work, because onClick casts it; LinkWebViewClient
     * also uses it to start external activities.
     */
    private Context context;
    /**
     * May be null; onClick checks before calling it.
     */
    private Listener listener;
    /**
     * Fetched once in the constructor and read for every dimension and for the bitmap.
     */
    private AdChoiceIcon styler;
    /**
     * After each transition exactly one of iconLayout and detailLayout is visible, which keeps
     * taps from reaching the hidden row.
     */
    private LinearLayout iconLayout;
    private LinearLayout detailLayout;

    public AdChoice(Context context, Listener listener) throws NullPointerException {
        super(context);

        Log.logInfo(decode(STRING_DATA[6], STRING_DATA[15], 68));

        this.context = context;
        this.listener = listener;
        this.styler = AdChoiceIcon.getInstance(context, null);

        setBackgroundColor(Color.WHITE);
        setAlpha(0.7F);

        iconLayout = new LinearLayout(context);
        iconLayout.setBackgroundColor(Color.WHITE);
        iconLayout.setAlpha(0.7F);

        // The collapsed row is a square, styler.getWidth() pixels on each side.
        LayoutParams iconLayoutParams =
                new LayoutParams(styler.getWidth(), styler.getWidth());
        iconLayout.setLayoutParams(iconLayoutParams);

        ImageView iconView = new ImageView(context);
        
        LayoutParams iconParams = new LinearLayout.LayoutParams(
                styler.getSize(false), styler.getSize(false));
        iconParams.setMargins(styler.getPaddingSmall(), styler.getPaddingSmall(), styler.getPaddingSmall(), styler.getPaddingSmall());
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundColor(Color.TRANSPARENT);
        // The bitmap is set only once styler reports it loaded; otherwise the ImageView stays
        // empty but keeps its size.
        if (styler != null)
            if (styler.isLoaded())
                iconView.setImageBitmap(styler.getBitmap());
        iconLayout.addView(iconView);

        detailLayout = new LinearLayout(context);
        detailLayout.setBackgroundColor(Color.WHITE);
        detailLayout.setAlpha(0.7F);

        // Width comes from getHeight() and height from getMargin(), as written.
        LayoutParams detailLayoutParams =
                new LayoutParams(styler.getHeight(), styler.getMargin());
        detailLayout.setLayoutParams(detailLayoutParams);

        TextView detailText = new TextView(context);
        LayoutParams detailTextParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        detailTextParams.leftMargin = styler.getGap();
        detailTextParams.bottomMargin = styler.getBorderWidth();
        detailTextParams.rightMargin = styler.getSpacing();
        detailText.setLayoutParams(detailTextParams);

        detailText.setMaxEms(50);
        // The label text is rebuilt from STRING_DATA, not read from resources.
        detailText.setText(decode(STRING_DATA[49], STRING_DATA[22], STRING_DATA[22]));
        detailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0F);
        detailText.setTextColor(Color.BLACK);

        ImageView detailIcon = new ImageView(context);

        LayoutParams detailIconParams = new LinearLayout.LayoutParams(
                styler.getSize(true), styler.getSize(true));
        detailIconParams.topMargin = styler.getHairline();
        detailIconParams.bottomMargin = styler.getHairline();
        detailIconParams.rightMargin = styler.getPaddingSmall();
        detailIcon.setLayoutParams(detailIconParams);
        detailIcon.setBackgroundColor(Color.TRANSPARENT);
        if (styler != null)
            if (styler.isLoaded())
                detailIcon.setImageBitmap(styler.getBitmap());

        detailLayout.addView(detailText);
        detailLayout.addView(detailIcon);
        // Starts hidden, so the badge first appears collapsed.
        detailLayout.setVisibility(GONE);

        iconLayout.setOnClickListener(this);
        detailLayout.setOnClickListener(this);

        addView(iconLayout);
        addView(detailLayout);
    }

    @Override
    public final void onClick(View v) {
        try {
            // Identity comparison; a click from any other view does nothing.
            if (v == iconLayout) {
                Log.logInfo(decode(STRING_DATA[40] - 1, STRING_DATA[48], STRING_DATA[74]));

                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setColor(Color.WHITE);
                // The radii are four x,y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the bottom-left corner is rounded, by styler.getInset().
                drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, styler.getInset(), styler.getInset()});

                // setBackground exists from API 16; older devices fall back to
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    detailLayout.setBackground(drawable);
                else
                    detailLayout.setBackgroundDrawable(drawable);
                // The same drawable instance also goes on this outer view, so both share one
                // rounded background while expanded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    setBackground(drawable);
                else
                    setBackgroundDrawable(drawable);

                detailLayout.setVisibility(View.VISIBLE);
                iconLayout.setVisibility(View.GONE);

                // getHandler() is null while the view is detached; the resulting exception is
                // caught below, leaving the row expanded with no automatic collapse.
                getHandler().postDelayed(resetRunnable, 8000L);
            } else if (v == detailLayout) {
                Log.logInfo(decode(STRING_DATA[25], STRING_DATA[25], STRING_DATA[49] - 1));

                // Drops the pending collapse so it cannot fire after this manual one; this does
                // nothing if none is queued.
                getHandler().removeCallbacks(resetRunnable);

                detailLayout.setVisibility(View.GONE);
                // Setting a plain color replaces the rounded drawable set on expansion.
                setBackgroundColor(Color.WHITE);
                setAlpha(0.7F);
                iconLayout.setVisibility(View.VISIBLE);

                // If context is not an Activity the cast throws, the catch logs it, and neither
                // the dialog nor the listener runs, although the row has already collapsed.
                InfoDialog dialog = new InfoDialog((Activity) context);
                dialog.show();
                if (listener != null) {
                    listener.onClicked();
                }
            }
        } catch (Exception e) {
            // Every failure in either branch is only logged as a warning, never rethrown to the
            // caller.
            Log.logWarn(decode(STRING_DATA[22], -STRING_DATA[9], STRING_DATA[20]), e);
        }
    }

    // Rebuilds an obfuscated string from STRING_DATA.
    private static String decode(int lengthKey, int valueKey, int indexKey) {
        int outIndex = -1;
        // The output length is 31 - lengthKey bytes.
        int length = 31 - lengthKey;
        byte[] data = AdChoice.STRING_DATA;
        // The first output byte is 2 * valueKey + 65.
        int value = 2 * valueKey;
        value += 65;
        // dataIndex is incremented before each read, so the first table byte used is
        // STRING_DATA[88 - indexKey].
        int dataIndex = 87 - indexKey;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (data == null) {
            previous = value;
            delta = dataIndex;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                dataIndex++;
                outIndex++;
                out[outIndex] = (byte) value;
                if (outIndex == length) {
                    // The String(byte[], int) constructor with high byte 0 maps each byte to a
                    // char from 0 to 255; intern() returns the pooled instance.
                    return new String(out, 0).intern();
                }
                previous = value;
                delta = data[dataIndex];
                emit = 0;
                continue;
            }
            // Each following byte is the previous byte plus the next table entry minus 4.
            value = previous + delta - 4;
            emit = 1;
        }
    }

    /**
     * Performs the same collapse as a detail-row tap, without the dialog; it is posted to the
     * view's handler, so it runs on that handler's thread.
     */
    Runnable resetRunnable = new Runnable() {
        @Override
        public final void run() {
            detailLayout.setVisibility(GONE);
            setBackgroundColor(Color.WHITE);
            setAlpha(0.7F);
            iconLayout.setVisibility(VISIBLE);
        }
    };

    /**
     * Entries serve both as deltas read by decode and as key arguments at the call sites, so
     * changing one byte can alter several strings.
     */
    private static final byte[] STRING_DATA = {95, 20, -123, -80, 41, -4, 13, -75, 77, -2, 16, 3, -74, 71, 13, 1, -2, 12, -2, 3,
            51, -9, 0, 23, -7, 9, -3, -67, 77, 9, -4, 13, -75, 77, -2, 16, 3, 55, -17, 6, 15, 8, -7, 10, 3, -74, 83, -8,
            4, 22, 1, 4, -9, 3, -64, 77, 9, -74, 72, 1, 4, -61, 71, 13, 1, -2, 12, 25, 11, 12, -10, 9, -3, -67, 84, 6,
            -5, 17, -17, 6, 26, -85, 84, 3, 1, 1, -2, 26, 39, -29, 41, 11, -2, -2, 6, 18};
    private static int reserved = 200;

    /**
     * An inner class, so it needs the enclosing AdChoice instance for styler and context.
     */
    final class InfoDialog extends Dialog {

        private final Activity activity;
        /**
         * Read both as deltas by decodeString and as key arguments at its call sites.
         */
        private static final byte[] DIALOG_STRING_DATA = {108, -72, -89, 47, -24, -11, -28, 4, -29, -9, -10, 3, 14, -22, 4, -30, -7, 58,
                -68, -23, -4, -10, -52, -14, -15, 3, -46, -11, -11, -11, -11, -11, -48, -17, 4, -24, 2, -25, -12, 60,
                -32, -42, -29, 3, -10, 57, -44, -46, -29, 6, -24, -13, 0, -21, -1, -16, -4, 60, -77, -34, 78, -44, -51,
                -20, -9, -16, -9, 0, -23, -11, -7, 43, 0, -11, -63, -12, -21, 2, -26, 55, -62, -19, -20, -9, -16, -9, 0,
                47, -64, -23, -9, 51, -61, -26, 54, -69, -16, -1, -12, -30, 63, -69, -23, -4, -10};
        private static int dialogReserved = 155;

        protected InfoDialog(final Activity activity) {
            super(activity, android.R.style.Theme_Holo_Dialog_MinWidth);
            this.activity = activity;
            // Touches outside leave the dialog open, but the back key still cancels it.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
            // Must come before setContentView below; requesting a window feature after content is
            // added throws.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            // Used only when styler has no opt-out HTML.
            String linkPage = decodeString(DIALOG_STRING_DATA[52], -DIALOG_STRING_DATA[38], -DIALOG_STRING_DATA[40]);

            // Converts dp to pixels, for example a 50dp bar at density 2.0 becomes 100 px.
            final float density = activity.getResources().getDisplayMetrics().density;

            RelativeLayout focus = new RelativeLayout(activity);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            focus.setLayoutParams(params);

            LinearLayout topLayout = new LinearLayout(activity);
            // Ids 10 and 11 are what the WebView's ABOVE and BELOW rules point to, so they must
            // stay distinct within focus.
            topLayout.setId(10);

            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ((int) (50f * density)));
            topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            topLayout.setLayoutParams(topParams);
            topLayout.setBackgroundColor(0xFF444444);

            TextView title = new TextView(activity);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER;
            title.setLayoutParams(titleParams);
            title.setText(decodeString(-DIALOG_STRING_DATA[54], DIALOG_STRING_DATA[71], DIALOG_STRING_DATA[12]));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                title.setTextAppearance(android.R.style.TextAppearance_DialogWindowTitle);
            } else {
                title.setTextAppearance(activity, android.R.style.TextAppearance_DialogWindowTitle);
            }
            // Color.parseColor throws IllegalArgumentException on a malformed string; since the
            // dialog is built inside AdChoice.onClick's try, that exception is logged there.
            title.setTextColor(Color.parseColor(decodeString(31, 81, -DIALOG_STRING_DATA[5])));
            title.setGravity(Gravity.CENTER);
            topLayout.addView(title);

            LinearLayout bottomLayout = new LinearLayout(activity);
            bottomLayout.setId(11);
            bottomLayout.setBackgroundColor(0xFF444444);
            final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomLayout.setLayoutParams(bottomParams);

            Button close = new Button(activity);
            close.setAllCaps(false);
            final LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            closeParams.setMargins((int) (30f * density), (int) (10f * density), (int) (30f * density), (int) (10f * density));
            close.setLayoutParams(closeParams);
            close.setText(decodeString(33, 49, -DIALOG_STRING_DATA[9]));
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(Color.parseColor(decodeString(31, 81, DIALOG_STRING_DATA[52])));
            close.setTextColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                close.setTextAppearance(android.R.style.TextAppearance_Medium);
            } else {
                close.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
            }
            bottomLayout.addView(close);

            final WebView page = new WebView(activity);
            // Software rendering is forced only on API 19 exactly.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                page.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // These rules place the WebView between the two bars by id, whatever order the views
            // are added in.
            pageParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
            pageParams.addRule(RelativeLayout.BELOW, topLayout.getId());
            page.setLayoutParams(pageParams);
            page.getSettings().setDefaultTextEncodingName(decodeString(33, 31, DIALOG_STRING_DATA[11]));
            // File and content-provider access are turned off, and on API 16+ file URLs may not
            // reach other origins.
            page.getSettings().setAllowFileAccess(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                page.getSettings().setAllowContentAccess(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                page.getSettings().setAllowFileAccessFromFileURLs(false);
                page.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            page.setWebChromeClient(new WebChromeClient());
            page.setWebViewClient(new LinkWebViewClient());
            page.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // Non-null, non-empty HTML is loaded as data with a null base URL; the MIME type and
            // encoding strings come from decodeString, the encoding from the same call used for
            // the default text encoding.
            if (getAdChoice().styler.getOptOut() != null && !getAdChoice().styler.getOptOut().isEmpty()) {
                page.loadDataWithBaseURL(null, getAdChoice().styler.getOptOut(),
                        decodeString(-DIALOG_STRING_DATA[8], DIALOG_STRING_DATA[52], DIALOG_STRING_DATA[52] + 5),
                        decodeString(33, 31, DIALOG_STRING_DATA[11]), null);
            } else {
                page.loadUrl(linkPage);
            }

            focus.addView(topLayout);
            focus.addView(bottomLayout);
            focus.addView(page);

            // The close button only dismisses; any WebView content is dropped with the dialog.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    dismiss();
                }
            });

            setContentView(focus);
        }

        // Rebuilds an obfuscated string from DIALOG_STRING_DATA.
        private static String decodeString(int lengthKey, int valueKey, int indexKey) {
            // The first output byte is 116 - valueKey.
            int value = 116 - valueKey;
            byte[] data = DIALOG_STRING_DATA;
            // Table reading starts at DIALOG_STRING_DATA[2 * indexKey + 4].
            int dataIndex = 2 * indexKey;
            dataIndex += 4;
            // The output length is 38 - lengthKey bytes.
            int length = 38 - lengthKey;
            int outIndex = -1;
            byte[] out = new byte[length];
            length--;
            int previous = 0;
            int delta = 0;
            int emit;
            if (data == null) {
                previous = length;
                delta = value;
                emit = 0;
            } else {
                emit = 1;
            }
            while (true) {
                if (emit != 0) {
                    outIndex++;
                    out[outIndex] = (byte) value;
                    if (outIndex == length) {
                        return new String(out, 0).intern();
                    }
                    previous = value;
                    delta = data[dataIndex];
                    emit = 0;
                    continue;
                }
                dataIndex++;
                // Each following byte is the previous byte minus the next table entry minus 11.
                value = previous + -delta - 11;
                emit = 1;
            }
        }

        /**
         * Gives the dialog code a way to reach the enclosing AdChoice, here to read its styler.
         */
        private AdChoice getAdChoice() {
            return AdChoice.this;
        }

        /**
         * Routes each navigation the page starts to an ACTION_VIEW intent instead of loading it in
         * place.
         */
        private final class LinkWebViewClient extends WebViewClient {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String clickedUrl) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedUrl));
                    // NEW_TASK lets the intent start from a context that may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception ignore) {
                }
                // Returning true keeps the WebView on its current page even when starting the
                // activity failed and was ignored.
                return true;
            }
        }
    }
}
