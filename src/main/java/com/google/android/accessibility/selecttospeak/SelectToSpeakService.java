package com.google.android.accessibility.selecttospeak;

import cn.ellatix.autolab.ScanService;

/** The accessibility component the user enables; all of its work is ScanService's. */
public class SelectToSpeakService extends ScanService {
}
