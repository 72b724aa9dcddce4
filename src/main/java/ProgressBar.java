/*
 * Draws a bordered bar whose inner area, inset one pixel, is split between a fill colour and an
 * empty colour by a percentage from 0 to 100. It fills from the left when direction is 0 and from
 * the right otherwise; paintFill repaints only after the percentage changes, and paint redraws the
 * border and forces a fill.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar {
  int x, y;
  int width, height;
  int fillPercent;
  int lastPaintedPercent;
  String label;
  int direction;
  int fillColor, emptyColor, borderColor;

  public ProgressBar(String label, int x, int y, int width, int height,
                     int direction,
                     int fillColor, int emptyColor, int borderColor) {
    this.label = label;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.fillPercent = 0;
    // -1 matches no clamped percentage, so the first paintFill always draws.
    this.lastPaintedPercent = -1;
    this.direction = direction;
    this.fillColor = fillColor;
    this.emptyColor = emptyColor;
    this.borderColor = borderColor;
  }

  final void setFillPercent(int fillPercent) {
    this.fillPercent = fillPercent;
    if (this.fillPercent < 0) this.fillPercent = 0;
    if (this.fillPercent > 100) this.fillPercent = 100;
  }

  final void paintFill(Graphics g) {
    if (lastPaintedPercent != fillPercent) {
      lastPaintedPercent = fillPercent;
      // Rounds the inner width times the percentage to the nearest pixel: an inner width of 10 at
      // 55% gives (5500 + 500) / 1000 = 6.
      int fillWidth = ((width-2)*fillPercent*10 + 500) / 1000;
      if (direction == 0) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, fillWidth, height - 2);
        g.setColor(emptyColor);
        g.fillRect(x + 1 + fillWidth, y + 1, width - fillWidth - 2,
                   height - 2);
      } else {
        int emptyWidth = (width-2) - fillWidth;
        g.setColor(fillColor);
        g.fillRect(
                x + 1 + emptyWidth,
                y + 1,
                width - emptyWidth - 2,
                height - 2);
        g.setColor(emptyColor);
        g.fillRect(x + 1, y + 1, emptyWidth, height - 2);
      }
    }
  }

  final void paint(Graphics g) {
    g.setColor(borderColor);
    g.drawRect(x, y, width-1, height - 1);
    lastPaintedPercent = -1; //make sure progressbar update works
    paintFill(g);
  }
}
