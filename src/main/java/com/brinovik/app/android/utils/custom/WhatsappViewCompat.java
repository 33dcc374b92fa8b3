package com.brinovik.app.android.utils.custom;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WhatsApp-style formatting: *bold* and _italic_. A marker pair counts only at word edges, so
 * names like a_b_c (in links, files) stay as they are.
 */
public class WhatsappViewCompat {

    private static final Pattern BOLD = Pattern.compile("(?<!\\w)\\*([^*\\n]+)\\*(?!\\w)");
    private static final Pattern ITALIC = Pattern.compile("(?<!\\w)_([^_\\n]+)_(?!\\w)");

    /**
     * Styled text for display, markers removed.
     */
    public static CharSequence extractFlagsForTextView(String text) {
        return applyFlags(text, false);
    }

    /**
     * Styles the text between markers; keepMarkers leaves the markers in (the message field, whose
     * text is sent as typed).
     */
    public static CharSequence applyFlags(String text, boolean keepMarkers) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        applyStyle(builder, BOLD, Typeface.BOLD, keepMarkers);
        applyStyle(builder, ITALIC, Typeface.ITALIC, keepMarkers);
        return builder;
    }

    private static void applyStyle(SpannableStringBuilder builder, Pattern pattern, int style, boolean keepMarkers) {
        List<int[]> matches = new ArrayList<>();
        Matcher matcher = pattern.matcher(builder.toString());
        while (matcher.find()) {
            matches.add(new int[]{matcher.start(), matcher.end()});
        }
        // From the last match back, so removing markers does not move the matches still to do.
        for (int i = matches.size() - 1; i >= 0; i--) {
            int start = matches.get(i)[0];
            int end = matches.get(i)[1];
            builder.setSpan(new StyleSpan(style), start + 1, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!keepMarkers) {
                builder.delete(end - 1, end);
                builder.delete(start, start + 1);
            }
        }
    }
}
