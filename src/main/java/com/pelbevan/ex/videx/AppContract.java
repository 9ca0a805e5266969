/*
 * Holds shared keys and host lookups. The constant strings serve as intent extras, bundle and
 * preference keys, and local broadcast actions, and a few static ints act as index values. A host
 * id from 1 to 7 links three lookups that must stay in step: HostId maps a bare host label to the
 * id, HostName maps the id back, and _url_page_pattern gives the regular expression that match_url
 * tests a whole page URL against. The remaining methods are string helpers for downloads. They cut
 * a file name and extension out of a URL, choose a bundled asset icon path by extension, build
 * suggested media and thumbnail names for host 2, and clean format labels and video titles.
 */
package com.pelbevan.ex.videx;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

 @SuppressWarnings("SpellCheckingInspection, unused, FieldCanBeLocal")
public class AppContract
{
    public final static String _APPS_API_V_ = "API ";
    public final static String __API_ERR_ID_ = "http://api.example/app/dv/api/app/ver-id";
    public final static String __API_ERRS_ID_ = "http://api.example/app/dv/api/app/vid-shrt/err/";
    public final static String _VID_ERR_D_ = "IMG_ERR_INT";
    public final static String _ADAPTER_IMG_SVE_ = "D-ATER-IMG";
    public final static String __API_FEED_ = "http://api.example/app/api/v/feed/a/";

    public final static String __API_RE_ =  "http://api.example/app/dv/api/app/apps/id/";

    public final static String __APPS_LOCK_PTTRN__ = "pattern_switch";
    public final static String __APPS_PUSH_NOTIFICATION__ = "push_notification";
    public final static String _APP_RUN_ = "NEW INSTALL RUN";
    public final static String _FIRST_ID_ = "REGI_ID";
    public final static String _APP_FEED_ = "feed_back";

    public final static String FIRST_IN_1 = "SRT-D0-LF";
    public final static String FIRST_IN_2 = "SRT-D1-LF";
    public final static String FIRST_IN_3 = "SRT-IDX-LF";
    public final static String END_IN_1 = "SRT-D0-LE";
    public final static String END_IN_2 = "SRT-D1-LE";
    public final static String END_IN_3 = "SRT-IDX-LE";

    public final static String _FAG_SV_FNAME_ = "615339325654526c51453878655774455669593d";
    public final static String _FAG_FV_FNAME_ = "6476514d6f4a5252794245596f784b4262784a41";
    public final static String _FAG_HF_FNAME_ = "422f45587b2531322e795a6a554b2e6965766b73";
    public final static String _FAG_SA_FNAME_ = "c3a359c3b842c38657c3b272c39643c3bdc2b4537862";
    public final static String _FAG_SV_BFNAME_ = "34306b4d61294f71382d4c4066397d6d5256564a5b78";
    public final static String _FAG_HF_BFNAME_ = "c2a84dc38fc3aa796364372965c38dc394c381c2b52f";
    public final static String _REC_SEARCH_W_ = "search";

    public final static int REQUEST_CODE_PATTERN_CONFIRM = 1214;
    public final static int REQUEST_WRITE = 0;

    /**
     * These are not final, so any code can change them at run time. They start at 11, 12 and 13.
     */
    public static int _SRH_IND_ = 11;
    public static int _FAV_IND_ = 12;
    public static int _CF_IND_ = 13;

    public final static String __RECIVFEV__ = "fev_v";
    public final static String __RECEIVEHOST__ = "V_HST";
    public final static String __RECEIVEIMG__ = "IMG_URL";
    public final static String __RECEIVEVID__ = "ID";
    public final static String __RECEIVETITLE__ = "Title";
    public final static String __RV_FAV__ = "fav_not_ch";
    public final static String __RECINDEX__ = "fra";
    public final static String __REVCUT__ = "v_cout_";
    public final static String __REVDUR__ = "v_dur_";
    public final static String __REViURL__ = "v_img_url";
    public final static String __REC_RESUME__ = "RESUME";
    public final static String __REC_VW_POSITION__ = "POSITION-VIEW";
    public final static String __REC_LST_ID__ = "LST_ID";
    public final static String __REC_BUNDLE_IN__ = "bundle_view";
    public final static String __REPAGEHM__ = "PG_HM";


    public final static String __vid_id_b_ = "page_id_bundle";
    public final static String __save_file_b_ = "save_data_bundle";
    public final static String __media_label_b_ = "media_label_bundle";
    public final static String __page_url_b_ = "page_url_bundle";
    public final static String __url_key_b_ = "Key_url_bundle";
    public final static String __title_b_ = "title_bundle";
    public final static String __download_url_b_ = "download_url_bundle";
    public final static String __download_urls_b_ = "download_urls_bundle";
    public final static String __img_url_b_ = "img_url_bundle";
    public final static String __host_b_ = "host_bundle";
    public final static String __url_list_b_ = "List_url_bundle";
    public final static String __serial_list_b_ = "List_serial_bundle";

    public final static String __id_a__ = "App ID";
    public final static String __app_gmt__ = "App time";
    public final static String __VI_URL__ = "c_url";
    public final static String __UNLOCK__ = "unlock";
    /**
     * A static map from host id to label and URL pattern, shared by all callers. Entries are added
     * only in the private constructor, so the map holds them only after an instance has been
     * created.
     */
    public static HashMap<Integer, HostData> __host_d = new HashMap<>();

    private AppContract() {
        // The keys follow the numbering of HostId. put on an existing key replaces its value, so
        // creating a second instance rewrites the same seven entries instead of adding more.
        this.__host_d.put(1, new HostData("xvideo", "(https?)://(.*)xvideos.com/video(.*)/(.*)"));
        this.__host_d.put(2, new HostData("xhamster", "(https?)://(.*)xhamster.com/videos/(.*)"));
        this.__host_d.put(3, new HostData("faapy", "(https?)://(.*)faapy.com/videos/(.*)/(.*)"));
        this.__host_d.put(4, new HostData("instagram", "(https?)://(.*)instagram.com/(p|tv)/(.*)"));
        this.__host_d.put(5, new HostData("youtube", "(https?)://(.*)youtube.com/watch(.*)"));
        this.__host_d.put(6, new HostData("pornhub", "(https?)://(.*)pornhub.com/view_video.php?(.*)"));
        this.__host_d.put(7, new HostData("xnxx", "(https?)://(.*)xnxx.com/video-(.*)/(.*)"));
    }

    /**
     * A non-static inner class, so each instance carries a reference to an enclosing AppContract.
     * That is why it is built inside the constructor.
     */
    public class HostData
    {

        public String __name;
        public String __pattern;

        public HostData(String __name, String __pattern) {
            this.__name = __name;
            this.__pattern = __pattern;
        }
    }

    /**
     * Matches an exact, case-sensitive bare label, with no scheme or domain suffix. Hosts 2 and 5
     * each accept two labels. Null or any unknown label returns -1.
     */
    public static int HostId(String _host)
    {
        if ("xvideos".equals(_host))
            return 1;
        else if ("xhamster".equals(_host) || "m.xhamster".equals(_host))
            return 2;
        else if ("faapy".equals(_host))
            return 3;
        else if ("instagram".equals(_host))
            return 4;
        else if ("youtube".equals(_host) || "youtu.be".equals(_host))
            return 5;
        else if ("pornhub".equals(_host))
            return 6;
        else if ("xnxx".equals(_host))
            return 7;
        else
            return -1;
    }

    /**
     * Returns the pattern for ids 1 to 7 and the empty string for any other id, including the -1
     * that HostId returns for unknown hosts.
     */
    public static String _url_page_pattern(final int _id_)
    {
        String page_p = "";
        switch (_id_)
        {
            case 1:
                page_p = "(https?)://(.*)xvideos.com/video(.*)/(.*)";
                break;
            case 2:
                page_p = "(https?)://(.*)xhamster.com/videos/(.*)";
                break;
            case 3:
                page_p = "(https?)://(.*)faapy.com/videos/(.*)/(.*)";
                break;
            case 4:
                page_p = "(https?)://(.*)instagram.com/(p|tv)/(.*)";
                break;
            case 5:
                page_p = "(https?)://(.*)youtube.com/watch(.*)";
                break;
            case 6:
                page_p = "(https?)://(.*)pornhub.com/view_video.php?(.*)";
                break;
            case 7:
                page_p = "(https?)://(.*)xnxx.com/video-(.*)/(.*)";
                break;
            default:
                break;
        }
        return page_p;
    }



    /**
     * The pattern is compiled on every call. matches() requires the whole URL to fit the pattern,
     * not just a part of it. An unknown id yields the empty pattern, so only an empty URL matches;
     * for example, match_url("", -1) returns true.
     */
    public static boolean match_url(String __url, int _host)
    {
        Pattern pattern = Pattern.compile(_url_page_pattern(_host));
        Matcher matcher = pattern.matcher(__url);
        return matcher.matches();
    }

    /**
     * Maps an extension to an asset path in folder AA or AB. The comparison is exact and
     * case-sensitive, so "MP4" falls through to AA/file.png. A null ext also gets the default,
     * because TextUtils.equals accepts null.
     */
    public static String media_img(String ext)
    {
        String last_url = ext;

        if (TextUtils.equals(ext, "mp4"))
            last_url = "AA/mp4.png";
        else if (TextUtils.equals(ext, "png"))
            last_url = "AB/png.png";
        else if (TextUtils.equals(ext, "jpg"))
            last_url = "AA/jpg.png";
        else if (TextUtils.equals(ext, "avi"))
            last_url = "AA/avi.png";
        else if (TextUtils.equals(ext, "css"))
            last_url = "AA/css.png";
        else if (TextUtils.equals(ext, "csv"))
            last_url = "AA/csv.png";
        else if (TextUtils.equals(ext, "bmp"))
            last_url = "AA/bmp.png";
        else if (TextUtils.equals(ext, "doc"))
            last_url = "AA/doc.png";
        else if (TextUtils.equals(ext, "dreamweaver"))
            last_url = "AA/dreamweaver.png";
        else if (TextUtils.equals(ext, "dwg"))
            last_url = "AA/dwg.png";
        else if (TextUtils.equals(ext, "dat"))
            last_url = "AB/dat.png";
        else if (TextUtils.equals(ext, "dll"))
            last_url = "AB/dll.png";
        else if (TextUtils.equals(ext, "dmg"))
            last_url = "AB/dmg.png";
        else if (TextUtils.equals(ext, "doc"))
            last_url = "AB/doc.png";
        else if (TextUtils.equals(ext, "exe"))
            last_url = "AA/exe.png";
        else if (TextUtils.equals(ext, "fla"))
            last_url = "AA/fla.png";
        else if (TextUtils.equals(ext, "flash"))
            last_url = "AA/flash.png";
        else if (TextUtils.equals(ext, "flv"))
            last_url = "AB/flv.png";
        else if (TextUtils.equals(ext, "gif"))
            last_url = "AA/gif.png";
        else if (TextUtils.equals(ext, "html"))
            last_url = "AA/html.png";
        else if (TextUtils.equals(ext, "iso"))
            last_url = "AA/iso.png";
        else if (TextUtils.equals(ext, "javascript") || TextUtils.equals(ext, "js"))
            last_url = "AA/javascript.png";
        else if (TextUtils.equals(ext, "json-file"))
            last_url = "AA/json-file.png";
        else if (TextUtils.equals(ext, "mov"))
            last_url = "AB/mov.png";
        else if (TextUtils.equals(ext, "mp3"))
            last_url = "AA/mp3.png";
        else if (TextUtils.equals(ext, "mpg"))
            last_url = "AB/mpg.png";
        else if (TextUtils.equals(ext, "pdf"))
            last_url = "AA/pdf.png";
        else if (TextUtils.equals(ext, "php"))
            last_url = "AB/php.png";
        else if (TextUtils.equals(ext, "ps"))
            last_url = "AA/photoshop.png";
        else if (TextUtils.equals(ext, "ppt"))
            last_url = "AA/ppt.png";
        else if (TextUtils.equals(ext, "psd"))
            last_url = "AA/psd.png";
        else if (TextUtils.equals(ext, "raw"))
            last_url = "AB/raw.png";
        else if (TextUtils.equals(ext, "sql"))
            last_url = "AB/sql.png";
        else if (TextUtils.equals(ext, "svg"))
            last_url = "AA/svg.png";
        else if (TextUtils.equals(ext, "txt"))
            last_url = "AA/txt.png";
        else if (TextUtils.equals(ext, "wmv"))
            last_url = "AB/wmv.png";
        else if (TextUtils.equals(ext, "xls"))
            last_url = "AB/xls.png";
        else if (TextUtils.equals(ext, "xml"))
            last_url = "AA/xml.png";
        else if (TextUtils.equals(ext, "zip"))
            last_url = "AA/zip.png";
        else
            last_url = "AA/file.png";

        return last_url;
    }
    /**
     * Keeps the last path element, then cuts it at the first '?'. For example, "a/b/clip.mp4?x=1"
     * gives getName "clip.mp4?x=1", and dropping the tail from '?' leaves "clip.mp4".
     */
    public static String mediaFileName(String url)
    {
        File f = new File(url);
        String media_n = f.getName();
        int tosign = media_n.indexOf('?');
        if (tosign != -1)
            media_n = media_n.replace(media_n.substring(tosign),"");
        return media_n;
    }
    /**
     * Takes the text after the last '.' and then drops anything from the first '?'. For example,
     * "clip.mp4?x=1" gives "mp4". With no '.', lastIndexOf returns -1, so the whole string is
     * used.
     */
    public static String mediaExtension(String _filename_)
    {
        String filename = _filename_.substring(_filename_.lastIndexOf(".") + 1);
        String split[] = filename.split(Pattern.quote("?"));
        // If the text after the dot begins with '?', split[0] is empty and the '?' part is kept.
        // For example, "a.?x" returns "?x".
        if (!split[0].isEmpty())
        {
            filename = split[0];
        }
        return filename;
    }
    /**
     * Only host 2 gets a suggestion; every other id returns the empty string. For example, label
     * "720p", title "clip" and host 2 give HostName(2) + "__720p_clip". A null label or title is
     * joined in as "null".
     */
    public static String mediaNameSuggestion(String _media_label, String _media_title, int _host_id)
    {
        String _media_name_suggest = "";

        switch (_host_id)
        {
            case 2:
                _media_name_suggest = HostName(_host_id) + "__";
                _media_name_suggest += _media_label + "_";
                _media_name_suggest += _media_title;
                break;
        }
        return _media_name_suggest;
    }
    /**
     * By default it keeps the last path element of _file_name. For host 2 the file name is ignored
     * and the name is rebuilt from the host name, the literal 2 and the label; for example, label
     * "abc" gives HostName(2) + "_2_abc_.jpg". The same label therefore always gives the same
     * name.
     */
    public static String imgNameSuggestion(String _file_name, String _media_label, int _host_id)
    {
        String _media_name_ = new File(_file_name).getName();
        switch (_host_id)
        {
            case 2:
                _media_name_ = HostName(_host_id) + "_" + 2 + "_";
                _media_name_ += _media_label + "_" + ".jpg";
                break;
        }
        return _media_name_;
    }

    /**
     * Removes every run of digits followed by 'p', then spaces, parentheses and the word "best",
     * in that order. For example, "720p (best) mp4" becomes " (best) mp4", then "(best)mp4", then
     * "bestmp4", and finally "mp4".
     */
    public static String youtubeExt(String _i_tag)
    {
        String itag = _i_tag.replaceAll("[0-9]+p", "");
        String[] n_ex = {" ", "(", ")", "best"};
        for (String part : n_ex) itag = itag.replace(part, "");
        return itag;
    }

    /**
     * Turns HTML entities such as "&amp;" and every non-alphanumeric character into spaces, then
     * shortens space runs once, e.g. "Tom&amp;Jerry!" gives "Tom Jerry ". Runs of up to four
     * spaces become one; longer runs can leave two. Leading and trailing spaces are kept.
     */
    public static  String videoTitleRefine(String _title_text)
    {
        String h_ = _title_text;
        // Entities are replaced first, so "&amp;" becomes a single space. If only the second
        // pattern ran, "&" and ";" would become spaces and leave a stray "amp" word.
        String patterns[] = {"&[\\w]+;", "[^\\dA-Za-z]"};
        for (String pattern : patterns) h_ = h_.replaceAll(pattern, " ");
        return h_.replace("   ", " ").replace("  ", " ");
    }

    /**
     * The inverse of HostId for ids 1 to 7. Any other id returns the empty string, which would
     * then begin any name built from it.
     */
    public static String HostName(int _id_)
    {
        String host = "";
        switch (_id_)
        {
            case 1:
                host = "xvideos";
                break;
            case 2:
                host = "xhamster";
                break;
            case 3:
                host = "faapy";
                break;
            case 4:
                host = "instagram";
                break;
            case 5:
                host = "youtube";
                break;
            case 6:
                host = "pornhub";
                break;
            case 7:
                host = "xnxx";
                break;
            default:
                break;
        }
        return host;
    }

}
