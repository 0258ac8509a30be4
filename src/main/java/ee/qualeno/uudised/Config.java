/*
 * Site constants for the toolbar title, start page and push topic name.
 */
package ee.qualeno.uudised;

public class Config {
    public static final String TITLE = " | новости";
    public static final String WEBVIEW_URL = "https://rus.qualeno.ee/";
    public static final String SITE = "RU";
}
