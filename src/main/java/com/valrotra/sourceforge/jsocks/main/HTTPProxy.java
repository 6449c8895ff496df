/*
 * Rewrites raw HTTP request text so it can be sent through an upstream HTTP proxy that uses Basic
 * authentication. The constructor Base64-encodes the credential string once. Both prepareRequest
 * and requestForConnect then insert it as a Proxy-Authorization header. Call prepareRequest before
 * reading preparedHeader, which holds the rewritten text.
 */
package com.valrotra.sourceforge.jsocks.main;

import android.util.Base64;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPProxy {


    public String preparedHeader;
    private char[] authCred;

    public HTTPProxy(String creds){
        // NO_WRAP already leaves out line breaks; the second pass strips any CR or LF that
        // remains.
        authCred=Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP).toCharArray();
        authCred=String.valueOf(authCred).replace("\n","").replace("\r","").toCharArray();
    }

    private String absoluteURI(String httpHeaders)
    {
        Pattern h = Pattern.compile("\r\nhost: (.+)",Pattern.CASE_INSENSITIVE);
        Matcher m = h.matcher(httpHeaders);
        if (m.find())
            return httpHeaders.replaceFirst("((?:GET|HEAD|PUT|POST|DELETE|TRACE|PATCH)) /", "$1 http://" + m.group(1) + "/");
        else
            return null;
    }

    /**
     * Inserts the header right after the first request line. Returns null when the text does not
     * begin with one of the listed methods.
     */
    private String addProxyAuth(String httpreq)
    {
        Pattern messpattern = Pattern.compile("^(GET|HEAD|PUT|POST|DELETE|TRACE|PATCH) .*\r\n", Pattern.CASE_INSENSITIVE);
        Matcher myMatcher = messpattern.matcher(httpreq);

        if(myMatcher.find()==true){
            String authHeader="Proxy-Authorization: Basic " + String.valueOf(authCred)+"\r\n";
            String returnVal= httpreq.substring(0,myMatcher.end());
            returnVal+= authHeader;
            returnVal+= httpreq.substring(myMatcher.end());
            return returnVal;
        }
        else
            return null;
    }
    /**
     * Returns true if either rewrite was applied; otherwise preparedHeader keeps the original
     * text.
     */
    public boolean prepareRequest(String messageFromClient){
        this.preparedHeader=messageFromClient;
        String uriHeader=absoluteURI(preparedHeader);
        boolean result=false;
        if(uriHeader!=null){
            result=true;
            preparedHeader = uriHeader;
        }
        String auhtHeader=addProxyAuth(preparedHeader);
        if(auhtHeader!=null) {
            result=true;
            preparedHeader = auhtHeader;
        }
        return result;
    }
    /**
     * Builds a complete CONNECT request for host h and port p, ending with the blank line.
     */
    public String requestForConnect(String h , int p)
    {
        Locale locale = Locale.ROOT;

        return String.format(locale, "CONNECT %s:%d HTTP/1.0", h, p) + "\r\nProxy-Authorization: Basic " + String.valueOf(authCred) + "\r\n\r\n";
    }


    public static void main() { }


}
