/*
 * Stand-in for the AdMob SDK's AdRequest, which no package registry serves: an empty request for
 * the AdView stand-in.
 */
package com.google.ads;

public class AdRequest {
}
