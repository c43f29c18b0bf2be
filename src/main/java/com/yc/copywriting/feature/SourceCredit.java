/*
 * Splits stored copy into its body text and a trailing attribution block. parse first tries the
 * licensed-source credit, then the AI-assisted credit, and returns null when neither matches the
 * whole string. display strips either kind of credit. copyText strips only the AI credit, so
 * copied licensed excerpts keep their attribution.
 */
package com.yc.copywriting.feature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SourceCredit {
    public final String body;
    public final String title;
    public final String author;
    public final String date;
    public final String url;
    public final String licenseUrl;
    public final String form;
    public final boolean ai;

    /**
     * Whole-string match: the body, a newline, a dash line with the author and a bracketed title
     * plus one of two form labels, a yyyy-MM-dd date line, an https URL line, and a CC BY 4.0
     * line. (?s) lets the body span lines, and only trailing whitespace is tolerated.
     */
    private final static Pattern TAIL = Pattern.compile("(?s)^(.*)\\n——([^\\n]+?)《([^\\n]+?)》（(原文节选|授权改编)）\\n原文日期：(\\d{4}-\\d{2}-\\d{2})\\n(https://[^\\s]+)\\nCC BY 4\\.0：(https://creativecommons\\.org/licenses/by/4\\.0/?)\\s*$");
    /**
     * The AI variant is the body followed by one final credit line naming one of three fixed mood
     * labels, with nothing allowed after it.
     */
    private final static Pattern AI = Pattern.compile("(?s)^(.*)\\n——AI辅助创作（(日常心情|温柔治愈|清醒励志)）$");

    /**
     * Author comes before the title in the text, so group 2 is the author and group 3 the title.
     */
    private SourceCredit(Matcher m) {
        body = m.group(1);
        author = m.group(2);
        title = m.group(3);
        form = m.group(4);
        date = m.group(5);
        url = m.group(6);
        licenseUrl = m.group(7);
        ai = false;
    }

    /**
     * An AI credit has no source, so date, url and licenseUrl are empty strings and the mood label
     * is stored as the title.
     */
    private SourceCredit(String body, String mood) {
        this.body = body;
        title = mood;
        author = "AI辅助创作";
        date = "";
        url = "";
        licenseUrl = "";
        form = "AI辅助创作";
        ai = true;
    }

    public static SourceCredit parse(String content) {
        if (content == null) return null;
        Matcher m = TAIL.matcher(content);
        if (m.matches()) return new SourceCredit(m);
        Matcher ai = AI.matcher(content);
        return ai.matches() ? new SourceCredit(ai.group(1), ai.group(2)) : null;
    }

    public static String display(String content) {
        SourceCredit credit = parse(content);
        return credit != null ? credit.body : content;
    }

    /**
     * Unmatched content comes back unchanged, exactly as in display.
     */
    public static String copyText(String content) {
        SourceCredit credit = parse(content);
        return credit != null && credit.ai ? credit.body : content;
    }
}
