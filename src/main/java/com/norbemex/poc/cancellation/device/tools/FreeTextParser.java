/*
 * Scans lines for text wrapped in '#' markers and gives each to the current article's comments or,
 * when no article is current, to freeTexts. Articles are taken in list order, and scanning stops
 * at the first line matching PAYMENT_PATTERN.
 */
package com.norbemex.poc.cancellation.device.tools;

import com.norbemex.poc.cancellation.model.Article;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface FreeTextParser {

    Pattern FREE_TEXT_PATTERN = Pattern.compile("^#(?<text>.*)#$");
    Pattern PAYMENT_PATTERN = Pattern.compile(" О Б Щ А   С У М А");

    default void parse(List<String> lines, List<Article> articles, List<String> freeTexts) {

        if (lines == null) {
            return;
        }

        int i = 0;
        Article article = null;
        if (articles != null && articles.size() > 0) {
            article = articles.get(i);
        }

        for (String line : lines) {

            // lookingAt only needs the pattern at the start of the line, and no line after this
            // one is examined.
            if (PAYMENT_PATTERN.matcher(line).lookingAt()) {
                // payment - no need to process further
                return;
            }

            Matcher m = FREE_TEXT_PATTERN.matcher(line);
            if (m.matches()) {
                String text = m.group("text");
                if (article != null) {
                    article.getComments().add(text);
                } else if (freeTexts != null){
                    freeTexts.add(text);
                }
            }

            // Comments seen before an article's name line belong to that article. Once every
            // article's name has been seen, later comments go to freeTexts instead.
            if (article != null) {
                if (line.startsWith(article.getName())) {
                    i++;
                    if (i >= articles.size()) {
                        article = null;
                    } else if (articles != null) {
                        article = articles.get(i);
                    }
                }
            }
        }
    }
}
