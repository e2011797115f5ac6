package b.b.a.a.t;

import a.d.g;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Saved state that keeps a map of named {@link Bundle}s on top of the state of the superclass.
 */
public class a_2 extends a.h.a.a_2 {

  /**
   * The class-loader overload passes the loader on so the superclass state can be read; the plain
   * overload passes null.
   */
  public static final Creator<a_2> CREATOR = new ClassLoaderCreator<a_2>() {

    @Override public a_2 createFromParcel(Parcel in) {
      return new a_2(in, null);
    }

    @Override public a_2 createFromParcel(Parcel in, ClassLoader loader) {
      return new a_2(in, loader);
    }

    @Override public a_2[] newArray(int size) {
      return new a_2[size];
    }
  };

  public final g<String, Bundle> d;

  private a_2(Parcel in, ClassLoader loader) {
    super(in, loader);
    // Read order must mirror writeToParcel: count, keys, then bundles; any change on one side
    // breaks the other.
    final int size = in.readInt();
    final String[] keys = new String[size];
    final Bundle[] values = new Bundle[size];
    in.readStringArray(keys);
    in.readTypedArray(values, Bundle.CREATOR);
    d = new g<>(size);
    for (int i = 0; i < size; i++) {
      d.put(keys[i], values[i]);
    }
  }

  /**
   * @param superState State of a superclass.
   */
  public a_2(Parcelable superState) {
    // Starts with an empty map; callers add named bundles to the map.
    super(superState);
    this.d = new g<>();
  }

  @Override public String toString() {
    return "ExtendableSavedState{" +
        Integer.toHexString(System.identityHashCode(this)) +
        " states=" +
        d +
        "}";
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Keys and bundles are written as two parallel arrays of the same length, index i pairing key
    // i with bundle i.
    int size = d.size();
    dest.writeInt(size);
    String[] keys = new String[size];
    Bundle[] values = new Bundle[size];
    for (int i = 0; i < size; i++) {
      keys[i] = d.b(i);
      values[i] = d.d(i);
    }
    dest.writeStringArray(keys);
    dest.writeTypedArray(values, 0);
  }
}
