/*
 * Spreads a hash code's high bits into its low bits.
 */
package com.google.common.collect;

final class Hashing
{


  	 static int smear(int hashCode)
  	  {
		hashCode ^= hashCode >>> 20 ^ hashCode >>> 12;
		return hashCode ^ hashCode >>> 7 ^ hashCode >>> 4;
  	  }
}
