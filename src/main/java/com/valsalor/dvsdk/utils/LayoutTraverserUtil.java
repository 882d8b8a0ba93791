package com.valsalor.dvsdk.utils;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

/**
 * Searches of a view tree.
 */
public interface LayoutTraverserUtil {
    /**
     * @return the views under root (root included) of one of the classes, or with one of the
     * content descriptions; the views inside a found view are not searched
     */
    List<View> findAdViews(View root, List<String> adClasses, List<String> contentDescriptions);

    /**
     * @return the first web view in the tree of view (view included), or null
     */
    WebView findWebView(View view);
}
