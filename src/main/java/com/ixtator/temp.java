/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixtator;

public class temp {

}
