/*
 * Holds the four strings of one grid cell, fixed once built. The title and episode are shown, the
 * poster URL goes to loadPoster, and listUrl names the page a tap opens.
 */
package com.velvevia.a01oguogutv.item;

/**
 * One grid cell: a title, a second line (episode or view count), a poster URL and the page it opens.
 */
public class GridDramaItem {
    private String title;
    private String episode;
    private String imgUrl;
    private String listUrl;

    public GridDramaItem(String title, String episode, String imgUrl, String listUrl) {
        this.title = title;
        this.episode = episode;
        this.imgUrl = imgUrl;
        this.listUrl = listUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getEpisode() {
        return episode;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getListUrl() {
        return listUrl;
    }
}
