/*
 * Holds an entry author's name and URL string, both null until set.
 */
package com.valteno.android.location.feeds.datamodel.atom;

public class WDTAtomEntryAuthor {
    private String name;
    private String urlString;

    public WDTAtomEntryAuthor() {
        this.name = null;
        this.urlString = null;
    }

    /**
     * Copies both fields from inAuthor, which must not be null because its fields are read
     * directly.
     */
    public WDTAtomEntryAuthor(WDTAtomEntryAuthor inAuthor) {
        this.name = inAuthor.name;
        this.urlString = inAuthor.urlString;
    }

    public String getName() {
        return name;
    }

    public void setName(String inName) {
        this.name = inName;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String inUrlString) {
        this.urlString = inUrlString;
    }
}
