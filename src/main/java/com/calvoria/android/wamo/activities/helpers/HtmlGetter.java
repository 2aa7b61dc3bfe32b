/*
 * Receives HTML from a WebView's JavaScript through extractImgTags, stores it in html and notifies
 * registered observers.
 */
package com.calvoria.android.wamo.activities.helpers;

import android.webkit.JavascriptInterface;

import java.util.Observable;

public class HtmlGetter extends Observable {

    public String html;

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void extractImgTags(String html) {
        this.html = html;
        setChanged();
        notifyObservers();
    }

}
