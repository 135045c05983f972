package com.garrinex.account;

import androidx.core.content.FileProvider;

/** FileProvider for the downloaded update APKs used by the in-app installer. */
public final class UpdateFileProvider extends FileProvider { }
