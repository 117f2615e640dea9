// Stand-in for the outside Lists helper.
package com.google.common.collect;

import java.util.ArrayList;

public final class Lists {
  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<E>();
  }
}
