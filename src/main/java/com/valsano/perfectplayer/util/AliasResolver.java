package com.valsano.perfectplayer.util;

/**
 * Turns a channel name, as LogoIndex normalises it (lower case, '_' for blanks and dashes, only
 * letters, digits, '+' and '_' left), into the form the bundled logo names are written in: the
 * characters 0-9, '_' and a-z only. '+' is spelled out as "plus", and runs of '_' as well as
 * leading and trailing '_' are dropped, so "news_+1_" becomes "news_plus_1".
 */
public class AliasResolver {

    /**
     * Returns null when no such character is left (or the name is null), so that channel gets no
     * logo.
     */
    public String resolve(String channelName) {
        if (channelName == null)
            return null;

        StringBuilder alias = new StringBuilder(channelName.length() + 8);
        for (int i = 0; i < channelName.length(); i++) {
            char c = Character.toLowerCase(channelName.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                alias.append(c);
            } else if (c == '+') {
                appendSeparator(alias);
                alias.append("plus");
                appendSeparator(alias);
            } else if (c == '_') {
                appendSeparator(alias);
            }
            // any other character has no counterpart in the logo names and is left out
        }

        // a trailing separator is dropped
        if (alias.length() > 0 && alias.charAt(alias.length() - 1) == '_')
            alias.setLength(alias.length() - 1);

        return (alias.length() > 0) ? alias.toString() : null;
    }

    // A separator is added only after a character, never at the start or twice in a row.
    private static void appendSeparator(StringBuilder alias) {
        if (alias.length() > 0 && alias.charAt(alias.length() - 1) != '_')
            alias.append('_');
    }
}
