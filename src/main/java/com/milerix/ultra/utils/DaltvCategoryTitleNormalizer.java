package com.milerix.ultra.utils;

public final class DaltvCategoryTitleNormalizer {
    private DaltvCategoryTitleNormalizer() { }

    /**
     * Null stays null, and blank input becomes "". Example: "🎬Filmes" becomes "🎬 Filmes".
     */
    public static String normalize(String raw) {
        if (raw == null) return null;

        // These spaces are mapped first because Java's \s does not match them, so the collapse
        // below would miss them.
        String title = raw
                .replace('\u00A0', ' ')
                .replace('\u2007', ' ')
                .replace('\u202F', ' ')
                .replaceAll("\\s+", " ")
                .trim();

        if (title.isEmpty()) return title;

        /*
         * Separa com um espaço os emojis colados no início ou no fim do título,
         * sem alterar o restante da palavra.
         *
         * Suporta:
         * - emoji visual comum (So)
         * - variation selector (U+FE0F)
         * - ZWJ (U+200D)
         * - sequências compostas como 🏳️‍🌈
         */
        return title
                .replaceAll("^((?:\\p{So}|\\uFE0F|\\u200D)+)\\s*(?=\\S)", "$1 ")
                .replaceAll("(?<=\\S)\\s*((?:\\p{So}|\\uFE0F|\\u200D)+)$", " $1")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
