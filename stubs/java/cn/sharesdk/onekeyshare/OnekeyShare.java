/*
 * Stand-in for ShareSDK's OnekeyShare (the one-tap share panel). show hands the share on to
 * Android's share chooser: an ACTION_SEND of plain text with the title as subject and the text
 * followed by the url as text. The chooser shares plain text only, so the extra fields the
 * library's own platform pages use (title link, image, comment, site) have no place in it.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

	private String title;
	private String text;
	private String url;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text + " " + url);
		context.startActivity(Intent.createChooser(send, title));
	}

	/** No sign-in happens in the chooser. */
	public void disableSSOWhenAuthorize() {
	}

	/** Not shared by the chooser (see the top comment). */
	public void setTitleUrl(String titleUrl) {
	}

	/** Not shared by the chooser. */
	public void setImageUrl(String imageUrl) {
	}

	/** Not shared by the chooser. */
	public void setComment(String comment) {
	}

	/** Not shared by the chooser. */
	public void setSite(String site) {
	}

	/** Not shared by the chooser. */
	public void setSiteUrl(String siteUrl) {
	}
}
