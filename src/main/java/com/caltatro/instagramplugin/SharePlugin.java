/*
 * Offers a static helper that opens the system share chooser for a PNG file at a local path.
 */
package com.caltatro.instagramplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SharePlugin extends Activity {
	
	public static void InstagramShareImage(Activity act, String imageLoc)
	{
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        File media = new File(imageLoc); 
        Uri uri = Uri.fromFile(media);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        act.startActivity(Intent.createChooser(share, "Share to"));
	}
}
