/*
 * A dialog built in code: a horizontal LinearLayout holding an indeterminate spinner followed by a
 * text view, with padding on all sides.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text. */
public class ProgressDialog extends Dialog {
    /**
     * Callers set the message through this view; it starts with no text.
     */
    public final TextView messageView;

    public ProgressDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setPadding(30, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
    }
}
