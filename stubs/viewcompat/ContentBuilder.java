// Stand-in for androidx.core's ContentInfoCompat builder.
package viewcompat;

import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public interface ContentBuilder {
    void setLinkUri(Uri uri);

    void setExtras(Bundle extras);

    /**
     * Unlike androidx, build gives a platform ContentInfo, not ContentInfoCompat.
     */
    ContentInfo build();
}
