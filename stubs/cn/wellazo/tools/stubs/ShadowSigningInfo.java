/*
 * Host stand-in (Robolectric shadow), not app code: it replaces Robolectric's own SigningInfo
 * shadow, whose fields stay null for a parsed package, so the framework's SigningInfo answers
 * getApkContentsSigners from the signing details the package parser filled.
 */
package cn.wellazo.tools.stubs;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
