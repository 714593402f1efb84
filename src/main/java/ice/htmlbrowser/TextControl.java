/*
 * Groups the styling of a text run: font index, colour, underline and strikeout. Fields are set
 * only in the constructors and are read through getters.
 */
package ice.htmlbrowser;

import java.awt.Color;

final class TextControl {

    private int font_idx;
    private Color color;
    private boolean underline, strikeout;

    TextControl(int font_idx, Color color, boolean underline, boolean strikeout) {
        this.font_idx = font_idx;
        this.color = color;
        this.underline = underline;
        this.strikeout = strikeout;
    }

    /**
     * Copies colour and decorations from other but takes a new font index, so a font change keeps
     * the rest of the style; other must not be null.
     */
    TextControl(TextControl other, int font_idx) {
        this.font_idx = font_idx;
        this.color = other.getColor();
        this.underline = other.getUnderline();
        this.strikeout = other.getStrikeout();
    }

    int getFontIndex() {
        return font_idx;
    }

    Color getColor() {
        return color;
    }

    boolean getUnderline() {
        return underline;
    }

    boolean getStrikeout() {
        return strikeout;
    }
}
