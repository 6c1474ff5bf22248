package com.jalvatia.ads;

/**
 * One entry of an offer-wall list, as handed to GetAdListListener.
 */
public class OfferWallAdInfo {
}
