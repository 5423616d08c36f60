/*
 * Draws one hexagram line as a centred horizontal bar, solid when type is 1 and split in two
 * otherwise, using the colour set by setYao.
 */
package com.zenmeto.gua;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

// 单爻绘制：type 为 1 画阳爻(实线)，其他值画阴爻(断线)。
public class YaoView extends View {

    private int type = 1;
    /**
     * Opaque near-black in ARGB, used until setYao supplies another colour.
     */
    private int color = 0xFF141414;

    public YaoView(Context context) { super(context); }

    public void setYao(int t, int c) {
        this.type = t;
        this.color = c;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Bar thickness is 26% of the height with a 5px floor; h=40 gives 10px starting at top=15.
        int lineH = (int) (h * 0.26f);
        if (lineH < 5) lineH = 5;
        int top = (h - lineH) / 2;

        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);

        if (type == 1) {
            canvas.drawRect(w * 0.05f, top, w * 0.95f, top + lineH, p);
        } else {
            // The broken line leaves a gap between 43% and 57% of the width.
            canvas.drawRect(w * 0.05f, top, w * 0.43f, top + lineH, p);
            canvas.drawRect(w * 0.57f, top, w * 0.95f, top + lineH, p);
        }
    }
}
