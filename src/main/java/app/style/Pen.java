package app.style;

/**
 * Line, fill and text style for the Painter implementations (FrameRenderer, SvgCanvas).
 * Colours are 0xRRGGBB without an alpha byte, as in app.design.Colors; alphas run 0..255.
 * Widths and text sizes are in screen pixels.
 *
 * Written in Java so that Kotlin callers can use both forms, pen.color and pen.getColor().
 * The callers use several names for one value; each group below reads and writes one field:
 * color = strokeColor = color(); textSize = fontSize = width = textHeight;
 * filled = isFillOnly() = isStrokeNone (fill, no outline);
 * outline = isStrokeOnly() = isFillNone (outline, no fill). Neither flag: fill and outline.
 */
public class Pen {
    // line and text colour
    private int color = 0;
    /**
     * 255 is fully opaque, for both the line alpha and the fill alpha.
     */
    private int alpha = 255;
    private int fillColor = 0;
    private int fillAlpha = 255;
    private float strokeWidth = 0f;
    private float textSize = 0f;
    /**
     * style and fill each clear the other flag, so neither they nor derive leave both set. Both
     * false means fill and outline.
     */
    private boolean filled = false;
    private boolean outline = false;

    public int getColor() {
        return color;
    }

    public int color() {
        return color;
    }

    public int getStrokeColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Same field as setStrokeWidth; setWidth, by contrast, writes the text size.
     */
    public void setLineWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getFontSize() {
        return textSize;
    }

    /**
     * The text size, not the line width: Beam and ValleRio set it before they draw text and
     * set no other text size.
     */
    public float getWidth() {
        return textSize;
    }

    public void setWidth(float textSize) {
        this.textSize = textSize;
    }

    public float getTextHeight() {
        return textSize;
    }

    public float textHeight() {
        return textSize;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isFillOnly() {
        return filled;
    }

    public boolean isStrokeNone() {
        return filled;
    }

    public boolean isOutline() {
        return outline;
    }

    public boolean isStrokeOnly() {
        return outline;
    }

    public boolean isFillNone() {
        return outline;
    }

    /**
     * Outline only, in the given alpha, colour and width. Returns this pen.
     */
    public Pen style(int alpha, int color, float width) {
        this.alpha = alpha;
        this.color = color;
        this.strokeWidth = width;
        // Clearing filled here keeps style from leaving both flags set.
        filled = false;
        outline = true;
        return this;
    }

    public Pen setStroke(int alpha, int color, float width) {
        return style(alpha, color, width);
    }

    public Pen withStroke(int alpha, int color, float width) {
        return style(alpha, color, width);
    }

    public Pen configure(int alpha, int color, float width) {
        return style(alpha, color, width);
    }

    /**
     * Like style, on a copy; this pen is left unchanged.
     */
    public Pen derive(int alpha, int color, float width) {
        // Field-by-field copy: a field added to Pen must be copied here too, or derive leaves it
        // at its default.
        Pen copy = new Pen();
        copy.color = this.color;
        copy.alpha = this.alpha;
        copy.fillColor = this.fillColor;
        copy.fillAlpha = this.fillAlpha;
        copy.strokeWidth = this.strokeWidth;
        copy.textSize = this.textSize;
        copy.filled = this.filled;
        copy.outline = this.outline;
        return copy.style(alpha, color, width);
    }

    /**
     * Fill colour and alpha; with filled set, fill only (no outline), else fill and outline.
     * The line and text colour stays. Returns this pen.
     */
    public Pen fill(int alpha, int color, boolean filled) {
        this.fillAlpha = alpha;
        this.fillColor = color;
        this.filled = filled;
        // A pen set by style loses its outline-only state once a fill is added.
        outline = false;
        return this;
    }

    public Pen setFill(int alpha, int color, boolean filled) {
        return fill(alpha, color, filled);
    }

    public Pen withFill(int alpha, int color, boolean filled) {
        return fill(alpha, color, filled);
    }

    /**
     * Adds a fill in the given alpha and colour to the outline: fill and outline both drawn.
     * Returns this pen.
     */
    public Pen blend(int alpha, int color) {
        return fill(alpha, color, false);
    }

    public Pen withLine(int alpha, int color) {
        return blend(alpha, color);
    }
}
