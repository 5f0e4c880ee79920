/*
 * One system message of the message list: a kind, a title, a text, the page it opens, a picture
 * and the moment it was sent (epoch milliseconds).
 */
package com.oe.platform.android.entity;

public class SystemMsg {
    public final int type;
    public final String title;
    public final String content;
    public final String url;
    public final String picUrl;
    public final long timeStamp;

    public SystemMsg(int type, String title, String content, String url, String picUrl, long timeStamp) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.url = url;
        this.picUrl = picUrl;
        this.timeStamp = timeStamp;
    }
}
