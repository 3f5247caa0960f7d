// Stand-in for ShareSDK's OnekeyShare (a sharing service, not served): show() hands the title, text and link to the system share sheet.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title, text, url, site;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) { this.title = title; }

    public void setTitleUrl(String titleUrl) { }

    public void setText(String text) { this.text = text; }

    public void setImageUrl(String imageUrl) { }

    public void setUrl(String url) { this.url = url; }

    public void setComment(String comment) { }

    public void setSite(String site) { this.site = site; }

    public void setSiteUrl(String siteUrl) { }

    /**
     * Unlike ShareSDK's own share panel, this opens the Android chooser, titled with the site,
     * with subject and text.
     */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        context.startActivity(Intent.createChooser(send, site));
    }
}
