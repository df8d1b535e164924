/*
 * Passes the auto flag, boxed as a Boolean, to every registered observer on each doNotify call.
 */
package com.htc.android.htcime.ui;

import java.util.Observable;

class EndDrawSubject extends Observable {
	
    public void doNotify(boolean auto) {
        setChanged();
        notifyObservers(Boolean.valueOf(auto));
    }

}
