/*
 * Holds a url, a name and text content that grows by appending; both constructors start content as
 * "", while name stays null until setName.
 */
package com.syvovio.pc;

public final class TextBuffer {
    private String url;
    private String content;
    private String name;

    public TextBuffer() {
        this.url = "";
        this.content = "";
    }

    public TextBuffer(final String url) {
        this.url = url;
        this.content = "";
    }

    final void clearContent() {
        this.content = "";
    }

    final void setUrl(final String url) {
        this.url = url;
    }

    final void setName(String name) {
        this.name = name;
    }

    final void appendContent(final String content) {
        // Content never becomes null through these methods; a null argument is appended as the
        // text "null".
        this.content = String.valueOf(this.content) + content;
    }

    final String getName() {
        return this.name;
    }

    final String getUrl() {
        return this.url;
    }

    final String getContent() {
        return this.content;
    }

}
