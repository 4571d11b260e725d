/*
 * Declares an empty public class with no fields or methods.
 */
package com.norbemex.poc.cancellation;

public class TaxCell {}
