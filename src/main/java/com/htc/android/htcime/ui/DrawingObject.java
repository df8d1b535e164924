/*
 * Base for objects that draw one candidate on a canvas. It holds the shared paint, the candidate
 * value and its string, and the candidate area size, together with the offsets that subclasses
 * compute to place their drawing.
 */
package com.htc.android.htcime.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An abstract class to draw candidate on canvas
 */
abstract class DrawingObject{
	Paint mPaint;
	Object mCandidate;
	String mCandStr;
	
	int candidateAreaWidth;
	int candidateAreaHeight;
	int xOffset;
	int yOffset;
	public abstract void draw(Canvas canvas, float x, float y);
	public abstract float getWidth();
	public abstract void dealOverSize(int originWidth, int originHeight);
	public abstract void setCandidateAreaHeight(int inititalHeight);
	public abstract void setCandidateAreaWidth(int initialWidth);

	public DrawingObject(Paint paint, Object candidate,String candStr){
		mPaint=paint;
		mCandidate=candidate;
		mCandStr = candStr;
		// -1 marks the size as unset, so the first setCandidateArea call with a real size differs
		// from it and computes the offsets.
		candidateAreaWidth = -1;
		candidateAreaHeight = -1;
		xOffset = 0;
		yOffset = 0;
	}
	
	public String getCandStr(){
		return mCandStr;
	}
	public int getCandidateAreaWidth() {
		return candidateAreaWidth;
	}
	public int getCandidateAreaHeight() {
		return candidateAreaHeight;
	}
}
