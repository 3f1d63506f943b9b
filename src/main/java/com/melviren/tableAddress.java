/*
 * Holds three int addresses with a view count and a seen time.
 */
package com.melviren;

public class tableAddress {
    int [] address = new int [3];
    int nbView;
    long seen;
}
