/*
 * Builds a URL-encoded form string from name/value pairs and serves it as the stream that
 * WrapInputStream wraps. Pairs come from a list or from alternating varargs. The string is rebuilt
 * from the current form each time the wrapped stream or toString is requested.
 */
package com.ximalaya.ting.android.data.http.impl.stream;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

public class FormInputStream extends WrapInputStream {

    public final static String DEFAULT_CHARSET  = "UTF-8";
    public final static String ISO_8859_1       = "ISO-8859-1";


    private List<Pair<String, String>> form;
    private String charsetName;

    public FormInputStream(List<Pair<String, String>> form) {
        this(form, DEFAULT_CHARSET);
    }

    public FormInputStream(List<Pair<String, String>> form, String charsetName) {
        super();
        this.form = form;
        this.charsetName = charsetName;
    }

    public FormInputStream(String... args) {
        super();
        this.form = form(args);
        this.charsetName = DEFAULT_CHARSET;
    }

    /**
     * Pairs consecutive arguments and drops an odd trailing one, so ("a","1","b") yields just a=1.
     */
    protected static List<Pair<String, String>> form(String... args)
    {
        ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>(args.length / 2);
        for (int i = 0; i < args.length / 2; i++) {
            ret.add(new Pair<String, String>(args[i * 2], args[i * 2 + 1]));
        }
        return ret;
    }

    public List<Pair<String, String>> form() {
        return form;
    }
    public void setForm(List<Pair<String,String>> form){
        this.form = form;
    }
    public void setForm(String...args){ this.form = form(args);}

    /**
     * Names are appended as given and only values are URL-encoded with charsetName. A null value
     * leaves just the name and '=', so [(q,"a b"),(x,null)] gives q=a+b&x=.
     */
    private String encode() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> p : form) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(p.first).append('=');
            if (p.second != null)
                builder.append(URLEncoder.encode(p.second, charsetName));
        }
        return builder.toString();
    }


    @Override
    protected InputStream wrappedInputStream() throws IOException {
        InputStream is;
        try {
            // Charset failures reach the caller as an IOException.
            byte[] buffer = encode().getBytes(charsetName);
            is = new ByteArrayInputStream(buffer);
        } catch (UnsupportedCharsetException e) {
            throw new IOException(e.getMessage());
        }
        return is;
    }

    @Override
    public String toString(){
        // Any encoding failure yields an empty string instead of an exception.
        try{
            return encode();
        }catch (Exception e){
            //ignore
        }
        return "";
    }
}
