package de.draritra.gpsaugemobile.ui

import io.flutter.embedding.android.FlutterActivity

/**
 * The Flutter screen of phones, started on the cached engine "gpsauge_mobile" (tab devices use
 * MainFlutterActivity, which is also their launcher). Everything it shows comes from that engine.
 */
class NormalFlutterActivity : FlutterActivity()
