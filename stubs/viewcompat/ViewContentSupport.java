// Stand-in for androidx.core's ViewCompat.performReceiveContent: hands the payload to the view.
package viewcompat;

import android.view.ContentInfo;
import widgets.ReceivingEditText;

public final class ViewContentSupport {
    public static ContentInfo performReceiveContent(ReceivingEditText view, ContentInfo payload) {
        return view.performReceiveContent(payload);
    }
}
