/*
 * Holds one day's poem, article and audio track and turns each readable text into an
 * ArticleEntity; a text counts only when its body has non-whitespace content, and the poem entity
 * takes the track's title, singer and URL.
 */
package com.yc.copywriting.entity;

public final class DailyReading {
    public String date, timezone;
    public Text poetry, article;
    public Audio audio;

    public static final class Text { public String title, body, author, image; }
    public static final class Audio { public String title, singer, url, image; }

    public boolean hasContent() { return readable(poetry) || readable(article); }
    private boolean readable(Text t) { return t != null && t.body != null && !t.body.trim().isEmpty(); }

    public ArticleEntity poetryEntity() {
        ArticleEntity entity = convert(poetry);
        if (entity != null && audio != null) {
            entity.title = audio.title;
            entity.singer = audio.singer;
            entity.music = audio.url;
            // The track's image only fills a gap, so a non-empty poem image is kept.
            if (entity.image == null || entity.image.isEmpty()) entity.image = audio.image;
        }
        return entity;
    }
    public ArticleEntity articleEntity() { return convert(article); }
    private ArticleEntity convert(Text text) {
        if (!readable(text)) return null;
        ArticleEntity entity = new ArticleEntity();
        // Dashes are stripped, so a dash-separated date becomes a digit-only day key.
        entity.day = date.replace("-", "");
        entity.title = text.title;
        entity.value = text.body;
        entity.author = text.author;
        entity.image = text.image;
        return entity;
    }
}
