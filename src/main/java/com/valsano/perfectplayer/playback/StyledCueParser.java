/*
 * Turns a subtitle string containing exact lowercase <i>, <b> and <u> tags into styled text. The
 * tags are removed, and the character ranges they covered get italic, bold, bold-italic or
 * underline spans. parse walks the input with the shared position cursor, which consumeTag
 * advances past each matched tag, and copies all other characters into a clean buffer. The
 * StyleSpanRange offsets it records index that clean buffer. Italic and bold share one open range,
 * so overlaps become separate italic, bold and bold-italic pieces, while underline is tracked on
 * its own. The result is a one-element list holding a c.b.a.a.i1.b built from the spanned text, or
 * null when no text remains.
 */
package com.valsano.perfectplayer.playback;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

public class StyledCueParser {

    /**
     * style is 1 for italic, 2 for bold, 3 for bold italic and 4 for underline; end stays -1 while
     * the range is still open.
     */
    private class StyleSpanRange {
        public int style;
        public int start;
        public int end;

        public StyleSpanRange(int style, int start, int end) {
            this.style = style;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Cursor into the string being parsed, shared by parse and consumeTag; parse resets it, so
     * interleaved parse calls on one instance would disturb each other's cursor.
     */
    private int position = 0;

    /**
     * style selects which tag pair to test, with the opening tag tried before the closing one; any
     * style other than 1, 2 or 4 yields 0.
     */
    private int matchStyleTag(StringBuilder text, int style) {
        switch (style) {
            case 1:
                if (consumeTag("<i>", text))
                    return 1; //START: <i>
                if (consumeTag("</i>", text))
                    return 2; //END: </i>
                break;

            case 2:
                if (consumeTag("<b>", text))
                    return 1; //START: <b>
                if (consumeTag("</b>", text))
                    return 2; //END: </b>
                break;

            case 4:
                if (consumeTag("<u>", text))
                    return 1; //START: <u>
                if (consumeTag("</u>", text))
                    return 2; //END: </u>
                break;
        }

        return 0; //NONE
    }

    /**
     * Compares case-sensitively at the current position, so <I> stays as plain text. A tag that
     * would run past the end never matches, and only a full match moves position past the tag.
     */
    private boolean consumeTag(String tag, StringBuilder text) {
        boolean match = false;

        if (position + tag.length() <= text.length()) {
            match = true;

            for (int j = 0; j < tag.length(); ++j) {
                char c_tag = tag.charAt(j);
                char c_text = text.charAt(position + j);
                if (c_tag != c_text) {
                    match = false;
                    break;
                }
            }
        }

        if (match) {
            position += tag.length();
            return true;
        }

        return false;
    }

    public List<c.b.a.a.i1.b> parse(String text) {

        // Null or empty input returns null rather than an empty list.
        if (TextUtils.isEmpty(text))
            return null;

        ArrayList<StyleSpanRange> spanRanges = new ArrayList<>();

        StringBuilder originalText = new StringBuilder(text);

        //open italic (1), bold (2) or bold italic (3) range, shared by <i> and <b>
        StyleSpanRange fontStyle = null;
        StyleSpanRange underline = null;

        // Reset so each parse starts at the beginning of its own input.
        position = 0;
        StringBuilder cleanText = new StringBuilder(originalText.length());
        int match;
        // Each iteration consumes either one whole tag or one character, so position strictly
        // increases and the loop ends.
        while (position < originalText.length()) {

            // Example: "<b>a<i>b</i>c</b>" gives the clean text "abc" with bold [0,1), bold italic
            // [1,2) and bold [2,3). Each tag closes the open range at the current clean length
            // and, when another style remains, opens the new one at the same offset.
            if ((match = matchStyleTag(originalText, 1)) != 0) {
                if (match == 1) //STYLE START
                {
                    if (fontStyle == null) {
                        // An opening <i> while italic or bold italic is already open is ignored,
                        // so repeating the tag does not split the range.
                        fontStyle = new StyleSpanRange(1, cleanText.length(), -1);
                    } else if (fontStyle.style == 2) {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = new StyleSpanRange(3, cleanText.length(), -1);
                    }

                }
                else if(match == 2)  //STYLE END
                {
                    // The unmatched closing tag has already been consumed, so continue just drops
                    // it from the text.
                    if (fontStyle == null)
                        continue;

                    // Closing italic inside bold italic returns to plain bold; closing italic
                    // while only bold is open is ignored.
                    if (fontStyle.style == 3)
                    {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = new StyleSpanRange(2, cleanText.length(), -1);
                    }
                    else if (fontStyle.style == 1)
                    {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = null;
                    }
                }
            } //END STYLE ITALIC
            else if ((match = matchStyleTag(originalText, 2)) != 0) {
                if (match == 1)  //STYLE START
                {
                    if (fontStyle == null) {
                        fontStyle = new StyleSpanRange(2, cleanText.length(), -1);
                    } else if (fontStyle.style == 1) {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = new StyleSpanRange(3, cleanText.length(), -1);
                    }
                }
                else if (match == 2)  //STYLE END
                {
                    if (fontStyle == null)
                        continue;

                    if (fontStyle.style == 3) {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = new StyleSpanRange(1, cleanText.length(), -1);
                    }
                    else if (fontStyle.style == 2)
                    {
                        fontStyle.end = cleanText.length();
                        spanRanges.add(fontStyle);
                        fontStyle = null;
                    }
                }
            } //END STYLE BOLD
            else if ((match = matchStyleTag(originalText, 4)) != 0) {
                if (match == 1) //STYLE START
                {
                    // A second <u> while underline is open is ignored, keeping the first start
                    // offset.
                    if (underline == null) {
                        underline = new StyleSpanRange(4, cleanText.length(), -1);
                    }
                }
                else if (match == 2)//STYLE END
                {
                    if (underline == null)
                        continue;

                    underline.end = cleanText.length();
                    spanRanges.add(underline);
                    underline = null;
                }
            } //END STYLE UNDERLINE
            else {
                // Any character that does not begin a recognised tag, including a lone '<', is
                // copied unchanged.
                cleanText.append(originalText.charAt(position));
                ++position;
            }
        } //END WHILE READING CHARACTERS

        // Input made only of tags, such as "<i></i>", yields null. Ranges still open here were
        // never added to spanRanges, so an unclosed tag styles nothing.
        if (TextUtils.isEmpty(cleanText))
            return null;

        SpannableStringBuilder sb = new SpannableStringBuilder(cleanText);
        for (StyleSpanRange span : spanRanges) {
            // Ranges with start equal to end, such as from "<b></b>x", pass this check and are set
            // as empty spans.
            if (span.start < 0 || span.end < 0 || span.start > span.end) {
                continue;
            }

            // Italic is applied here; the switch below has no case 1, so cs stays null and the
            // loop moves on for italic ranges.
            if (span.style == 1) {
                Object cs = new StyleSpan(Typeface.ITALIC);
                sb.setSpan(cs, span.start, span.end, 0);
            }

            CharacterStyle cs = null;
            switch (span.style) {
                case 2:
                    cs = new StyleSpan(Typeface.BOLD);
                    break;
                case 3:
                    cs = new StyleSpan(Typeface.BOLD_ITALIC);
                    break;
                case 4:
                    cs = new UnderlineSpan();
                    break;
            }

            if (cs == null)
                continue;

            sb.setSpan(cs, span.start, span.end, 0);
        }

        // The whole styled text becomes a single entry, so the list always has exactly one
        // element.
        List<c.b.a.a.i1.b> comb = new ArrayList<>(1);
        c.b.a.a.i1.b s = new c.b.a.a.i1.b(sb);
        comb.add(s);
        return comb;
    }
}
