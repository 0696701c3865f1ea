/*
 * Host shim for Robolectric, the app's host here: Robolectric's own TabHost shadow builds no tab
 * indicators; this shadow implements nothing, so the real TabHost runs.
 */
package com.gardebex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
