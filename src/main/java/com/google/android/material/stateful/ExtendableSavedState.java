/*
 * Wraps a superclass saved state together with a string-keyed map of Bundles so the extra states
 * travel through a Parcel alongside it. writeToParcel writes the superclass state, then the entry
 * count, then all keys as a string array and all Bundles as a typed array. The private Parcel
 * constructor reads them back in that same order and rebuilds the map pair by pair, so the two
 * sequences must stay in step.
 */
package com.google.android.material.stateful;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

/**
 * Saved state that keeps a map of named {@link Bundle}s on top of the state of the superclass.
 */
public class ExtendableSavedState extends AbsSavedState {

  /**
   * ClassLoaderCreator lets the framework hand over a class loader for the superclass state; the
   * single-argument variant passes null to the constructor.
   */
  public static final Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {

    @Override public ExtendableSavedState createFromParcel(Parcel in) {
      return new ExtendableSavedState(in, null);
    }

    @Override public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
      return new ExtendableSavedState(in, loader);
    }

    @Override public ExtendableSavedState[] newArray(int size) {
      return new ExtendableSavedState[size];
    }
  };

  public final SimpleArrayMap<String, Bundle> extendableStates;

  private ExtendableSavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    // The count is read first because the key and Bundle arrays must be allocated at their exact
    // written length before readStringArray and readTypedArray can fill them.
    final int size = in.readInt();
    final String[] keys = new String[size];
    final Bundle[] values = new Bundle[size];
    in.readStringArray(keys);
    in.readTypedArray(values, Bundle.CREATOR);
    extendableStates = new SimpleArrayMap<>(size);
    for (int i = 0; i < size; i++) {
      extendableStates.put(keys[i], values[i]);
    }
  }

  /**
   * @param superState State of a superclass.
   */
  public ExtendableSavedState(Parcelable superState) {
    super(superState);
    this.extendableStates = new SimpleArrayMap<>();
  }

  @Override public String toString() {
    return "ExtendableSavedState{" +
        Integer.toHexString(System.identityHashCode(this)) +
        " states=" +
        extendableStates +
        "}";
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Keys and values are copied out by index, so keys[i] always pairs with values[i] when the
    // constructor zips them back into the map.
    int size = extendableStates.size();
    dest.writeInt(size);
    String[] keys = new String[size];
    Bundle[] values = new Bundle[size];
    for (int i = 0; i < size; i++) {
      keys[i] = extendableStates.keyAt(i);
      values[i] = extendableStates.valueAt(i);
    }
    dest.writeStringArray(keys);
    dest.writeTypedArray(values, 0);
  }
}
