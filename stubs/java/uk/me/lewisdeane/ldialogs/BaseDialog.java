/* Stand-in for the L-Dialogs library's BaseDialog (uk.me.lewisdeane.ldialogs): an AlertDialog with
   an alignment setting and a styled title shared by CustomDialog and CustomListDialog. */
package uk.me.lewisdeane.ldialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BaseDialog extends AlertDialog {

    public enum Alignment {
        LEFT(Gravity.START | Gravity.CENTER_VERTICAL),
        CENTER(Gravity.CENTER);

        final int gravity;

        Alignment(int gravity) {
            this.gravity = gravity;
        }
    }

    public BaseDialog(Context context) {
        super(context);
    }

    protected BaseDialog(Context context, boolean darkTheme) {
        super(context, darkTheme ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    /**
     * Sets the title text and shows it in a TextView of the given colour (0 keeps the theme's),
     * size in sp and alignment.
     */
    protected void setStyledTitle(String title, int colorRes, int textSizeSp, Alignment alignment) {
        setTitle(title);
        TextView view = new TextView(getContext());
        view.setText(title);
        if (colorRes != 0) {
            view.setTextColor(getContext().getResources().getColor(colorRes));
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        view.setGravity(alignment.gravity);
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding / 2);
        setCustomTitle(view);
    }
}
