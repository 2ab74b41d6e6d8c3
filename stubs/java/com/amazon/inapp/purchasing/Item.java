package com.amazon.inapp.purchasing;

/**
 * Stand-in for Amazon's in-app purchasing SDK v1 (com.amazon.inapp.purchasing): an item offered in
 * the store. The stand-in store offers none.
 */
public class Item {
}
