/*
 * Checks under Robolectric that the manifest's package name, version code and version name equal
 * those in BuildConfig, and that the first permission it declares is JPUSH_MESSAGE.
 */
package com.solvito.wantiku;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void theManifestAgreesWithBuildConfigAndDeclaresThePushPermission() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		assertEquals(BuildConfig.APPLICATION_ID, info.packageName);
		assertEquals(BuildConfig.VERSION_CODE, info.versionCode);
		assertEquals(BuildConfig.VERSION_NAME, info.versionName);
		// permissions is filled only because GET_PERMISSIONS was asked for, and this check depends
		// on the order in which permissions are declared.
		assertEquals(Manifest.permission.JPUSH_MESSAGE, info.permissions[0].name);
	}
}
