package com.jalrozo.megacash.util;

import android.support.v4.content.FileProvider;

/**
 * Subclass of {@link FileProvider}.
 */
public class GenericFileProvider extends FileProvider {
}
