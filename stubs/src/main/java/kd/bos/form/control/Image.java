/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * An image keeps the url it shows.
 */
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
