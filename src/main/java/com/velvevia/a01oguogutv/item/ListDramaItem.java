/*
 * Holds one list row's title, poster URL and the listUrl opened on a tap; the fields are fixed
 * once built.
 */
package com.velvevia.a01oguogutv.item;

/**
 * One list row: a title, a poster URL and the page it opens.
 */
public class ListDramaItem {
    private String title;
    private String imgUrl;
    private String listUrl;

    public ListDramaItem(String title, String imgUrl, String listUrl) {
        this.title = title;
        this.imgUrl = imgUrl;
        this.listUrl = listUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getListUrl() {
        return listUrl;
    }
}
