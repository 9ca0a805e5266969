/*
 * Routes a fetched page to the matching extractor of one shared ExtractHostA, using a numeric host
 * code. The instance is created lazily on first use, and only the Context from that first call is
 * kept.
 */
package com.pelbevan.ex.videx.Ext;

import android.content.Context;
import android.os.Bundle;

public class ExtractManager
{
    private static ExtractManager __extManager_;
    ExtractHostA __ext_a;
    public static ExtractManager getInstance(Context c) {
        if(__extManager_ == null)
            __extManager_ = new ExtractManager(c);
        return __extManager_;
    }
    private ExtractManager(Context c)
    {
        __ext_a = new ExtractHostA(c);
    }
    public Bundle dataExtract(String[] head, String htmlCode_)
    {
        // head[0] is the host code from 1 to 7, and a non-numeric value throws. head[1] is stored
        // as the page URL before dispatch because extractors copy it into their result. An unknown
        // code returns an empty Bundle.
        int host = Integer.parseInt(head[0]);

        __ext_a.__pageUrl = head[1];

        Bundle data = new Bundle();

        switch (host)
        {
            case 1:
                data = __ext_a.xvideo(htmlCode_);
                break;
            case 2:
                data = __ext_a.xhamster(htmlCode_);
                break;
            case 3:
                data = __ext_a.faapy(htmlCode_);
                break;
            case 4:
                data = __ext_a.instagram(htmlCode_);
                break;
            case 5:
                data = __ext_a.youtube(htmlCode_);
                break;
            case 6:
                data = __ext_a.pornhub(htmlCode_);
                break;
            case 7:
                data = __ext_a.xnxx(htmlCode_);
                break;
            default:
                break;
        }
        return data;
    }



}
