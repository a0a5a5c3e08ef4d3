/*
 * A generic web drawer item whose web page title follows its drawer title, including during
 * construction, and whose URL is not replaced by a null or empty value.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class NavDrawerItemWebLink extends NavDrawerItemWeb {
	public NavDrawerItemWebLink(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void setTitle(final String title) {
        super.setTitle(title);
        this.webTitle = title;
    }

    @Override
    public void setUrl(final String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
        }
    }
}
