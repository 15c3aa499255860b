/*
 * Declares an empty public class with no fields or methods.
 */
package com.lorvetix.bean;

public class LeaseBase {
}
