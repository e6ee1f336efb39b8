package com.elvalio.itelmobiledialer.util;

import androidx.core.content.FileProvider;

/**
 * The app's file provider (authority "&lt;package&gt;.my.package.name.provider", paths in
 * res/xml/provider_paths.xml): chat files are handed to the camera, the share sheet and viewers
 * as content:// uris through {@link FileProvider#getUriForFile}.
 */
public class GenericFileProvider extends FileProvider {
}
