// Stand-in for the data-binding runtime's TextViewBindingAdapter: sets a bound text, leaving the
// view alone when the text is unchanged (so a cursor or selection is kept).
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        boolean bothEmpty = TextUtils.isEmpty(text) && TextUtils.isEmpty(view.getText());
        if (!bothEmpty && !TextUtils.equals(text, view.getText())) view.setText(text);
    }
}
