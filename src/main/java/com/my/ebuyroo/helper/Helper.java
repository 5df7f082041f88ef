/*
 * Callbacks that WebDownloader uses to end loading and navigate back.
 */
package com.my.ebuyroo.helper;

public interface Helper {
    void loading();
    void finishLoading();
    void errorLoading();
    void webGoBack();
    void webLoadUrl(String url);
}
