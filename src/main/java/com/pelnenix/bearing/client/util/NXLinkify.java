package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.SafeLinkMovementMethod;

import java.util.regex.Pattern;

/**
 * Links in item descriptions: HTML links, web addresses, e-mail addresses, phone numbers and the
 * app's own nx:// links become clickable, and a tap opens them through the Navigator. Also splits
 * mailto: links into their parts.
 */
public final class NXLinkify {

    private static final String TAG = NXLinkify.class.getSimpleName();
    private static final String NAVIGATOR = "com.pelnenix.bearing.client.navigator.Navigator";
    private static final Pattern NX_LINK = Pattern.compile("nx://[^\\s<>\"]+");
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    private NXLinkify() {
    }

    public static void setDescription(String description, TextView textView, final Context context) {
        if (description == null) {
            textView.setText(null);
            return;
        }
        Spannable text = HTML_TAG.matcher(description).find()
                ? new SpannableString(Html.fromHtml(description))
                : new SpannableString(description);
        // Linkify keeps spans only when it finds links, so the HTML anchors are kept by re-adding.
        URLSpan[] anchors = text.getSpans(0, text.length(), URLSpan.class);
        int[][] anchorRanges = new int[anchors.length][];
        for (int i = 0; i < anchors.length; i++) {
            anchorRanges[i] = new int[]{text.getSpanStart(anchors[i]), text.getSpanEnd(anchors[i])};
        }
        Linkify.addLinks(text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        Linkify.addLinks(text, NX_LINK, null);
        for (int i = 0; i < anchors.length; i++) {
            if (text.getSpans(anchorRanges[i][0], anchorRanges[i][1], URLSpan.class).length == 0) {
                text.setSpan(anchors[i], anchorRanges[i][0], anchorRanges[i][1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    open(url, context);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        textView.setMovementMethod(new SafeLinkMovementMethod());
    }

    /**
     * Opens a link through the app's Navigator (nx://, web, mailto:, tel:, PDF, ...). The Navigator
     * is reached by name, as UrlMap reaches the screens, because it in turn uses this class; when it
     * cannot be had the link is handed to the system.
     */
    static void open(String url, Context context) {
        try {
            Class<?> navigator = Class.forName(NAVIGATOR);
            Object instance = navigator.getMethod("getInstance").invoke(null);
            navigator.getMethod("openUrl", String.class, Context.class).invoke(instance, url, context);
        } catch (ReflectiveOperationException e) {
            CCLogger.warn(TAG, "open", "no navigator for " + url + ": " + e);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException notFound) {
                CCLogger.warn(TAG, "open", "nothing opens " + url);
            }
        }
    }

    /** The parts of a mailto: link (to, cc, bcc, subject, body); missing parts are null. */
    public static MailtoLinkParts parse(String mailto) {
        MailtoLinkParts parts = new MailtoLinkParts();
        if (mailto == null) {
            return parts;
        }
        String rest = mailto.regionMatches(true, 0, "mailto:", 0, 7) ? mailto.substring(7) : mailto;
        int query = rest.indexOf('?');
        parts.to = Uri.decode(query >= 0 ? rest.substring(0, query) : rest);
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = pair.substring(0, eq).toLowerCase(java.util.Locale.ENGLISH);
                String value = Uri.decode(pair.substring(eq + 1).replace("+", "%20"));
                if ("to".equals(key)) parts.to = parts.to == null || parts.to.isEmpty() ? value : parts.to + "," + value;
                else if ("cc".equals(key)) parts.cc = value;
                else if ("bcc".equals(key)) parts.bcc = value;
                else if ("subject".equals(key)) parts.subject = value;
                else if ("body".equals(key)) parts.body = value;
            }
        }
        return parts;
    }

    public static class MailtoLinkParts {
        String to;
        String cc;
        String bcc;
        String subject;
        String body;

        public String getTo() {
            return to;
        }

        public String getCc() {
            return cc;
        }

        public String getBcc() {
            return bcc;
        }

        public String getSubject() {
            return subject;
        }

        public String getBody() {
            return body;
        }
    }
}
