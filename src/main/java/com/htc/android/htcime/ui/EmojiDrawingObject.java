/*
 * Draws an emoji Drawable scaled to a fixed height of 20 pixels over a cyan rectangle of the same
 * bounds, centered in the candidate area through the offsets.
 */
package com.htc.android.htcime.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * If candidate is retrieved as Drawable(Emoji).
 * It draws Emoji represented by a Drawable
 * 
 * @see DrawingObject
 */
class EmojiDrawingObject extends DrawingObject{
	Drawable emojiDraw;
	float drawWidth;
	float drawHeight;
	public EmojiDrawingObject(Paint paint, Object candidate,String candStr){
		super(paint, candidate, candStr);
		emojiDraw = (Drawable)candidate;
		drawHeight = 20f;//adjust size here,fix height to 20 pixel
		// Keeps the aspect ratio: a drawable 40 wide and 32 high gives 20 / 32 * 40 = 25 pixels
		// wide.
		drawWidth = drawHeight / (emojiDraw.getIntrinsicHeight()) * (emojiDraw.getIntrinsicWidth());
	}
	@Override
	public void dealOverSize(int originWidth, int originHeight) {}

	@Override
	public void draw(Canvas canvas, float x, float y) {
		mPaint.setColor(Color.CYAN);
		Rect drawRect = new Rect((int)(x+xOffset),(int)(y+yOffset),(int)(x+xOffset+drawWidth),(int)(y+yOffset+drawHeight));
		canvas.drawRect(drawRect, mPaint);
		emojiDraw.setBounds(drawRect);
		emojiDraw.draw(canvas);
	}

	@Override
	public float getWidth() {return drawWidth;}

	@Override
	public void setCandidateAreaHeight(int initialHeight) {
		if(initialHeight != candidateAreaHeight){
			candidateAreaHeight = initialHeight;
			// Centers vertically: an area 30 high gives (30 - 20) >> 1 = 5, and an area 16 high
			// gives -2, so the emoji overflows evenly.
			yOffset = (candidateAreaHeight - (int)drawHeight) >> 1;
		}
	}

	@Override
	public void setCandidateAreaWidth(int initialWidth) {
		if(candidateAreaWidth != initialWidth){
			candidateAreaWidth = initialWidth;
			// Recomputed only when the width changes, in the same way as the height.
			xOffset = (candidateAreaWidth - (int)drawWidth) >> 1;
		}
	}
}
