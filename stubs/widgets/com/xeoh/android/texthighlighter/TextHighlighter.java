// Stand-in for xeoh's TextHighlighter: colours every match of a keyword in its target TextViews
// with spans. highlight() sets the keyword and applies it; invalidate() applies it again (for
// targets whose text has changed).
package com.xeoh.android.texthighlighter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class TextHighlighter {
    /** Finds keyword in text from index from; returns the match's start or -1. */
    public interface Matcher {
        int find(String text, String keyword, int from);
    }

    public static final Matcher CASE_INSENSITIVE_MATCHER = (text, keyword, from) -> {
        for (int i = from; i + keyword.length() <= text.length(); i++)
            if (text.regionMatches(true, i, keyword, 0, keyword.length())) return i;
        return -1;
    };

    private final Set<TextView> targets = Collections.newSetFromMap(new WeakHashMap<>());
    private int foregroundColor;
    private String keyword = "";

    public TextHighlighter setForegroundColor(int color) {
        foregroundColor = color;
        return this;
    }

    public TextHighlighter addTarget(TextView view) {
        targets.add(view);
        return this;
    }

    public TextHighlighter highlight(String keyword, Matcher matcher) {
        this.keyword = keyword == null ? "" : keyword;
        return invalidate(matcher);
    }

    public TextHighlighter invalidate(Matcher matcher) {
        for (TextView view : targets) {
            String text = view.getText().toString();
            SpannableString spans = new SpannableString(text);
            for (int at = keyword.isEmpty() ? -1 : matcher.find(text, keyword, 0); at >= 0;
                 at = matcher.find(text, keyword, at + keyword.length()))
                spans.setSpan(new ForegroundColorSpan(foregroundColor), at, at + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spans);
        }
        return this;
    }
}
