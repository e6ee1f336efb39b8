package com.elvalio.itelmobiledialer.ims.MediaDetails;

import com.elvalio.itelmobiledialer.model.MimeType;

/**
 * The documents tab: the files of a chat that are neither pictures, videos nor voice.
 */
public class DocumentsFragment extends MediaFragment {
    @Override
    boolean accepts(MimeType mimeType) {
        return mimeType == MimeType.Document;
    }
}
