// Stand-in for androidx.core's InputContentInfoCompat and the API 31 ContentInfoCompat builder.
package inputcontent;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import viewcompat.ContentBuilder;

public final class ContentPayload implements ContentBuilder {
    public Object impl;
    public final ContentInfo.Builder builder;

    public ContentPayload(ClipData clip, int source) {
        this.builder = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void setLinkUri(Uri uri) {
        builder.setLinkUri(uri);
    }

    @Override
    public void setExtras(Bundle extras) {
        builder.setExtras(extras);
    }

    /**
     * Gives the platform ContentInfo itself, where the androidx builder wraps it in a
     * ContentInfoCompat.
     */
    @Override
    public ContentInfo build() {
        return builder.build();
    }
}
