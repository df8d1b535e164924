/*
 * A list preference that carries its current entries and entry values through saved instance
 * state, so a list whose contents were changed at run time comes back with those contents.
 * onSaveInstanceState copies the live lists as strings into a SavedState. onRestoreInstanceState
 * keeps them in two fields, and onPrepareDialogBuilder applies them before the dialog is built.
 * Until a restore happens both fields are null, and the dialog uses whatever entries the
 * preference already holds.
 */
package com.htc.android.htcime.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.htc.preference.HtcListPreference;
import com.htc.preference.HtcPreference;
import com.htc.widget.HtcAlertDialog;

public class ContentChangedListPreference extends HtcListPreference {

	/**
	 * Null until onRestoreInstanceState receives a SavedState; only then do they override the
	 * preference's lists.
	 */
	private String[] mChangedEntries;
	private String[] mChangedEntryValues;
	
	public ContentChangedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public ContentChangedListPreference(Context context) {
        this(context, null);
    }
	
	@Override
	protected void onPrepareDialogBuilder(HtcAlertDialog.Builder builder) {
		// The lists are applied before the super call, so the dialog built there sees the restored
		// contents.
		if (mChangedEntries != null)
			setEntries(mChangedEntries);
		 if (mChangedEntryValues != null)
			 setEntryValues(mChangedEntryValues);
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState myState = new SavedState(superState);
		
		String list[];
		
		// Entries are CharSequences; toString turns each into a String because the parcel stores
		// String arrays.
		CharSequence orgList[] = getEntries();
		int size = orgList.length;
		list = new String[size];
		for (int i = 0; i < size; i++) {
			list[i] = orgList[i].toString();
		}
		myState.entry = list;
		
		orgList = getEntryValues();
		size = orgList.length;
		list = new String[size];
		for (int i = 0; i < size; i++) {
			list[i] = orgList[i].toString();
		}
		myState.entryValue = list;

		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class comparison: any other state object, including null, goes entirely to the
		// superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState myState = (SavedState) state;
		mChangedEntries = myState.entry;
		mChangedEntryValues = myState.entryValue;
		// The superclass gets only the wrapped parent state it saved itself.
		super.onRestoreInstanceState(myState.getSuperState());

	}
	
	/**
	 * The Parcel constructor must read in the same order writeToParcel writes: parent state first,
	 * then entry, then entryValue.
	 */
	private static class SavedState extends HtcPreference.BaseSavedState {
		String[] entry;
		String[] entryValue;

		public SavedState(Parcel source) {
			super(source);
			entry = source.createStringArray();
			entryValue = source.createStringArray();
		}

		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeStringArray(entry);
			dest.writeStringArray(entryValue);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Parcelable.Creator that the platform uses to rebuild a SavedState from a parcel through
		 * the Parcel constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
