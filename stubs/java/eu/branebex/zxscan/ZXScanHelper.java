/*
 * Stand-in for the ZXScan camera scanner (a device, not to be had here): scan starts a scan
 * intent for a result, and whoever plays the camera answers it with the code in EXTRA_CODE.
 */
package eu.branebex.zxscan;

import android.app.Activity;
import android.content.Intent;

public class ZXScanHelper {
	public static final String ACTION_SCAN = "eu.branebex.zxscan.SCAN";
	public static final String EXTRA_CODE = "eu.branebex.zxscan.CODE";
	public static final String EXTRA_PLAY_SOUND = "eu.branebex.zxscan.PLAY_SOUND";
	public static final String EXTRA_LAYOUT = "eu.branebex.zxscan.LAYOUT";

	private static boolean playSoundOnRead = true;
	private static int customScanLayout = 0;

	public static void setPlaySoundOnRead(boolean play) {
		playSoundOnRead = play;
	}

	public static void setCustomScanLayout(int layout) {
		customScanLayout = layout;
	}

	public static void scan(Activity activity, int requestCode) {
		Intent intent = new Intent(ACTION_SCAN);
		intent.putExtra(EXTRA_PLAY_SOUND, playSoundOnRead);
		intent.putExtra(EXTRA_LAYOUT, customScanLayout);
		activity.startActivityForResult(intent, requestCode);
	}

	public static String getScannedCode(Intent data) {
		return data == null ? null : data.getStringExtra(EXTRA_CODE);
	}
}
