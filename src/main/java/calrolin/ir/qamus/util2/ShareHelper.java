/*
 * Starts activities from a Context through a small fluent API: launcher() makes an IntentLauncher,
 * whose methods open URLs or a store listing, and whose builder() yields a ShareBuilder for
 * plain-text ACTION_SEND. Every path ends in IntentLauncher.launch, which returns whether any
 * activity could be started.
 */
package calrolin.ir.qamus.util2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareHelper {
    public static IntentLauncher launcher(Context context) {
		return new ShareHelper.IntentLauncher(context);
	}

	public static class IntentLauncher {
		private final Context context;
		private CharSequence chooserTitle;
		private boolean useChooser;
		private Integer requestCode;
		
		private IntentLauncher(Context context) {
			this.context = context;
		}
		
		public ShareBuilder builder() {
			return new ShareBuilder(this);
		}
		
		public boolean openUrl(String url) {
			return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		
		public boolean openStoreListing(String packageId) {
			// Tries the market: scheme first, which needs a store app to handle it, and falls back
			// to the web listing when no activity accepts it.
			boolean result = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
			if (!result) {
				result = openUrl("http://play.google.com/store/apps/details?id=" + packageId);
			}
			return result;
		}
		
		public boolean launch(Intent intent) {
			// If the first attempt finds no activity it retries through a chooser; a failure there
			// is printed and gives false. With useChooser set, both attempts go through a chooser.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			boolean result = true;
			try {
				startIntent(useChooser? Intent.createChooser(intent, chooserTitle) : intent);
			} catch (ActivityNotFoundException e) {
				try {
					startIntent(Intent.createChooser(intent, chooserTitle));
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
					result = false;
				}
			}
			return result;
		}

		private void startIntent(Intent intent) {
			// With a request code set, context must be an Activity, or the cast throws
			// ClassCastException.
			if (requestCode == null) {
				context.startActivity(intent);
			} else {
				((Activity)context).startActivityForResult(intent, requestCode);
			}
		}
	}

	public static class ShareBuilder {
		private final IntentLauncher launcher;
		private String subject;
		private String text;
		
		private ShareBuilder(IntentLauncher launcher) {
			this.launcher = launcher;
		}
		
		public ShareBuilder setText(String text) {
			this.text = text;
			return this;
		}
		
		public boolean share() {
			// Throws before any intent is built if setText was never given a non-null value;
			// subject is added only when set.
			if (text == null) {
				throw new NullPointerException("Sharing text cannot be null");
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			if (subject != null) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return launcher.launch(intent);
		}
	}
}
