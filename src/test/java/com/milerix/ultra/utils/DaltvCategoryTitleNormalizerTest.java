/*
 * Checks that normalize returns null for null and folds runs of whitespace, including no-break and
 * other Unicode spaces, into single spaces and trims them. It also separates an emoji at the start
 * or end of a title from the text with one space.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DaltvCategoryTitleNormalizerTest {

    @Test
    public void spacesAreFoldedAndEdgeEmojisSeparated() {
        assertNull(DaltvCategoryTitleNormalizer.normalize(null));
        // A no-break space, a tab and plain spaces together collapse to the empty string.
        assertEquals("", DaltvCategoryTitleNormalizer.normalize(" \u00A0\t "));
        // A narrow no-break space, a figure space and a trailing newline all count as whitespace.
        assertEquals("Filmes de Ação", DaltvCategoryTitleNormalizer.normalize("  Filmes\u202Fde \u2007 Ação \n"));
        assertEquals("\uD83C\uDFAC Filmes", DaltvCategoryTitleNormalizer.normalize("\uD83C\uDFACFilmes"));
        assertEquals("Séries \u2B50", DaltvCategoryTitleNormalizer.normalize("Séries\u2B50"));
        // A ZWJ sequence stays whole; an emoji inside the title is left alone.
        assertEquals("\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08 Orgulho", DaltvCategoryTitleNormalizer.normalize("\uD83C\uDFF3\uFE0F\u200D\uD83C\uDF08Orgulho"));
        // An emoji between two words is not an edge emoji, so no space is added.
        assertEquals("Bom\u2B50dia", DaltvCategoryTitleNormalizer.normalize("Bom\u2B50dia"));
    }
}
