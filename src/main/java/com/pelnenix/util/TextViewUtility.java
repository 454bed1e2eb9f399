package com.pelnenix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Helpers for links in TextViews.
 */
public final class TextViewUtility {

    private TextViewUtility() {
    }

    /** Shows the links in the view's text without underlines; they still open as before. */
    public static void stripUnderlines(TextView textView) {
        Spannable text = SpannableString.valueOf(textView.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        textView.setText(text);
    }

    /**
     * Opens the links in the view's text through the Navigator; nx links carry the action context,
     * other links go out as they are.
     */
    public static void setNavigatorForLinks(TextView textView, Context context, TrackedParameterContext actionContext) {
        Spannable text = SpannableString.valueOf(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new NavigatorSpan(span.getURL(), context, actionContext.toString(),
                    !(span instanceof URLSpanNoUnderline)), start, end, flags);
        }
        textView.setText(text);
    }

    private static class URLSpanNoUnderline extends URLSpan {
        URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    private static class NavigatorSpan extends URLSpan {
        private final Context context;
        private final String actionContext;
        private final boolean underline;

        NavigatorSpan(String url, Context context, String actionContext, boolean underline) {
            super(url);
            this.context = context;
            this.actionContext = actionContext;
            this.underline = underline;
        }

        @Override
        public void onClick(View widget) {
            String url = getURL();
            boolean isAppUrl = url.startsWith("nx:");
            Navigator.getInstance().openUrl(isAppUrl ? CompassUriBuilder.addContext(url, actionContext) : url, context);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(underline);
        }
    }
}
