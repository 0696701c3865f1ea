/*
 * Host shim for Robolectric: lets the real TabHost.TabSpec run (see RealTabHost).
 */
package com.gardebex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
