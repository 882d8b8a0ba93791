/*
 * Both searches are recursive, depth-first and in child order. collectAdViews adds a matching view
 * and does not look inside it. findWebView returns the first WebView in pre-order. The recursion
 * goes one call deeper for each level of the view tree.
 */
package com.valsalor.dvsdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class LayoutTraverserUtilImpl implements LayoutTraverserUtil {

    @Override
    public List<View> findAdViews(View root, List<String> adClasses, List<String> contentDescriptions) {
        List<View> adViews = new ArrayList<>();
        collectAdViews(root, adClasses, contentDescriptions, adViews);
        return adViews;
    }

    private void collectAdViews(View view, List<String> adClasses, List<String> contentDescriptions, List<View> adViews) {
        CharSequence description = view.getContentDescription();
        // A class matches only by the exact runtime class name, so a subclass of a listed class
        // does not match. A description matches only by exact string equality. A null list matches
        // nothing.
        if ((adClasses != null && adClasses.contains(view.getClass().getName()))
                || (description != null && contentDescriptions != null && contentDescriptions.contains(description.toString()))) {
            adViews.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAdViews(group.getChildAt(i), adClasses, contentDescriptions, adViews);
            }
        }
    }

    @Override
    public WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first non-null child result ends the search, so later siblings are not
                // visited.
                WebView webView = findWebView(group.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }
}
