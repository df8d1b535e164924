/*
 * Setters that give a handwriting panel its stroke view, its panel layout, and its DPI and
 * orientation.
 */
package com.htc.android.htcime.Intf;

import android.widget.LinearLayout;

import com.htc.android.htcime.ezsip.handwriting.PPStrokeView;

public interface IHandwritingSIP {
    public void setStrokeView (PPStrokeView view);
    public void setPanelLinearLayout (LinearLayout panelLinearLayout);
    
    public void setPanelResolution (int DPI, int Orientation);
}
