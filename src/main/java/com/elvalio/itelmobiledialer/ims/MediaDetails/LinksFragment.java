package com.elvalio.itelmobiledialer.ims.MediaDetails;

import com.elvalio.itelmobiledialer.model.MimeType;

/**
 * The links tab: the messages of a chat that are web addresses.
 */
public class LinksFragment extends MediaFragment {
    @Override
    boolean accepts(MimeType mimeType) {
        return mimeType == MimeType.Link;
    }
}
