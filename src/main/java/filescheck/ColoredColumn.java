/*
 * Holds the text and the background and foreground colors of one table cell as plain mutable
 * state, with setters and getters that do no checks, so null values pass through unchanged.
 */
package filescheck;

import java.awt.Color;

/**
 * Класс раскрашенных колонок
 * Содержит: текст, цвет фона и цвет шрифта
 */
public class ColoredColumn {

    /**
     * With the no-argument constructor, a cell starts as an empty string in black text on white.
     */
    private String text      = "";
    private Color bgcolor    = Color.white;
    private Color fgcolor    = Color.black;


    public ColoredColumn() {
    }

    public ColoredColumn(String text, Color bgcolor, Color fgcolor) {
        this.text    = text;
        this.bgcolor = bgcolor;
        this.fgcolor = fgcolor;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBGColor(Color bgcolor) {
        this.bgcolor = bgcolor;
    }

    public void setFGColor(Color fgcolor) {
        this.fgcolor = fgcolor;
    }


    public String getText() {
        return text;
    }

    public Color getBGColor() {
        return bgcolor;
    }

    public Color getFGColor() {
        return fgcolor;
    }
}
