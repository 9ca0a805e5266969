/*
 * Pulls downloadable media links and page metadata out of already fetched HTML, with one inner
 * extractor class per supported host and one public method per host that builds a fresh extractor
 * and runs it. The caller must set __pageUrl first, because every extractor copies it into its
 * result, and each extractor writes its own fixed host number into the shared __hostId before
 * putting it in the Bundle. Extractors find script text or meta tags with Jsoup, cut values out
 * with greedy regular expressions, and parse embedded JSON with org.json where needed. Most return
 * parallel Key_url_bundle (quality labels) and List_url_bundle (URLs) arrays, while instagram_ext
 * uses download_url_bundle or download_urls_bundle instead.
 */
package com.pelbevan.ex.videx.Ext;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelbevan.ex.videx.AppContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExtractHostA {

    /**
     * 說明 : 得到有關直接下載連結...等信息
     */
    class xvideo_ext {
        /**
         * Each capture is greedy and "." stops at line ends, so it runs to the last quote on that
         * line that is followed by ")" or ";" ("[);]" is a one-character class, not a literal
         * ");").
         */
        String __video_pattern_h = "html5player.setVideoUrlHigh[(]'(.*)'[);]";
        String __video_pattern_l = "html5player.setVideoUrlLow[(]'(.*)'[);]";
        String __pic_pattern_ = "html5player.setThumbUrl169[(]'(.*)'[);]";
        String __id_pattern_ = "HTML5Player[(]'html5video'\\, '(.*)'[)];";
        String __title_pattern_ = "html5player.setVideoTitle[(]'(.*)'[);]";

        /**
         * Looks through script elements in document order and stops at the first one that yields a
         * high-quality URL. The Bundle is filled even when nothing matched, leaving empty strings
         * for the URLs, id and title.
         */
        public Bundle video_info(String htmlCode_)
        {
            String download_url_h = "", download_url_l = "", page_id = "", title = "";
            // Set before the Bundle is built, since the Bundle reads the shared field.
            ExtractHostA.this.__hostId = 1;

            Document doc = Jsoup.parse(htmlCode_);
            Elements script = doc.select("script");

            for(Element c : script) {
                Pattern h = Pattern.compile(__video_pattern_h);
                Pattern l = Pattern.compile(__video_pattern_l);
                Pattern i = Pattern.compile(__id_pattern_);
                Pattern t = Pattern.compile(__title_pattern_);

                Matcher mh = h.matcher(c.html());
                Matcher ml = l.matcher(c.html());
                Matcher mi = i.matcher(c.html());
                Matcher mt = t.matcher(c.html());
                // The four finds are chained with &&, so values are taken only when all four
                // patterns match again. Example: a script with both URL calls but no setVideoTitle
                // call fails at mt.find() and contributes nothing. If a script has several
                // matches, the last complete set wins.
                while (mh.find() && ml.find() && mi.find() && mt.find()) {
                    download_url_h = mh.group(1);
                    download_url_l = ml.group(1);
                    page_id = mi.group(1);
                    title = mt.group(1);
                }
                if(!download_url_h.isEmpty())
                    break;
            }
            Bundle data = new Bundle();


            data.putString("img_url_bundle", null);
            data.putString("page_url_bundle", __pageUrl);
            data.putInt("host_bundle", __hostId);
            data.putString("page_id_bundle", page_id);
            data.putString("title_bundle", AppContract.videoTitleRefine(title));


            // Parallel arrays: index 0 pairs "High" with the high URL, and index 1 pairs "Low"
            // with the low URL.
            String[] key = new String[]{"High", "Low"};
            String[] url = new String[]{download_url_h, download_url_l};

            data.putStringArray("Key_url_bundle", key);
            data.putStringArray("List_url_bundle", url);
            return  data;
        }
    }

    class xhamster_ext{
        /**
         * Captures the JSON that follows "video_box", on the same line, up to the last ",
         * pluginSettings);" on that line.
         */
        String __json_pattern_ = "\"video_box\",\\s*(.*),\\s*pluginSettings[)];";
        String __title_pattern_ = "itemprop=\"name\">(.*)</title>";

        /**
         * Matches against the whole raw HTML rather than individual script elements. The captured
         * JSON is dumped to the cache file before it is parsed.
         */
        public Bundle videoInfo(String html)
        {
            String json_result = "", title = "";
            ExtractHostA.this.__hostId = 2;

            Log.i("xh_net", "here");
                Pattern j = Pattern.compile(__json_pattern_);
                Pattern t = Pattern.compile(__title_pattern_);
                Matcher mj = j.matcher(html);
                Matcher mt = t.matcher(html);
                // Both finds must succeed in the same pass, so the JSON and the title are taken
                // together or not at all.
                while (mj.find() && mt.find()) {
                    json_result = mj.group(1);
                    title = mt.group(1);
                }
            // Runs even when nothing matched, in which case an empty string is written.
            writeData(json_result);
            Bundle data = new Bundle();

            try {
                // An empty or malformed capture throws here, and the catch returns a Bundle with
                // no entries.
                JSONObject o = new JSONObject(json_result);
                int vid = o.getInt("videoId");



                data.putString("img_url_bundle", null);
                data.putString("page_url_bundle", __pageUrl);
                data.putInt("host_bundle", __hostId);
                data.putString("page_id_bundle", Integer.toString(vid));
                data.putString("title_bundle", AppContract.videoTitleRefine(title));

                // Follows sources.standard.mp4. Each array entry supplies one label and URL at the
                // same index, so two entries give two-element key and URL arrays. If an entry
                // lacks either field, the metadata already put in the Bundle remains but the URL
                // arrays are never added.
                JSONArray mp4 = o.getJSONObject("sources").getJSONObject("standard").getJSONArray("mp4");

                String[] k = new String[mp4.length()];
                String[] v = new String[mp4.length()];

                for(int i = 0; i < mp4.length(); i++)
                {
                    String label = mp4.getJSONObject(i).getString("label");
                    String url = mp4.getJSONObject(i).getString("url");
                    k[i] = label;
                    v[i] = url;
                }
                data.putStringArray("Key_url_bundle", k);
                data.putStringArray("List_url_bundle", v);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    class faapy_ext{
        /**
         * The video capture runs to the last quote of the og:video meta tag. The title capture
         * takes everything after content=" in the og:title meta tag, as instagram_ext reads it.
         */
        String __video_pattern_ = "content=\"(.*)\"";
        String __title_pattern_ = "content=\"(.*)";

        /**
         * Matches against each meta element's serialized HTML (toString), not its attribute value,
         * so the regex sees the literal content="..." text.
         */
        public Bundle videoInfo(String html)
        {
            String video = "", title = "";
            ExtractHostA.this.__hostId = 3;

            Document doc = Jsoup.parse(html);

            // The first og:video tag that yields a non-empty capture wins, and later tags are
            // ignored.
            for(Element c : doc.select("meta[property=og:video]")) {
                Matcher mv = Pattern.compile(__video_pattern_).matcher(c.toString());
                while (mv.find()) {
                    video = mv.group(1);
                }
                if(!video.isEmpty())
                    break;
            }
            // The title capture keeps everything after content=" in the serialized tag, including
            // the closing quote and bracket, and that text is passed to videoTitleRefine.
            for(Element c : doc.select("meta[property=og:title]")) {
                Matcher mt = Pattern.compile(__title_pattern_).matcher(c.toString());
                while (mt.find()) {
                    title = mt.group(1);
                }
                if(!title.isEmpty())
                    break;
            }
            Bundle data = new Bundle();

            // Without an og:video tag the bundle stays empty.
            if(video.isEmpty())
                return data;

            data.putString("img_url_bundle", null);
            data.putString("page_url_bundle", __pageUrl);
            data.putInt("host_bundle", __hostId);
            // No page id is available from these meta tags, so null is stored.
            data.putString("page_id_bundle", null);
            data.putString("title_bundle", AppContract.videoTitleRefine(title));

            // A single URL is reported under the label "High".
            data.putStringArray("Key_url_bundle", new String[]{"High"});
            data.putStringArray("List_url_bundle", new String[]{video});
            return data;
        }
    }

    class instagram_ext{
        /**
         * Captures the text after window._sharedData = up to the last ";" on that line, which is
         * expected to be one JSON object.
         */
        String __json_pattern_ = "window\\._sharedData\\s*=\\s*(.*);";
        String __title_pattern_ = "content=\"(.*)";

        /**
         * Takes the JSON from the first script that matches and the title from the first og:title
         * tag with a non-empty capture, then reads the shortcode_media object. On any JSON failure
         * the exception is swallowed and whatever was already put in the Bundle is returned.
         */
        public Bundle videoInfo(String html)
        {
            String js = "", title = "";
            ExtractHostA.this.__hostId = 4;

            Document doc = Jsoup.parse(html);

            Elements script = doc.select("script");
            Elements txt = doc.select("meta[property=og:title]");

            for(Element c : script) {
                Pattern j = Pattern.compile(__json_pattern_);
                Matcher mj = j.matcher(c.html());
                while (mj.find()) {
                    js = mj.group(1);
                }

                if(!js.isEmpty())
                    break;
            }
            for(Element c : txt)
            {
                Pattern t = Pattern.compile(__title_pattern_);
                Matcher mt = t.matcher(c.toString());
                while (mt.find()) {
                    title = mt.group(1);
                }
                if(!title.isEmpty()) {
                    title = AppContract.videoTitleRefine(title);
                    break;
                }
            }
            Bundle data = new Bundle();

            try {

                // An empty js string throws immediately, so a page without the data script yields
                // an empty Bundle.
                JSONObject obj = new JSONObject(js);
                // The path is entry_data.PostPage[0].graphql.shortcode_media, and a missing level
                // throws before any key is written.
                JSONObject j = obj.getJSONObject("entry_data").getJSONArray("PostPage").
                        getJSONObject(0).getJSONObject("graphql").getJSONObject("shortcode_media");
                String typeName = j.optString("__typename");
                String id = j.optString("id");
                String shortCode = j.optString("shortcode");

                List<String> download_url = new ArrayList<>();

                data.putString("img_url_bundle", null);
                data.putString("page_url_bundle", __pageUrl);
                data.putInt("host_bundle", __hostId);
                data.putString("page_id_bundle", id);
                // Fallback when the page has no og:title. For example, shortcode "abc" gives the
                // title "instagram_abc".
                if(title.isEmpty()) {
                    title = "instagram_" + shortCode;
                }
                data.putString("title_bundle", AppContract.videoTitleRefine(title));

                // Three media shapes are handled. A sidecar gives a URL array, a single video
                // gives video_url, and a single image gives display_url. Any other type name
                // leaves the Bundle with metadata only.
                if (TextUtils.equals(typeName, "GraphSidecar")) {

                    JSONArray edges = j.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");

                    // URLs keep the order of the edges, and child types other than GraphVideo and
                    // GraphImage are skipped without a placeholder.
                    for(int i = 0; i < edges.length(); i++) {
                        JSONObject children = edges.getJSONObject(i);

                        JSONObject node = children.getJSONObject("node");

                        String node_typeName = node.optString("__typename");

                        if(TextUtils.equals(node_typeName, "GraphVideo"))
                        {
                            download_url.add(node.optString("video_url"));
                        }

                        else if(TextUtils.equals(node_typeName, "GraphImage"))
                        {
                            download_url.add(node.optString("display_url"));
                        }
                    }

                    data.putStringArray("download_urls_bundle", download_url.toArray(new String[download_url.size()]));

                } else if (TextUtils.equals(typeName, "GraphVideo")) {
                    data.putString("download_url_bundle", j.getString("video_url"));
                }

                else if (TextUtils.equals(typeName, "GraphImage")) {
                    data.putString("download_url_bundle", j.optString("display_url"));
                }



            } catch (JSONException e) {
            }
            return data;
        }
    }

    class youtube_ext{
        private static final String __name_value_separator = "=";
        private static final String __par_separator = "&";
        /**
         * "[^\n]+" is greedy, so the capture is the rest of the line up to its last ";".
         */
        String __JS_PLAYER_ = "ytplayer\\.config\\s*=\\s*([^\\n]+);";
        /**
         * Maps itag values to display labels. Several codes share a label, for example "139",
         * "140" and "141".
         */
        public HashMap<String, String> __resolution = new HashMap<>();


        youtube_ext()
        {
            __resolution.put("5", "240p   flv");
            __resolution.put("6", "270p   flv");
            __resolution.put("17", "144p   3gp");
            __resolution.put("18", "360p   mp4(best)");
            __resolution.put("22", "720p   mp4(best)");
            __resolution.put("34", "360p   flv");
            __resolution.put("35", "480p   flv");
            __resolution.put("36", "240p   3gp");
            __resolution.put("37", "1080p  mp4");
            __resolution.put("38", "3072p  mp4");
            __resolution.put("43", "360p   webm");
            __resolution.put("44", "480p   webm");
            __resolution.put("45", "720p   webm");
            __resolution.put("46", "1080p  webm");
            __resolution.put("59", "480p   mp4");
            __resolution.put("78", "480p   mp4");
            __resolution.put("82", "360p   mp4");
            __resolution.put("83", "480p   mp4");
            __resolution.put("84", "720p   mp4");
            __resolution.put("85", "1080p  mp4");
            __resolution.put("100", "360p   webm");
            __resolution.put("101", "480p   webm");
            __resolution.put("102", "720p   webm");
            __resolution.put("139", "Audio only m4a");
            __resolution.put("140", "Audio only m4a");
            __resolution.put("141", "Audio only m4a");
            __resolution.put("167", "480p   webm");
            __resolution.put("168", "480p   webm");
            __resolution.put("170", "1080p  webm");
            __resolution.put("171", "Audio only webm");
            __resolution.put("172", "Audio only webm");
            __resolution.put("242", "240p   webm");
            __resolution.put("243", "360p   webm");
            __resolution.put("244", "480p   webm");
            __resolution.put("245", "480p   webm");
            __resolution.put("246", "480p   webm");
            __resolution.put("247", "480p   webm");

        }
        /**
         * Holds the last match. If nothing matches it stays null, the JSON parse throws, and the
         * catch-all returns the empty Bundle.
         */
        String __jsResult_;
        public Bundle videoInfo(String html)
        {
            Bundle data = new Bundle();
            ExtractHostA.this.__hostId = 5;

            try{

                Pattern c1 = Pattern.compile(__JS_PLAYER_, Pattern.MULTILINE);
                Matcher mc = c1.matcher(html);
                while(mc.find())
                {
                    __jsResult_ = mc.group(1);
                }
                JSONObject obj = new JSONObject(__jsResult_);
                JSONObject args = obj.getJSONObject("args");
                String data_ = args.getString("url_encoded_fmt_stream_map");
                // Each comma-separated token is one format described as a URL-encoded query
                // string.
                String [] token = data_.split(",");


                Map<String, String> fmt = new HashMap<>();

                for (String tk : token) {
                    Scanner s = new Scanner(tk);
                    // The map is keyed by label, so formats with the same label collapse and the
                    // last one wins. A token with no known itag or no url yields a null key and
                    // value.
                    String[] kv = parseFmtStreamMap(s, "utf-8");
                    fmt.put(kv[0], kv[1]);

                }


                data.putString("img_url_bundle", null);
                data.putString("page_url_bundle", __pageUrl);
                data.putInt("host_bundle", __hostId);
                data.putString("page_id_bundle", args.optString("video_id"));
                data.putString("title_bundle", args.optString("title"));

                // Key order follows HashMap iteration, not the order of the stream map.
                Set<String> r = fmt.keySet();


                String[] key = r.toArray(new String[r.size()]);
                String[] url = new String[r.size()];

                // Fills URLs at the same index as their labels so the two arrays stay parallel.
                for(int i = 0; i < r.size(); i++)
                    url[i] = fmt.get(key[i]);

                data.putStringArray("Key_url_bundle", key);
                data.putStringArray("List_url_bundle", url);

            }catch(Exception e)
            {
                return data;
            }
            return data;
        }

        /**
         * Splits the token on "&" into key=value pairs and decodes both sides. An itag and a url
         * are reported only after both are found. Because result and url carry over between pairs,
         * the last pair seen of each kind wins, and an itag missing from __resolution leaves the
         * result empty.
         */
        public String[] parseFmtStreamMap(Scanner s, String charsetName)
        {
            // Set the delimiter used by the scanner
            s.useDelimiter(__par_separator);
            String result = "", url = "";
            String[] res = new String[2];
            // For each pair of key/value
            while(s.hasNext()) {
                String[] vals = s.next().split(__name_value_separator);
                // A pair with more than one "=" throws. The exception reaches videoInfo's catch,
                // so the whole Bundle comes back empty.
                if (vals == null || (vals.length != 1 && vals.length != 2)) {
                    throw new IllegalArgumentException("bad parameter");
                }

                String key = decode(vals[0], charsetName);
                String val = null;
                if (vals.length == 2)
                    val = decode(vals[1], charsetName);

                if(TextUtils.equals("itag", key))
                {
                    Log.i("youtube-A8", val);
                    result = __resolution.get(val);
                }
                if(TextUtils.equals("url", key))
                {
                    Log.i("youtube-A2", val);
                    url = val;
                }
                if(!TextUtils.isEmpty(result) && !TextUtils.isEmpty(url)) {
                    res[0] = result;
                    res[1] = url;
                }

            }
            return res;
        }

        /**
         * A null charset falls back to UTF-8. An unknown charset is rethrown unchecked so callers
         * need no checked-exception handling.
         */
        public String decode(String content, String charset)
        {
            try {
                return URLDecoder.decode(content,
                        charset == null ? "UTF-8" : charset);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    class pornHub_ext{
        /**
         * Captures the mediaDefinitions JSON array up to the last ,"video_unavailable on the same
         * line.
         */
        String __json_pattern_ = "mediaDefinitions\":(.*),\"video_unavailable";
        String __title_pattern_ = "video_title\":\"(.*)\",\"defaultQuality";
        /**
         * Captures everything after "<iframe" to the end of that line, and the JSON and title are
         * searched only within that text.
         */
        String __frame_pattern_ = "<iframe(.*)";

        /**
         * Uses the first script whose text contains "<iframe" and stops there even if the JSON or
         * title is not found in it. In that case js stays empty and the Bundle comes back empty.
         */
        public Bundle videoInfo(String html)
        {
            String js = "", title = "", frame = "";
            ExtractHostA.this.__hostId = 6;

            Document doc = Jsoup.parse(html);
            Elements script = doc.select("script");

            for(Element c : script) {
                Pattern f = Pattern.compile(__frame_pattern_);
                Matcher mf = f.matcher(c.html());
                while (mf.find())
                    frame = mf.group(1);

                if(!frame.isEmpty()) {
                    Pattern j = Pattern.compile(__json_pattern_);
                    Pattern t = Pattern.compile(__title_pattern_);
                    Matcher mj = j.matcher(frame);
                    Matcher mt = t.matcher(frame);
                    // The JSON and title are taken only when both match in the same pass.
                    while (mj.find() && mt.find()) {
                        js = mj.group(1);
                        title = mt.group(1);
                    }
                    break;
                }
            }
            Bundle data = new Bundle();
            try {
                JSONArray j = new JSONArray(js);
                String k[] = new String[j.length()];
                String v[] = new String[j.length()];
                for(int i = 0; i < j.length(); i++){
                    JSONObject node = j.getJSONObject(i);
                    // optString gives "" for a missing field, so an entry without quality or
                    // videoUrl still takes a slot in both arrays.
                    String quality = node.optString("quality");
                    String videoUrl = node.optString("videoUrl");
                    k[i] = quality;
                    v[i] = videoUrl;
                }
                data.putString("img_url_bundle", null);
                data.putString("page_url_bundle", __pageUrl);
                data.putInt("host_bundle", __hostId);
                data.putString("page_id_bundle", null);
                data.putString("title_bundle", AppContract.videoTitleRefine(title));
                data.putStringArray("Key_url_bundle", k);
                data.putStringArray("List_url_bundle", v);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    class xnxx_ext{
        String __video_pattern_h = "html5player.setVideoUrlHigh[(]'(.*)'[);]";
        String __video_pattern_l = "html5player.setVideoUrlLow[(]'(.*)'[);]";
        String __id_pattern_ = "HTML5Player[(]'html5video'\\, '(.*)'[)];";
        String __title_pattern_ = "html5player.setVideoTitle[(]'(.*)'[);]";

        /**
         * Same scan as xvideo_ext, with host number 7 and no thumbnail pattern.
         */
        public Bundle videoInfo(String html)
        {
            String download_url_h = "", download_url_l = "", page_id = "", title = "";
            ExtractHostA.this.__hostId = 7;


            Document doc = Jsoup.parse(html);
            Elements script = doc.select("script");

            for(Element c : script) {
                Pattern h = Pattern.compile(__video_pattern_h);
                Pattern l = Pattern.compile(__video_pattern_l);
                Pattern i = Pattern.compile(__id_pattern_);
                Pattern t = Pattern.compile(__title_pattern_);

                Matcher mh = h.matcher(c.html());
                Matcher ml = l.matcher(c.html());
                Matcher mi = i.matcher(c.html());
                Matcher mt = t.matcher(c.html());
                // As in xvideo_ext, values are taken only when all four patterns match again, and
                // the last complete set wins.
                while (mh.find() && ml.find() && mi.find() && mt.find()) {
                    download_url_h = mh.group(1);
                    download_url_l = ml.group(1);
                    page_id = mi.group(1);
                    title = mt.group(1);
                }
                if(!download_url_h.isEmpty())
                    break;
            }
            Log.i("HOSTA", download_url_h);
            Bundle data = new Bundle();


            data.putString("img_url_bundle", null);
            data.putString("page_url_bundle", __pageUrl);
            data.putInt("host_bundle", __hostId);
            data.putString("page_id_bundle", page_id);
            data.putString("title_bundle", AppContract.videoTitleRefine(title));

            Log.i("h", download_url_h);
            Log.i("l", download_url_l);
            String[] key = new String[]{"High", "Low"};
            String[] url = new String[]{download_url_h, download_url_l};

            data.putStringArray("Key_url_bundle", key);
            data.putStringArray("List_url_bundle", url);
            return data;
        }
    }

    /**
     * Used only by writeData to locate the external cache directory.
     */
    Context __context;
    /**
     * __hostId is overwritten by whichever extractor ran last.
     */
    int __taskId, __hostId;
    /**
     * Must be set before an extractor runs, because every extractor copies it into the Bundle.
     */
    public String __pageUrl;

    ExtractHostA(Context c)
    {
        this.__context = c;
    }
    /**
     * Each public method creates a new extractor, so per-instance state such as __jsResult_ never
     * carries over between pages.
     */
    public Bundle xvideo(String html){
        return new xvideo_ext().video_info(html);
    }
    public Bundle xhamster(String html) { return new xhamster_ext().videoInfo(html); }
    public Bundle faapy(String html) { return new faapy_ext().videoInfo(html); }
    public Bundle instagram(String html) {
        return new instagram_ext().videoInfo(html);
    }
    public Bundle youtube(String html) { return new youtube_ext().videoInfo(html); }
    public Bundle pornhub(String html) { return new pornHub_ext().videoInfo(html); }
    public Bundle xnxx(String html) { return new xnxx_ext().videoInfo(html); }
    
    // Dumps the given text to a fixed file in the external cache directory
    public void writeData(String content)
    {
        // Overwrites the same file on every call because FileOutputStream opens without append.
        // The writer uses the platform default charset, and I/O errors are swallowed.
        try{
            File path = this.__context.getExternalCacheDir();
            String data_path = path.getPath() + "/xhamster__00";
            Log.i("path_finder", data_path);
            FileOutputStream fo = new FileOutputStream(data_path);

            OutputStreamWriter writer = new OutputStreamWriter(fo);
            try {
                writer.write(content);
            } finally {
                writer.close();
                fo.close();
            }
        }catch (IOException io) {

        }
    }

}
