// Stand-in for the text field that receives committed content.
package widgets;

import android.content.Context;
import android.widget.EditText;

public class ReceivingEditText extends EditText {
    public ReceivingEditText(Context context) {
        super(context);
    }
}
