/*
 * Handles mention tokens of the form <id="uuid"; nick="name">: formatMention builds one, extractId
 * and extractNick read its parts, and linkifyMentions turns each token into a bold, clickable
 * "@nick " label that reports the id to a MentionClickListener. Other helpers add a clickable web
 * link to a TextView, start a mailto intent, shorten counts, cycle through a colour array and keep
 * one-shot boolean preferences.
 */
package com.solsalor.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.solsalor.android.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinkUtils {
    /**
     * Absent keys default to true, and a true value is at once replaced by false, so the first
     * call returns true and later calls return false. apply updates the in-memory preferences
     * immediately and writes to disk in the background.
     */
    public static boolean getAndClearBooleanPref(Activity activity, String key) {
        boolean value = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, true);
        if (value) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean(key, false);
            editor.apply();
        }
        return value;
    }

    public static String extractNick(String nick){
        String nickname = "";
        // The id must be a lower-case hex UUID in 8-4-4-4-12 form, where the last dash group of
        // four joins the eight hex digits after it. Group 1 is the id, and group 3 is the nick,
        // matched lazily up to the first closing quote and angle bracket.
        Pattern pattern = Pattern.compile("<id=\"([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})\"; " +
                "nick=\"(.*?)\">");
        Matcher matcher = pattern.matcher(nick);

        // Each match overwrites the result, so the last token's nick wins; with no token the empty
        // string is returned.
        while (matcher.find()) {
            nickname = matcher.group(3);

        }
        return nickname;
    }

    public static String capitalize(String value ){
        // Null and empty strings come back unchanged; only the first character is upper-cased,
        // using the default locale.
        return value != null && value.length() >= 1 ? value.substring(0, 1).toUpperCase() + value.substring(1) : value;
    }

    public static int getSearchColor(Context context, int index ) {
        int[] colors = context.getResources().getIntArray(R.array.searchColors);
        // Subtracts the array length until the index fits, which acts as index modulo length for
        // non-negative input: with 5 colours, index 12 becomes 7, then 2.
        if(index >= colors.length ) {
            return getSearchColor(context, index-colors.length );
        }
        else {
            return colors[index];
        }
    }

    public static class MentionSpanData {
        public String id;
        public String label;
        public String original;

        public MentionSpanData(String id, String label, String match) {
            this.id = id;
            this.label = label;
            this.original = match;
        }
    }


    public static void sendEmail(Activity activity, String subject, String body, String address){
        String uriText = "mailto:?";

        if(address != null){
            uriText = String.format("mailto:%s?",Uri.encode(address));
        }

        if(subject != null){
            uriText +="&subject="+Uri.encode(subject);
        }

        if(body != null){
            uriText +="&body="+Uri.encode(String.format("\n%s\n",body));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(uriText));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(sendIntent);
    }

    public static void setLinkText(final Activity activity, TextView textView, String textSource, String link, final String url,
                                   @ColorRes final int color) {
        // textSource must hold a %s placeholder; link is put in its place, so the link text
        // appears in the displayed string.
        String text = String.format(textSource, link);
        textView.setText(text);

        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(makeLinkSpan(activity, null, text, link, url,
                color), TextView.BufferType.SPANNABLE);

    }

    public static SpannableStringBuilder makeLinkSpan(final Activity activity, SpannableStringBuilder spannable, String text,
                                                      String link, final String url, @ColorRes final int color){
        if (spannable == null)  spannable = new SpannableStringBuilder(text);
        // With no link or no activity, the text comes back without any span.
        if (link == null || activity == null) return spannable;

        // Only the first occurrence of link gets the span.
        int start = text.indexOf(link);
        int end = start + link.length();

        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                activity.startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(activity.getResources().getColor(color));
            }
        };
        spannable.setSpan(span,start,end,0);

        return spannable;
    }

    public static String formatCount(int count) {
        String temp;
        // Above one million the count is shown in millions with one decimal, and from 1000 in
        // thousands: 2500000 gives "2.5m", 1500 gives "1.5k" and 999 gives "999". The default
        // locale sets the decimal mark.
        if(count > 1000000) {
            temp = String.format("%.1fm", (float)count/1000000);
        }
        else if(count >= 1000 ) {
            temp = String.format("%.1fk", (float)count/1000);
        }

        else {
            temp = String.format("%d", count);
        }
        return temp;
    }

    public static String formatMention(String id, String name ) {
        // Spaces and @ signs are removed from the name, so "Ann @Lee" becomes nick="AnnLee"; the
        // id is inserted unchanged.
        return String.format("<id=\"%s\"; nick=\"%s\">",id, name.replace(" ","").replace("@","").trim());
    }

    public static String extractId(String nick){
        String nickname = "";
        // Same pattern as extractNick, but this returns group 1, the id, of the last token.
        Pattern pattern = Pattern.compile("<id=\"([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})\"; " +
                "nick=\"(.*?)\">");
        Matcher matcher = pattern.matcher(nick);

        while (matcher.find()) {
            nickname = matcher.group(1);

        }
        return nickname;
    }

    public static SpannableStringBuilder linkifyMentions(String text, final MentionClickListener listener ) {
        ArrayList<MentionSpanData> spans = new ArrayList<MentionSpanData>();
        SpannableStringBuilder spannable = new SpannableStringBuilder(text == null ? "" : text);
        // Null text gives an empty spannable without any scanning.
        if (text == null) return spannable;

        Pattern mentionsPattern = Pattern.compile("<id=\"[a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8}\"; " +
                "nick=\".*?\">");
        Matcher matcher = mentionsPattern.matcher(text);

        // All tokens are collected first, so the text can be rewritten before any span positions
        // are computed.
        while (matcher.find()) {
            String label = String.format("@%s ", extractNick(matcher.group(0)));
            String id = extractId(matcher.group(0));
            spans.add(new MentionSpanData(id, label,matcher.group(0)));
        }
        for (MentionSpanData span: spans) {
            // String.replace changes every copy of a token; e.g. "hi " + token + " there" becomes
            // "hi @ann  there", with two spaces because the label ends in one.
            text = text.replace(span.original, span.label);
        }
        // One pass collapses each pair of spaces, turning that example into "hi @ann there" while
        // the label keeps its trailing space.
        text = text.replace("  ", " ");
        spannable = new SpannableStringBuilder(text);
        for (final MentionSpanData span: spans) {
            // Each occurrence of the label gets a span; the search resumes from the end of the
            // previous one.
            int start = text.indexOf(span.label);

            while (start >= 0) {
                int end = start + span.label.length();

                if(start > -1) {
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onMentionClick(span.id);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false);
                            ds.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                    }, start, end, 0);
                }
                start = text.indexOf(span.label, end);
            }

        }
        return spannable;

    }

    public interface MentionClickListener {
        void onMentionClick(String id);
    }
}
